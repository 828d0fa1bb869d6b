// Callbacks of an MWXBanner.
package com.cyreno.mwx2;

/**
 * Every callback receives the banner it concerns, so one listener object can serve several banners
 * at once.
 */
public interface MWXBannerListener {
    void onBannerLoaded(MWXBanner banner);

    void onBannerFailed(MWXBanner banner);

    void onBannerClicked(MWXBanner banner);

    void onBannerExpanded(MWXBanner banner);

    void onBannerCollapsed(MWXBanner banner);

    void onPrecacheLoaded(MWXBanner banner);

    void onPrecacheFailed(MWXBanner banner);
}
