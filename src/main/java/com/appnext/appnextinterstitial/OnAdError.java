package com.appnext.appnextinterstitial;

/**
 * OnAdError - when the ad fails this method will be called by the SDK.
 */
public interface OnAdError {
    /**
     * The event that is triggered when the ad fails, with the reason as its message
     */
    public void adError(String error);
}
