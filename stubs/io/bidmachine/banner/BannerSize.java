// Stand-in for the BidMachine SDK's BannerSize (not the real SDK): the banner sizes.
package io.bidmachine.banner;

public enum BannerSize {
	Size_320x50,
	Size_728x90
}
