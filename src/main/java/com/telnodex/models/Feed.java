package com.telnodex.models;

/**
 * Local read and expand state of one item in one sub category (a feeds_table row).
 */
public class Feed {
    private int rowId;
    private int subId;
    private int feedId;
    private int readStatus;
    public boolean IsExpand;

    public Feed(int rowId, int subId, int feedId, int readStatus, boolean isExpand) {
        this.rowId = rowId;
        this.subId = subId;
        this.feedId = feedId;
        this.readStatus = readStatus;
        this.IsExpand = isExpand;
    }

    public int getSubId() { return subId; }
    public int getFeedId() { return feedId; }
    public int getReadStatus() { return readStatus; }
    public void setReadStatus(int readStatus) { this.readStatus = readStatus; }
    /** As stored in the isExpand column: 1 or 0. */
    public int getIsExpand() { return IsExpand ? 1 : 0; }
    public void setIsExpand(boolean isExpand) { this.IsExpand = isExpand; }
}
