package com.melderen.locationsynclib.model.networking;

/**
 * An HTTP answer: its code (null when none came) and its body, or the error's message.
 */
public class Response {

    private Integer responseCode;
    private String response;

    public Response() {
    }

    public Response(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "Response{responseCode=" + responseCode + ", response=" + response + "}";
    }
}
