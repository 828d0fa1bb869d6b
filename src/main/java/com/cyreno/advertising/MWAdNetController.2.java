package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import com.cyreno.mwes.mwes.MWCallback;
import com.cyreno.mwx2.MWXSettings;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks, MWCallback {
    public static boolean logging;
    private boolean activityActive;
    protected MWAdNetAdapter backupSource;
    protected ArrayList<MWAdNetAdapter> backups;
    public Activity currentActivity;
    public StringBuffer criticalError;
    protected int deadmanTime;
    protected HashMap<String, String> disabledNets;
    protected boolean limitAdTrackingSet;
    private boolean newStyleInternalAd;
    public int rapidAdDelay;
    private boolean rapidAdInit;
    private ArrayList<MWAdNetAdapter> sources;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    protected boolean supportV4;
    protected boolean supportV7Recycler;
    protected boolean testMode;
    protected Activity activity;
    protected Handler handler;
    protected boolean noSupportAlert;
    public StringBuffer configError;
    private boolean alertOnErrors;
    protected boolean subjectToGDPR;
    protected boolean consentObtained;
    private boolean allowDemoAds;
    protected long consentDate;
    protected String carrierName;
    protected MWAmazonBidderAdapter amazonBidderAdapter;
    protected String tcfString;
    protected String addConsentString;

    private void getTCFString() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
            // These keys are the IAB TCF values a consent tool stores in the default shared
            // preferences. Values of length 0 or 1 are ignored and leave any earlier value in
            // place.
            String tcString = prefs.getString("IABTCF_TCString", "");
            if (tcString != null && tcString.length() > 1) {
                this.tcfString = tcString;
                // The string is always kept on this object but is passed to MWXSettings only when
                // GDPR applies.
                if (this.subjectToGDPR) {
                    MWXSettings.tcfString = tcString;
                }
            }
            String addtlConsent = prefs.getString("IABTCF_AddtlConsent", "");
            if (addtlConsent != null && addtlConsent.length() > 1) {
                this.addConsentString = addtlConsent;
                if (this.subjectToGDPR) {
                    MWXSettings.addConsentString = addtlConsent;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void clearForVerify() {
        // Clears the static app IDs of these adapters.
        MWIronSourceAdapter.isAppID = null;
        MWVungleAdapter.vungleAppID = null;
        MWUnityAdapter.unityAppID = null;
        MWAmazonAdapter.amAppID = null;
    }

    protected void revokeConsent() {
        log("revokeConsent");
        try {
            // Without prefs, nothing is changed, not even the in-memory consent fields.
            SharedPreferences prefs = this.activity.getSharedPreferences("MWAds", 0);
            if (prefs == null) {
                return;
            }
            this.allowDemoAds = false;
            this.consentObtained = false;
            this.consentDate = 0L;
            SharedPreferences.Editor editPrefs = prefs.edit();
            // Storing 0 means the next initConsentDate treats consent time as unset and stamps the
            // current time.
            editPrefs.putLong("MWAC2ConsentTime", this.consentDate);
            editPrefs.commit();
            // Sources are gathered first and taken out in a second pass, so the loop over sources
            // does not depend on what takeSourceOutOfService does to that list. A source whose
            // revokeConsent throws is skipped and stays in service.
            ArrayList<MWAdNetAdapter> takeOutList = null;
            if (this.sources != null) {
                takeOutList = new ArrayList<>();
                for (int i = 0; i < this.sources.size(); i++) {
                    try {
                        MWAdNetAdapter source = this.sources.get(i);
                        source.revokeConsent();
                        takeOutList.add(source);
                    } catch (Throwable th) {
                    }
                }
            }
            if (takeOutList != null) {
                Iterator<MWAdNetAdapter> it = takeOutList.iterator();
                while (it.hasNext()) {
                    MWAdNetAdapter source2 = it.next();
                    takeSourceOutOfService(source2);
                }
            }
        } catch (Throwable t) {
            logCriticalError("exception with revokeConsent", t);
        }
    }

    private void initConsentDate() {
        try {
            SharedPreferences prefs = this.activity.getSharedPreferences("MWAds", 0);
            if (prefs == null) {
                return;
            }
            this.consentDate = prefs.getLong("MWAC2ConsentTime", 0L);
            // 0 marks "never stored" or "revoked"; either way the current time is saved and used
            // from then on.
            if (this.consentDate == 0) {
                this.consentDate = System.currentTimeMillis();
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putLong("MWAC2ConsentTime", this.consentDate);
                editPrefs.commit();
            }
        } catch (Throwable t) {
            logCriticalError("exception with consentDate", t);
        }
    }

    private void getCarrierName(Context context) {
        try {
            // Uses the SIM operator name and falls back to the registered network's name when the
            // SIM gives none. On failure carrierName keeps its earlier value.
            TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
            this.carrierName = manager.getSimOperatorName();
            if (this.carrierName == null || this.carrierName.length() == 0) {
                this.carrierName = manager.getNetworkOperatorName();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void testForSupportV4() {
        try {
            // Probes for the library by touching one of its classes. A missing class raises an
            // Error, not an Exception, hence the catch of Throwable.
            LocalBroadcastManager.getInstance(this.activity);
            this.supportV4 = true;
        } catch (Throwable t) {
            logCriticalError("*** android support v4 is missing", t);
            this.supportV4 = false;
            if (!this.noSupportAlert && AdControl2.BuildType != 1) {
                errorAlert("The Android support V4 library is missing");
            }
        }
    }

    private void testForSupportV7Recycler() {
        try {
            // Constructing PagerSnapHelper is the probe; the alert text ties this class to
            // recyclerview 25.1.0 or later.
            new PagerSnapHelper();
            this.supportV7Recycler = true;
        } catch (Throwable t) {
            logCriticalError("*** android support recyclerview is missing or too low of a version", t);
            this.supportV7Recycler = false;
            if (!this.noSupportAlert && AdControl2.BuildType != 1) {
                errorAlert("The Android support recyclerview library is missing or not version 25.1.0 or later");
            }
        }
    }

    protected void allowDemographicAds() {
        // Demographic ads are blocked only when GDPR applies and consent is missing; outside GDPR
        // they are always allowed.
        if (this.subjectToGDPR && !this.consentObtained) {
            this.allowDemoAds = false;
        } else {
            this.allowDemoAds = true;
        }
    }

    private ArrayList<String> newInternalClickURL;
    private ArrayList<String> newInternalAltClickURL;
    private ArrayList<String> newInternalKochavaURL;
    private ArrayList<String> newInternalImpressionURL;
    private ArrayList<String> internalCreative;
    private ArrayList<String> internalCreativeLandscape;
    private ArrayList<String> internalCreativeTablet;
    private ArrayList<String> internalCreativeTabletLandscape;
    private void initNewStyleInternalAds() {
        this.newStyleInternalAd = false;
        try {
            InputStream inputStream = this.activity.getAssets().open("mwinternalads.json");
            if (inputStream == null) {
                return;
            }
            String jsonString = AdParams2.getJSONString(inputStream);
            JSONObject newInternalObj = new JSONObject(jsonString);
            inputStream.close();
            JSONArray internalAdsArray = newInternalObj.getJSONArray("ads");
            if (internalAdsArray == null) {
                log("cannot find ads element in mwinternalads.json");
                return;
            }
            this.internalCreative = new ArrayList<>();
            this.internalCreativeLandscape = new ArrayList<>();
            this.internalCreativeTablet = new ArrayList<>();
            this.internalCreativeTabletLandscape = new ArrayList<>();
            this.newInternalClickURL = new ArrayList<>();
            this.newInternalAltClickURL = new ArrayList<>();
            this.newInternalKochavaURL = new ArrayList<>();
            this.newInternalImpressionURL = new ArrayList<>();
            for (int n = 0; n < internalAdsArray.length(); n++) {
                JSONObject internalAdObj = internalAdsArray.getJSONObject(n);
                if (internalAdObj.has("creative")) {
                    this.internalCreative.add(internalAdObj.getString("creative"));
                }
                if (internalAdObj.has("lcreative")) {
                    this.internalCreativeLandscape.add(internalAdObj.getString("lcreative"));
                } else {
                    // Landscape and tablet variants fall back to "creative". If both the variant
                    // and "creative" are absent, getString throws and the whole load ends with
                    // newStyleInternalAd false.
                    this.internalCreativeLandscape.add(internalAdObj.getString("creative"));
                }
                if (internalAdObj.has("creativeTablet")) {
                    this.internalCreativeTablet.add(internalAdObj.getString("creativeTablet"));
                } else {
                    this.internalCreativeTablet.add(internalAdObj.getString("creative"));
                }
                if (internalAdObj.has("lcreativeTablet")) {
                    this.internalCreativeTabletLandscape.add(internalAdObj.getString("lcreativeTablet"));
                } else {
                    this.internalCreativeTabletLandscape.add(internalAdObj.getString("creative"));
                }
                if (internalAdObj.has("clickurl")) {
                    this.newInternalClickURL.add(internalAdObj.getString("clickurl"));
                }
                // altclickurl, kochavaurl and impurl always get one entry per ad, "" when absent,
                // so their index matches the ad's position in the array.
                try {
                    String altClick = internalAdObj.getString("altclickurl");
                    this.newInternalAltClickURL.add(altClick);
                } catch (JSONException e) {
                    this.newInternalAltClickURL.add("");
                }
                try {
                    String kochavaURL = internalAdObj.getString("kochavaurl");
                    this.newInternalKochavaURL.add(kochavaURL);
                } catch (JSONException e2) {
                    this.newInternalKochavaURL.add("");
                }
                try {
                    String impURL = internalAdObj.getString("impurl");
                    this.newInternalImpressionURL.add(impURL);
                } catch (JSONException e3) {
                    this.newInternalImpressionURL.add("");
                }
            }
            // Set only after every ad parsed; any exception above leaves it false.
            this.newStyleInternalAd = true;
        } catch (Throwable th) {
            this.newStyleInternalAd = false;
        }
    }

    private ArrayList<String> internalVideoCreative;
    private ArrayList<String> internalVideoClickURL;
    private ArrayList<String> internalVideoKochavaURL;
    private ArrayList<String> internalVideoImpressionURL;
    private int internalVideoNbr;
    private void initInternalVideoAds() {
        try {
            // open throws when the asset is absent; the catch below only logs, leaving the video
            // lists null.
            InputStream inputStream = this.activity.getAssets().open("mwinternalvideo.json");
            if (inputStream == null) {
                return;
            }
            String jsonString = AdParams2.getJSONString(inputStream);
            JSONObject internalVideoRoot = new JSONObject(jsonString);
            inputStream.close();
            JSONArray internalVideoArray = internalVideoRoot.getJSONArray("videos");
            if (internalVideoArray == null) {
                log("cannot find video elements in mwinternalvideo.json");
                return;
            }
            this.internalVideoCreative = new ArrayList<>();
            this.internalVideoClickURL = new ArrayList<>();
            this.internalVideoKochavaURL = new ArrayList<>();
            this.internalVideoImpressionURL = new ArrayList<>();
            for (int n = 0; n < internalVideoArray.length(); n++) {
                JSONObject internalVideoObj = internalVideoArray.getJSONObject(n);
                if (internalVideoObj.has("creative")) {
                    this.internalVideoCreative.add(internalVideoObj.getString("creative"));
                }
                if (internalVideoObj.has("clickurl")) {
                    this.internalVideoClickURL.add(internalVideoObj.getString("clickurl"));
                }
                try {
                    String kochavaURL = internalVideoObj.getString("kochavaurl");
                    this.internalVideoKochavaURL.add(kochavaURL);
                } catch (JSONException e) {
                    this.internalVideoKochavaURL.add("");
                }
                try {
                    String impURL = internalVideoObj.getString("impurl");
                    this.internalVideoImpressionURL.add(impURL);
                } catch (JSONException e2) {
                    this.internalVideoImpressionURL.add("");
                }
                // Read from the saved index on each pass; -1 when no index has been stored yet.
                SharedPreferences prefs = this.activity.getSharedPreferences("MWAds", 0);
                this.internalVideoNbr = prefs.getInt("internalVideoNbr", -1);
            }
        } catch (Throwable th) {
            log("mwinternalvideo.json error");
        }
    }

    private void checkLimitAdTracking() {
        try {
            Thread limitAdThread = new Thread(this.TrackingEnabledTask);
            // 10 is Thread.MAX_PRIORITY.
            limitAdThread.setPriority(10);
            limitAdThread.start();
        } catch (Throwable t) {
            // If the thread cannot start, the flag is marked as set so it never stays unset with
            // no task running.
            this.limitAdTrackingSet = true;
            t.printStackTrace();
        }
    }

    private void initRapidAds() {
        try {
            if (this.testMode) {
                return;
            }
            InputStream inputStream = this.activity.openFileInput("MWRapidAdInfo");
            if (inputStream != null) {
                String jsonString = AdParams2.getJSONString(inputStream);
                inputStream.close();
                JSONObject rapidAdObj = new JSONObject(jsonString);
                log("initRapidAds: " + rapidAdObj.toString());
                String cn = rapidAdObj.getString("class");
                if (cn.contains("AdMob")) {
                    log("rapid ads cannot use AdMob");
                    return;
                }
                // The adapter class is named by the stored file and must be a MWAdNetAdapter
                // subclass in this package with a no-argument constructor. Any failure lands in
                // the outer catch, which clears backupSource and rapidAdDelay.
                MWAdNetAdapter source = (MWAdNetAdapter) Class.forName("com.cyreno.advertising." + cn).newInstance();
                source.init(this, this.activity, rapidAdObj, false);
                if (source.unusable) {
                    return;
                }
                try {
                    SharedPreferences prefs = this.activity.getSharedPreferences("MWAds", 0);
                    this.rapidAdDelay = prefs.getInt("rapidaddelay", 0);
                } catch (Throwable th) {
                }
                log("rapidAdDelay=" + this.rapidAdDelay);
                this.backupSource = source;
                source.backup = true;
                // The source list and name map are replaced here, not appended to. The map gets
                // the source even when startNet fails, but the list only gets it on success.
                this.sources = new ArrayList<>();
                this.sourcesByName = new HashMap<>();
                this.sourcesByName.put(source.sourceName, source);
                boolean netStarted = source.startNet();
                if (netStarted) {
                    this.sources.add(source);
                    source.enabled = true;
                    // Set only when the rapid ad network actually started.
                    this.deadmanTime = 62000;
                    this.rapidAdInit = true;
                    requestBackup();
                }
            }
        } catch (FileNotFoundException e) {
        } catch (Throwable t) {
            t.printStackTrace();
            this.backupSource = null;
            this.rapidAdDelay = 0;
        }
    }

    public void setAlertOnErrors(boolean turnOn) {
        this.alertOnErrors = turnOn;
    }

    private void setupLifecycleCallbacks() {
        try {
            Application application = this.activity.getApplication();
            // Callbacks are registered on the Application, so they fire for every activity; each
            // handler below filters for this.activity.
            application.registerActivityLifecycleCallbacks(this);
            application.registerComponentCallbacks(this);
        } catch (Throwable th) {
            logCriticalError("setupLifecycleCallbacks", th);
        }
    }

    @Override // android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        switchOrientation(newConfig.orientation);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        if (activity == this.activity) {
            try {
                // Unregistered before adcDestroy, so no further callbacks reach this controller
                // after its activity is gone.
                Application application = this.activity.getApplication();
                application.unregisterActivityLifecycleCallbacks(this);
                application.unregisterComponentCallbacks(this);
            } catch (Throwable th) {
            }
            adcDestroy(this.activity);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        if (activity == this.activity) {
            this.activityActive = false;
            adcPause();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        if (activity == this.activity) {
            this.activityActive = true;
            adcResume();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        // Tracks the most recently started activity of any kind, unlike the other callbacks.
        this.currentActivity = activity;
        if (activity == this.activity) {
            this.activityActive = true;
            onStart();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        if (activity == this.activity) {
            this.activityActive = false;
            onStop();
        }
    }

    Handler getHandler() {
        return this.handler;
    }

    private void showAlert(String msg) {
        try {
            AlertDialog build = new AlertDialog.Builder(this.activity).setMessage(msg).setTitle("AdControl").setCancelable(true).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int id) {
                }
            }).create();
            build.show();
        } catch (Throwable th) {
        }
    }

    protected void errorAlert(final String msg) {
        try {
            // The dialog must be built on the main thread; from any other thread it is posted
            // through runOnUiThread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                showAlert(msg);
            } else {
                this.activity.runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        MWAdNetController.this.showAlert(msg);
                    }
                });
            }
        } catch (Throwable th) {
        }
    }

    protected void logConfigError(String error) {
        if (this.configError == null) {
            this.configError = new StringBuffer(error);
        } else {
            this.configError.append("\n" + error);
        }
        Log.e("CONFIGURATION ERROR", error);
    }

    protected void logError(String error) {
        Log.e("MWAdNetController", error);
        if (this.alertOnErrors) {
            errorAlert(error);
        }
        sendAC2Event(error);
    }

    public void logCriticalError(String error, Throwable t) {
        // Logged three times so it stands out in logcat.
        for (int n = 0; n < 3; n++) {
            Log.e("MWAdNetController", "*CRITICAL ERROR:" + error);
        }
        // Errors accumulate newline-separated for the life of the controller; logConfigError does
        // the same for configError.
        if (this.criticalError == null) {
            this.criticalError = new StringBuffer(error);
        } else {
            this.criticalError.append("\n" + error);
        }
        // The stack trace is printed either way; the alert appears only in test mode or when
        // alertOnErrors is on.
        if (this.testMode || this.alertOnErrors) {
            if (t != null) {
                t.printStackTrace();
            }
            errorAlert(error);
        } else if (t != null) {
            t.printStackTrace();
        }
        if (t != null) {
            sendAC2Event("*CRITICAL ERROR:" + error + " - " + t.getMessage());
        } else {
            sendAC2Event("*CRITICAL ERROR:" + error);
        }
    }

    protected void log(String message) {
        if (logging) {
            Log.d("MWAdNetController", message);
        }
    }

    protected boolean isNetDisabled(String netName) {
        String s;
        // A net counts as disabled only when its name maps to a non-null value.
        if (this.disabledNets == null || (s = this.disabledNets.get(netName)) == null) {
            return false;
        }
        return true;
    }

    public int getRawScreenHeight() {
        try {
            Display display = this.activity.getWindowManager().getDefaultDisplay();
            int height = 0;
            if (Build.VERSION.SDK_INT >= 17) {
                Point size = new Point();
                display.getRealSize(size);
                // On API 17+ this returns the longer side of the real display, whatever the
                // orientation, so "height" here is the long side and not the current vertical
                // size.
                height = size.x > size.y ? size.x : size.y;
            } else {
                // Below API 17 the hidden getRawHeight is reached by reflection, and its value
                // follows the current orientation.
                Method mGetRawH = Display.class.getMethod("getRawHeight", new Class[0]);
                Object currentScreenSizeObj = mGetRawH.invoke(display, new Object[0]);
                height = ((Integer) currentScreenSizeObj).intValue();
            }
            return height;
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    public int getRawScreenWidth() {
        try {
            Display display = this.activity.getWindowManager().getDefaultDisplay();
            int width = 0;
            if (Build.VERSION.SDK_INT >= 17) {
                Point size = new Point();
                display.getRealSize(size);
                // Mirrors getRawScreenHeight: the shorter side of the real display, independent of
                // orientation.
                width = size.x < size.y ? size.x : size.y;
            } else {
                Method mGetRawW = Display.class.getMethod("getRawWidth", new Class[0]);
                Object currentScreenSizeObj = mGetRawW.invoke(display, new Object[0]);
                width = ((Integer) currentScreenSizeObj).intValue();
            }
            return width;
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    public int calculateHeight() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            if (Build.VERSION.SDK_INT >= 11) {
                // The raw value includes areas that the metrics size can leave out. It replaces
                // the metrics value only when positive, because getRawScreenHeight returns 0 on
                // failure.
                int rawHeight = getRawScreenHeight();
                if (rawHeight > 0) {
                    height = rawHeight;
                }
            }
            return height;
        } catch (Throwable th) {
            return 0;
        }
    }

    public int calculateWidth() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            if (Build.VERSION.SDK_INT >= 11) {
                int rawWidth = getRawScreenWidth();
                if (rawWidth > 0) {
                    width = rawWidth;
                }
            }
            return width;
        } catch (Throwable th) {
            return 0;
        }
    }

    public double calculateScreenDiagonal() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            double dpi = metrics.densityDpi;
            int width = calculateWidth();
            int height = calculateHeight();
            // Diagonal in inches is the pixel diagonal over dpi, e.g. 1080x1920 at 480 dpi gives
            // sqrt(1920² + 1080²) / 480 ≈ 2203 / 480 ≈ 4.6.
            double result = Math.sqrt((height * height) + (width * width)) / dpi;
            return result;
        } catch (Throwable th) {
            return -1.0d;
        }
    }

    /**
     * A tablet needs a diagonal of at least 7 inches, a short side of at least 768 * density px
     * and a long side of at least 0.9 * 1024 * density px. A failed diagonal (-1) or any exception
     * yields false.
     */
    public boolean isTablet() {
        try {
            double diag = calculateScreenDiagonal();
            if (diag < 7.0d) {
                return false;
            }
            int width = calculateWidth();
            int height = calculateHeight();
            int shortSide = width;
            int longSide = height;
            if (width > height) {
                shortSide = height;
                longSide = width;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (shortSide < 768.0f * metrics.density) {
                return false;
            }
            // The long-side check allows 10% slack, so at density 2.0 the long side needs only
            // 1843.2 px instead of 2048.
            if (longSide < metrics.density * 1024.0f * 0.9d) {
                return false;
            }
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * A usable source starts if it has an active tier or any tiers, or is the backup, the Amazon
     * bidder, or a listed backup. In test mode every usable source starts.
     */
    private boolean shouldStartSource(MWAdNetAdapter source) {
        if (source == null || source.unusable) {
            return false;
        }
        if (source.activeTier != null) {
            return true;
        }
        if (source.tiers != null && source.tiers.size() > 0) {
            return true;
        }
        if (source == this.backupSource) {
            return true;
        }
        if (source == this.amazonBidderAdapter) {
            return true;
        }
        if ((this.backups != null && this.backups.contains(source)) || this.testMode) {
            return true;
        }
        return false;
    }
}
