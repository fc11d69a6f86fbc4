package com.telnodex.models;

public class ItemDetail {
    private int status;
    private Item result;

    public int getStatus() { return status; }
    public Item getResult() { return result; }
}
