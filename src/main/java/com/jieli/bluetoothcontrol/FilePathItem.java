package com.jieli.bluetoothcontrol;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder or file on the device's storage. cluster names it on the device (a request path is
 * the clusters from the root down); mFileNumber is the number that plays a file (for a folder it
 * equals its cluster). mId and mParentId are ids in the AppDataAdapter cache, -1 when none.
 */
public class FilePathItem {
    public static final int ROOT_CLUSTER = 0;
    public static final String ROOT_NAME = "ROOT";

    public int cluster;
    public int father_cluster = -1;
    /**
     * Children received so far; the next request starts at had_FileOrFolder_index + 1.
     */
    public int had_FileOrFolder_index;
    public List<Integer> paths_intArray = new ArrayList<Integer>();
    public List<String> paths_stringArray = new ArrayList<String>();
    public List<Integer> request_paths_intArray = new ArrayList<Integer>();
    public List<String> request_paths_strArray = new ArrayList<String>();
    public String mShowName;
    public int mFileNumber = -1;
    public boolean mIsPath;
    public int mId = -1;
    public int mParentId = -1;
    /**
     * CRC of the first listing package, sent with the next request so the device can answer
     * "unchanged".
     */
    public short mSubItemsCrc;
    public boolean mIsJustVisit;
    public byte[] mRawDataBuf;

    public static FilePathItem getDefaultRootItem() {
        FilePathItem root = new FilePathItem();
        root.cluster = ROOT_CLUSTER;
        root.mShowName = ROOT_NAME;
        root.mFileNumber = ROOT_CLUSTER;
        root.mIsPath = true;
        root.mId = 0;
        return root;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FilePathItem)) {
            return false;
        }
        FilePathItem other = (FilePathItem) o;
        return cluster == other.cluster && mFileNumber == other.mFileNumber && mIsPath == other.mIsPath
                && (mShowName == null ? other.mShowName == null : mShowName.equals(other.mShowName));
    }

    @Override
    public int hashCode() {
        return cluster * 31 + mFileNumber;
    }

    @Override
    public String toString() {
        return "FilePathItem{" + mShowName + ", cluster=" + cluster + ", father=" + father_cluster + ", number="
                + mFileNumber + ", path=" + mIsPath + ", id=" + mId + ", parent=" + mParentId + "}";
    }
}
