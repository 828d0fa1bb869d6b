package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.widget.LinearLayout;
import com.cyreno.mwes.mwes.MWCallback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
    public enum AdTypes {INTERSTITIAL, REWARDED, BANNER, NATIVE}

    /**
     * Prices are per thousand impressions. Dividing by this gives the value of one display.
     */
    private static final double CPM_RATE = 1000.0;

    public String deviceAdvertisingID;

    protected MWActivity mwActivity;
    protected Activity activity;
    protected long startTime;
    protected long lastAdTime;
    private String lastDisplayNet;
    protected MWAdNetAdapter backupSource;
    protected MWAdNetBidderTier bidderTier;
    protected ArrayList<MWAdNetTier>tiers;
    private boolean rapidAdInProgress;
    private boolean rapidAdInit;
    protected String mwGender, mwAgeRange;
    private boolean displayAdCalled;
    private boolean adBlockCalled;
    private boolean adBlock;
    protected boolean adWasDisplayed;
    protected static boolean tablet;

    private boolean allowDemoAds;
    private int allowedDemoAsks;
    private int demoAd;
    private int genderAskCount;
    private int ageAskCount;

    private int internalRewardedAds;
    private int currentInternalImageID;
    public String currentInternalURL, backupInternalURL, currentInternalKochavaURL;

    private int internalAdNbr;
    protected boolean internalAdShowing;
    private long internalDisplayTime;

    private boolean internalClick;
    private int internalVideoNbr;
    protected boolean internalVideoShowing;
    protected boolean internalVideoShown;
    private int realAds;

    private ArrayList<String>internalCreative;
    private ArrayList<String>internalCreativeLandscape;
    private ArrayList<String>internalCreativeTablet;
    private ArrayList<String>internalCreativeTabletLandscape;
    private ArrayList<String>newInternalClickURL;
    private ArrayList<String>newInternalAltClickURL;
    private ArrayList<String>newInternalKochavaURL;
    private ArrayList<String>newInternalImpressionURL;

    private ArrayList<String>internalVideoCreative;
    private ArrayList<String>internalVideoClickURL;
    private ArrayList<String>internalVideoKochavaURL;
    private ArrayList<String>internalVideoImpressionURL;


    public int adsShown;

    /**
     * Static and shared by all instances. displayBackup and addEventParams dereference it, so it
     * must be set before ads are displayed.
     */
    public static AdParams2 adParams;

    protected double secondHighestAdPrice;

    private boolean displayBackup() {
        if (backupSource!=null && backupSource.preDisplay(null)) {
            if (backupSource == null) {
                lastDisplayNet = "ERROR";
            }else{
                lastDisplayNet = backupSource.netName;
            }

            // The RapidAd event is logged while a rapid ad is in progress (Method 1), or for the
            // very first ad after rapid init (Method 2). Seconds is whole seconds since startTime,
            // truncated.
            if (rapidAdInProgress || (rapidAdInit && adsShown == 0)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("Seconds", String.valueOf((System.currentTimeMillis()-startTime)/1000L));
                if (adParams.getCountry() != null) {
                    params.put("Country", adParams.getCountry());
                }else{
                    // "99" stands in when no country is known; the same rule is used in
                    // addEventParams.
                    params.put("Country", "99");
                }
                if (rapidAdInProgress) {
                    params.put("Method", "1");
                }else{
                    params.put("Method", "2");
                }
                log("RapidAd Event: "+ params.toString());
                logEvent("RapidAd", params);
            }
            // Cleared after any backup display, so the event above fires once per rapid request.
            rapidAdInProgress = false;
            incNextSlot(AdTypes.INTERSTITIAL);
            return true;
        }
        return false;
    }

    protected double getBidPrice() {
        if (bidderTier == null) {
            return 0.0;
        }
        return bidderTier.getAdPrice();
    }

    /**
     * Returns true only when a bidder or backup ad priced above this tier was actually shown in
     * its place. With bidder 3.0, backup 2.0 and tier 2.5 the bidder is tried. If it fails to
     * display, false comes back and the caller then shows the tier itself.
     */
    private boolean overrideOnPrice(MWAdNetTier tier) {

        double highPrice = 0.0;
        double backupPrice = 0.0;
        double bidderPrice = 0.0;
        double bidderHighPrice = 0.0;
        double backupHighPrice = 0.0;
        boolean result;

        if (backupSource != null) {
            backupPrice = backupSource.getAdPrice();
        }
        if (bidderTier != null) {
            bidderPrice = bidderTier.getAdPrice();
        }
        if (backupPrice == 0.0 && bidderPrice == 0.0) {
            return false;
        }
        // Strict comparison: on a tie between bidder and backup the backup is the candidate.
        // Exactly one of bidderHighPrice and backupHighPrice ends up non-zero.
        if (bidderPrice > backupPrice) {
            highPrice = bidderPrice;
            bidderHighPrice = highPrice;
        } else {
            highPrice = backupPrice;
            backupHighPrice = highPrice;
        }
        double tierPrice = tier.getAdPrice();
        log("overrideOnPrice tierPrice=" + tierPrice + " highPrice=" + highPrice);
        // A tier with no price is never overridden and records no auction event.
        if (tierPrice == 0.0 || highPrice == 0.0) {
            return false;
        }
        // A higher source must beat the tier strictly. On equal prices the tier keeps the slot and
        // is logged as the auction winner.
        if (highPrice > tierPrice) {
            if (bidderHighPrice > 0.0) {
                log("overrideOnPrice try bidder");
                addSWAuctionEvent(bidderTier.currentAdapter, tier.currentAdapter);
                result = bidderTier.display();
                if (result) {
                    if (bidderTier.lastSourceDisplayed == null) {
                        lastDisplayNet = "ERROR";
                    }else{
                        lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
                    }
                }
                return result;
            } else if (backupHighPrice > 0.0) {
                log("overrideOnPrice try backup");
                addSWAuctionEvent(backupSource, tier.currentAdapter);
                return displayBackup();
            }
        } else {
            if (bidderHighPrice != 0.0) {
                addSWAuctionEvent(tier.currentAdapter, bidderTier.currentAdapter);
            } else if (backupHighPrice != 0.0) {
                addSWAuctionEvent(tier.currentAdapter, backupSource);
            }
        }
        return false;
    }

    /**
     * Tiers are tried in list order. Each ready tier first gets a price comparison against bidder
     * and backup. Any exception ends the search with false.
     */
    private boolean displayTiers() {
        try {
            if (tiers != null) {
                for (MWAdNetTier tier : tiers) {
                    if (!tier.isAdReadyToDisplay()) {
                        continue;
                    }
                    if (overrideOnPrice(tier)) {
                        return true;
                    }
                    boolean result = tier.display();
                    if (result) {
                        if (tier.lastSourceDisplayed == null) {
                            lastDisplayNet = "ERROR";
                        }else{
                            lastDisplayNet = tier.lastSourceDisplayed.netName;
                        }
                        return true;
                    }
                }
            }
        }catch (Throwable ignored) {

        }
        return false;
    }

    private boolean tryBidderTier() {
        if (bidderTier != null && bidderTier.display()) {
            if (bidderTier.lastSourceDisplayed == null) {
                lastDisplayNet = "ERROR";
            }else{
                lastDisplayNet = bidderTier.lastSourceDisplayed.netName;
            }
            return true;
        }
        return false;
    }

    protected void refreshBidderPrices() {
        if (bidderTier == null) {
            return;
        }
        bidderTier.findHighestBidder(false);
    }

    /**
     * Only prices strictly below the highest count, so duplicates of the top price are skipped.
     * With highest 5.0, tiers at 5.0 and 3.0 and backup at 4.0, the result is 4.0. If nothing is
     * lower, the result is 0.0. An exception leaves the previous value in place.
     */
    protected void findSecondHighest(double highestAdPrice) {
        try {
            double secondPrice = 0.0;
            if (tiers != null) {
                for (MWAdNetTier tier : tiers) {
                    if (!tier.isAdReadyToDisplay()) {
                        continue;
                    }
                    double price = tier.getAdPrice();
                    if (price < highestAdPrice && price > secondPrice) {
                        secondPrice = price;
                    }
                }
            }
            if (backupSource != null) {
                double price = backupSource.getAdPrice();
                if (price < highestAdPrice && price > secondPrice) {
                    secondPrice = price;
                }
            }
            if (bidderTier != null) {
                if (bidderTier.otherSources != null) {
                    for (MWAdNetAdapter source : bidderTier.otherSources) {
                        double price = source.getAdPrice();
                        if (price < highestAdPrice && price > secondPrice) {
                            secondPrice = price;
                        }
                    }
                }
            }
            secondHighestAdPrice = secondPrice;
        }catch(Throwable t){
            t.printStackTrace();
        }

    }

    protected void handleRevenueTracking(AdTypes adType, double basePrice) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String adsDisplayedKey = "ADS_DISPLAYED_" + adType.name();
            String adsRevenueKey = "ADS_REVENUE_" + adType.name();
            log(adType.name() + ", " + System.currentTimeMillis() + ", " + basePrice / CPM_RATE);
            int adsDisplayed = prefs.getInt(adsDisplayedKey, 0);
            // revenue is stored as the raw bits of a double
            double adsRevenue = Double.longBitsToDouble(prefs.getLong(adsRevenueKey, 0));
            editor.putInt(adsDisplayedKey, adsDisplayed + 1);
            // Each display adds basePrice / 1000, so a price of 2.5 adds 0.0025. The running sum
            // goes back as raw long bits so that the double keeps full precision in a long
            // preference.
            editor.putLong(adsRevenueKey, Double.doubleToRawLongBits(adsRevenue + (basePrice / CPM_RATE)));
            // Written only once, while the stored timestamp is still 0.
            if (prefs.getLong("FIRST_REVENUE_DATE", 0L) == 0) {
                editor.putLong("FIRST_REVENUE_DATE", System.currentTimeMillis());
            }
            editor.apply();
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * A null type sums every AdTypes value. Any failure yields 0.
     */
    public int getTotalAdsDisplayed(AdTypes adType) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
            if (adType != null) {
                return prefs.getInt("ADS_DISPLAYED_" + adType.name(), 0);
            }
            int total = 0;
            for (AdTypes type : AdTypes.values()) {
                total += prefs.getInt("ADS_DISPLAYED_" + type.name(), 0);
            }
            return total;
        }catch (Throwable t){
            t.printStackTrace();
        }
        return 0;
    }

    /**
     * A null type sums every AdTypes value. Missing keys read as 0L, which decodes to 0.0.
     */
    public double getTotalAdsRevenue(AdTypes adType) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
            if (adType != null) {
                return Double.longBitsToDouble(prefs.getLong("ADS_REVENUE_" + adType.name(), 0));
            }
            double total = 0.0;
            for (AdTypes type : AdTypes.values()) {
                total += Double.longBitsToDouble(prefs.getLong("ADS_REVENUE_" + type.name(), 0));
            }
            return total;
        }catch (Throwable t){
            t.printStackTrace();
        }

        return 0;
    }

    /**
     * Acts only while an internal ad is on screen. Landscape lays the ad out horizontally, and
     * every other orientation vertically.
     */
    private void switchOrientation(int current) {
        try {
            if (!internalAdShowing) {
                return;
            }
            LinearLayout adLinearLayout = (LinearLayout) activity.findViewById(mwActivity.getInternalAdLayoutId());
            if (adLinearLayout != null) {
                if (current == Configuration.ORIENTATION_LANDSCAPE) {
                    adLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    adLinearLayout.setOrientation(LinearLayout.VERTICAL);
                }
            }
        }catch (Throwable ignored) {

        }
    }

    /**
     * Scans the full installed-package list. Any failure counts as not installed.
     */
    private boolean isInstalled(String packageName) {
        try {
            List<PackageInfo> installedList = activity.getPackageManager().getInstalledPackages(0);
            for(int i = 0; i < installedList.size(); i++) {
                PackageInfo p = installedList.get(i);
                if(p.packageName != null && p.packageName.equals(packageName)) {
                    return true;
                }
            }
        }catch (Throwable ignored) {

        }
        return false;
    }

    /**
     * The answer is cached: adBlockCalled is set before any checking, so later calls return the
     * stored flag even if the checks threw. A hosts-file read failure still falls through to the
     * package check.
     */
    private boolean isAdBLocking() {
        if (adBlockCalled) {
            return adBlock;
        }

        try {
            adBlockCalled = true;
            BufferedReader bfr = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String stl;
            while ((stl = bfr.readLine()) != null) {
                if(stl.contains("admob") || stl.contains("mopub")) {
                    adBlock = true;
                    return true;
                }
            }
            bfr.close();

        }catch (Throwable ignored){

        }
        try {
            // On this manufacturer the package scan is skipped. The cached flag stays false.
            if (Build.MANUFACTURER.equalsIgnoreCase("lenovo")) {
                return false;
            }

            for (String packageName: ADBLOCKEAPPS) {
                if (isInstalled(packageName)) {
                    adBlock = true;
                    return true;
                }
            }
        }catch (Throwable ignored){

        }
        adBlock = false;
        return false;
    }

    /**
     * Slot is one-based, so it is 1 before the first ad. RealAds is sent only after an ad has
     * shown, and Seconds only before. The first call here may scan the hosts file and installed
     * packages.
     */
    private void addEventParams(HashMap<String, String> params) {
                params.put("Slot", String.valueOf(adsShown+1));

                if (MWAdNetController.adParams.getCountry() != null) {
                    params.put("Country", MWAdNetController.adParams.getCountry());
                }else{
                    params.put("Country", "99");
                }
                if (adsShown > 0) {
                    params.put("RealAds", String.valueOf(realAds));
                }else{
                    params.put("Seconds", String.valueOf((System.currentTimeMillis()-startTime)/1000L));
                }
        params.put("AdBlock", String.valueOf(isAdBLocking()));
        params.put("Android", Build.VERSION.RELEASE);
        params.put("AdParams", MWAdNetController.adParams.status);
    }

    /**
     * Rotates through the internal ads, wrapping to 0 at getMaxInternalAds(). An entry needs at
     * least four fields: an integer image id first, then three URLs. A short, null or unparsable
     * entry resets the rotation to the start and returns false.
     */
    protected boolean getInternalInfo() {

        if (internalAdNbr >= mwActivity.getMaxInternalAds()) {
            internalAdNbr = 0;
        }
        ArrayList<String>adInfo = mwActivity.getInternalAdInfo(internalAdNbr);
        if (adInfo == null || adInfo.size() < 4) {
            internalAdNbr = 0;
            return false;
        }
        internalAdNbr++;
        try {
            currentInternalImageID = Integer.parseInt(adInfo.get(0));
        }catch(Throwable t){
            internalAdNbr = 0;
            return false;
        }

        currentInternalURL = adInfo.get(1);
        currentInternalKochavaURL = adInfo.get(2);
        backupInternalURL = adInfo.get(3);

        return true;
    }

    /**
     * The parallel lists are indexed with internalCreative's position, so each must be at least
     * that long. A shorter list, or an empty internalCreative, ends in the catch and returns
     * false.
     */
    private boolean displayNewStyleInternalAd() {
        try {
            // Zero marks a normal creative rather than a demographic question for the activity.
            demoAd = 0;
            if (internalAdNbr >= internalCreative.size()) {
                internalAdNbr = 0;
            }
            String creativeUrl = null;
            String creativeLandscapeUrl = null;
            String currentClickURL = null;

            if (internalAdNbr < internalCreative.size()) {
                currentInternalURL = currentClickURL = newInternalClickURL.get(internalAdNbr);
            }
            if (tablet) {
                if (internalCreativeTablet.size() > 0) {
                    creativeUrl = internalCreativeTablet.get(internalAdNbr);
                }
                if (internalCreativeTabletLandscape.size() > 0) {
                    creativeLandscapeUrl = internalCreativeTabletLandscape.get(internalAdNbr);
                }
            }else{
                if (internalCreative.size() > 0) {
                    creativeUrl = internalCreative.get(internalAdNbr);
                }
                if (internalCreativeLandscape.size() > 0) {
                    creativeLandscapeUrl = internalCreativeLandscape.get(internalAdNbr);
                }
            }

            // if no portrait internal ad
            if (creativeUrl == null || creativeUrl.isEmpty()) {
                creativeUrl = internalCreative.get(internalAdNbr); // use main internal ad
            }
            // if no landscape ad
            if (creativeLandscapeUrl == null || creativeLandscapeUrl.isEmpty()) {
                creativeLandscapeUrl = creativeUrl; // use same image ad
            }

            if (currentClickURL == null) {
                log("no click url for internal ad");
                return false;
            }

            internalDisplayTime = System.currentTimeMillis();
            setNoStartStop();

            Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
            intent.putExtra("creative", creativeUrl);
            intent.putExtra("lcreative", creativeLandscapeUrl);
            intent.putExtra("clickurl", currentClickURL);
            intent.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));
            intent.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));
            intent.putExtra("impurl", newInternalImpressionURL.get(internalAdNbr));
            intent.putExtra("advertisingid", deviceAdvertisingID);
            intent.putExtra("demoad", demoAd);

            activity.startActivity(intent);

            lastDisplayNet = "Internal";

            internalAdShowing = true;
            // Advanced only after the activity was started, so a failed start retries the same
            // creative next time.
            internalAdNbr++;

            if (!isNetAvail()) {
                try {
                    logEvent("IntAdNoNet");
                }catch(Throwable ignored) {

                }
            }else{
                HashMap<String, String> params = new HashMap<>();
                addEventParams(params);
                logEvent("IntAd", params);
            }

            lastAdTime = SystemClock.uptimeMillis();
            storeLastAdNet("Internal", "D");
            return true;
        }catch(Throwable t){
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false without touching the rotation when internal rewarded ads are off or there are
     * no videos.
     */
    public boolean displayInternalRewardedAd() {
        log("displayInternalRewardedAd");
        // Set even when no internal video is available and false is returned.
        displayAdCalled = true;
        internalClick = false;

        if (internalRewardedAds == 0) {
            return false;
        }

        if (internalVideoCreative == null || internalVideoCreative.size() <= 0) {
            return false;
        }

        try {
            // The index is bumped before use, so it wraps through the list. With 3 videos, 2
            // becomes 3 and then 0. It is persisted below so that the rotation survives restarts.
            internalVideoNbr++;

            if (internalVideoNbr >= internalVideoCreative.size()) {
                internalVideoNbr = 0;
            }

            if (internalVideoNbr >= internalVideoCreative.size()) {
                return false;
            }

            String currentClickURL = internalVideoClickURL.get(internalVideoNbr);
            String creativeUrl = internalVideoCreative.get(internalVideoNbr);

            currentInternalURL = currentClickURL;

            if (creativeUrl == null || creativeUrl.isEmpty() || currentClickURL.isEmpty()) {
                log("error displaying internal rewarded video");
                return false;
            }


            internalDisplayTime = System.currentTimeMillis();
            setNoStartStop();

            Intent intent = new Intent(activity.getBaseContext(), MWInternalVideoActivity.class);
            intent.putExtra("creative", creativeUrl);
            intent.putExtra("clickurl", currentClickURL);
            intent.putExtra("kochavaurl", internalVideoKochavaURL.get(internalVideoNbr));
            intent.putExtra("impurl", internalVideoImpressionURL.get(internalVideoNbr));
            activity.startActivity(intent);
            internalVideoShown = true;

            lastDisplayNet = "InternalVideo";
            storeLastAdNet("InternalVideo", "D");
            adWasDisplayed = true;
            internalAdShowing = true;
            internalVideoShowing = true;

            incNextSlot(AdTypes.REWARDED);

            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("internalVideoNbr", internalVideoNbr).apply();
            editor.apply();

            lastAdTime = SystemClock.uptimeMillis();

            return true;
        }catch(Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    /**
     * The index and lastAdTime advance just as they do for a regular internal ad, so the demo
     * takes a slot in the rotation.
     */
    private boolean showInternalDemo() {
        internalDisplayTime = System.currentTimeMillis();
        setNoStartStop();

        Intent intent = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
        intent.putExtra("demoad", demoAd);

        activity.startActivity(intent);

        internalAdShowing = true;
        internalAdNbr++;

        if (!isNetAvail()) {
            try {
                logEvent("IntAdNoNet");
            }catch(Throwable ignored) {

            }
        }else{
            HashMap<String, String> params = new HashMap<>();
            addEventParams(params);
            logEvent("IntAd", params);
        }

        lastAdTime = SystemClock.uptimeMillis();
        storeLastAdNet("Internal", "D");
        return true;
    }

    private boolean displayInternalDemo() {
        try {

            if (!allowDemoAds) {
                return false;
            }
            if (allowedDemoAsks < 1) {
                return false;
            }

            // Once both answers are known, no demo ad is shown.
            if (mwGender != null && mwAgeRange != null) {
                return false;
            }

            // Demo ads are never shown on API level 26.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                return false;
            }

            if (!isNetAvail()) {
                return false;
            }

            // Gender is always asked before age. Each ask is counted and committed synchronously
            // before the activity starts, so the count rises even if showing fails.
            if (mwGender == null && genderAskCount < allowedDemoAsks) {
                // The demoAd value, 1 for gender and 2 for age, is the only extra the demo
                // activity receives.
                demoAd = 1;
                genderAskCount++;

                SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("MWGenderAskCount", genderAskCount);
                editor.commit();

                return showInternalDemo();
            }

            if (mwAgeRange == null && ageAskCount < allowedDemoAsks) {
                demoAd = 2;
                ageAskCount++;

                SharedPreferences prefs = activity.getSharedPreferences("MWAds", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("MWAgeAskCount", ageAskCount);
                editor.commit();

                return showInternalDemo();
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
        return false;
    }

}
