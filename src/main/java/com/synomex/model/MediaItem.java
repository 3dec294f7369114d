/*
 * Plain holder for a name, an int type and a NavigationDrawerActivity.NavItemType; the no-argument
 * constructor leaves all three at their defaults.
 */
package com.synomex.model;

import com.synomex.NavigationDrawerActivity;

public class MediaItem {
    public String name;
    public int type;
    public NavigationDrawerActivity.NavItemType info;

    public MediaItem() {
    }

    public MediaItem(String name, int type, NavigationDrawerActivity.NavItemType topNavItemInfo) {
        this.name = name;
        this.type = type;
        this.info = topNavItemInfo;
    }
}
