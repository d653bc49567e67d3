/*
 * Holds the speaker's folder tree as FilePathItems keyed by id, kept in insertion order with the
 * root at 0. Listings go in through addFileItemList and come back out as a folder's children or as
 * a slash-joined path. Each folder's listing CRC and visit flag are stored on its item, and a
 * media change clears every visit flag. ID3 packages queue up until updateId3InfoBufList joins
 * them into one ID3v2Info. cleanOldData empties all of this and puts the root back.
 */
package com.jieli.bluetoothcontrol;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of the device's folder tree, by item id (the root is id 0, "ROOT", parent -1),
 * and of ID3 data by file name and id.
 */
public class AppDataAdapter {

    private final Map<Integer, FilePathItem> mItems = new LinkedHashMap<Integer, FilePathItem>();
    /**
     * Next id to hand out; it restarts at 1 because 0 is always the root.
     */
    private int mNextId;
    /**
     * The item added last by addFileItemList; an empty list leaves it unchanged.
     */
    private FilePathItem mLastItem;
    private final Map<String, ID3v2Info> mId3Infos = new HashMap<String, ID3v2Info>();
    /**
     * Raw ID3 packages in arrival order, waiting for updateId3InfoBufList to join them.
     */
    private final List<byte[]> mId3Packages = new ArrayList<byte[]>();

    public AppDataAdapter(Context context) {
        cleanOldData();
    }

    public synchronized void cleanOldData() {
        mItems.clear();
        mItems.put(0, FilePathItem.getDefaultRootItem());
        mNextId = 1;
        mLastItem = null;
        mId3Infos.clear();
        mId3Packages.clear();
    }

    public synchronized List<FilePathItem> getFileList() {
        return new ArrayList<FilePathItem>(mItems.values());
    }

    public synchronized FilePathItem getFilePathItem(int id) {
        return mItems.get(id);
    }

    public synchronized FilePathItem getRootPathItem() {
        return mItems.get(0);
    }

    public FilePathItem getFielPathItem() {
        return mLastItem;
    }

    /**
     * An item with an id replaces the cached one. An item without one takes the id of the cached
     * entry with the same parent and cluster, or a new id.
     */
    public synchronized void addFileItemList(List<FilePathItem> list) {
        for (FilePathItem item : list) {
            // Matching on parent, cluster and file number gives a re-listed entry the id it had
            // before, so screens that hold that id still find it.
            if (item.mId == -1) {
                for (FilePathItem cached : mItems.values()) {
                    if (cached.mParentId == item.mParentId && cached.cluster == item.cluster
                            && cached.mFileNumber == item.mFileNumber) {
                        item.mId = cached.mId;
                        break;
                    }
                }
                if (item.mId == -1) {
                    item.mId = mNextId++;
                }
            }
            mItems.put(item.mId, item);
            mLastItem = item;
        }
    }

    public synchronized List<FilePathItem> getShownFilePathItemList(int parentId) {
        List<FilePathItem> list = new ArrayList<FilePathItem>();
        for (FilePathItem item : mItems.values()) {
            // The id check leaves out an item that is its own parent. The root (parent -1) only
            // appears when parentId is -1.
            if (item.mParentId == parentId && item.mId != parentId) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Names from the root down, joined by "/": "ROOT/Pop/Live". Empty for an unknown id.
     */
    public synchronized String getShownCompletePath(int id) {
        String path = "";
        FilePathItem item = mItems.get(id);
        // The walk stops at a self-parent or at a missing parent. For example, Live (5, parent 3)
        // goes to Pop (3, parent 0), then ROOT (0, parent -1), and mItems.get(-1) is null, which
        // gives "ROOT/Pop/Live".
        while (item != null) {
            path = path.length() == 0 ? item.mShowName : item.mShowName + "/" + path;
            item = item.mParentId == item.mId ? null : mItems.get(item.mParentId);
        }
        return path;
    }

    public synchronized void confirmPathCRC(int id, short crc) {
        FilePathItem item = mItems.get(id);
        if (item != null) {
            item.mSubItemsCrc = crc;
            // Marks the folder as listed with this CRC; the mark is cleared by resetPathVisitFlag,
            // resetVisitFlags or a media change.
            item.mIsJustVisit = true;
        }
    }

    public synchronized void resetPathVisitFlag(int id) {
        FilePathItem item = mItems.get(id);
        if (item != null) {
            item.mIsJustVisit = false;
        }
    }

    public synchronized void resetVisitFlags() {
        for (FilePathItem item : mItems.values()) {
            item.mIsJustVisit = false;
        }
    }

    public void setMediaChangedFlag(boolean changed) {
        if (changed) {
            resetVisitFlags();
        }
    }

    public synchronized ID3v2Info getID3v2Info(String fileName, int fileId) {
        return mId3Infos.get(fileName + "#" + fileId);
    }

    public synchronized void addId3InfoReceiveBuf(String fileName, int fileId, byte[] buf) {
        mId3Packages.add(buf);
    }

    /**
     * Joins the bodies of the packages received (each after its 6-byte header) into the file's
     * ID3v2Info.
     */
    public synchronized void updateId3InfoBufList(String fileName, int fileId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] buf : mId3Packages) {
            // A package of 6 bytes or fewer has no body and adds nothing.
            if (buf.length > BTCFrameAdapter.BLOCK_HEADER_LENGTH) {
                out.write(buf, BTCFrameAdapter.BLOCK_HEADER_LENGTH, buf.length - BTCFrameAdapter.BLOCK_HEADER_LENGTH);
            }
        }
        mId3Packages.clear();
        // The key joins name and id, so "a.mp3" with id 7 is stored as "a.mp3#7", which is the key
        // getID3v2Info looks up.
        mId3Infos.put(fileName + "#" + fileId, new ID3v2Info(fileName, fileId, out.toByteArray()));
    }
}
