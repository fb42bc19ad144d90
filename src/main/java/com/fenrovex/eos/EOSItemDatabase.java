/*
 * Keeps the camera items of one storage in a single list guarded by the instance lock, and
 * computes the app's grouped queries from that list on every call. Items come in through setItems,
 * addItem and removeItem, each of which keeps the group chains in step. Every query goes through
 * listedItems, which drops folders and chained items and then applies the show limit.
 * changeTargetStorage and updateCatalogInfo post commands to EOSCommandProcessor, and the
 * commands' completions update the items and fire events through EOSEventBroadcaster.
 */
package com.fenrovex.eos;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * The items of one storage of the connected camera, with the groups (dates, folders, ratings) the
 * app lists them by. Folders are held as items with a null type; they name the folder groups but
 * are never listed. Items of one group ID in one folder (RAW+JPEG) are chained through
 * setGroupItem, and only the first of a chain is listed.
 */
public class EOSItemDatabase {
    /**
     * Selects which grouping getDatabaseInfo returns.
     */
    public enum DatabaseInfoType {
        EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY,
        EOS_DATABASE_INFO_DIRECTORY,
        EOS_DATABASE_INFO_RATING
    }

    public enum DatabaseOrder {
        EOS_ORDER_LOW_TO_HIGH,
        EOS_ORDER_HIGH_TO_LOW
    }

    /**
     * The element class of the list depends on the requested type: EOSDateInfo for dates,
     * EOSFolderInfo for folders, EOSRatingInfo for ratings.
     */
    public static class EOSItemDatabaseInfo {
        private final List<Object> mInfoList;

        EOSItemDatabaseInfo(List<Object> inInfoList) {
            mInfoList = inInfoList;
        }

        public List<Object> getInfoList() {
            return mInfoList;
        }
    }

    /**
     * A shooting day, month 1 to 12, in UTC as the app prints the dates.
     */
    public static class EOSDateInfo {
        /**
         * Packed as year*10000 + month*100 + day, the form dayKey returns; getYear drops the last
         * four digits, getMonth takes the middle two and getDay the last two.
         */
        private final int mDayKey;

        EOSDateInfo(int inDayKey) {
            mDayKey = inDayKey;
        }

        public int getYear() {
            return mDayKey / 10000;
        }

        public int getMonth() {
            return mDayKey / 100 % 100;
        }

        public int getDay() {
            return mDayKey % 100;
        }
    }

    public static class EOSFolderInfo {
        private final String mName;

        EOSFolderInfo(String inName) {
            mName = inName;
        }

        public String getName() {
            return mName;
        }
    }

    public static class EOSRatingInfo {
        private final EOSItem.RatingValue mRating;

        EOSRatingInfo(EOSItem.RatingValue inRating) {
            mRating = inRating;
        }

        public EOSItem.RatingValue getRating() {
            return mRating;
        }
    }

    /**
     * The camera's show-image limit: config[0] is the mode (EOSCamera.EOS_SHOW_LIMITED_MODE_*).
     * Day keeps the items of localNow's day, rating the rated items, number the newest config[1]
     * items.
     */
    static class EOSShowLimitedInfo {
        /**
         * mConfig[1] is read only in number mode, and only when the array has a second element.
         */
        private final int[] mConfig;
        private final Date mLocalNow;

        EOSShowLimitedInfo(int[] inConfig, Date inLocalNow) {
            mConfig = inConfig;
            mLocalNow = inLocalNow;
        }

