package com.appnext.appnextinterstitial;

/**
 * OnVidoeEnded  - when the user ends watching the full video this method will be called by Appnext SDK.
 */
public interface OnVidoeEnded {
    /**
     * The event that is triggered when the user ends watching the full video ad
     */
    public void videoEnded();
}
