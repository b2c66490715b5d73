/*
 * Sends one Request over HttpURLConnection and records the status and body in a Response.
 * executeQueryAsync runs executeQuery on an AsyncTask background thread and hands the result to a
 * ResponseListener on the main thread. A status of 200 goes to onResponse and any other status to
 * onError. A Response with no status, which executeQuery returns when an IOException occurs before
 * the status is read, reaches onError as a 404 with a fixed message.
 */
package com.melderen.locationsynclib;

import android.os.AsyncTask;
import android.util.Log;

import com.melderen.locationsynclib.model.networking.Request;
import com.melderen.locationsynclib.model.networking.Response;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetworkManager {
    public static final String TAG = "CBGeoManager " + NetworkManager.class.getName();

    private NetworkManager() {
    }

    /**
     * Each call creates and runs a new task, so one task object serves one request only.
     */
    static void executeQueryAsync(Request request, ResponseListener responseListener) {
        new QueryAsync(request, responseListener).execute();
    }

    /**
     * Does not throw IOException: on failure the exception message becomes the body, and the
     * status stays unset unless it had already been read.
     */
    static Response executeQuery(Request request) {
        Response response = new Response();

        try {
            StringBuilder stringBuilder = new StringBuilder(request.getUrl());
            // Only Long and String parameter values are added to the URL, as key=value pairs;
            // others are skipped. For example, "/path" with a=5L and b="y" becomes
            // "/path?a=5&b=y", in the map's iteration order.
            if(request.getParams() != null) {
                for (Map.Entry<String, Object> entry : request.getParams().entrySet()) {
                    if (entry.getValue() instanceof Long) {
                        // Starts with "?" only when the URL has none yet, so a URL that already
                        // has a query string gets "&".
                        stringBuilder.append((stringBuilder.indexOf("?") < 0 ? "?" : "&") + (entry.getKey()) + "=" + entry.getValue());
                    }
                    if (entry.getValue() instanceof String) {
                        stringBuilder.append((stringBuilder.indexOf("?") < 0 ? "?" : "&") + (entry.getKey()) + "=" + entry.getValue());
                    }
                }
            }
            URL url = new URL(stringBuilder.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(request.getRequestMethod());
            // Reads time out after 10 seconds and connects after 15 seconds; either one ends in
            // the IOException branch.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            Log.d(TAG, "METHOD: " + request.getRequestMethod());
            Log.d(TAG, "URL: " + url);

            // Headers include any the Request added before this call, such as the one made by
            // generateHMACHeader.
            if(request.getHeaders() != null) {
                Log.d(TAG, "HEADERS: ");
                for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                    Log.d(TAG, entry.getKey() + ": " + entry.getValue());
                    urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // A body is sent only for POST and PUT; getBytes uses the platform default charset,
            // which on Android is UTF-8, matching the declared Content-Type.
            if ("POST".equals(request.getRequestMethod())
                    || "PUT".equals(request.getRequestMethod())) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                urlConnection.connect();
                OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                outputStream.write(request.getJsonData().getBytes());
                outputStream.flush();
                outputStream.close();
                Log.d(TAG, "BODY: " + request.getJsonData());
            }

            response.setResponseCode(urlConnection.getResponseCode());
            Log.d(TAG, "RESPONSE CODE: " + response.getResponseCode());


            // An error body is read from the error stream, any other body from the input stream.
            // Any status other than 200, including other 2xx codes, is later routed to onError.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream() == null
                    ? urlConnection.getInputStream() : urlConnection.getErrorStream()));
            StringBuffer buffer = new StringBuffer();
            String line;

            // readLine drops line breaks, so a body of several lines is joined into one string.
            while ((line = reader.readLine()) !=null)
                buffer.append(line);
            reader.close();
            urlConnection.disconnect();

            response.setResponse(buffer.toString());

            System.out.println(response.toString());
            Log.d(TAG, "RESPONSE: " + response.getResponse());
        } catch (java.io.IOException e) {
            response.setResponse(e.getMessage());
            Log.d(TAG, "EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Carries one request and its listener from the background call to the main-thread callback.
     */
    static class QueryAsync extends AsyncTask<Void, Void, Response> {
        private Request mRequest;
        private ResponseListener mResponseListener;

        QueryAsync(Request request, ResponseListener responseListener) {
            mRequest = request;
            mResponseListener = responseListener;
        }

        @Override
        protected Response doInBackground(Void... params) {
            return executeQuery(mRequest);
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            // A missing status means executeQuery hit an IOException before reading one, for
            // example a refused connection or a timeout.
            if(response != null && response.getResponseCode() != null) {
                if (HttpURLConnection.HTTP_OK == response.getResponseCode()) {
                    mResponseListener.onResponse(response);
                } else {
                    mResponseListener.onError(response);
                }
            } else {
                mResponseListener.onError(new Response(404, "Something went wrong.. Unknown response code"));
            }
        }
    }

    public interface ResponseListener {
        void onResponse(Response response);

        void onError(Response response);
    }
}
