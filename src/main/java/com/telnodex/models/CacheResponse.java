/*
 * Reply of the cache-version call: a status and the current cache key.
 */
package com.telnodex.models;

public class CacheResponse {
    private int status;
    private String result;

    public int getStatus() { return status; }
    public String getResult() { return result; }
}
