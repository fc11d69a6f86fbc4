/*
 * Reply of the full screen ad call: a status and a list of ads.
 */
package com.telnodex.models;

import java.util.ArrayList;

public class VideoAdResponse {
    private int status;
    private ArrayList<VideoAd> result;

    public int getStatus() { return status; }
    public ArrayList<VideoAd> getResult() { return result; }
}
