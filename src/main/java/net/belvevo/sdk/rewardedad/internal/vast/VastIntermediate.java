package net.belvevo.sdk.rewardedad.internal.vast;

import java.util.ArrayList;
import java.util.List;

import net.belvevo.sdk.rewardedad.internal.vast.models.VastCreative;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastViewableImpression;

import org.w3c.dom.NodeList;

public class VastIntermediate {

    /**
     * Represents "version" attribute in <VAST> element.
     */
    public float version;

    public List<String> noAdErrors;

    public List<String> errors;

    public ErrorContainer.Code errorCode;

    /**
     * A list of <Impression>.
     */
    public List<String> impressions;

    /**
     * The body of <ViewableImpression> element.
     */
    public VastViewableImpression viewableImpression;

    /**
     * VAST Wrapper's uri: <VASTAdTagURI> inside the current <Wrapper>.
     */
    public String wrapperUri;

    /**
     * The child nodes of <Extension>.
     */
    public NodeList extensions;

    /**
     * A list of <Creative>.
     */
    public final List<VastCreative> creatives = new ArrayList<>();

    public VastIntermediate() {
        errorCode = ErrorContainer.Code.VAST_ERROR_NO_ERROR;
        noAdErrors = new ArrayList<>();
        errors = new ArrayList<>();
        impressions = new ArrayList<>();
    }

    /**
     * Convert VastIntermediate to VastAd with specified {@link VastCreative}.
     * This should be called when the target creative is selected.
     *
     * @return {@link VastAd}
     */
    public VastAd convertToVastAd(VastCreative creative) {
        VastAd ad = new VastAd();
        ad.lastVersion = version;
        ad.errorCode = errorCode;
        ad.noAdErrors = noAdErrors;
        ad.errors = errors;
        ad.impressions = impressions;
        ad.viewableImpression = viewableImpression;
        ad.creative = creative;
        ad.extensions = extensions;
        return ad;
    }

    /**
     * Convert VastIntermediate to VastAd for error.
     * This should be called when error occurs.
     *
     * @return {@link VastAd}
     */
    public VastAd convertToVastAdOnError() {
        VastAd ad = new VastAd();
        ad.lastVersion = version;
        ad.errorCode = errorCode;
        ad.noAdErrors = noAdErrors;
        ad.errors = errors;
        return ad;
    }

    /**
     * Merges an item from Wrapper and an item from InLine element.
     */
    public VastIntermediate merge(VastIntermediate item) {
        Utils utils = new Utils<String>();
        noAdErrors = utils.mergeLists(noAdErrors, item.noAdErrors);
        errors = utils.mergeLists(errors, item.errors);
        impressions = utils.mergeLists(impressions, item.impressions);
        if (viewableImpression == null) {
            viewableImpression = item.viewableImpression;
        } else {
            if (item.viewableImpression != null) {
                viewableImpression = viewableImpression.merge(item.viewableImpression);
            }
        }
        List<VastCreative> itemCreatives = item.creatives;
        if (itemCreatives != null) {
            creatives.addAll(itemCreatives);
        }
        return this;
    }
}