        /**
         * Removes items from the caller's list in place; an unknown mode leaves the list
         * untouched.
         */
        void filter(List<EOSItem> ioItems) {
            switch (mConfig[0]) {
                case EOSCamera.EOS_SHOW_LIMITED_MODE_DAY:
                    // Walks backwards so that removing index i does not shift the indexes still to
                    // visit.
                    for (int i = ioItems.size() - 1; i >= 0; i--) {
                        // Both dates go through dayKey, so items match by UTC calendar day, not by
                        // time.
                        if (dayKey(ioItems.get(i).getShootingDate()) != dayKey(mLocalNow)) ioItems.remove(i);
                    }
                    break;
                case EOSCamera.EOS_SHOW_LIMITED_MODE_RATING:
                    for (int i = ioItems.size() - 1; i >= 0; i--) {
                        int rating = ioItems.get(i).getRating().getIntValue();
                        // An int value outside 1 to 5 counts as unrated here, so only ratings 1
                        // through 5 survive.
                        if (rating < 1 || rating > 5) ioItems.remove(i);
                    }
                    break;
                case EOSCamera.EOS_SHOW_LIMITED_MODE_NUMBER:
                    // With no count given, or with no more items than the count, nothing is
                    // removed.
                    if (mConfig.length > 1 && ioItems.size() > mConfig[1]) {
                        // A copy is sorted so ioItems keeps its own order, and retainAll then
                        // keeps only the items found among the newest count. Example: 5 items with
                        // a count of 2 keep the two with the latest shooting dates.
                        List<EOSItem> newest = new ArrayList<EOSItem>(ioItems);
                        sort(newest, DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, BY_DATE);
                        ioItems.retainAll(newest.subList(0, mConfig[1]));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Orders items by shooting date, oldest first; the date sort and the number limit both use it.
     */
    private static final Comparator<EOSItem> BY_DATE = new Comparator<EOSItem>() {
        @Override
        public int compare(EOSItem a, EOSItem b) {
            return a.getShootingDate().compareTo(b.getShootingDate());
        }
    };

    /**
     * Replaced only under the lock in changeTargetStorage and read through the synchronized
     * getter.
     */
    private EOSStorageInfo mTargetStorage;
    private final EOSShowLimitedInfo mLimitedInfo;
    /**
     * False only for the instance from newInstanceWithEmpty.
     */
    private final boolean mIsInitialized;
    /**
     * Holds folders (null type) and files together; every access holds the instance lock.
     */
    private final List<EOSItem> mItems = new ArrayList<EOSItem>();
    /**
     * Volatile, so command completions running on another thread read the latest filter without
     * locking.
     */
    private volatile int mFilterNotifyChangeInfo;

    /**
     * Creates an initialized database for the given storage; a null inLimitedInfo turns the show
     * limit off.
     */
    EOSItemDatabase(EOSStorageInfo inTargetStorage, EOSShowLimitedInfo inLimitedInfo) {
        this(inTargetStorage, inLimitedInfo, true);
    }

    private EOSItemDatabase(EOSStorageInfo inTargetStorage, EOSShowLimitedInfo inLimitedInfo, boolean inIsInitialized) {
        mTargetStorage = inTargetStorage;
        mLimitedInfo = inLimitedInfo;
        mIsInitialized = inIsInitialized;
    }

    /**
     * Holds items added before the database is initialized. Its target is a placeholder storage
     * that matches no volume.
     */
    static EOSItemDatabase newInstanceWithEmpty() {
        // Has no show limit, so listedItems returns every item that heads its group.
        return new EOSItemDatabase(new EOSStorageInfo(0, 0), null, false);
    }

    boolean getIsInitialized() {
        return mIsInitialized;
    }

    /**
     * Synchronized with changeTargetStorage, which replaces the field under the same lock.
     */
    synchronized EOSStorageInfo getTargetStorage() {
        return mTargetStorage;
    }

    int getFilterNotifyChangeInfo() {
        return mFilterNotifyChangeInfo;
    }

    /**
     * The EOSEvent.EOS_ITEM_DATABASE_* bits for which EOS_EVENT_DATABASE_INFO_CHANGED is sent.
     */
    public void setFilterNotifyChangeInfo(int inFilter) {
        mFilterNotifyChangeInfo = inFilter;
    }

    /**
     * Queries are computed on each call, so there is no cached result to drop.
     */
    void clearCache() {
    }

    /**
     * Replaces all items; null clears them.
     */
    synchronized void setItems(List<EOSItem> inItems) {
        // Each item is chained right after it is added, so linkGroup only sees the items before
        // it, and the first of a group heads the chain.
        mItems.clear();
        if (inItems != null) {
            for (EOSItem item : inItems) {
                mItems.add(item);
                linkGroup(item);
            }
        }
    }

    synchronized void addItem(EOSItem inItem) {
        // Adding an item a second time, as judged by contains, is ignored, so addItem does not
        // chain it twice.
        if (!mItems.contains(inItem)) {
            mItems.add(inItem);
            linkGroup(inItem);
        }
    }

    /**
     * Null is ignored. The chain of the item's group skips it from then on.
     */
    synchronized void removeItem(EOSItem inItem) {
        if (inItem == null) return;
        // Any item that points at the removed one is relinked to its successor before the removal.
        // Example: with the chain A→B→C, removing B leaves A→C.
        for (EOSItem item : mItems) {
            if (item.getGroupItem() == inItem) item.setGroupItem(inItem.getGroupItem());
        }
        mItems.remove(inItem);
    }

    /**
     * Linear search by directory reference over files and folders alike; null when no item has
     * that reference.
     */
    synchronized EOSItem findItem(int inItemRef) {
        for (EOSItem item : mItems) {
            if (item.getDirectoryItemRef() == inItemRef) return item;
        }
        return null;
    }

    /**
     * Compares the items in folder inDirRef with a fresh reading of it: the ones gone are dropped
     * and returned, the others take the fresh references.
     */
    synchronized List<EOSItem> updateDirectoryItemRef(int inDirRef, List<EOSItem> inFreshItems) {
        List<EOSItem> removed = new ArrayList<EOSItem>();
        // Iterates over a copy because removeItem changes mItems during the loop.
        for (EOSItem item : new ArrayList<EOSItem>(mItems)) {
            if (item.getParentDirectoryItemRef() != inDirRef) continue;
            // indexOf matches by EOSItem.equals, so whether an old item counts as present depends
            // on how that class defines equality, not on identity.
            int index = inFreshItems.indexOf(item);
            if (index < 0) {
                removeItem(item);
                removed.add(item);
            } else {
                // A kept item takes the fresh reference, so later SDK calls on it use the current
                // reading.
                item.setDirectoryItemRef(inFreshItems.get(index).getDirectoryItemRef());
            }
        }
        return removed;
    }

    /**
     * Asks the camera to re-read the target storage; EOS_EVENT_DATABASE_TARGET_CHANGED follows
     * once the items are in. The current target gives no new reading.
     */
    public EOSError changeTargetStorage(EOSStorageInfo inStorageInfo) {
        EOSError err = EOSError.NOERR;
        try {
            EOSException.throwIfNull_(inStorageInfo, EOSError.PARAMERROR);
            // A connected camera is required, and it is checked before the target changes, so a
            // failure here leaves the target as it was.
            final EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
            EOSException.throwIf_(camera == null || !camera.isConnected(), EOSError.NOTCONNECTEDERROR);
            synchronized (this) {
                // Identity, not equals, decides: the same instance returns NOERR at once and posts
                // nothing.
                if (inStorageInfo == mTargetStorage) return err;
                // The target changes before the reading finishes, so getTargetStorage reports the
                // new storage while the old items are still held.
                mTargetStorage = inStorageInfo;
            }
            EOSDirectoryTreeCommand cmd = new EOSDirectoryTreeCommand(camera, inStorageInfo.getVolumeRef(), 0);
            cmd.setLevel(2);
            cmd.setCompletion(new EOSCommandCompletion() {
                @Override
                public void commandCompletion(EOSCommand inCommand) {
                    // The event below fires whether or not the reading succeeded; on failure the
                    // previous items remain.
                    if (inCommand.getError().getErrorID() == 0) {
                        // setItems takes the instance lock itself, as the completion runs outside
                        // changeTargetStorage's synchronized block.
                        setItems(((EOSDirectoryTreeCommand) inCommand).getItemList());
                    }
                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_TARGET_CHANGED, EOSItemDatabase.this);
                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, camera, event);
                }
            });
            // The returned error covers only the checks above; the reading's own result reaches
            // listeners through the completion.
            EOSCommandProcessor.getInstance().postCommand(cmd);
        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception e) {
            err = EOSError.UNKNOWNERROR;
        }
        return err;
    }

    /**
     * The target storage has its catalog now: every item's rating is read again, then the
     * rating-complete change is sent if the filter asks for it.
     */
    void updateCatalogInfo() {
        final EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
        // With no camera, nothing is posted and no event is fired.
        if (camera == null) return;
        List<EOSItem> items = new ArrayList<EOSItem>();
        // The typed items are copied under the lock, so the command works on a snapshot that
        // leaves folders out.
        synchronized (this) {
            for (EOSItem item : mItems) {
                if (item.getItemType() != null) items.add(item);
            }
        }
        EOSDownloadCtgInfoCommand cmd = new EOSDownloadCtgInfoCommand(camera, items);
        cmd.setCompletion(new EOSCommandCompletion() {
            @Override
            public void commandCompletion(EOSCommand inCommand) {
                // The filter is read when the command completes, and the event fires whatever the
                // command's error, as long as the rating-complete bit is set.
                if ((getFilterNotifyChangeInfo() & EOSEvent.EOS_ITEM_DATABASE_RATING_COMPLETE) != 0) {
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    info.put("EOS_ITEM_DATABASE", EOSItemDatabase.this);
                    info.put("EOS_CHANGE_INFO", EOSEvent.EOS_ITEM_DATABASE_RATING_COMPLETE);
                    EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                    EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, camera, event);
                }
            }
        });
        EOSCommandProcessor.getInstance().postCommand(cmd);
    }

