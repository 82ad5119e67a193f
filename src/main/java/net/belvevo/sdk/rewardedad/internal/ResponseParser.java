/*
 * Turns a JSON ad response into a RewardedAd and reports it through a single Callback. parse()
 * reads the required "vast" string and the optional expiry and MRAID fields, then hands the VAST
 * text to VastParser, whose listener chooses between a no-ad result, a stocked ad and a load
 * failure. Each notification passes either an ad with a null exception or a null ad with an
 * exception.
 */
package net.belvevo.sdk.rewardedad.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException;
import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.vast.ErrorContainer;
import net.belvevo.sdk.rewardedad.internal.vast.VastAd;
import net.belvevo.sdk.rewardedad.internal.vast.VastParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

  public interface Callback {
    void onCompleted(RewardedAd ad, BelvevoRewardedAdException exp);
  }

  private final JSONObject response;
  private final Callback callback;
  private final VastParser parser;

  public ResponseParser(@NonNull JSONObject response, @NonNull ConsoleLogger logger, @NonNull Callback callback) {
    this.response = response;
    this.callback = callback;
    this.parser = new VastParser(logger);
  }

  /**
   * True only when the ad exists and carries at least one no-ad error; a null ad and a null or
   * empty error list both give false.
   */
  private static boolean isNoAd(@Nullable VastAd ad) {
    return !((ad == null) || (ad.noAdErrors == null) || (ad.noAdErrors.size() <= 0));
  }

  private void notifyError(String message, Throwable cause) {
    callback.onCompleted(null, new BelvevoRewardedAdException.LoadFailed(message, cause));
  }

  private void notifySuccess(RewardedAd ad) {
    callback.onCompleted(ad, null);
  }

  public void parse() {
    String vast;
    Long expiredAt;
    String belvevoMraidJs;
    String belvevoMraidJsErrorUrl;

    try {
      vast = response.getString("vast");
      // Optional keys become null when absent, while "vast" is required: a missing key or wrong
      // type throws JSONException and ends parsing with LoadFailed.
      expiredAt = response.has("expiredAt") ? response.getLong("expiredAt") : null;
      belvevoMraidJs = response.has("mraidJs") ? response.getString("mraidJs") : null;
      belvevoMraidJsErrorUrl = response.has("mraidErrorUrl") ? response.getString("mraidErrorUrl") : null;
    } catch (JSONException e) {
      notifyError("Response was invalid. Please contact to Belvevo, Inc.", e);
      return;
    }

    parser.setListener(new VastParser.Listener() {
      @Override
      public void vastParserFailedToParse(@Nullable VastAd vastAd, @NonNull ErrorContainer errorContainer) {
        // A parse failure that still carries no-ad errors is a valid empty answer, so it is
        // reported as success with a NoAd.
        if (isNoAd(vastAd)) {
          notifySuccess(new RewardedAd.NoAd(vastAd));
        } else {
          String errorMessage = String.format(Locale.ROOT, "Response was invalid. Please contact to Belvevo, Inc. code: %d, message: `%s`",
              errorContainer.errorCode.value, errorContainer.message);
          notifyError(errorMessage, null);
        }
      }

      @Override
      public void vastParserParsedSuccessfully(@Nullable VastAd vast) {
        // A successful parse that also lists no-ad errors is inconsistent and is reported as a
        // failure.
        if (isNoAd(vast)) {
          notifyError(String.format(Locale.ROOT,
              "Invalid XML and/or parser implements detected. Please contact to Belvevo, Inc. value: %s",
              vast), null);
        } else {
          notifySuccess(new RewardedAd.InStock(vast, expiredAt, belvevoMraidJs, belvevoMraidJsErrorUrl));
        }
      }
    });
    // The listener is set first, since the outcome is delivered only through it.
    parser.parseVast(vast);
  }

}
