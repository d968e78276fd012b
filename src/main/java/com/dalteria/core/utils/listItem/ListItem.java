package com.dalteria.core.utils.listItem;

/**
 * One row of CustomListItemAdapter: a name with an optional value text, an optional icon and an
 * optional id (a category id; 0 when the row has none).
 */
public class ListItem {

    private String name;
    /**
     * Null when built by the first or third constructor, which makes CustomListItemAdapter hide
     * the value view.
     */
    private String value;
    /**
     * Stays 0 unless the three-argument constructor or setId sets it.
     */
    private int id;
    /**
     * Stays 0 with the name-and-value constructor, so no icon is shown.
     */
    private int imgResID;

    /**
     * A row with a name and an icon.
     */
    public ListItem(String name, int imgResID) {
        this.name = name;
        this.imgResID = imgResID;
    }

    /**
     * A row with a name and a value text and no icon.
     */
    public ListItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A row with a name, the id of what it stands for and an icon.
     */
    public ListItem(String name, int id, int imgResID) {
        this.name = name;
        this.id = id;
        this.imgResID = imgResID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * 0 means the row has no icon.
     */
    public int getImgResID() {
        return imgResID;
    }

    public void setImgResID(int imgResID) {
        this.imgResID = imgResID;
    }
}
