package com.melderen.locationsynclib.model.networking;

/**
 * One update call as the app sees it in onServerResponse: the request, the response and when each
 * happened, in ms.
 */
public class Query {

    private Request request;
    private Response response;
    private long timestampRequest;
    private long timestampResponse;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public long getTimestampRequest() {
        return timestampRequest;
    }

    public void setTimestampRequest() {
        timestampRequest = System.currentTimeMillis();
    }

    public long getTimestampResponse() {
        return timestampResponse;
    }

    public void setTimestampResponse() {
        timestampResponse = System.currentTimeMillis();
    }
}
