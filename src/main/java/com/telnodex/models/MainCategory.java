/*
 * A top-level category as the API lists it and as the local category table keeps it; selected is
 * transient screen state.
 */
package com.telnodex.models;

public class MainCategory {
    private String id;
    private String name;
    private String image;
    private String mobileCatImg;
    private transient boolean selected;

    /**
     * selected comes before mobileCatImg here, unlike the field order.
     */
    public MainCategory(String id, String name, String image, boolean selected, String mobileCatImg) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.selected = selected;
        this.mobileCatImg = mobileCatImg;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getImage() { return image; }
    public String getMobileCatImg() { return mobileCatImg; }
    public boolean getSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
