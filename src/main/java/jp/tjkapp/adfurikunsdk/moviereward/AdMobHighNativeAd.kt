/*
 * Loads one AdMob native ad and renders it in either of two layouts, forwarding SDK events to an
 * AdMobHighNativeAdListener. load builds an AdLoader whose loaded listener stores the ad in
 * nativeAd and reports success. Only after that does setup have an ad to inflate into adView,
 * which changeAdSize then scales from the given width and height. createCarouselView instead
 * builds a separate NativeAdView in code for any NativeAd it is handed, without touching adView.
 * The ad, the view, the cached SDK listeners and the caller's listener are shared state that
 * destroy releases together.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Google AdMob Native Ad
 */
class AdMobHighNativeAd {
    /**
     * Rebuilt on each load that has an activity and a non-blank unit id; destroy drops it.
     */
    private var adLoader: AdLoader? = null

    /**
     * Set by the loaded listener when the SDK delivers an ad; non-null means setup can render,
     * which is what isPrepared reports.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Created by setup and null until then, so changeAdSize does nothing and getNativeAdView
     * returns null before it.
     */
    private var adView: NativeAdView? = null

    /**
     * Read at the moment each SDK callback fires, so it can be set any time before the event;
     * destroy clears it, after which nothing is forwarded.
     */
    private var mNativeAdListener: AdMobHighNativeAdListener? = null

    fun setListener(listener: AdMobHighNativeAdListener?) {
        this.mNativeAdListener = listener
    }

    fun getNativeAdView(): View? = adView
    fun isPrepared(): Boolean = nativeAd != null

    fun load(
        activity: Activity?,
        adUnitId: String?,
        adMobAdChoicesPlacement: Int,
        userConsent: Boolean?,
    ) {
        // A null activity or a null or blank unit id makes load return without a request and
        // without any listener callback, so no onLoadFail is reported in that case.
        if (activity != null && adUnitId?.isNotBlank() == true) {
            adLoader = AdLoader.Builder(activity, adUnitId)
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(adMobAdChoicesPlacement)
                        .build()
                )
                .apply {
                    // getLoadedListener builds the listener on first use and reuses it, so
                    // repeated loads share one instance until destroy.
                    this@AdMobHighNativeAd.getLoadedListener()?.let {
                        forNativeAd(it)
                    }
                }
                .withAdListener(
                    this@AdMobHighNativeAd.getAdListener()
                )
                .build()

            val builder = AdRequest.Builder()

            // A null consent adds no extras bundle at all, leaving the request without an npa
            // value.
            userConsent?.let { consent ->
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java,
                    Bundle().also {
                        // Without consent, disable personalized ads by setting the "npa" extra to "1".
                        it.putString("npa", if (consent) "0" else "1")
                    }
                )
            }

