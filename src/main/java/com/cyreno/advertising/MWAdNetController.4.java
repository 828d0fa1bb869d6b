package com.cyreno.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback
{
    /**
     * Service name compared in addMWESEvent; only events sent under it get the build, version and
     * "obv" fields.
     */
    private static String AC2SWSERVICE = "ac2_events";

    private boolean needSave;
    protected boolean analytics;
    private boolean ac2Events;
    private boolean mwesBackground;
    private String adparams_build;
    private String swTable;
    private int swEvents;
    private int eventCount = 0;
    private LinkedBlockingQueue<HashMap<String, Object>> mwesQueue;
    private List<String> eventList;
    protected String placement;
    protected String placementBanner;
    protected String placementNative;
    private String eventSessionID;

    protected MWActivity mwActivity;
    protected Activity activity;
    private ArrayList<String> adDisplayRequestArray;
    private ArrayList<String> adDisplayArray;
    private ArrayList<String> lastBannerAdNet;
    private ArrayList<String> lastNativeAdNet;
    protected String mwGender;
    protected String mwAgeRange;
    private int genderAskCount;
    private int ageAskCount;

    private ArrayList<MWAdNetAdapter> sources;
    protected MWAdNetAdapter backupSource;

    private static String SDK_INIT = "110";

    private static String AD_IMPRESSION = "102";
    private static String AD_DISPLAY_ATTEMPT = "109";
    private static String AD_CLOSE = "107";

    private static String AD_TYPE = "at";
    private static String GAME_AD_PLACEMENT = "gap";
    private static String AD_TIER = "ar";
    private static String AD_SOURCE = "as";
    private static String AD_PRICE = "ap";
    private static String AD_PRICE_FLOOR = "af";
    private static String AD_IMP_DEPTH = "aid";
    private static String AD_BIDDER_NAME = "abn";


    protected void saveLastAdNets()
    {
        try {
            if (!needSave)
                return;
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Caps match the key ranges loadLastAdNets reads (0-7 and 0-3). Keys are only written,
            // never removed, so after a list shrinks, older higher-index entries stay stored and
            // are read back.
            int max = adDisplayRequestArray.size();
            if (max > 8)
                max = 8;
            for (int i = 0; i < max; i++)
                editor.putString("LastAdNet" + i, adDisplayRequestArray.get(i));
            max = adDisplayArray.size();
            if (max > 4)
                max = 4;
            for (int i = 0; i < max; i++)
                editor.putString("LastDNet" + i, adDisplayArray.get(i));
            if (lastBannerAdNet != null && lastBannerAdNet.size() > 0) {
                max = lastBannerAdNet.size();
                if (max > 3)
                    max = 3;
                for (int i = 0; i < max; i++)
                    editor.putString("LastBannerNet" + i, lastBannerAdNet.get(i));
            }
            if (lastNativeAdNet != null && lastNativeAdNet.size() > 0) {
                max = lastNativeAdNet.size();
                if (max > 3)
                    max = 3;
                for (int i = 0; i < max; i++)
                    editor.putString("LastNativeNet" + i, lastNativeAdNet.get(i));
            }
            // The flag is cleared before commit. If commit throws, this state is not retried until
            // something sets needSave again.
            needSave = false;
            editor.commit();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private void loadLastAdNets()
    {
        try
        {
            // Only these two lists are recreated. Banner and native entries are appended to the
            // existing lists, which must already be non-null. A null list ends the load in the
            // catch.
            adDisplayRequestArray = new ArrayList<>();
            adDisplayArray = new ArrayList<>();
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return;
            String str;
            for (int i = 0; i < 8; i++) {
                str = prefs.getString("LastAdNet"+i, null);
                // Missing keys are skipped, so the loaded list has no gaps even if the stored
                // indices do.
                if (str != null)
                    adDisplayRequestArray.add(str);
            }
            for (int i = 0; i < 4; i++) {
                str = prefs.getString("LastDNet" + i, null);
                if (str != null)
                    adDisplayArray.add(str);
            }
            // Reads up to 8 keys, while saveLastAdNets writes at most 3 per list.
            for (int i = 0; i < 8; i++) {
                str = prefs.getString("LastBannerNet" + i, null);
                if (str != null)
                    lastBannerAdNet.add(str);
            }
            for (int i = 0; i < 8; i++) {
                str = prefs.getString("LastNativeNet" + i, null);
                if (str != null)
                    lastNativeAdNet.add(str);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private void setCrashFlag(int count)
    {
        try
        {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CrashFlag", count);
            editor.commit();
        }
        catch (Throwable e)
        {
        }
    }

    private int getCrashFlag()
    {
        // A missing flag or any failure reads as 0.
        int count = 0;
        try
        {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (prefs == null)
                return count;
            count = prefs.getInt("CrashFlag", 0);
        }
        catch (Throwable e)
        {
        }
        return count;
    }

    protected void logEvent(String event)
    {
        if (!analytics)
            return;
        try {
            // Only sent when the activity implements MWAdEvents. Failures are swallowed so logging
            // never interrupts ad handling.
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents)mwActivity).logAdEvent(event, null);
        }
        catch (Throwable e)
        {
        }

    }

    protected void logEvent(String event, HashMap eventDef)
    {
        if (!analytics)
            return;
        try {
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents)mwActivity).logAdEvent(event, eventDef);
        }
        catch (Throwable e)
        {
        }

    }

    private String formatDate(long time)
    {
        try
        {
            // 0 means "now". Output is always in GMT with a numeric offset, e.g. "... 12:00:00
            // +0000". A single space is returned on failure.
            if (time == 0)
                time = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date(time);
            return formatter.format(date);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return " ";
        }

    }

    private void loadDemoData()
    {
        try
        {
            SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            // Values already held in memory win over stored ones. The ask counts are always
            // reloaded.
            if (mwGender == null)
                mwGender = prefs.getString("MWGender", null);
            if (mwAgeRange == null)
                mwAgeRange = prefs.getString("MWAgeRange", null);
            genderAskCount = prefs.getInt("MWGenderAskCount", 0);
            ageAskCount = prefs.getInt("MWAgeAskCount", 0);
        }
        catch (Throwable e)
        {
        }

    }

    // MARK: - Util methods

    protected String getCachedAdInfo()
    {
        StringBuilder builder = new StringBuilder();
        try
        {
            for (int i = 0; i < sources.size(); i++) {
                MWAdNetAdapter adt = sources.get(i);
                // Only adapters with a ready ad are listed, each ended with "; ". Price appears
                // only when positive.
                if (adt.isAdReady()) {
                    builder.append("source=" + adt.sourceName);
                    if (adt.adID != null)
                        builder.append(" ad id=" + adt.adID);
                    String info = adt.getAdResponseInfo();
                    if (info != null)
                        builder.append(" response info=" + info);
                    double price = adt.getAdPrice();
                    if (price > 0)
                        builder.append(" price=" + price);
                    builder.append("; ");
                }
            }
            return builder.toString();
        }
        catch (Throwable e)
        {
            // Errors are returned as text rather than thrown, so callers always get a string.
            return "Exception getting cache info:" + e.getLocalizedMessage();
        }
    }

    private void setupMWESThread()
    {
        try {
            log("setupMWESThread");
            if (swEvents == -1)
                return;
            // Only one queue and worker thread are ever created, and only in background mode.
            // Otherwise events go out synchronously.
            if (mwesQueue != null || !mwesBackground)
                return;
            mwesQueue = new LinkedBlockingQueue<>();
            Thread mwesThread = new Thread(MWESTask);
            mwesThread.setPriority(Thread.NORM_PRIORITY);
            mwesThread.start();
        } catch (Throwable e)
        {
            // Any failure here sets swEvents to -1, which turns off every later SW event for this
            // controller, and also clears ac2Events.
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in setupMWESThread", e);
        }
    }

    private String base64Encode(String str)
    {
        try
        {
            byte[] data = str.getBytes("UTF-8");
            // NO_WRAP keeps the value on one line, e.g. "banner" -> "YmFubmVy". If encoding fails,
            // the raw string is returned.
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            return base64;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return str;
        }
    }

    protected void addMWESEvent(HashMap<String,Object> params, String service)
    {
        try
        {
            // Starts the background worker lazily on the first event, before the -1 check, so a
            // failed setup is seen at once.
            if (mwesQueue == null && mwesBackground)
                setupMWESThread();
            if (swEvents == -1)
                return;
            params.put("mwes_service_name", service);
            // One session ID per controller instance, created on the first event and reused for
            // all later ones.
            if (eventSessionID == null)
                eventSessionID = UUID.randomUUID().toString();
            params.put("ac2_session_id", eventSessionID);
            if (service.equals(AC2SWSERVICE))
            {
                params.put("adparams_build", adparams_build);
                params.put("ac2_version", "3.2.9");
                params.put("obv", "1.1");
            }
            // Read into a local once, so the null check and the put use the same queue. The queue
            // is unbounded, so put does not block.
            LinkedBlockingQueue<HashMap<String, Object>> queue = mwesQueue;
            if (queue != null && mwesBackground)
                queue.put(params);
            else
                addMWESEventReal(params);
        } catch (Throwable e)
        {
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in addMWESEvent", e);
        }
    }

    private void addMWESEventReal(HashMap<String,Object> params)
    {
        try
        {
            eventCount++;
            MWESController.addEvent(params, swTable);
            // Uploads in batches. The 50th counted event triggers an upload and the count restarts
            // at 0.
            if (eventCount >= 50) {
                eventCount = 0;
                MWESController.uploadEvents();
            }
        }
        catch (Throwable e)
        {
            swEvents = -1;
            ac2Events = false;
            logCriticalError("Exception in addMWESEvent", e);
        }
    }

    private String verifySWType(String type)
    {
        // A null type is logged and yields null for the "at" field.
        if (type == null)
        {
            logCriticalError("SW type is null", null);
            return null;
        }
        else if (!type.equals("banner") && !type.equals("native") && !type.equals("rewarded") && !type.equals("offerwall") && !type.equals("interstitial"))
            logCriticalError("SW invalid type: " + type, null);
        return base64Encode(type);
    }

    protected void addSWSDKInitEvent(MWAdNetAdapter src, String error, String name, String version)
    {
        try
        {
            // swEvents of 0 means allow-list mode: only event names listed in eventList are sent,
            // and an empty or null list sends none. Any other value except -1 sends everything.
            if (swEvents == 0)
            {
                if (eventList == null || eventList.size() == 0)
                    return;
                if (!eventList.contains("sdk_init"))
                    return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("mwes_session_event", SDK_INIT);
            // sdkStartTime of 0 is formatted as the current time.
            params.put("sdk_start_time", formatDate(src.sdkStartTime));
            params.put("partner_response_time", src.sdkInitTime);
            params.put("partner_sdk", name);
            params.put("partner_sdk_version", version);
            if (error != null)
                params.put("partner_response_error_code", error);
            addMWESEvent(params, AC2SWSERVICE);
        }
        catch (Throwable e)
        {
            logCriticalError("Exception in addSWImpressonEvent", e);
        }
    }

    protected void addSWImpressionEvent(String adtype, MWAdNetAdapter src)
    {
        try
        {
            if (swEvents == 0)
            {
                if (eventList == null || eventList.size() == 0)
                    return;
                if (!eventList.contains("ad_impression"))
                    return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("mwes_session_event", AD_IMPRESSION);
            params.put(AD_TYPE, verifySWType(adtype));
            // Interstitial and rewarded share one placement. Banner and native each use their own,
            // and the key is omitted when none is set.
            if (placement != null && (adtype.equals("interstitial") || adtype.equals("rewarded")))
                params.put(GAME_AD_PLACEMENT, placement);
            if (placementBanner != null && adtype.equals("banner"))
                params.put(GAME_AD_PLACEMENT, placementBanner);
            if (placementNative != null && adtype.equals("native"))
                params.put(GAME_AD_PLACEMENT, placementNative);
            // No adapter means an internally served ad. Tier and source are both reported as
            // "*INTERNAL".
            if (src == null) {
                params.put(AD_TIER, base64Encode("*INTERNAL"));
                params.put(AD_SOURCE, base64Encode("*INTERNAL"));
            }
            else {
                params.put("partner_sdk_version", src.getSDKVersion());
                params.put(AD_SOURCE, base64Encode(src.sourceName));
                // The backup adapter is reported as "*BACKUP" whatever its active tier.
                if (src == backupSource)
                    params.put(AD_TIER, base64Encode("*BACKUP"));
                else if (src.activeTier != null)
                    params.put(AD_TIER, base64Encode(src.activeTier.name));
                else
                    params.put(AD_TIER, base64Encode("*UNKNOWN"));
                double price = src.getRealPrice();
                if (price > 0)
                    params.put(AD_PRICE, base64Encode(String.valueOf(price)));
                String priceFloor = src.priceFloorString;
                // The floor field is always present for an adapter: "0.0" when no positive floor
                // is set.
                if (src.priceFloor > 0.0)
                    params.put(AD_PRICE_FLOOR, base64Encode(priceFloor));
                else
                    params.put(AD_PRICE_FLOOR, base64Encode("0.0"));
                // Stays 0 for types without a matching MWX ad type, such as "offerwall".
                int impDepth = 0;
                switch (adtype) {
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
                params.put(AD_IMP_DEPTH, impDepth);
                // Runs after the standard fields, so the adapter can add to or overwrite them.
                src.addInfoToSWEvent(params);
            }
            addMWESEvent(params, AC2SWSERVICE);
            // Full-screen impressions flush pending events at once, if any were counted since the
            // last upload, instead of waiting for the batch of 50.
            if ((adtype.equals("interstitial") || adtype.equals("rewarded")) && eventCount > 0) {
                eventCount = 0;
                MWESController.uploadEvents();
            }
        }
        catch (Throwable e)
        {
            logCriticalError("Exception in addSWImpressonEvent", e);
        }
    }

    protected void addSWDisplayAttemptEvent(String adtype, MWAdNetAdapter src)
    {
        try
        {
            if (swEvents == 0)
            {
                if (eventList == null || eventList.size() == 0)
                    return;
                if (!eventList.contains("ad_display_attempt"))
                    return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("mwes_session_event", AD_DISPLAY_ATTEMPT);
            params.put(AD_TYPE, verifySWType(adtype));
            if (placement != null && (adtype.equals("interstitial") || adtype.equals("rewarded")))
                params.put(GAME_AD_PLACEMENT, placement);
            if (src == null) {
                params.put(AD_TIER, base64Encode("*INTERNAL"));
                params.put(AD_SOURCE, base64Encode("*INTERNAL"));
            }
            else {
                params.put("partner_sdk_version", src.getSDKVersion());
                params.put(AD_SOURCE, base64Encode(src.sourceName));
                if (src == backupSource)
                    params.put(AD_TIER, base64Encode("*BACKUP"));
                else if (src.activeTier != null)
                    params.put(AD_TIER, base64Encode(src.activeTier.name));
                else
                    params.put(AD_TIER, base64Encode("*UNKNOWN"));
                String priceFloor = src.priceFloorString;
                if (src.priceFloor > 0.0)
                    params.put(AD_PRICE_FLOOR, base64Encode(priceFloor));
                else
                    params.put(AD_PRICE_FLOOR, base64Encode("0.0"));
                int impDepth = 0;
                switch (adtype) {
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
                params.put(AD_IMP_DEPTH, impDepth);
                if (src != null)
                {
                    String bidderName = src.bidderName();
                    if (bidderName != null && bidderName.length() > 0)
                        params.put(AD_BIDDER_NAME, bidderName);
                }
                src.addInfoToSWEvent(params);
            }
            addMWESEvent(params, AC2SWSERVICE);
        }
        catch (Throwable e)
        {
            logCriticalError("Exception in addSWDisplayAttemptEvent", e);
        }
    }

    protected void addSWCloseEvent(String adtype, MWAdNetAdapter src)
    {
        try
        {
            if (swEvents == 0)
            {
                if (eventList == null || eventList.size() == 0)
                    return;
                if (!eventList.contains("ad_close"))
                    return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("mwes_session_event", AD_CLOSE);
            params.put(AD_TYPE, verifySWType(adtype));
            if (placement != null && (adtype.equals("interstitial") || adtype.equals("rewarded")))
                params.put(GAME_AD_PLACEMENT, placement);
            if (placementBanner != null && adtype.equals("banner"))
                params.put(GAME_AD_PLACEMENT, placementBanner);
            if (placementNative != null && adtype.equals("native"))
                params.put(GAME_AD_PLACEMENT, placementNative);
            if (src == null) {
                params.put(AD_TIER, base64Encode("*INTERNAL"));
                params.put(AD_SOURCE, base64Encode("*INTERNAL"));
            }
            else {
                params.put("partner_sdk_version", src.getSDKVersion());
                params.put(AD_SOURCE, base64Encode(src.sourceName));
                if (src == backupSource)
                    params.put(AD_TIER, base64Encode("*BACKUP"));
                else if (src.activeTier != null)
                    params.put(AD_TIER, base64Encode(src.activeTier.name));
                else
                    params.put(AD_TIER, base64Encode("*UNKNOWN"));
                double price = src.getRealPrice();
                if (price > 0)
                    params.put(AD_PRICE, base64Encode(String.valueOf(price)));
                src.addInfoToSWEvent(params);
            }
            // Unlike the other events, depth is set here even when no adapter is given.
            int impDepth = 0;
            switch (adtype) {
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
            params.put(AD_IMP_DEPTH, impDepth);
            addMWESEvent(params, AC2SWSERVICE);
        }
        catch (Throwable e)
        {
            logCriticalError("Exception in addSWCloseEvent", e);
        }
    }

}
