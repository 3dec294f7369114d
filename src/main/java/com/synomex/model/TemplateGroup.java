/*
 * Describes a group of message templates for display in a list: its id, title, subtitle, avatar,
 * unread count, badge and mute, pin, hidden and lock state, plus the templates it holds.
 * SORT_ORDER orders groups by ascending sortOrder. hidden and locked are stored as ints and read
 * as true only when they equal 1, so any other value counts as false.
 */
package com.synomex.model;

import java.util.Comparator;
import java.util.List;

public class TemplateGroup {
    private String id;
    private String title;
    private String avatar;
    private String subtitle;
    private int sortOrder;
    private int unreadCount;
    private boolean muted;
    private boolean pinned;
    private int hidden;
    private int badge;
    private int locked;
    /** Sorts groups by ascending sort order. */
    public static Comparator<TemplateGroup> SORT_ORDER = new Comparator<TemplateGroup>() {
        // Compares explicitly rather than returning aOrder - bOrder, which would overflow for
        // far-apart values. With aOrder -2147483648 and bOrder 1 the difference wraps to a
        // positive number, while this returns -1.
        private int compareSortOrder(TemplateGroup a, TemplateGroup b) {

            int aOrder = a.getSortOrder();
            int bOrder = b.getSortOrder();

            if (aOrder > bOrder) {
                return 1;

            } else if (aOrder == bOrder) {
                // Equal orders give 0, so a stable sort such as Collections.sort keeps those
                // groups in their existing relative order.
                return 0;

            } else {
                return -1;

            }
        }

        @Override
        public int compare(TemplateGroup object, TemplateGroup rhs) {
            return compareSortOrder(object, rhs);
        }
    };

    /**
     * This is null until setItems is called, and it holds the list exactly as passed.
     */
    private List<MessageTemplate> items;

    public String getId() {
        return id;
    }

    /**
     * Only id is set at construction, and every other field keeps its default until it is set.
     */
    public TemplateGroup(String id){
        this.id = id;
    }
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
    public void setItems(List<MessageTemplate> items){
        this.items =  items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getTitle(){
        return title;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public List<MessageTemplate> getItems() {
        return items;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }
    public int getSortOrder(){
        return sortOrder;
    }
    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public int getUnreadCount(){
        return unreadCount;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getSubtitle(){
        return subtitle;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isHidden(){
        return this.hidden == 1;
    }

    public boolean isLocked(){
        return this.locked == 1;
    }
}
