package com.appnext.appnextinterstitial;

/**
 * OnAdLoaded - when a cached ad is loaded and ready to show this method will be called by the SDK.
 */
public interface OnAdLoaded {
    /**
     * The event that is triggered when the cached ad is loaded
     */
    public void adLoaded();
}
