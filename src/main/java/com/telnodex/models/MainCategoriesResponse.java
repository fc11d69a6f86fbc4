/*
 * Reply of the main category call: a status and the categories in order.
 */
package com.telnodex.models;

import java.util.ArrayList;

public class MainCategoriesResponse {
    private int status;
    private ArrayList<MainCategory> result;

    public int getStatus() { return status; }
    public ArrayList<MainCategory> getResult() { return result; }
}
