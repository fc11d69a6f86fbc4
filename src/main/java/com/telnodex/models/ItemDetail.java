package com.telnodex.models;

public class ItemDetail {
    private int status;
    private Item result;
    /** The item's offset in its sub category's list, newest first, as SubCategory.page takes it. */
    private Integer page;

    public int getStatus() { return status; }
    public Item getResult() { return result; }
    public Integer getPage() { return page; }
}
