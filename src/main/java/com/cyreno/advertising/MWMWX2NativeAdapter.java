/*
 * getNative keeps the request so a later failure can name it, builds the view through
 * prepareBannerView and starts loading at once; a successful load is only logged.
 */
package com.cyreno.advertising;

// The native source of the MWX2 SDK: loads an MWX2 ad for its ad unit into an inline ad view that
// the game places (request.nativeAdMWX2); a failed load goes to the tier's nativeFail.

import com.cyreno.mwx2.MWXBanner;

public class MWMWX2NativeAdapter extends MWMWX2Adapter
{
    private ACNativeAdRequest nativeRequest;

    @Override
    public boolean supportsNative() {
        return true;
    }

    @Override
    public boolean getNative(ACNativeAdRequest request)
    {
        this.log("getNative");
        this.nativeRequest = request;
        MWXBanner view = this.prepareBannerView(request.activity);
        request.nativeAdMWX2 = view;
        view.loadAd();
        return true;
    }

    @Override
    public void onBannerLoaded(MWXBanner banner) {
        this.log("native ad loaded");
    }

    @Override
    public void onBannerFailed(MWXBanner banner) {
        this.log("native ad failed");
        // Without an active tier a failure is only logged.
        if (this.activeTier != null) {
            this.activeTier.nativeFail(this.nativeRequest);
        }
    }
}
