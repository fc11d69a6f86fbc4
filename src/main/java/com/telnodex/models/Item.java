/*
 * Plain holder of one post as an API reply gives it. Every field but itemPlaying has only a
 * getter, and itemPlaying is the single field the app sets and reads itself.
 */
package com.telnodex.models;

import java.util.ArrayList;

/**
 * One post of a list: an audio, news, stream or other item. itemPlaying is local state only.
 */
public class Item {
    /**
     * Ids, category ids, durations and dates are all strings here, so callers compare them as
     * text, as the tests do with ids such as "136".
     */
    private String id;
    private String title;
    private String subtitle;
    private String longDescription;
    private String musicpath;
    private String musicduration;
    private String type;
    private String createdDate;
    private String createdTime;
    private String categoryid;
    private String categoryName;
    /**
     * No field is initialised, so any list or string may be null when a reply leaves it out.
     */
    private ArrayList<String> images;
    private ArrayList<String> imageOnly;
    private String posteronly;
    private String backgroundImage;
    private String activeCategoryImage;
    /**
     * The four postAds fields are all strings, the skip count included, the same way ItemAd takes
     * it.
     */
    private String postAdsId;
    private String postAdsVideoUrl;
    private String postAdsSkip;
    private String postAdsTitle;
    private String share_url;
    private String color;
    /**
     * transient, so serializers that honour the modifier skip it; it starts false on each new
     * object.
     */
    private transient boolean itemPlaying;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public String getLongDescription() { return longDescription; }
    public String getMusicpath() { return musicpath; }
    public String getMusicduration() { return musicduration; }
    public String getType() { return type; }
    public String getCreatedDate() { return createdDate; }
    public String getCreatedTime() { return createdTime; }
    public String getCategoryid() { return categoryid; }
    public String getCategoryName() { return categoryName; }
    public ArrayList<String> getImages() { return images; }
    public ArrayList<String> getImageOnly() { return imageOnly; }
    public String getPosteronly() { return posteronly; }
    public String getBackgroundImage() { return backgroundImage; }
    public String getActiveCategoryImage() { return activeCategoryImage; }
    public String getPostAdsId() { return postAdsId; }
    public String getPostAdsVideoUrl() { return postAdsVideoUrl; }
    public String getPostAdsSkip() { return postAdsSkip; }
    public String getPostAdsTitle() { return postAdsTitle; }
    public String getShare_url() { return share_url; }
    public String getColor() { return color; }
    public boolean getItemPlaying() { return itemPlaying; }
    public void setItemPlaying(boolean itemPlaying) { this.itemPlaying = itemPlaying; }

    @Override
    public String toString() {
        // Only id, title and categoryid are printed.
        return "Item{id=" + id + ", title=" + title + ", categoryid=" + categoryid + "}";
    }
}
