package com.baoyz.swipemenulistview;

/**
 * Replacement for SwipeMenuListView's SwipeMenuCreator (the library is not served): fills the
 * menu of a row when the row is swiped open.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
