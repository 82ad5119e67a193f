// Stand-in for the Tapjoy SDK: com.tapjoy.TJStatus.
package com.tapjoy;

public enum TJStatus {
    TRUE, FALSE, UNKNOWN
}
