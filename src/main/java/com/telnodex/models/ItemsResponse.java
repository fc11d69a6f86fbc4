/*
 * A status with a list of items, the shape of a listing reply.
 */
package com.telnodex.models;

import java.util.ArrayList;

public class ItemsResponse {
    private int status;
    private ArrayList<Item> result;

    public int getStatus() { return status; }
    public ArrayList<Item> getResult() { return result; }
}
