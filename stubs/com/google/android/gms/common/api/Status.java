package com.google.android.gms.common.api;

/** Stand-in for Google Play services' call status (not served). */
public class Status {
    private final boolean success;

    /**
     * Takes a success flag, while Play services' Status is built from an integer status code.
     */
    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
