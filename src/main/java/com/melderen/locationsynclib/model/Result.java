package com.melderen.locationsynclib.model;

/**
 * The "result" of the server's answer to an update call.
 */
public class Result {

    private String decision;
    /** Seconds until the next fix is due. */
    private double refresh;

    public String getDecision() {
        return decision;
    }

    public void setDecision(String decision) {
        this.decision = decision;
    }

    public double getRefresh() {
        return refresh;
    }

    public void setRefresh(double refresh) {
        this.refresh = refresh;
    }
}
