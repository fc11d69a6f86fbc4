/*
 * Reply of the version check, its result an untyped map such as force_update.
 */
package com.telnodex.models;

public class VersionResponse {
    private int status;
    private java.util.Map<String, Object> result;

    public int getStatus() { return status; }
    public java.util.Map<String, Object> getResult() { return result; }
}
