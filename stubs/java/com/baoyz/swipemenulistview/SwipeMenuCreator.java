// Stand-in for the SwipeMenuListView library, which no registry serves: only the members this app calls.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
