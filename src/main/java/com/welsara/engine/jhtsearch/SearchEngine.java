/*
 * Wraps a native search library that opens one data package by path and answers queries over it:
 * package type, icon and name, file names and contents by index, menu nodes, keyword search and
 * summaries. A single instance is kept in static fields. getInstance creates it and publishes it
 * only when native initialisation returns 0. release frees native state and clears the instance,
 * so a later getInstance can open again. Each public query first checks the static instance and
 * returns null or 0 when none is open, then converts native char arrays to Strings.
 */
package com.welsara.engine.jhtsearch;

import android.util.Log;

public class SearchEngine {
    private static final String TAG = "SearchEngine";

    static {
        // The native library is loaded when the class is initialised, before any native method
        // below can be called.
        System.loadLibrary("VanhonSearchEngineExJNI");
    }

    public static final int DATA_TYPE_INVALID               = -1;
    public static final int DATA_TYPE_TEST_YU_WEN           = 10;
    public static final int DATA_TYPE_TEST_SHU_XUE          = 11;
    public static final int DATA_TYPE_TEST_YING_YU          = 12;
    public static final int DATA_TYPE_TEST_WU_LI            = 13;
    public static final int DATA_TYPE_TEST_HUA_XUE          = 14;
    public static final int DATA_TYPE_TEST_LI_SHI           = 15;
    public static final int DATA_TYPE_TEST_DI_LI            = 16;
    public static final int DATA_TYPE_TEST_ZHENG_ZHI        = 17;
    public static final int DATA_TYPE_TEST_SHENG_WU         = 18;
    public static final int DATA_TYPE_SHU_YUAN              = 20;
    public static final int DATA_TYPE_ZUO_WEN               = 21;
    public static final int DATA_TYPE_HG_YU_WEN             = 30;
    public static final int DATA_TYPE_HG_SHU_XUE            = 31;
    public static final int DATA_TYPE_HG_YING_YU            = 32;
    public static final int DATA_TYPE_HG_WU_LI              = 33;
    public static final int DATA_TYPE_HG_HUA_XUE            = 34;
    public static final int DATA_TYPE_HG_LI_SHI             = 35;
    public static final int DATA_TYPE_HG_DI_LI              = 36;
    public static final int DATA_TYPE_HG_ZHENG_ZHI          = 37;
    public static final int DATA_TYPE_HG_SHENG_WU           = 38;

    /**
     * Inner, non-static class whose objects are returned by nativeGetMenuNodeData; the index
     * fields link nodes into the tree that BookMenu walks through first child, next sibling and
     * parent.
     */
    public class MenuNodeData {
        public String mFileNodeName;
        public int mFileNodeRecord;   //文件记录
        public int mSonCount;
        public int mSonFirstIndex;
        public int mBrotherNextIndex;
        public int mParentIndex;
    }

    /**
     * Shared across the process: mSearchEngine is non-null only after a successful open, mPath
     * records the path of the last open attempt, and mIsOpen holds the last nativeInit outcome.
     */
    private static SearchEngine mSearchEngine;
    private static String mPath;
    private static boolean mIsOpen;

    public static SearchEngine getInstance(String path) {
        // The path is only used while no instance exists; once one is open, later calls return it
        // whatever path they pass. If nativeInit fails the instance stays null, so the next call
        // tries again.
        if (null == mSearchEngine) {
            mPath = path;
            Log.i(TAG, "path == " + path);
            SearchEngine eng = new SearchEngine(path);
            if (mIsOpen) {
                mSearchEngine = eng;
            }
        }
        return mSearchEngine;
    }

    public void release() {
        // Checks the static instance rather than this object, so calling it on any instance frees
        // the single open native package.
        if (null == mSearchEngine) {
            Log.i(TAG, "release(): already is null");
            return;
        }

        nativeFree();
        mIsOpen = false;
        mSearchEngine = null;
    }

    public int getDataType() {
        if (null == mSearchEngine) {
            Log.i(TAG, "getDataType(): null == mSearchEngine");
            // Returns 0 when no package is open.
            return 0;
        }

        return nativeGetDataType();
    }

    public byte[] getPackIcon() {
        if (null == mSearchEngine) {
            Log.i(TAG, "getPackIcon(): null == mSearchEngine");
            return null;
        }

        return nativeGetPackIcon();
    }

    public String getPackName() {
        if (null == mSearchEngine) {
            Log.i(TAG, "getPackName(): null == mSearchEngine");
            return null;
        }

        char[] data = nativeGetPackName();
        // A null native array maps to null rather than an empty string.
        return (null != data ? new String(data) : null);
    }

    public String getFileNameByIndex(int id) {
        if (null == mSearchEngine) {
            Log.i(TAG, "getFileNameByIndex(): null == mSearchEngine");
            return null;
        }

        char[] data = nativeGetFileNameByIndex(id);
        return (null != data ? new String(data) : null);
    }

    public String getFileContentByIndex(int id) {
        if (null == mSearchEngine) {
            Log.i(TAG, "getFileContentByIndex(): null == mSearchEngine");
            // Unlike the other queries, this one tries to reopen using mPath, the path of the last
            // getInstance call, before giving up.
            mSearchEngine = getInstance(mPath);
            if (null == mSearchEngine) {
                Log.i(TAG, "getFileContentByIndex2(): null == mSearchEngine");
                return null;
            }
        }

        char[] data = nativeGetFileContentByIndex(id);
        Log.i(TAG, "getFileContentByIndex(): data == " + data);
        return (null != data ? new String(data) : null);
    }

    public MenuNodeData getMenuNodeData(int index) {
        if (null == mSearchEngine) {
            Log.i(TAG, "getMenuNodeData(): null == mSearchEngine");
            return null;
        }

        return nativeGetMenuNodeData(index);
    }

    public int getMenuNodeIndexByFileIndex(int id) {
        if (null == mSearchEngine) {
            Log.i(TAG, "getMenuNodeIndexByFileIndex(): null == mSearchEngine");
            // 0 is returned when no package is open.
            return 0;
        }

        return nativeGetMenuNodeIndexByFileIndex(id);
    }

    public int[] search(String keyword) {
        if (null == mSearchEngine) {
            Log.i(TAG, "search(): null == mSearchEngine");
            return null;
        }

        return nativeSearch(keyword);
    }

    public String getSummary(String noteTxt, int fileId) {
        if (null == mSearchEngine) {
            Log.i(TAG, "getSummary(): null == mSearchEngine");
            return null;
        }

        char[] data = nativeGetSummary(noteTxt, fileId);
        return (null != data ? new String(data) : null);
    }

    private SearchEngine(String path) {
        int ret = nativeInit(path);
        Log.i(TAG, "nativeInit == " + ret);
        // mIsOpen is static, so getInstance reads this constructor's result through it right after
        // construction.
        mIsOpen = (0 == ret);
    }

    private native int nativeInit(String path);
    private native void nativeFree();
    private native int nativeGetDataType();
    private native byte[] nativeGetPackIcon();
    private native char[] nativeGetPackName();
    private native char[] nativeGetFileNameByIndex(int index);
    private native char[] nativeGetFileContentByIndex(int index);
    private native MenuNodeData nativeGetMenuNodeData(int index);
    private native int nativeGetMenuNodeIndexByFileIndex(int id);
    private native int[] nativeSearch(String strKeyWord);
    private native byte[] nativeGetPicData(int picIndex);
    private native char[] nativeGetSummary(String noteTxt, int fileId);
}
