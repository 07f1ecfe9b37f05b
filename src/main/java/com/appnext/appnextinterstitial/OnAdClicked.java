package com.appnext.appnextinterstitial;

/**
 * OnAdClicked - when the user clicks the ad this method will be called by the SDK.
 */
public interface OnAdClicked {
    /**
     * The event that is triggered when the user clicks the ad
     */
    public void adClicked();
}
