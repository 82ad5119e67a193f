// Stand-in for the AMoAd SDK: com.amoad.AdResult.
package com.amoad;

public enum AdResult {
    Success, Failure, Empty
}
