// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.InneractiveUnitController.
package com.fyber.inneractive.sdk.external;

public interface InneractiveUnitController {
    class AdDisplayError extends Exception {
        public AdDisplayError(String message) { super(message); }
    }
}
