package com.synomex.scroll;

/**
 * An item a favourites list shows with a title and a description line (a wrapped contact or
 * group).
 */
public interface Displayable {

    String getTitle();

    String getDescription();
}
