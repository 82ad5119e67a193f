// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.InneractiveErrorCode.
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode { INVALID_INPUT }
