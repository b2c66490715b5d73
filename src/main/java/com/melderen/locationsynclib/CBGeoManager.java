/*
 * Runs one shared loop that gets a device location from the fused location provider, posts it as a
 * JSON-RPC "update" call to a configured URL, and schedules the next location request from the
 * refresh value the server sends back. init checks prerequisites, stores the session settings
 * through update and connects a GoogleApiClient. onConnected asks for one fix, onLocationUpdated
 * filters it by accuracy and sends it through NetworkManager, and the response callback posts a
 * delayed Runnable on mHandler that asks for the next fix. stop clears the running flag, drops
 * location updates, disconnects and cancels the pending Runnable, so a later init can start again.
 * Each stage is reported to an optional update listener and, as GeoverifyOSEvent records stamped
 * with a static flow counter, to an optional event listener.
 */
package com.melderen.locationsynclib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melderen.locationsynclib.model.Result;
import com.melderen.locationsynclib.model.UpdateResponse;
import com.melderen.locationsynclib.model.networking.Query;
import com.melderen.locationsynclib.model.networking.Request;
import com.melderen.locationsynclib.model.networking.Response;
import com.melderen.locationsynclib.util.Constants;
import com.melderen.locationsynclib.util.LimitedQueue;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CBGeoManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "CBGeoManager " + CBGeoManager.class.getName();
    /**
     * Interval in ms used to ask again for a fix after one is rejected for its accuracy.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 5000;
    /**
     * Log tag used for the debug lines that accompany each OS event.
     */
    private static final String TEST = "TEST";

    private String mSessionId;
    private String mUrl;
    /**
     * Sent as the "clientinfo" request parameter; a null value is sent as an empty string.
     */
    private String mClientInfo = Constants.DEFAULT_CLIENT_INFO;
    private String mHmacSecret;
    private int mRuleSet;
    /**
     * Margin in ms taken off the server's refresh time, and also the whole delay when a response
     * has no result; it stays 0 unless setupGeoManager has run.
     */
    private int mUpdateBeforeTimeout;
    /**
     * Static, so it is shared by every instance; setupGeoManager, forceLocationUpdate and every
     * server response or error raise it, and each event is stamped with its current value.
     */
    private static int mFlowId;
    /**
     * Past queries, each with its request, response and both timestamps, in a LimitedQueue created
     * with a limit of 10.
     */
    private List<Query> mNetworkHistory;
    /**
     * Every fix received, including the ones rejected for accuracy, in a LimitedQueue created with
     * a limit of 10.
     */
    private List<Location> mLocationHistory;
    private CBGeoManagerUpdateListener mCBGeoManagerUpdateListener = null;
    private GeoverifyOSEventListener mOSEventListener;

    /**
     * Created afresh by each init call, so it posts to the Looper of whichever thread called init
     * last.
     */
    private Handler mHandler;
    /**
     * Holds only the most recently scheduled next request; each server response replaces it, and
     * stop cancels the one held here.
     */
    private Runnable mLocationRunnable;
    private GoogleApiClient mGoogleApiClient;
    private static CBGeoManager sInstance = null;
    /**
     * Keeps init from starting twice and makes update store values only while tracking runs.
     */
    private boolean mIsRunning = false;

    /**
     * Kept so that the next setupGeoManager call can unregister it before registering a new one.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    private CBGeoManager() {
        mNetworkHistory = new LimitedQueue<>(10);
        mLocationHistory = new LimitedQueue<>(10);
    }

    private CBGeoManager(String clientInfo) {
        this();
        mClientInfo = clientInfo;
    }

    /**
     * The clientInfo argument only matters on the first call; later calls return the existing
     * instance and ignore it, and a null first argument keeps the default client info.
     */
    public static CBGeoManager getInstance(@Nullable String clientInfo) {
        if (sInstance == null) {
            if (clientInfo == null) {
                sInstance = new CBGeoManager();
            } else {
                sInstance = new CBGeoManager(clientInfo);
            }

        }
        return sInstance;
    }

    private void setUpdateBeforeTimeout(int updateBeforeTimeout) {
        this.mUpdateBeforeTimeout = updateBeforeTimeout;
    }

    /**
     * Sets a 20000 ms refresh margin and starts tracking. It then ties tracking to the activity
     * lifecycle: any activity pause stops it, and a resume re-runs init with the arguments
     * captured here. Each call replaces the callback object that the previous call registered.
     */
    public void setupGeoManager(final Context context, final String sessionId, final String url, final String hmacSecret, final Integer ruleSet) {
        mUpdateBeforeTimeout = 20000;

        // Each setup starts a new flow, so its events carry a flow id different from earlier ones.
        mFlowId ++;
        Log.d(TEST, "init OS event");

        // Runs before the lifecycle callbacks are registered, and its prerequisite result is not
        // returned to the caller.
        init(context, sessionId, url, hmacSecret, ruleSet);
        unregisterLifecycleCallbacks((Application) context.getApplicationContext());
        mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Restarts only after a stop, such as the one a pause triggers, using the
                // arguments captured by this setup call.
                if (!mIsRunning) {
                    init(context, sessionId, url, hmacSecret, ruleSet);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Every pause stops tracking; stop also clears mOSEventListener, so after a resume
                // events reach no listener until one is set again.
                stop();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };

        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    public void unregisterLifecycleCallbacks(Application application) {
        Log.d(TEST, "unregister lifecycle callbacks");
        application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }
    /**
     * Replaces the client info even when tracking already runs; only the next request built picks
     * it up.
     */
    public PrerequisitesManager.Prerequisites init(Context context, String sessionId, String url, String hmacSecret, Integer ruleSet, String clientInfo) {
        mClientInfo = clientInfo;
        return init(context, sessionId, url, hmacSecret, ruleSet);
    }


    public PrerequisitesManager.Prerequisites init(Context context, String sessionId, String url, String hmacSecret, Integer ruleSet) {
        // Carries the stored mSessionId rather than the sessionId argument, because update has not
        // run yet; on the very first call it is null and getEventAsJson leaves it out.
        GeoverifyOSEvent event = new GeoverifyOSEvent(mFlowId, "Initialization", String.valueOf(System.currentTimeMillis()), mSessionId);
        if(mOSEventListener!= null) {
            mOSEventListener.onEvent(event);
        }

        // Sits before the running check, so even a call that returns INDEFINITE rebinds the
        // handler to the calling thread, which needs a Looper.
        mHandler = new Handler();

        // Already tracking: nothing else is done and INDEFINITE is returned.
        if (mIsRunning) return PrerequisitesManager.Prerequisites.INDEFINITE;
        Log.d(TAG, "init");

        PrerequisitesManager.Prerequisites prerequisites = PrerequisitesManager.checkPrerequisites(context);

        // Any status other than ALL_GOOD is returned before anything starts, leaving mIsRunning
        // false so a later call can try again.
        if(prerequisites != PrerequisitesManager.Prerequisites.ALL_GOOD) {
            Log.d(TAG, "prerequisites != allGood" + prerequisites.toString());
            return prerequisites;
        }

        // Must be set before update, which ignores calls while not running.
        mIsRunning = true;
        update(sessionId, url, hmacSecret, ruleSet);

        // A new client is built on each start; once it connects, onConnected asks for the first
        // fix.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        if (mCBGeoManagerUpdateListener != null) {
            mCBGeoManagerUpdateListener.onInit();
        }

        return prerequisites;
    }

    /**
     * Has no effect while stopped; ruleSet must not be null, since it is unboxed into the int
     * field mRuleSet.
     */
    public void update(String sessionId, String url, String hmacSecret, Integer ruleSet) {
        if (mIsRunning) {
            mSessionId = sessionId;
            mUrl = url;
            mHmacSecret = hmacSecret;
            mRuleSet = ruleSet;
            if(mCBGeoManagerUpdateListener !=null){
                mCBGeoManagerUpdateListener.onUpdate(sessionId, url, hmacSecret, ruleSet);
            }
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Safe to call before init: every client and handler step checks for null first.
     */
    public void stop() {

        Log.d(TEST, "stop update OS event");
        GeoverifyOSEvent event = new GeoverifyOSEvent(mFlowId, "OSStopUpdatingLocation", String.valueOf(System.currentTimeMillis()), mSessionId);
        if(mOSEventListener!= null) {
            mOSEventListener.onEvent(event);
        }
        mOSEventListener = null;

        Log.d(TAG, "stopping geo manager");
        mIsRunning = false;
        if(mCBGeoManagerUpdateListener !=null){
            mCBGeoManagerUpdateListener.onStop();
        }
        // Location updates can be removed only while the client is connected; disconnect follows
        // either way.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        // Cancels the scheduled next request, so no new fix is asked for after stopping.
        if (mHandler != null) mHandler.removeCallbacks(mLocationRunnable);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        // First fix after connecting; every request asks for a single update, so each later fix
        // has to be requested again.
        requestLocationUpdate(30000);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "GOOGLE API CLIENT CONNECTION SUSPENDED: " + i);
        // Asks for a new connection right away; onConnected then restarts the fix requests.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "GOOGLE API CLIENT CONNECTION FAILURE: " + connectionResult);
        mGoogleApiClient.connect();
    }

    /**
     * Quietly does nothing when the client is missing or disconnected, for example after stop.
     */
    void requestLocationUpdate(int updateInterval) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            requestFreshLocationUpdate(updateInterval);
        }
    }

    @SuppressLint("MissingPermission")
    private void requestFreshLocationUpdate(int updateInterval) {
        LocationRequest locationRequest = LocationRequest.create()
                .setMaxWaitTime(1000)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(updateInterval)
                .setNumUpdates(1);
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, locationRequest, this);
    }

    /**
     * Stamps the response time, stores the query in the history and passes it to the update
     * listener; it runs for successful and failed calls alike.
     */
    private void logResponse(final Response response, Query query) {
        query.setTimestampResponse();
        query.setResponse(response);
        mNetworkHistory.add(query);
        if(mCBGeoManagerUpdateListener !=null){
            mCBGeoManagerUpdateListener.onServerResponse(query);
        }
    }

    /**
     * Starts a new flow and asks for a fix with a 1000 ms interval outside the schedule; any
     * Runnable already posted stays posted and fires as well.
     */
    public void forceLocationUpdate() {
        mFlowId ++;
        Log.d(TEST, "force update OS event");
        GeoverifyOSEvent event = new GeoverifyOSEvent(mFlowId, "ForceLocationUpdateEvent", String.valueOf(System.currentTimeMillis()), mSessionId);
        if(mOSEventListener!= null) {
            mOSEventListener.onEvent(event);
        }
        requestFreshLocationUpdate(1000);
    }

    @Override
    public void onLocationChanged(Location location) {
        onLocationUpdated(location);
    }

    private void onLocationUpdated(final Location location) {
        mLocationHistory.add(location);
        // A fix with accuracy of 999 or more, or a negative value, is retried after
        // LOCATION_UPDATE_INTERVAL; for example an accuracy of 1200 is logged as -1200, sends no
        // request and does not reach the update listener.
        if (location.getAccuracy() >= 999 || location.getAccuracy() < 0) {
            Log.d(TAG, "Location accuracy not in bounds, requesting new location in 5 seconds." +
                    " Location accuracy -" + (int)location.getAccuracy());
            requestFreshLocationUpdate(LOCATION_UPDATE_INTERVAL);
            return;
        }

        if(mCBGeoManagerUpdateListener !=null){
            mCBGeoManagerUpdateListener.onLocationUpdated(location);
        }
        // The request uses the session id, URL, secret and rule set stored at the time this fix
        // arrives.
        Request request = constructRequest(location);
        final Query query = new Query();

        query.setRequest(request);
        query.setTimestampRequest();

        Log.d(TEST, "update request OS event");
        GeoverifyOSEvent event = new GeoverifyOSEvent(mFlowId, "GeoverifyUpdateRequest", String.valueOf(System.currentTimeMillis()), mSessionId, location.getLatitude(), location.getLongitude(), location.getAccuracy());
        if(mOSEventListener!= null) {
            mOSEventListener.onEvent(event);
        }

        NetworkManager.executeQueryAsync(request, new NetworkManager.ResponseListener() {
            @Override
            public void onResponse(final Response response) {

              // AsyncTask delivers this on the main thread; every response begins a new flow id.
              mFlowId ++;
                // parseUpdateResponse never returns null, but its result is null when the body
                // lacks any expected key.
                UpdateResponse updateResponse = parseUpdateResponse(response.getResponse());
                if(updateResponse != null && updateResponse.getResult() != null){
                    Log.d(TEST, "update response OS event");
                    GeoverifyOSEvent event = new GeoverifyOSEvent(mFlowId, "GeoverifyUpdateResponse", String.valueOf(System.currentTimeMillis()), mSessionId, location.getLatitude(), location.getLongitude(), location.getAccuracy(), updateResponse.getResult().getDecision(), updateResponse.getResult().getRefresh());
                    if(mOSEventListener!= null) {
                        mOSEventListener.onEvent(event);
                    }
                }
                logResponse(response, query);
                int updateDelay;
                if (updateResponse != null && updateResponse.getResult() != null) {
                   // Refresh is in seconds and the cast drops any fraction: a refresh of 60.5
                   // gives 60500 ms.
                   updateDelay = (int) (updateResponse.getResult().getRefresh() * 1000);
                    // With the 20000 margin, a refresh of 60 gives 60000 - 20000 = 40000 ms, while
                    // a refresh of 15 keeps 15000 ms because it is not above the margin.
                    if (updateDelay > mUpdateBeforeTimeout) {
                        updateDelay -= mUpdateBeforeTimeout;
                    }

                } else {
                    updateDelay = mUpdateBeforeTimeout;
                }
                // Copied into a final local so the Runnable can use it as the interval of the next
                // fix request.
                final int requestDelay = updateDelay;
                mLocationRunnable = new Runnable() {
                    @Override
                    public void run() {

                        Log.d(TEST, "start updating OS event");
                        GeoverifyOSEvent event = new GeoverifyOSEvent(mFlowId, "OSStartUpdatingLocation", String.valueOf(System.currentTimeMillis()), mSessionId);
                        if(mOSEventListener!= null) {
                            mOSEventListener.onEvent(event);
                        }

                        requestLocationUpdate(requestDelay);
                    }
                };
                // Posted on the handler created by the most recent init; the Runnable only asks
                // for a fix if the client is still connected.
                mHandler.postDelayed(mLocationRunnable, updateDelay);
            }

            @Override
            public void onError(Response response) {

                mFlowId ++;
                Log.d(TEST, "update failure OS event");
                GeoverifyOSEvent event = new GeoverifyOSEvent(mFlowId, "GeoverifyUpdateFailure", String.valueOf(System.currentTimeMillis()), mSessionId, location.getLatitude(), location.getLongitude(), location.getAccuracy());
                if(mOSEventListener!= null) {
                    mOSEventListener.onEvent(event);
                }



                // A 404 schedules nothing further, which also covers calls that failed without any
                // status code, since NetworkManager reports those as 404; tracking stays flagged
                // as running until stop and a new init, or forceLocationUpdate, asks for another
                // fix.
                if (response.getResponseCode() == 404) {
                    Log.e(TAG, response.getResponse());
                    logResponse(response, query);
                } else {
                    // Any other error asks for a new fix at once, with a 30000 ms interval,
                    // instead of waiting on the handler.
                    requestLocationUpdate(30000);
                    logResponse(response, query);
                }
            }
        });
    }

    /**
     * Builds a JSON-RPC 2.0 "update" call with a fixed id of 1 and posts it to mUrl;
     * generateHMACHeader runs after the body is set, with mHmacSecret.
     */
    private Request constructRequest(Location location) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", 1);
            obj.put("jsonrpc", "2.0");
            obj.put("method", "update");
            JSONObject params = new JSONObject();
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
            params.put("accuracy", location.getAccuracy());
            params.put("ruleset", mRuleSet);
            params.put("sessionid", mSessionId);
            params.put("clientinfo", mClientInfo != null ? mClientInfo : "");
            obj.put("params", params);
        } catch (JSONException e) {
            Log.d(TAG, "Error when parsing JSON:" + obj);
        }
        String body = obj.toString();

        Request request = new Request("POST", mUrl, null, null, body);
        request.generateHMACHeader(mHmacSecret);
        return request;
    }

    private UpdateResponse parseUpdateResponse(String response) {
        UpdateResponse updateResponse = new UpdateResponse();
        try {
            JSONObject obj = new JSONObject(response);
            // A missing "id" or "result" throws before setResult, which leaves the result null.
            updateResponse.setId(obj.getInt("id"));
            JSONObject resultJson = obj.getJSONObject("result");

            Result result = new Result();
            // A missing "decision" or "refresh" also leaves the result null, even when "id" was
            // read.
            result.setDecision(resultJson.getString("decision"));
            result.setRefresh(resultJson.getDouble("refresh"));
            updateResponse.setResult(result);
        } catch (JSONException e) {
            Log.d(TAG, "Error when parsing JSON:" + response);
        }
        return updateResponse;
    }

    public void setGeoManagerUpdateListener(CBGeoManagerUpdateListener mCBGeoManagerUpdateListener) {
        this.mCBGeoManagerUpdateListener = mCBGeoManagerUpdateListener;
    }

    public void setGeoverifyOSEventListener(GeoverifyOSEventListener mOSEventListener) {
        this.mOSEventListener = mOSEventListener;
    }

    public interface GeoverifyOSEventListener {
        void onEvent(GeoverifyOSEvent event);
    }

    /**
     * Callbacks for each stage of tracking: onServerResponse fires for failed calls as well, while
     * onLocationUpdated fires only for fixes that pass the accuracy check.
     */
    public interface CBGeoManagerUpdateListener {
        void onInit();

        void onUpdate(String sessionId, String url, String hmacSecret, int ruleSet);

        void onStop();

        void onServerResponse(Query query);

        void onLocationUpdated(Location location);
    }
}
