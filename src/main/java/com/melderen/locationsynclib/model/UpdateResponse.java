package com.melderen.locationsynclib.model;

/**
 * The server's JSON-RPC answer to an update call; the result stays null when the answer has none.
 */
public class UpdateResponse {

    private int id;
    private Result result;

    public void setId(int id) {
        this.id = id;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
