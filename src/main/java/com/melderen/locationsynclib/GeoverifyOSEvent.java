/*
 * Holds one tracking event (flow id, name, timestamp, session id, and optionally a value, a
 * location, a decision and a refresh time) and renders it as a JSON string. Its constructors each
 * fill a different subset of these fields, and getEventAsJson writes only the fields that are not
 * null or zero.
 */
package com.melderen.locationsynclib;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoverifyOSEvent {

    private String mEvent;

    private int mFlowId;

    private String mTimestamp;

    private String mSessionId;

    private String mValue;

    private String mDecision;
    private double mAccuracy;
    private double mLatitude;
    private double mLongitude;

    private double mRefresh;

    /**
     * Delegates to the value constructor with a null value, so the event holds only its four basic
     * fields.
     */
    public GeoverifyOSEvent(int flowId, String event, String timestamp, String sessionId){
        this(flowId, event, timestamp, sessionId, null);
    }

    /**
     * Any field this constructor does not take keeps its default of null or 0 and is therefore
     * left out of the JSON.
     */
    public GeoverifyOSEvent(int flowId, String event, String timestamp, String sessionId, double latitude, double longitude, double accuracy) {
        this.mFlowId = flowId;
        this.mEvent = event;
        this.mTimestamp = timestamp;
        this.mSessionId = sessionId;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mAccuracy = accuracy;
    }

    public GeoverifyOSEvent(int flowId, String event, String timestamp, String sessionId, double latitude, double longitude, double accuracy, String decision, double refresh) {
        this.mFlowId = flowId;
        this.mEvent = event;
        this.mTimestamp = timestamp;
        this.mSessionId = sessionId;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mAccuracy = accuracy;
        this.mDecision = decision;
        this.mRefresh = refresh;
    }


    public GeoverifyOSEvent(int flowId, String event, String timestamp, String sessionId, String value) {
        this.mFlowId = flowId;
        this.mEvent = event;
        this.mTimestamp = timestamp;
        this.mSessionId = sessionId;
        this.mValue = value;
    }


    /**
     * Null strings and zero numbers are left out, so a real zero is dropped as well: a fix at
     * latitude 0.0 produces no "latitude" key, and an event from init before any setup, with flow
     * id 0, has no "flowId".
     */
    public String getEventAsJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            if(mEvent != null){
                jsonObject.put("event", mEvent);
            }
            if(mFlowId != 0){
                jsonObject.put("flowId", mFlowId);
            }
            if(mTimestamp != null){
                jsonObject.put("timestamp", mTimestamp);
            }
            if(mSessionId != null){
                jsonObject.put("sessionId", mSessionId);
            }
            if(mValue != null){
                jsonObject.put("value", mValue);
            }
            if(mDecision != null){
                jsonObject.put("decision", mDecision);
            }
            if(mAccuracy != 0) {
                jsonObject.put("accuracy", mAccuracy);
            }
            if(mLatitude != 0) {
                jsonObject.put("latitude", mLatitude);
            }
            if(mLongitude != 0) {
                jsonObject.put("longitude", mLongitude);
            }
            if(mRefresh != 0) {
                jsonObject.put("refresh", mRefresh);
            }


        } catch (JSONException e) {
            // put throws for a NaN or infinite number; the keys added before that point are still
            // returned.
            Log.e(getClass().getSimpleName(), "Json Parsing exception ocurred" + e.getMessage());
        }

        return jsonObject.toString();
    }
}
