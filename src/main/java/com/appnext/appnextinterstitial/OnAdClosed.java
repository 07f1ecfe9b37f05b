package com.appnext.appnextinterstitial;

/**
 * OnAdClosed - when the ad is closed this method will be called by the SDK.
 */
public interface OnAdClosed {
    /**
     * The event that is triggered when the ad is closed
     */
    public void onAdClosed();
}
