// Stand-in for Five: com.five_corp.ad.FiveAdState.
package com.five_corp.ad;

public enum FiveAdState { NOT_LOADED, LOADING, LOADED, ERROR }
