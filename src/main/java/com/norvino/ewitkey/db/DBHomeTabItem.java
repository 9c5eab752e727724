/*
 * Holds one tab cell for the home and file-share grids: an id, name, icon resource, URL, badge
 * resource and badge layout params. The adapters read an icon of 0 as "load from the URL" and a
 * badge of -1 as "no badge". The shorter constructors leave the badge params null, so the adapters
 * keep the badge view's own layout.
 */
package com.norvino.ewitkey.db;

import android.widget.RelativeLayout;

public class DBHomeTabItem {
    private int      id;
    private String   name;
    private int      imageIcon;
    private String   url;
    private int      imageTips;
    /**
     * Optional placement for the badge; when it is null the adapters leave the badge view's layout
     * as it is.
     */
    private RelativeLayout.LayoutParams imageTipsLayoutParams;

    public RelativeLayout.LayoutParams getImageTipsLayoutParams() {
        return imageTipsLayoutParams;
    }

    public void setImageTipsLayoutParams(RelativeLayout.LayoutParams imageTipsLayoutParams) {
        this.imageTipsLayoutParams = imageTipsLayoutParams;
    }

    public DBHomeTabItem(int id, String name, int imageIcon, String url, int imageTips, RelativeLayout.LayoutParams imageTipsLayoutParams) {
        this.id = id;
        this.name = name;
        this.imageIcon = imageIcon;
        this.url = url;
        this.imageTips = imageTips;
        this.imageTipsLayoutParams = imageTipsLayoutParams;
    }

    /**
     * imageTips must be a drawable id or -1; any other value is passed to setImageResource
     * unchanged.
     */
    public DBHomeTabItem(int id, String name, int imageIcon, String url, int imageTips) {
        this.id = id;
        this.name = name;
        this.imageIcon = imageIcon;
        this.url = url;
        this.imageTips = imageTips;
    }
    /**
     * Sets the badge to -1, so the item shows without one.
     */
    public DBHomeTabItem(int id, String name, int imageIcon, String url) {
        this.id = id;
        this.name = name;
        this.imageIcon = imageIcon;
        this.url = url;
        this.imageTips = -1;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageIcon() {
        return imageIcon;
    }

    public void setImageIcon(int imageIcon) {
        this.imageIcon = imageIcon;
    }

    public int getImageTips() {
        return imageTips;
    }

    public void setImageTips(int imageTips) {
        this.imageTips = imageTips;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