    /**
     * The groups present among the listed items, in the given order.
     */
    public synchronized EOSItemDatabaseInfo getDatabaseInfo(DatabaseInfoType inType, DatabaseOrder inOrder) {
        List<Object> infoList = new ArrayList<Object>();
        switch (inType) {
            case EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY: {
                // The TreeSet drops duplicate days and sorts them ascending; ordered reverses them
                // for high-to-low.
                TreeSet<Integer> days = new TreeSet<Integer>();
                for (EOSItem item : listedItems()) days.add(dayKey(item.getShootingDate()));
                for (Integer day : ordered(days, inOrder)) infoList.add(new EOSDateInfo(day));
                break;
            }
            case EOS_DATABASE_INFO_DIRECTORY: {
                TreeSet<String> names = new TreeSet<String>();
                Map<Integer, String> folders = folderNames();
                for (EOSItem item : listedItems()) {
                    String name = folders.get(item.getParentDirectoryItemRef());
                    // An item whose parent is not a known folder adds no name.
                    if (name != null) names.add(name);
                }
                for (String name : ordered(names, inOrder)) infoList.add(new EOSFolderInfo(name));
                break;
            }
            case EOS_DATABASE_INFO_RATING: {
                // Enum constants sort in declaration order.
                TreeSet<EOSItem.RatingValue> ratings = new TreeSet<EOSItem.RatingValue>();
                for (EOSItem item : listedItems()) ratings.add(item.getRating());
                for (EOSItem.RatingValue rating : ordered(ratings, inOrder)) infoList.add(new EOSRatingInfo(rating));
                break;
            }
        }
        return new EOSItemDatabaseInfo(infoList);
    }

