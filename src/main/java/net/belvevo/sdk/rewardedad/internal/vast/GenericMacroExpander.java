/*
 * Replaces bracketed macro keys in a string with URL-encoded values from a MacroKeyValue table in
 * one left-to-right pass. Unknown and unclosed macros are kept as written.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

/**
 * VASTマクロを展開するクラス.
 *
 * <p> 対象となるのは[]で示されるマクロ指示子で囲まれたキーに
 * 対応する文字列のみ、それ以外のものは、そのまま展開される.
 * 対応する値がないキーは[]ごとそのまま残る.
 * マクロ指示子が入れ子になった場合は最内側の[]で処理される.
 * 例：
 *
 * <p> 入力：/v1/IMP/21/[SCR[VIE]RD]
 * <p> マクロテーブル：{"VIEW" : "IMGVIEW", "VIE" : "12345"}
 * <p> 展開後：/v1/IMP/21/[SCR12345RD]
 */
public class GenericMacroExpander {
  private static final char MACRO_START = '[';
  private static final char MACRO_END = ']';
  private final String org;

  /**
   * GenericMacroExpanderのコンストラクタ.
   *
   * @param org 展開前の文字列
   */
  public GenericMacroExpander(String org) {
    this.org = org;
  }


  /**
   * マクロの展開.
   *
   * @param org 展開前の文字列
   * @param macroKV マクロテーブル
   * @return expanded マクロ適用後の文字列
   */
  public static String expand(String org, MacroKeyValue macroKV) {
    StringBuilder macroBuilder = new StringBuilder();
    StringBuilder retBuilder = new StringBuilder();
    // True while a bracket is open; the characters read since that bracket are collected in
    // macroBuilder.
    boolean isPreMBS = false;

    for (int itr = 0; itr < org.length(); ++itr) {
      char theChar = org.charAt(itr);

      if (theChar == MACRO_START) {
        // A second opening bracket writes the earlier one and its text out as literal output and
        // restarts collection, which is why the innermost pair wins: in [SCR[VIE]RD] the output
        // receives [SCR before VIE is collected.
        if (isPreMBS) {
          retBuilder.append(MACRO_START);
          retBuilder.append(macroBuilder);
          macroBuilder = new StringBuilder();
          continue;
        } else {
          isPreMBS = true;
          continue;
        }
      }

      // A closing bracket with no open one falls through and is copied literally, as the final ]
      // of [SCR12345RD] is.
      if (theChar == MACRO_END) {
        if (isPreMBS) {
          isPreMBS = false;
          String str = macroBuilder.toString();
          String encodedAttrValue = macroKV.getUrlEncodedVal(str);

          if (encodedAttrValue == null) {
            retBuilder.append(MACRO_START);
            retBuilder.append(macroBuilder);
            retBuilder.append(MACRO_END);
            macroBuilder = new StringBuilder();
          } else {
            retBuilder.append(encodedAttrValue);
            macroBuilder = new StringBuilder();
          }
          continue;
        }
      }

      if (isPreMBS) {
        macroBuilder.append(theChar);
        continue;
      }

      retBuilder.append(theChar);
    }

    // An unclosed bracket at the end is restored with its text, so a[AB yields a[AB.
    if (isPreMBS) {
      retBuilder.append(MACRO_START);
      retBuilder.append(macroBuilder);
    }

    return retBuilder.toString();
  }
}
