package com.cyreno.advertising;
import android.app.Application;
import android.content.ComponentCallbacks;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and sends the ad-related session events (requests, no-fill, display errors,
 * clicks, auctions, AC2 debug events) and the display event that is logged for each shown ad.
 */
public class MWAdNetController implements Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback, ParamListener {
    public static AdParams2 adParams;
    private List<String> eventList;
    private int swEvents;
    protected MWActivity mwActivity;
    protected String placement, placementBanner, placementNative;
    protected MWAdNetAdapter backupSource;
    private boolean internalClick;
    private long internalDisplayTime;

    // AD_* and SWSERVICE variables refer to the source and metrics of ads and bids.
    private static String AD_REQUEST = "101";
    private static String AD_DISPLAY_NOFIL = "106";
    private static String AD_DISPLAY_ERROR = "105";
    private static String AC2SWSERVICE = "ac2_events";
    private static String AD_CLICK = "104";
    private static String SELECTED_AD_ASOURCE = "sas";
    private static String AD_PRICE = "ap";
    private static String AD_PRICE_FLOOR = "af";
    private static String AD_REFRESH_OLD_PRICE = "arop";
    private static String AD_TIER = "ar";
    private static String AD_SOURCE = "as";
    private static String GAME_AD_PLACEMENT = "gap";
    private static String PARTNER_RESPONSE = "pr";
    private static String AD_TYPE = "at";
    private static String AD_SOURCEAD = "as";
    private static String AD_REQUESTED_FLOOR = "arf";
    private static String AD_IMP_DEPTH = "aid";

    private static String AC2_AUCTION = "103";
    private static String AUCTION_DATA = "ad";
    private static String PRICE = "pc";

