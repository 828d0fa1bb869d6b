/*
 * Holds process-wide static SDK configuration (location setting and precision, prefetch flag,
 * delay, consent strings and ids) and sends a single start-session request. startSession stores
 * the context and host, marks the session as sent and sets the user agent. It then asks the AppSet
 * client for an app set id. Once that lookup succeeds or fails, a background task builds a URL
 * with AdRequestUrlBuilder and posts it through DefaultRequestHandler. The stored context and
 * appSetID are shared with that task and with later URL building.
 */
package com.cyreno.mwx2;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;
import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

public final class MWXSettings {

    public static final String SDK_VERSION = "7.0.2.29";
    public static final String API_VERSION = "6";


    /**
     * Location use defaults to DISABLED until setLocationSetting replaces it.
     */
    private static LocationSetting LOCATION_SETTING = LocationSetting.DISABLED;
    private static final int DEFAULT_LOCATION_PRECISION = 6;
    /**
     * Starts at 6, and setLocationPrecision stores any int as given.
     */
    private static int LOCATION_PRECISION = DEFAULT_LOCATION_PRECISION;
    private static boolean PREFETCH = false;
    private static String primaryHost;
    /**
     * Null until startSession runs; the background task reads this field rather than its own
     * parameter.
     */
    public static Context context;
    private static int mwxDelay = 0;
    /**
     * Set before any network work, so later calls to startSession return at once, even with a
     * different host.
     */
    public static boolean startSessionSent = false;
    public static String tcfString = null;
    public static String addConsentString = null;
    public static String mwid = null;
    /**
     * Written by the AppSet success listener before the request task starts, so the start-session
     * URL can carry it as asid.
     */
    public static String appSetID = null;
    public static String countryISOCode = null;

    private MWXSettings() {
    }

    public static LocationSetting getLocationSetting() {
        return LOCATION_SETTING;
    }

    public static void setLocationSetting(LocationSetting locationSetting) {
        LOCATION_SETTING = locationSetting;
    }

    public static int getLocationPrecision() {
        return LOCATION_PRECISION;
    }

    public static void setLocationPrecision(int locationPrecision) {
       LOCATION_PRECISION = locationPrecision;
    }

    public static boolean getPrefetch() {
        return MWXSettings.PREFETCH;
    }

    public static void setPrefetch(boolean prefetch) {
        MWXSettings.PREFETCH = prefetch;
    }


    public static void startSession(Context c, String primaryHost) {
        try{
            if(startSessionSent) return;
            MWXSettings.context = c;
            MWXSettings.primaryHost = primaryHost;
            startSessionSent = true;

            // Runs on the calling thread, before the background request reads RequestData.
            RequestData.setUserAgent(c);

            AsyncTask task = new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    try {
                        // The full endpoint is passed as the builder's hostname, and the builder
                        // appends the query string directly after it.
                        String startSessionUrl = "https://"+MWXSettings.primaryHost+"/ads/adserver/startsession";
                        AdRequestUrlBuilder requestUrlBuilder = new AdRequestUrlBuilder(context, startSessionUrl, null, null);
                        String requestUrl = requestUrlBuilder.getAdRequestUrl();
                        DefaultRequestHandler requestHandler = new DefaultRequestHandler(null, null, MWXContextualParamsUtil.AdType.NONE);
                        // Any failure here is only printed, and startSessionSent stays true.
                        requestHandler.httpPost(RequestData.getInstance(context),requestUrl);

                    }catch (Throwable t){
                        t.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String s) {

                }
            };

            // The start session request is sent once the app set id lookup has finished, successfully or not.
            try {
                // If getClient or getAppSetIdInfo throws synchronously, the outer catch still
                // starts the request, without an app set id.
                Task<AppSetIdInfo> task_google = AppSet.getClient(context).getAppSetIdInfo();
                task_google.addOnSuccessListener(appSetIdInfo -> {
                    appSetID = appSetIdInfo.getId();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
                });
                task_google.addOnFailureListener(e -> task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null));
            }catch (Throwable t){
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            }

        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Values above 7 are clamped, so 10 becomes 7; zero and negative values are kept as given.
     */
    public static void setMWXDelay(int value){
        mwxDelay = value;
        if(mwxDelay >7)
            mwxDelay = 7;
    }
    public static int getMWXDelay(){
        return mwxDelay;
    }
}
