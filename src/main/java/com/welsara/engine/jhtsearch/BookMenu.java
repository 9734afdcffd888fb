/*
 * Builds an in-memory tree of menu nodes from a SearchEngine, with node index 0 as the root. build
 * reads the root and then calls readSubMenu, which goes depth-first through the tree. It reads
 * each node's children by starting at the first-child index and then following each child's
 * next-sibling index. Every BookMenu holds one node's data and the list of its child BookMenu
 * objects.
 */
package com.welsara.engine.jhtsearch;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BookMenu {
    private static final String TAG = "BookMenu";
    private SearchEngine.MenuNodeData mData;
    private List<BookMenu> mSubMenuList;

    private BookMenu() {
        mData = null;
        mSubMenuList = null;
    }

    /**
     * Returns null when the engine is null or has no node at index 0; otherwise the whole tree is
     * read before returning.
     */
    public static BookMenu build(SearchEngine eng) {
        BookMenu root = readMenu(eng, 0);
        if (null == root) {
            Log.i(TAG, "build(): null == menu");
            return null;
        }

        readSubMenu(eng, root, true);
        return root;
    }

    public SearchEngine.MenuNodeData getData() {
        return mData;
    }

    public List<BookMenu> getSubMenuData() {
        return mSubMenuList;
    }

    public void setSubMenuData(List<BookMenu> data_) {
        mSubMenuList = data_;
    }

    private static BookMenu readMenu(SearchEngine eng, int index) {
        if (null == eng) {
            Log.i(TAG, "getMenu(): null == eng");
            return null;
        }

        BookMenu menu = new BookMenu();
        menu.mData = eng.getMenuNodeData(index);
        if (null == menu.mData) {
            Log.i(TAG, "getMenu(): null == menu.mData, index:" + index);
            return null;
        }

        return menu;
    }

    private static boolean readSubMenu(SearchEngine eng, BookMenu menu, boolean isRecursive) {
        if (null == eng
                || null == menu
                || null == menu.mData) {
            Log.i(TAG, "getSubMenu(): parameter is null");
            return false;
        }

        // Example: mSonCount 3 and mSonFirstIndex 1, with node 1 linking to sibling 4 and node 4
        // to sibling 7, gives children 1, 4, 7 in that order.
        int sonCount = menu.mData.mSonCount;
        if (sonCount <= 0) {
            return false;
        }

        List<BookMenu> data = new ArrayList<>(sonCount);
        int sonIndex = menu.mData.mSonFirstIndex;
        for (int i = 0; i < sonCount; ++i) {
            BookMenu son = readMenu(eng, sonIndex);
            if (null == son) {
                // On a failed child read this node's mSubMenuList is left as it was, and children
                // already read at this level are dropped.
                return false;
            }

            if (isRecursive) {
                // The child's own result is ignored, so a child whose descendants fail to load is
                // still kept, with a null child list.
                readSubMenu(eng, son, true);
            }

            data.add(son);
            sonIndex = son.mData.mBrotherNextIndex;
        }

        menu.mSubMenuList = data;
        return true;
    }
}