    /**
     * Returns a fresh list, so the caller may change it without affecting the database.
     */
    public synchronized List<EOSItem> getItemListDate(int inYear, int inMonth, int inDay) {
        List<EOSItem> list = listedItems();
        // The month is 1-based, matching EOSDateInfo.getMonth, so values taken from
        // getDatabaseInfo can be passed straight back.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (dayKey(list.get(i).getShootingDate()) != inYear * 10000 + inMonth * 100 + inDay) list.remove(i);
        }
        return list;
    }

    public synchronized List<EOSItem> getItemListFolder(String inName) {
        List<EOSItem> list = listedItems();
        Map<Integer, String> folders = folderNames();
        for (int i = list.size() - 1; i >= 0; i--) {
            // inName must not be null, and an item whose folder is unknown never matches.
            if (!inName.equals(folders.get(list.get(i).getParentDirectoryItemRef()))) list.remove(i);
        }
        return list;
    }

    public synchronized List<EOSItem> getItemListRating(EOSItem.RatingValue inRating) {
        List<EOSItem> list = listedItems();
        for (int i = list.size() - 1; i >= 0; i--) {
            // Compared by identity, which is exact for enum constants.
            if (list.get(i).getRating() != inRating) list.remove(i);
        }
        return list;
    }

    /**
     * The sorts are stable, so items that compare equal keep the order of an earlier sort.
     */
    public void sortItemListDate(DatabaseOrder inOrder, List<EOSItem> ioList) {
        sort(ioList, inOrder, BY_DATE);
    }