            // Results arrive asynchronously: success through the loaded listener, failure through
            // the AdListener's onAdFailedToLoad.
            adLoader?.loadAd(builder.build())
        }
    }

    fun setup(
        activity: Activity?,
        width: Int,
        height: Int,
    ) {
        // Does nothing unless an activity is given and an ad has been loaded; calling it again
        // replaces adView with a new view for the same ad.
        activity?.let { act ->
            nativeAd?.let { ad ->
                adView = NativeAdView(act).apply {
                    addView(
                        LayoutInflater.from(act).inflate(R.layout.adf_admob_native_layout, null)
                    )

                    // The inflated layout must contain this id; the non-null assertion throws if
                    // the media area is missing.
                    val mediaViewArea: RelativeLayout = findViewById(R.id.admob_native_media_view_area)!!
                    val mediaView = MediaView(act).apply {
                        // The MediaView gets id 101 so the findViewById below can locate it once
                        // it sits inside the media area.
                        id = 101
                        layoutParams = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            addRule(RelativeLayout.CENTER_IN_PARENT)
                        }
                    }
                    mediaViewArea.addView(mediaView)

                    this.mediaView = findViewById(101)
                    headlineView = findViewById(R.id.admob_native_headline)
                    bodyView = findViewById(R.id.admob_native_body)
                    callToActionView = findViewById(R.id.admob_native_call_to_action)
                    iconView = findViewById(R.id.admob_native_icon)
                    advertiserView = findViewById(R.id.admob_native_advertiser)

                    // Rating, price and store are not shown, so their slots are cleared before the
                    // ad is bound.
                    starRatingView = null
                    priceView = null
                    storeView = null

                    (headlineView as TextView).text = ad.headline ?: ""
                    (bodyView as TextView).text = ad.body ?: ""

                    (advertiserView as TextView).text = (ad.advertiser ?: "")

                    // Call-to-action and icon are made visible only when the ad supplies them;
                    // changeAdSize later sizes them only when visible.
                    ad.callToAction?.let {
                        (callToActionView as TextView).text = it
                        callToActionView?.visibility = View.VISIBLE
                    }

                    ad.icon?.drawable?.let {
                        (iconView as ImageView).setImageDrawable(it)
                        iconView?.visibility = View.VISIBLE
                    }

                    ad.mediaContent?.let {
                        this.mediaView?.mediaContent = it
                    }
                    // setNativeAd runs after every asset view is assigned, so the SDK registers
                    // those views when the ad is bound.
                    this.setNativeAd(ad)

                    // Registers video callbacks for the same ad again; the loaded listener already
                    // did this once.
                    bindVideoCallbacks(ad)
                }
                // Sizing is applied once the view tree exists; changeAdSize can be called again
                // later to resize.
                changeAdSize(width, height)
            }
        }
    }

    /**
     * Scales text and button sizes by how the area's aspect compares with 16:9. For example,
     * 1600x900 gives 1.78/1.78 = 1, and 800x900 gives about 0.89/1.78 = 0.5. Any non-positive
     * dimension falls back to 1.
     */
    private fun ratio(width: Int, height: Int): Float {
        return if (width > 0 && height > 0) {
            (width.toFloat() / height) / (16f / 9)
        } else 1f
    }

    /**
     * Worked case for 1600x900: mediaSize 720, buttonSize 180, headlineSize 144, textSize 54 and
     * smallTextSize 36, all in pixels. Media height follows height alone, while the text sizes
     * also depend on the width through ratio.
     */
    fun changeAdSize(width: Int, height: Int) {
        adView?.let { adView ->
            val baseSize = height
            val mediaSize = baseSize * 0.8f
            val buttonSize = baseSize * 0.2f * ratio(width, height)
            val headlineSize = buttonSize * 0.8f
            val textSize = buttonSize * 0.3f
            val smallTextSize = buttonSize * 0.2f

            // The parent container takes the exact requested pixel size, and the child sizes below
            // are computed against the same height.
            adView.findViewById<RelativeLayout>(R.id.admob_native_parent)?.layoutParams =
                FrameLayout.LayoutParams(width, height)

            adView.mediaView?.let {
                it.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    mediaSize.toInt()
                )
            }

            (adView.iconView as ImageView).let {
                // A hidden icon keeps its layout size untouched.
                if (it.visibility == View.VISIBLE) {
                    it.layoutParams.width = headlineSize.toInt()
                    it.layoutParams.height = headlineSize.toInt()
                }
            }

            (adView.headlineView as TextView).let {
                // The headline uses textSize; headlineSize only sets the icon and button heights.
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }

            (adView.bodyView as TextView).let {
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            }

            (adView.advertiserView as TextView).let {
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
            }

            (adView.callToActionView as TextView).let {
                // The button's height and text size change only when setup made it visible.
                if (it.visibility == View.VISIBLE) {
                    it.layoutParams.height = headlineSize.toInt()
                    it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                }
            }
        }
    }

    /**
     * Cached AdListener, created lazily by getAdListener and cleared by destroy.
     */
    private var adListener: AdListener? = null
    private fun getAdListener(): AdListener {
        if (adListener == null) {
            adListener = object: AdListener() {
                /**
                 * Called when the ad is clicked by the user.
                 */
                override fun onAdClicked() {
                    super.onAdClicked()
                }

                /**
                 * Called when the ad's [com.google.android.gms.ads.internal.client.AdListener.onAdClosed] event occurs.
                 */
                override fun onAdClosed() {
                    super.onAdClosed()
                }

                /**
                 * Called when an ad request failed. The error code is passed with a descriptive error message.
                 */
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    // Only the numeric code from LoadAdError is passed on; its message is dropped.
                    mNativeAdListener?.onLoadFail(adError.code)
                }

                /**
                 * Called when an impression is recorded for an ad.
                 */
                override fun onAdImpression() {
                    super.onAdImpression()
                    // Forwarded only when media content exists and has no video. Video ads and ads
                    // without media content skip this, and video ads report through onVideoStart
                    // instead.
                    if (nativeAd?.mediaContent?.hasVideoContent() == false) {
                        mNativeAdListener?.onAdImpression()
                    }
                }

                /**
                 * Called when an ad is loaded.
                 */
                override fun onAdLoaded() {
                    super.onAdLoaded()
                }

                /**
                 * Called when an ad opens an overlay that covers the screen.
                 */
                override fun onAdOpened() {
                    super.onAdOpened()
                    // An opened overlay is what the listener receives as a click; onAdClicked
                    // itself forwards nothing.
                    mNativeAdListener?.onClick()
                }
            }
        }
        // Non-null here because the branch above fills the field when it is empty.
        return adListener!!
    }

    private fun bindVideoCallbacks(nativeAd: NativeAd) {
        // Callbacks are set only when the controller reports video content; image ads get none.
        nativeAd.mediaContent?.videoController?.let {
            if (it.hasVideoContent()) {
                it.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
                    /**
                     * Called when playback of the video starts.
                     */
                    override fun onVideoStart() {
                        super.onVideoStart()
                        // Video start and end are the only playback events forwarded.
                        mNativeAdListener?.onVideoStart()
                    }

                    /**
                     * Called when playback of the video ends.
                     */
                    override fun onVideoEnd() {
                        super.onVideoEnd()
                        mNativeAdListener?.onVideoFinish()
                    }

                    /**
                     * Called when the video playback is paused.
                     */
                    override fun onVideoPause() {
                        // Pause, play and mute are observed but not forwarded.
                        super.onVideoPause()
                    }

                    /**
                     * Called when the video playback is resumed.
                     */
                    override fun onVideoPlay() {
                        super.onVideoPlay()
                    }

                    /**
                     * Called when the video is muted or unmuted.
                     *
                     * @param isMuted `true` if the video is now muted; `false` otherwise.
                     */
                    override fun onVideoMute(isMuted: Boolean) {
                        super.onVideoMute(isMuted)
                    }
                })
            }
        }
    }

    /**
     * Cached load listener, built on first load and cleared by destroy.
     */
    private var loadedListener: NativeAd.OnNativeAdLoadedListener? = null
    private fun getLoadedListener(): NativeAd.OnNativeAdLoadedListener? {
        if (loadedListener == null) {
            loadedListener = object : NativeAd.OnNativeAdLoadedListener {
                override fun onNativeAdLoaded(ad: NativeAd) {
                    // Storing the ad before notifying lets the listener call setup from inside
                    // onLoadSuccess, since isPrepared already returns true.
                    nativeAd = ad
                    bindVideoCallbacks(ad)
                    // isVideo is true only when media content exists and reports video; the ad
                    // itself is passed as Any?.
                    mNativeAdListener?.onLoadSuccess(nativeAd, nativeAd?.mediaContent?.hasVideoContent() == true)
                }
            }
        }
        return loadedListener
    }

    /**
     * Releases the view before the ad, then drops the loader and cached listeners so a later load
     * builds fresh ones.
     */
    fun destroy() {
        adView?.destroy()
        adView = null

        nativeAd?.destroy()
        nativeAd = null

        adLoader = null

        adListener = null
        loadedListener = null

        mNativeAdListener = null
    }

    /**
     * Builds a standalone card for a NativeAd passed as detail. It returns the wrapper layout
     * under "WRAPPER" and the bound NativeAdView under "NATIVE_AD_VIEW". A detail that is not a
     * NativeAd yields null. The result is independent of adView, and destroy does not release it.
     */
    fun createCarouselView(
        context: Context,
        detail: Any?,
        width: Int,
        height: Int,
        bodySize: Float = 0f,
        infoSize: Float = 0f,
        buttonSize: Float = 0f
    ): HashMap<String, View>? {
        context.let { ctx ->
            val adView = NativeAdView(ctx)
            (adView.parent as? ViewGroup)?.removeView(adView)

            (detail as? NativeAd)?.let { nativeAdDetail ->
                val ownerLayout = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    // Sections stack vertically, with heights taken from the bodySize, infoSize
                    // and buttonSize weights against a sum of 7.3. A weight left at its default of
                    // 0 gets no height.
                    weightSum = 7.3f
                    layoutParams = LinearLayout.LayoutParams(width, height)
                    removeAllViews()
                }

                // 上部 ブランク
                val headLayout = LinearLayout(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        bodySize
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    orientation = LinearLayout.VERTICAL
                    // Children use weights 2, 6 and 2 of this sum of 10, so the media area takes
                    // 60% of the top section between two 20% strips.
                    weightSum = 10f
                    setPadding(2, 2, 2, -2)
                    removeAllViews()
                }

                // 上端 角丸枠
                val blankView = View(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        2f
                    )

                    val gradientDrawable = GradientDrawable().apply {
                        setColor(Color.parseColor("#eeeeee"))
                        shape = GradientDrawable.RECTANGLE
                        // Pairs are x and y radii for top-left, top-right, bottom-right and
                        // bottom-left. A corner with a zero radius on either axis stays square, so
                        // only the top-right is rounded.
                        cornerRadii = floatArrayOf(
                            0f, 15f,
                            15f, 15f,
                            15f, 0f,
                            0f, 0f
                        )
                    }
                    val layerDrawable = LayerDrawable(arrayOf(gradientDrawable))
                    // Insets of 2px on the left and right pull the strip in from the section
                    // edges.
                    layerDrawable.setLayerInset(0, 2, 0, 2,0)
                    // The background property is used from API 16 on, and setBackgroundDrawable
                    // below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        background = layerDrawable
                    } else {
                        setBackgroundDrawable(layerDrawable)
                    }
                }

                val bannerViewArea = LinearLayout(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        6f
                    )
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(Color.parseColor("#eeeeee"))
                    weightSum = 10f
                }

                // 下端 枠
                val bottomBlankView = View(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        2f
                    )
                    setBackgroundColor(Color.parseColor("#eeeeee"))
                }

                headLayout.addView(blankView, 0)
                headLayout.addView(bannerViewArea, 1)
                headLayout.addView(bottomBlankView, 2)
                ownerLayout.removeView(headLayout)
                // The head section goes first; info and button are added at indexes 1 and 2 later,
                // inside the button's apply.
                ownerLayout.addView(headLayout, 0)

                val mediaView = MediaView(ctx)
                mediaView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                // The MediaView fills the gray area; its content and scale type are set after all
                // views are built.
                bannerViewArea.addView(mediaView)


                // 中間情報
                val infoLayout = RelativeLayout(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        infoSize
                    )
                    setPadding(12, 5, 12, 5)
                }

                // タイトル
                val headlineView = TextView(ctx).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                        addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    }

                    setTextColor(Color.BLACK)
                    setLineSpacing(0.5f, 1f)
                    setTypeface(Typeface.create("sans-serif", Typeface.BOLD))
                    id = 232342
                    // Up to three lines, ending in an ellipsis when the text is longer.
                    maxLines = 3
                    ellipsize = TextUtils.TruncateAt.END

                    // Converts dp to px with the context's density; if dpToPx cannot read metrics
                    // it returns 0, giving a text size of 0.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(ctx, 14).toFloat())
                    infoLayout.addView(this, 0)
                }

                // スポンサーアイコン
                val sponsorLabel = TextView(ctx).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        setMargins(0, 0, 3, 0)
                    }
                    setTextColor(Color.parseColor("#888888"))
                    text = ("PR")
                    // Id 100 is what the advertiser view's RIGHT_OF rule refers to, which places
                    // the advertiser text after this label.
                    id = 100
                    setPadding(6, 6, 6, 6)

                    val labelBackground = GradientDrawable().apply {
                        cornerRadius = 9f
                        setStroke(3, Color.parseColor("#eeeeee"))
                        setColor(Color.parseColor("#eeeeee"))
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        background = labelBackground
                    } else {
                        setBackgroundDrawable(labelBackground)
                    }

                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(ctx, 10).toFloat())
                    infoLayout.addView(this, 1)
                }

                //広告主
                val advertiserView = TextView(ctx).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                        addRule(RelativeLayout.RIGHT_OF, 100)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }
                    setTextColor(Color.parseColor("#888888"))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(ctx, 10).toFloat())
                    infoLayout.addView(this, 2)
                }

                // コールアクション
                val callToActionButton =
                    createBorderedFrame(ctx, buttonSize).apply {
                        addView(TextView(ctx).apply {
                            layoutParams =
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT
                                ).apply {
                                    gravity = Gravity.CENTER
                                    topMargin = 3
                                }
                            setTextColor(Color.parseColor("#466DB2"))
                            text = "詳しくはこちら"
                            gravity = Gravity.CENTER
                            setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                dpToPx(context = ctx, dp = 13).toFloat()
                            )
                            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                        })

                        // Adding here puts info at index 1 and the button at index 2, below the
                        // head section already at 0.
                        ownerLayout.addView(infoLayout, 1)
                        ownerLayout.addView(this, 2)
                    }

                // The title slot shows the ad's body text, not its headline; a null value leaves
                // the view empty.
                headlineView.text = nativeAdDetail.body
                advertiserView.text = nativeAdDetail.advertiser

                nativeAdDetail.mediaContent?.let { mediaView.mediaContent = it }
                mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)

                adView.headlineView = headlineView
                // The PR label is registered as the body view, so the SDK treats it as the body
                // asset.
                adView.bodyView = sponsorLabel
                adView.advertiserView = advertiserView
                adView.callToActionView = callToActionButton
                adView.mediaView = mediaView
                // Binding happens after all asset views are assigned, as in setup.
                adView.setNativeAd(nativeAdDetail)

                // The wrapper becomes a child of the returned NativeAdView.
                adView.addView(ownerLayout)
                return hashMapOf(
                    "WRAPPER" to ownerLayout,
                    "NATIVE_AD_VIEW" to adView
                )
            }
        }
        return null
    }

    companion object ViewFactory {
        // dp を px に変換する (取得できない場合は 0)
        private fun dpToPx(context: Context?, dp: Int): Int {
            // Truncates toward zero: density 2.625 turns 13dp into 34.125 and returns 34. A
            // missing context or missing metrics gives 0.
            return if (context?.resources?.displayMetrics == null) 0
            else {
                (dp * (context.resources.displayMetrics.density)).toInt()
            }
        }

        // 枠線付きのボタン領域
        private fun createBorderedFrame(context: Context, weight: Float): FrameLayout =
            FrameLayout(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        weight,
                    ).apply {
                        gravity = Gravity.CENTER
                    }

                val gradientDrawable = GradientDrawable().apply {
                    setStroke(2, Color.parseColor("#dddddd"))
                    setColor(Color.parseColor("#ffffff"))
                    shape = GradientDrawable.RECTANGLE
                    // Only the bottom corners have both radii at 15, so only they are rounded.
                    cornerRadii = floatArrayOf(
                        15f, 0f,
                        15f, 0f,
                        15f, 15f,
                        15f, 15f
                    )
                }

                val layerDrawable = LayerDrawable(arrayOf(gradientDrawable))
                // A 6px top inset shifts the bordered shape down inside the frame, leaving a gap
                // above it.
                layerDrawable.setLayerInset(0, 0, 6, 0,0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    background = layerDrawable
                } else {
                    setBackgroundDrawable(layerDrawable)
                }
            }
    }
}
