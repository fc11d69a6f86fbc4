/*
 * One home section: its sub category info and the items it shows.
 */
package com.telnodex.models;

import java.util.ArrayList;

public class HomeSection {
    private SubCategory category;
    private ArrayList<Item> items;

    public SubCategory getCategory() { return category; }
    public ArrayList<Item> getItems() { return items; }
}
