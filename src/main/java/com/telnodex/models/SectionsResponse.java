/*
 * Reply of the home sections call: a status and each section in order.
 */
package com.telnodex.models;

import java.util.ArrayList;

public class SectionsResponse {
    private int status;
    private ArrayList<HomeSection> result;

    public int getStatus() { return status; }
    public ArrayList<HomeSection> getResult() { return result; }
}
