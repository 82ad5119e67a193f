// Stand-in for Five: com.five_corp.ad.CreativeType.
package com.five_corp.ad;

public enum CreativeType { MOVIE, IMAGE }
