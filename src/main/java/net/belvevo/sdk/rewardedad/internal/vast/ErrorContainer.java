/*
 * Pairs a VAST error code with a message. The Code enum gives every error a numeric value and the
 * flags isCustom and isError, and toString reports the value together with the message.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

import java.util.Locale;

public class ErrorContainer {
  public final Code errorCode;
  public final String message;

  /**
   * Constructor.
   *
   * @param errorCode error code.
   */
  public ErrorContainer(Code errorCode) {
    this.errorCode = errorCode;
    // Stores an empty message rather than null, so toString prints nothing after the message
    // label.
    this.message = "";
  }

  /**
   * Constructor.
   *
   * @param errorCode error code.
   * @param message error message.
   */
  public ErrorContainer(Code errorCode, String message) {
    this.errorCode = errorCode;
    this.message = message;
  }

  @Override
  public String toString() {
    // %d renders the value in decimal, so VAST_ERROR_GENERAL_WRAPPER_ERROR (0x12C) appears as
    // errorCode: 300; the default locale governs the digits.
    return String.format(Locale.getDefault(), "Error {errorCode: %d, message: %s}", errorCode.value, message);
  }

  /**
   * Declaration order does not follow the numeric values, so sort or compare codes by value, not
   * by ordinal() or values() order.
   */
  public enum Code {
    /**
     * The default state of a new VastAd.
     */
    VAST_ERROR_NO_ERROR(0x0, true, false),
    /**
     * No ad in VAST.
     */
    VAST_ERROR_NO_AD(0x1, true, true),
    /**
     * Could not get VAST from ad server.
     */
    VAST_ERROR_COULD_NOT_GET_VAST_FROM_AD_SERVER(0x2, true, true),


    /**
     * Parsing failed.
     */
    VAST_ERROR_XML_PARSING_ERROR(0x64, false, true),

    /**
     * Validation failed.
     */
    VAST_ERROR_SCHEMA_VALIDATION_ERROR(0x65, false, true),

    VAST_ERROR_UNSUPPORTED_VERSION(0x66, false, true),

    /**
     * Wrapper error.
     */
    VAST_ERROR_GENERAL_WRAPPER_ERROR(0x12C, false, true),

    VAST_ERROR_WRAPPER_TIMEOUT(0x12D, false, true),

    /**
     * Wrapper count limit.
     */
    VAST_ERROR_WRAPPER_LIMIT_REACHED(0x12E, false, true),

    VAST_ERROR_NO_RESPONSE_AFTER_ONE_OR_MORE_WRAPPER(0x12F, false, true),

    /**
     * Linear error.
     */
    VAST_ERROR_GENERAL_LINEAR_ERROR(0x190, false, true),

    VAST_ERROR_TIMEOUT_OF_MEDIA_FILE_URI(0x192, false, true),

    VAST_ERROR_FAILED_TO_FIND_SUPPORTED_MEDIA_FILE(0x193, false, true),

    VAST_ERROR_PROBLEM_DISPLAYING_MEDIA_FILE(0x195, false, true),

    /**
     * Trafficking error.
     */
    VAST_ERROR_TRAFFICKING_ERROR(0xC8, false, true),

    /**
     * Creative type expectation mismatch.
     */
    VAST_ERROR_EXPECTING_DIFFERENT_LINEARITY(0xC9, false, true),

    VAST_ERROR_EXPECTING_DIFFERENT_DURATION(0xCA, false, true),

    VAST_ERROR_EXPECTING_DIFFERENT_SIZE(0xCB, false, true),

    VAST_ERROR_AD_CATEGORY_REQUIRED(0xCC, false, true),

    /**
     * From here on codes are declared out of numeric order: 0x130 (304) and 0x191 (401) each fall
     * inside other ranges.
     */
    VAST_ERROR_FAILED_TO_RESULT_IN_AD_DISPLAY(0x130, false, true),

    VAST_ERROR_MEDIA_FILE_NOT_FOUND(0x191, false, true),

    VAST_ERROR_MEZZANINE_REQUIRED(0x196, false, true),

    VAST_ERROR_MEZZANINE_IS_NOT_DOWNLOADED_AND_TRANSCODED(0x197, false, true),

    VAST_ERROR_CONDITIONAL_AD_REJECTED(0x198, false, true),

    VAST_ERROR_INTERACTIVE_UNIT_WAS_NOT_EXECUTED(0x199, false, true),

    VAST_ERROR_VERIFICATION_UNIT_WAS_NOT_EXECUTED(0x19A, false, true),

    VAST_ERROR_MEZZANINE_DOES_NOT_MEET_SPECIFICATION(0x19B, false, true),

    /**
     * Non-Linear error.
     */
    VAST_ERROR_GENERAL_NON_LINEAR_ERROR(0x1F4, false, true),

    VAST_ERROR_UNABLE_TO_DISPLAY_NON_LINEAR_AD(0x1F5, false, true),

    VAST_ERROR_UNABLE_TO_FETCH_LINEAR_AD(0x1F6, false, true),

    VAST_ERROR_COULD_NOT_FIND_SUPPORTED_NON_LINEAR_RESOURCE(0x1F7, false, true),

    /**
     * Companion Ads error.
     */
    VAST_ERROR_GENERAL_COMPANION_ADS_ERROR(0x258, false, true),

    VAST_ERROR_UNABLE_TO_DISPLAY_COMPANION(0x259, false, true),

    VAST_ERROR_UNABLE_TO_DISPLAY_REQUIRED_COMPANION(0x25A, false, true),

    VAST_ERROR_UNABLE_TO_FETCH_COMPANION_ADS_OR_COMPANION_RESOURCE(0x25B, false, true),

    VAST_ERROR_COULD_NOT_FIND_SUPPORTED_COMPANION_RESOURCE(0x25C, false, true),

    /**
     * Undefined error.
     */
    VAST_ERROR_UNDEFINED_ERROR(0x384, false, true),

    /**
     * VPAID error.
     */
    VAST_ERROR_GENERAL_VPAID_ERROR(0x385, false, true);

    /**
     * Numeric error code; the hex literals above map to decimal, for example 0x190 is 400 and
     * 0x384 is 900.
     */
    public final int value;
    /**
     * Set only for VAST_ERROR_NO_ERROR, VAST_ERROR_NO_AD and
     * VAST_ERROR_COULD_NOT_GET_VAST_FROM_AD_SERVER, the three codes below 100.
     */
    public final boolean isCustom;
    /**
     * False only for VAST_ERROR_NO_ERROR, so checking it separates a failure from the default
     * state.
     */
    public final boolean isError;

    Code(int value, boolean isCustom, boolean isError) {
      this.value = value;
      this.isCustom = isCustom;
      this.isError = isError;
    }

    /**
     * Returns the decimal text of value, for example "400" for VAST_ERROR_GENERAL_LINEAR_ERROR
     * (0x190).
     */
    public String getValueString() {
      return String.valueOf(value);
    }
  }
}