    // AD_REQUEST: sent for the result of an adapter's ad load.
    protected void addSWRequestEvent(boolean noFill, String type, MWAdNetAdapter adapter) {
        try {
            // Each SW event is sent either when swEvents is nonzero, which enables all of them, or
            // when eventList names this event ("ad_request"). A null or empty list with swEvents
            // at 0 sends nothing.
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_request"))) {
                return;
            }
            // No-fills are dropped while the network is unavailable, so offline loads are not
            // counted as no-fill.
            if (noFill && !isNetAvail()) {
                return;
            }
            // Adapters whose netName is "ISM" never produce request events. A null netName throws
            // here and ends up in the catch below.
            if (adapter.netName.equals("ISM")) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AD_REQUEST);
            eventData.put("partner_sdk_version", adapter.getSDKVersion());
            eventData.put("partner_response_time", adapter.responseTime);
            eventData.put(AD_TYPE, verifySWType(type));
            eventData.put(AD_SOURCE, base64Encode(adapter.sourceName));
            // The backup adapter is matched by reference and takes precedence over any activeTier
            // it may have.
            if (adapter == backupSource) {
                eventData.put(AD_TIER, base64Encode("*BACKUP"));
                eventData.put("ad_tier_select", "U");
            } else if (adapter.activeTier != null) {
                eventData.put(AD_TIER, base64Encode(adapter.activeTier.name));
                eventData.put("ad_tier_select", adapter.activeTier.select);
            } else {
                eventData.put(AD_TIER, base64Encode("*UNKNOWN"));
                eventData.put("ad_tier_select", "U");
            }
            if (noFill) {
                // A message the adapter already set, such as "ERROR", is kept. The default is
                // written back onto the adapter and stays there after this event.
                if (adapter.requestMsg == null) {
                    adapter.requestMsg = "NO_FILL";
                }
            } else {

                if (adapter.requestMsg == null) {
                    adapter.requestMsg = "SUCCESS";
                }
                double price = adapter.getRealPrice();
                // The price is left out when it is zero or negative, and for AdMob banners (the
                // name is matched case-insensitively). Every other type and network reports it.
                if (price > 0.0 && (!(type.equals("banner")) || !(adapter.netName.equalsIgnoreCase("AdMob")))) {
                    eventData.put(AD_PRICE, base64Encode(String.valueOf(price)));

                }
            }
            String priceFloorString = adapter.priceFloorString;
            // The floor is sent as the adapter's own string form only when the numeric floor is
            // positive. Otherwise "0.0" is sent, so a stale string with a zero floor is not
            // reported.
            if (adapter.priceFloor > 0.0) {
                eventData.put(AD_PRICE_FLOOR, base64Encode(priceFloorString));
            } else {
                eventData.put(AD_PRICE_FLOOR, base64Encode("0.0"));
            }
            eventData.put(PARTNER_RESPONSE, adapter.requestMsg);
            // requestMsg cannot be null here, because both branches above fill it in when missing.
            if (adapter.requestMsg.equals("ERROR") && adapter.requestMsgError != null) {
                eventData.put("partner_response_error_code", adapter.requestMsgError);
            }
            // Any type outside the four below keeps depth 0. A null type throws at the switch and
            // is caught, so no event is sent.
            int impDepth = 0;
            switch (type) {
                case "interstitial":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            eventData.put(AD_IMP_DEPTH, impDepth);
            if (adapter.swAdRequestFloor > 0.0) {
                eventData.put(AD_REQUESTED_FLOOR, base64Encode(String.valueOf(adapter.swAdRequestFloor)));
            }
            // The requested floor is cleared only once the event is built. If an earlier return
            // skips this, the old value carries into the adapter's next request event.
            adapter.swAdRequestFloor = 0.0;
            if (adapter.swRefresh) {
                eventData.put("ad_refresh", "1");
                if (adapter.swRefreshOldPrice > 0.0) {
                    eventData.put(AD_REFRESH_OLD_PRICE, base64Encode(String.valueOf(adapter.swRefreshOldPrice)));
                }
            }
            // Refresh state is cleared here for the same reason, so one refresh is reported on one
            // request event only.
            adapter.swRefresh = false;
            adapter.swRefreshOldPrice = 0.0;
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            // Any failure drops this one event and is logged. It never reaches the caller.
            logCriticalError("Exception in addSWRequestEvent", ex);
        }
    }

    // AD_DISPLAY_NOFIL: sent when there is no ad to display for the given type.
    protected void addSWNofillEvent(String type) {
        try {
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_nofill"))) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AD_DISPLAY_NOFIL);
            eventData.put(AD_TYPE, verifySWType(type));
            // Interstitial and rewarded ads share one placement field. Banners and native ads use
            // their own.
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                eventData.put(GAME_AD_PLACEMENT, placement);
            }
            if (placementBanner != null && type.equals("banner")) {
                eventData.put(GAME_AD_PLACEMENT, placementBanner);
            }
            if (placementNative != null && type.equals("native")) {
                eventData.put(GAME_AD_PLACEMENT, placementNative);
            }

            int impDepth = 0;
            switch (type) {
                case "interstitial":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }
            eventData.put(AD_IMP_DEPTH, impDepth);
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            logCriticalError("Exception in addSWNoFillEvent", ex);
        }
    }

    // AD_DISPLAY_ERROR: sent when an adapter fails to display its ad; the adapter
    // supplies source, tier and price floor info.
    protected void addSWDisplayErrorEvent(String type, MWAdNetAdapter adapter, String value) {
        try {
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_display_error"))) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AD_DISPLAY_ERROR);
            eventData.put("partner_sdk_version", adapter.getSDKVersion());
            eventData.put(AD_TYPE, verifySWType(type));

            if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                eventData.put(GAME_AD_PLACEMENT, placement);
            }
            if (placementBanner != null && type.equals("banner")) {
                eventData.put(GAME_AD_PLACEMENT, placementBanner);
            }
            if (placementNative != null && type.equals("native")) {
                eventData.put(GAME_AD_PLACEMENT, placementNative);
            }

            eventData.put(AD_SOURCE, base64Encode(adapter.sourceName));
            if (adapter == backupSource) {
                eventData.put(AD_TIER, base64Encode("*BACKUP"));
            } else if (adapter.activeTier != null) {
                eventData.put(AD_TIER, base64Encode(adapter.activeTier.name));
            } else {
                eventData.put(AD_TIER, base64Encode("*UNKNOWN"));
            }
            // A null value is reported as the generic "ERROR" response.
            if (value != null) {
                eventData.put(PARTNER_RESPONSE, value);
            } else {
                eventData.put(PARTNER_RESPONSE, "ERROR");
            }
            String priceFloorString = adapter.priceFloorString;
            if (adapter.priceFloor > 0.0) {
                eventData.put(AD_PRICE_FLOOR, base64Encode(priceFloorString));
            } else {
                eventData.put(AD_PRICE_FLOOR, base64Encode("0.0"));
            }
            int impDepth = 0;
            switch (type) {
                case "interstitial":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                    break;
                case "rewarded":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                    break;
                case "banner":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                    break;
                case "native":
                    impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                    break;
            }

            eventData.put(AD_IMP_DEPTH, impDepth);

            // The adapter adds its own fields last. Because HashMap.put replaces values, it can
            // override any key set above.
            adapter.addInfoToSWEvent(eventData);
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            logCriticalError("Exception in addSWDisplayErrorEvent", ex);
        }
    }
    // AD_CLICK: sent when an ad is clicked; a null adapter stands for an internal ad.
    protected void addSWClickEvent(String type, MWAdNetAdapter adapter) {
        try {
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ad_click"))) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AD_CLICK);
            eventData.put(AD_TYPE, verifySWType(type));
            if (placement != null && (type.equals("interstitial") || type.equals("rewarded"))) {
                eventData.put(GAME_AD_PLACEMENT, placement);
            }
            if (placementBanner != null && type.equals("banner")) {
                eventData.put(GAME_AD_PLACEMENT, placementBanner);
            }
            if (placementNative != null && type.equals("native")) {
                eventData.put(GAME_AD_PLACEMENT, placementNative);
            }
            // Internal ads carry only the "*INTERNAL" tier and source. No SDK version, price,
            // floor or impression depth is added for them.
            if (adapter == null) {
                eventData.put(AD_TIER, base64Encode("*INTERNAL"));
                eventData.put(AD_SOURCE, base64Encode("*INTERNAL"));
            } else {
                eventData.put("partner_sdk_version", adapter.getSDKVersion());
                eventData.put(AD_SOURCE, base64Encode(adapter.sourceName));
                if (adapter == backupSource) {
                    eventData.put(AD_TIER, base64Encode("*BACKUP"));
                } else if (adapter.activeTier != null) {
                    eventData.put(AD_TIER, base64Encode(adapter.activeTier.name));
                } else {
                    eventData.put(AD_TIER, base64Encode("*UNKNOWN"));
                }
                double price = adapter.getRealPrice();
                if (price > 0.0) {
                    eventData.put(AD_PRICE, base64Encode(String.valueOf(price)));
                }
                String priceFloorString = adapter.priceFloorString;
                if (adapter.priceFloor > 0.0) {
                    eventData.put(AD_PRICE_FLOOR, base64Encode(priceFloorString));
                } else {
                    eventData.put(AD_PRICE_FLOOR, base64Encode("0.0"));
                }
                int impDepth = 0;
                switch (type) {
                    case "interstitial":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
                        break;
                    case "rewarded":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED);
                        break;
                    case "banner":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER);
                        break;
                    case "native":
                        impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE);
                        break;
                }

                eventData.put(AD_IMP_DEPTH, impDepth);
                adapter.addInfoToSWEvent(eventData);
            }
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            logCriticalError("Exception in addSWClickEvent", ex);
        }
    }


    /**
     * Sends one auction record with exactly two participants: the selected swadapter first, then
     * the ad unit adapter. Nothing is sent if either is null.
     */
    protected void addSWAuctionEvent(MWAdNetAdapter swadapter, MWAdNetAdapter adUnitAdapter) {
        try {
            if (swEvents == 0 && (eventList == null || eventList.size() == 0 || !eventList.contains("ac2_auction"))) {
                return;
            }
            if (swadapter == null || adUnitAdapter == null){
                return;
            }
            JSONObject jsonObj = new JSONObject();
            // SELECTED_AD_ASOURCE repeats the first participant's source, so the winner is always
            // swadapter.
            jsonObj.put(SELECTED_AD_ASOURCE, base64Encode(swadapter.sourceName));
            JSONArray jsonArray = new JSONArray();
            // get details of auction participants
            JSONObject auction = new JSONObject();
            auction.put(AD_SOURCEAD, base64Encode(swadapter.sourceName));
            // Auction prices come from getAdPrice(), while request and click events use
            // getRealPrice().
            auction.put(PRICE, base64Encode(String.valueOf(swadapter.getAdPrice())));
            jsonArray.put(auction);
            auction = new JSONObject();
            auction.put(AD_SOURCEAD, base64Encode(adUnitAdapter.sourceName));
            auction.put(PRICE, base64Encode(String.valueOf(adUnitAdapter.getAdPrice())));
            jsonArray.put(auction);
            jsonObj.put("ad_sources",jsonArray);

            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", AC2_AUCTION);
            // The auction details travel as one JSON string inside the flat event map.
            eventData.put(AUCTION_DATA, jsonObj.toString());
            int impDepth = MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
            // Auction events always report the interstitial impression depth
            eventData.put(AD_IMP_DEPTH, impDepth);
            addMWESEvent(eventData, AC2SWSERVICE);
        } catch (Throwable ex) {
            logCriticalError("Exception in addSWAuctionEvent", ex);
        }
    }

    private String adparams_build;
    private boolean ac2Events;

    /**
     * Gated only by ac2Events, not by swEvents or eventList. Failures are printed rather than
     * logged as critical.
     */
    protected void sendAC2Event(String info) {
        try {
            if (!ac2Events) {
                return;
            }
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("mwes_session_event", "AC2Event");
            eventData.put("adparams_build", adparams_build);
            eventData.put("ac2info", info);
            eventData.put("ac2ver", "3.2.9");
            addMWESEvent(eventData, "AC2DebugEvents");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public int adsShown;
    protected String carrierName;
    public String deviceAdvertisingID;
    protected boolean limitAdTracking;
    private boolean hasMWXBidderAd;
    private double highestMWXBidPrice;
    private double secondPrice;
    protected boolean internalVideoShowing;
    private int demoAd;

    /**
     * Logs one display record per shown ad, and only when the activity implements MWAdEvents. A
     * null adapter means an internal ad.
     */
    protected void adDisplayEvent(MWAdNetAdapter adapter) {
        try {
            if (!(mwActivity instanceof MWAdEvents)) {
                return;
            }
            HashMap<String, Object> map = new HashMap<>();
            // Order matters: an adapter flagged as banner wins over native, and native wins over
            // rewarded. internalVideoShowing only applies when no adapter flag matched.
            if (adapter != null && adapter.banners) {
                map.put("td_session_event", "Banner");
            } else if (adapter != null && adapter.nativeAds) {
                map.put("td_session_event", "NativeAd");
            } else if (adapter != null && adapter.rewarded) {
                map.put("td_session_event", "Rewarded");
            } else if (internalVideoShowing) {
                map.put("td_session_event", "Rewarded");
            } else {
                map.put("td_session_event", "Ad");
            }
            // The tracking flag is reported only when an advertising ID is known.
            if (deviceAdvertisingID != null) {
                if (limitAdTracking) {
                    map.put("limittracking", "1");
                } else {
                    map.put("limittracking", "0");
                }
            }
            if (isWifiAvail()) {
                map.put("wifi", "Y");
            } else {
                map.put("wifi", "N");
            }
            map.put("displayed", "Y");
            // adParams is static and must be set before any display event. Otherwise the resulting
            // exception drops the event. "99" is sent when no country is known.
            if (adParams.getCountry() == null) {
                map.put("country", "99");
            } else {
                map.put("country", adParams.getCountry());
            }
            if (carrierName != null && carrierName.length() > 0) {
                map.put("carrier", carrierName);
            }
            // Slot numbers are sent only for full-screen adapter ads, not for banners or native
            // ads.
            if (adapter != null && !adapter.banners && !adapter.nativeAds) {
                map.put("slot", String.valueOf(adsShown));
            }
            if (adapter != null) {
                map.put("network", adapter.netName);
                map.put("source", adapter.sourceName);
                map.put("response_time", adapter.responseTime);
                if (adapter.clicked) {
                    map.put("clicked", "Y");
                } else {
                    map.put("clicked", "N");
                }
                // A dismiss time earlier than the display time means the ad has not been dismissed
                // yet. The current time is written back onto the adapter.
                if (adapter.dismissTime < adapter.displayTime) {
                    adapter.dismissTime = System.currentTimeMillis();
                }
                map.put("dismiss_Time", formatDate(adapter.dismissTime));
                map.put("display_Time", formatDate(adapter.displayTime));
                if (adapter.adID != null) {
                    map.put("adid", adapter.adID);
                }
                if (backupSource == adapter) {
                    map.put("tier", "BACKUP");
                } else if (adapter.activeTier != null) {
                    map.put("tier", adapter.activeTier.name);
                    if (adapter.activeTier.select == null) {
                        map.put("tierselect", "U");
                    } else {
                        map.put("tierselect", adapter.activeTier.select);
                    }
                } else {
                    map.put("tier", "Unknown");
                }
                adapter.addInfoToEvent(map);
            } else {
                // Internal ads have no adapter, so click state and display time come from this
                // controller, and dismissal is taken as now.
                if (internalClick) {
                    map.put("clicked", "Y");
                } else {
                    map.put("clicked", "N");
                }
                map.put("slot", String.valueOf(adsShown));
                map.put("network", "Internal");
                map.put("source", "Internal");
                map.put("tier", "Internal");
                map.put("display_Time", formatDate(internalDisplayTime));
                map.put("dismiss_Time", formatDate(System.currentTimeMillis()));
                // Only demoAd values 1 and 2 add an advertiser field. Any other value leaves it
                // out.
                if (demoAd == 1) {
                    map.put("advertiser", "Gender");
                } else if (demoAd == 2) {
                    map.put("advertiser", "Age");
                }
                if (isNetAvail()) {
                    map.put("netavail", "Y");
                } else {
                    map.put("netavail", "N");
                }
                if (isAdBLocking()) {
                    map.put("adblock", "Y");
                } else {
                    map.put("adblock", "N");
                }
            }
            if (placement != null) {
                map.put("placement", placement);
            }

            // Log price floor information
            if (adapter != null && adapter.priceFloor > 0.0) {
                map.put("pricefloor", String.valueOf(adapter.priceFloor));
            }

            // Log the second price for MWX bidder ads, the highest lost MWX bid for other full-screen ads
            if (adapter != null && adapter.netName.contains("MWX") && adapter.bidder) {
                map.put("2ndprice", secondPrice);
            } else if (adapter != null && !adapter.netName.contains("MWX") && !adapter.rewarded && !adapter.banners && !adapter.nativeAds && hasMWXBidderAd) {
                map.put("mwxlostprice", highestMWXBidPrice);
            }

            // Log the TD Placement ID
            if (adapter != null && (adapter.getTdPlacementID() != null)) {
                map.put("placementid", adapter.getTdPlacementID());
            }

            // The null argument asks for totals across all ads, not for one type.
            map.put("totadrev", String.valueOf(getTotalAdsRevenue(null)));
            map.put("totaddisp", String.valueOf(getTotalAdsDisplayed(null)));

            ((MWAdEvents) mwActivity).logAdData(map);
        } catch (Throwable ex) {
            logCriticalError("Exception in adDisplayEvent", ex);
        }
    }
}
