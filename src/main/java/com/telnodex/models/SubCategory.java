package com.telnodex.models;

/**
 * A sub category, also used as the section info of a home section. page, itemId and doPlayItem
 * are set by the app to open the list at an item.
 */
public class SubCategory {
    private String id;
    private String name;
    private String sectionType;
    private String theme;
    private String position;
    private Integer page;
    private String itemId;
    private Boolean doPlayItem;

    public SubCategory(String id, String name, String itemId, Boolean doPlayItem) {
        this.id = id;
        this.name = name;
        this.itemId = itemId;
        this.doPlayItem = doPlayItem;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getSectionType() { return sectionType; }
    public String getTheme() { return theme; }
    public String getPosition() { return position; }
    public Integer getPage() { return page; }
    public void setPage(Integer page) { this.page = page; }
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public Boolean getDoPlayItem() { return doPlayItem; }
}
