package com.telnodex.models;

/**
 * A full screen ad: playable (video), image, or otherwise a web page at adLink.
 */
public class VideoAd {
    private String adTitle;
    private String bottomText;
    private String adLink;
    private String visitLink;
    private Integer skipseconds;
    private boolean isPlayable;
    private boolean isImage;

    public String getAdTitle() { return adTitle; }
    public String getBottomText() { return bottomText; }
    public String getAdLink() { return adLink; }
    public String getVisitLink() { return visitLink; }
    public Integer getSkipseconds() { return skipseconds; }
    public boolean isPlayable() { return isPlayable; }
    public boolean isImage() { return isImage; }
}
