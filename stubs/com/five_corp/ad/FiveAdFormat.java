// Stand-in for Five: com.five_corp.ad.FiveAdFormat.
package com.five_corp.ad;

public enum FiveAdFormat { VIDEO_REWARD, W320_H180, CUSTOM_LAYOUT }