    /**
     * These sorts work only on the caller's list, so no lock is taken.
     */
    public void sortItemListFileNumber(DatabaseOrder inOrder, List<EOSItem> ioList) {
        sort(ioList, inOrder, new Comparator<EOSItem>() {
            @Override
            public int compare(EOSItem a, EOSItem b) {
                // Integer.compare avoids the overflow that subtracting file numbers could hit.
                return Integer.compare(a.getFileNumber(), b.getFileNumber());
            }
        });
    }

    public void sortItemListRating(DatabaseOrder inOrder, List<EOSItem> ioList) {
        sort(ioList, inOrder, new Comparator<EOSItem>() {
            @Override
            public int compare(EOSItem a, EOSItem b) {
                // Enum compareTo orders ratings by declaration order.
                return a.getRating().compareTo(b.getRating());
            }
        });
    }

    /**
     * Chains the item behind the first earlier item of its group ID in the same folder.
     */
    private void linkGroup(EOSItem inItem) {
        // Items with group ID 0 and folders are never chained.
        if (inItem.getGroupID() == 0 || inItem.getItemType() == null) return;
        for (EOSItem item : mItems) {
            // Stopping at the item itself limits the candidates to items before it in mItems.
            if (item == inItem) return;
            if (item.getGroupID() == inItem.getGroupID()
                    && item.getParentDirectoryItemRef() == inItem.getParentDirectoryItemRef()) {
                while (item.getGroupItem() != null) item = item.getGroupItem();
                item.setGroupItem(inItem);
                return;
            }
        }
    }

    /**
     * A fresh list of the typed items that head their group and pass the show limit.
     */
    private List<EOSItem> listedItems() {
        // An identity set, so an item counts as chained only when that exact object is some item's
        // successor, whatever equals says.
        Set<EOSItem> chained = Collections.newSetFromMap(new IdentityHashMap<EOSItem, Boolean>());
        for (EOSItem item : mItems) {
            if (item.getGroupItem() != null) chained.add(item.getGroupItem());
        }
        List<EOSItem> list = new ArrayList<EOSItem>();
        for (EOSItem item : mItems) {
            if (item.getItemType() != null && !chained.contains(item)) list.add(item);
        }
        // The show limit runs last, on the list already reduced to group heads.
        if (mLimitedInfo != null) mLimitedInfo.filter(list);
        return list;
    }

    /**
     * Maps each folder's directory reference to its name; items find their folder through their
     * parent reference.
     */
    private Map<Integer, String> folderNames() {
        Map<Integer, String> folders = new HashMap<Integer, String>();
        for (EOSItem item : mItems) {
            if (item.getItemType() == null) folders.put(item.getDirectoryItemRef(), item.getItemName());
        }
        return folders;
    }

    private static <T> List<T> ordered(TreeSet<T> inSet, DatabaseOrder inOrder) {
        // Copies the view so the caller gets a plain, independent list.
        return new ArrayList<T>((inOrder == DatabaseOrder.EOS_ORDER_HIGH_TO_LOW) ? inSet.descendingSet() : inSet);
    }

    private static void sort(List<EOSItem> ioList, DatabaseOrder inOrder, Comparator<EOSItem> inComparator) {
        // reverseOrder flips the comparator, not the list, so equal items still keep their earlier
        // relative order.
        Collections.sort(ioList, (inOrder == DatabaseOrder.EOS_ORDER_HIGH_TO_LOW) ? Collections.reverseOrder(inComparator) : inComparator);
    }

    /**
     * yyyymmdd of the date in UTC.
     */
    static int dayKey(Date inDate) {
        // A new Calendar on each call avoids sharing mutable state between threads.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(inDate);
        // Calendar.MONTH counts from 0, hence the + 1.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
