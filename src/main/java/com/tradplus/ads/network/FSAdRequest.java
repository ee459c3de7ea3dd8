/*
 * A cancel flag for a request; once set it stays set.
 */
package com.tradplus.ads.network;

public class FSAdRequest {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }
}
