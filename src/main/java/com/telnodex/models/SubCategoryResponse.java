/*
 * Reply of the sub category call: a status and the parent's sub categories.
 */
package com.telnodex.models;

import java.util.ArrayList;

public class SubCategoryResponse {
    private int status;
    private ArrayList<SubCategory> result;

    public int getStatus() { return status; }
    public ArrayList<SubCategory> getResult() { return result; }
}
