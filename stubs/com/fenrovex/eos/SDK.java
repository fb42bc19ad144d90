package com.fenrovex.eos;

/*
 * STAND-IN, NOT THE REAL LIBRARY.
 *
 * The camera's native library and the camera itself cannot be had here, so this plain Java class
 * plays both parts for com.fenrovex.eos, with only the members that package calls:
 * - the camera's card is the folder in the system property "eos.sim.card" (else an empty folder
 *   in the temp dir). Its folders and files are the camera's objects: .JPG stills, .CR2 RAW
 *   pictures grouped with the .JPG of the same name (whose bytes are their preview and
 *   thumbnail), .MOV movies (thumbnail from the .THM or .JPG of the same name); any other file is
 *   listed as unsupported (format 0);
 * - the live-view frame is the JPEG file in the system property "eos.sim.liveview", else the
 *   newest JPEG on the card; a full press of the shutter writes that frame as the next
 *   IMG_nnnn.JPG in the newest DCF folder under DCIM and announces it;
 * - the camera answers at "127.0.0.1"; nothing connects anywhere. Events reach the callbacks the
 *   wrapper registers (found by class path and method name) from EdsGetEvent and
 *   EdsGetPtpCameraEvent, which the wrapper calls on the main thread.
 * Tests drive the simulated camera through the nested class Sim.
 */

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SDK {

    /** Commands for EdsSendCommand besides 1 (the stand-in's own codes). */
    public static final int CMD_PRESS_SHUTTER = 0x101; // param 0 off, 1 half, 3 full, +0x10000 no AF
    public static final int CMD_EVF_AF = 0x102;        // param 1 on, 0 off
    public static final int CMD_DRIVE_LENS = 0x103;    // param 1..3 near, 0x8000 + 1..3 far

    // The stand-in's own error codes, apart from every code the wrapper or the app interprets.
    static final int ERR_BAD_REF = 0x00E00001;       // unknown reference, or one of the wrong kind
    static final int ERR_NOT_READY = 0x00E00002;     // not initialized, or no session open
    static final int ERR_NOT_SUPPORTED = 0x00E00003; // unsupported file, property or command
    static final int ERR_BAD_VALUE = 0x00E00004;     // a value the camera does not offer
    static final int ERR_PROTECTED = 0x00E00005;     // the file is write-protected
    static final int ERR_NO_FRAME = 0x00E00006;      // live view off, or no picture to show or shoot
    static final int ERR_FILE = 34;                  // file error (the download commands remap it)
    static final int ERR_CANCELLED = 0x10000206;     // the wrapper's "cancelled"

    private static final int PROP_RATING = 0x01000212;  // read on a catalog, param = the item
    private static final int STORAGE_ID = 0x00010001;   // the card's storage ID (stand-in's choice)
    private static final int USB_ID = 1;                // the camera's product ID (stand-in's choice)
    private static final int QUALITY_JPEG = 1113871;    // a JPEG-only quality of TheApp's list
    // Object formats: anything but 0 (unsupported) and 12294 (skipped) is listed.
    private static final int FORMAT_FOLDER = 0x3001, FORMAT_JPEG = 0x3801, FORMAT_MOVIE = 0x300D,
        FORMAT_RAW = 0x3000;

    /** Properties announced (event 257) when the session opens, 1280 first. */
    private static final int[] EVENT_PROPERTIES = {1280, 1024, 1025, 1026, 1027, 1028, 1029, 1030,
        1031, 256, 262, 1034, 8, 1046, 1281, 1294, 1296, 16778261, 16777238, 16777239, 16777240,
        16778511, 16778275, 16778289, 16778291, 16778302};
    /** Properties with a value list (event 258 when the session opens). */
    private static final int[] LIST_PROPERTIES = {1030, 1029, 1026, 1031};

    public static class ObjectContainer {
        private volatile Object mObject;

        public ObjectContainer() {
        }

        public ObjectContainer(Object inInitial) {
            mObject = inInitial;
        }

        public Object getObject() {
            return mObject;
        }

        public void setObject(Object inObject) {
            mObject = inObject;
        }

        public int getObjectRef() {
            return ((Number) mObject).intValue();
        }

        public int getInteger() {
            return ((Number) mObject).intValue();
        }
    }

    public static class UPnPDeviceInfo {
        public String mFriendlyName, mMacAddress, mIPAddress, mNickName;
        public byte[] mInitiatorUUID;
        public int mUsbId;
    }

    /** mStorageType != 0: a card in the camera; mAccess: ordinal of EOSStorageInfo.EOSAccessType. */
    public static class VolumeInfo {
        public int mStorageID, mStorageType, mAccess;
    }

    public static class DirectoryItemInfo {
        public String mFileName;
        public int mObjectID, mGroupID, mFormat;
        public boolean mIsFolder;
        public long mDateTime;
    }

    /** The rectangle is Y-up: height = top - bottom, the crop starts at bottom. */
    public static class ImageInfo {
        public Rect mEffectiveRect;
    }

    public static class ThumbnailImagePropertyEx {
        public int mAvNumerator, mAvDenominator, mISO, mTvNumerator, mTvDenominator,
            mExpCompNumerator, mExpCompDenominator, mMovieDuration, mOrientation, mImageQuality;
        public boolean mIsOtherCamera, mIsTrimming;
        public Date mShootingTime;
        public Object mGps;
    }

    public static class GpsInfo {
        public double mGPSAltitude, mGPSLatitude, mGPSLongitude;
        public int mGPSAltitudeRef;
        public String mGPSLatitudeRef, mGPSLongitudeRef, mGPSDateStamp, mGPSTimeStamp;
    }

    public static class DispInfo {
        public int mType, mState, mKind, mValue;
    }

    public static class LogOutput {
        public int mFormat, mDirection, mInit;
        public String mLogFilePath;
    }

    public interface DownLoadCancel {
    }

    // ---- The simulated camera's state, guarded by the SDK class. No callback runs while it is held.

    private static final int K_LIST = 1, K_CAMERA = 2, K_VOLUME = 3, K_FOLDER = 4, K_FILE = 5,
        K_CATALOG = 6;
    private static final int EV_DETECT = 0, EV_PROPERTY = 1, EV_OBJECT = 2, EV_STATE = 3;

    /** One object of the camera; its ref names it for as long as the state lives. */
    private static final class Node {
        final int mKind, mParent;
        final File mFile;
        int mRating;                  // files: the rating the camera keeps, 0..5
        List<Integer> mChildren;      // the listing taken by EdsGetChildCount
        final Map<Integer, Integer> mCatalog = new HashMap<Integer, Integer>(); // catalogs: ratings

        Node(int inKind, File inFile, int inParent) {
            mKind = inKind;
            mFile = inFile;
            mParent = inParent;
        }
    }

    private static final Map<Integer, Node> sNodes = new HashMap<Integer, Node>();
    private static final Map<String, Integer> sRefByPath = new HashMap<String, Integer>();
    private static int sNextRef;
    private static File sCard;
    private static int sUpnpListRef, sCameraListRef, sCameraRef, sVolumeRef;
    private static boolean sInitialized, sDetected, sSessionOpen;
    private static String sGuid;                      // the phone the camera is paired with
    private static Handler sPtpHandler;
    private static String[] sDetectTarget;            // {class path, method}
    private static Object sDetectContext;
    private static final String[][] sCameraTargets = new String[3][]; // property, object, state
    private static Object sCameraContext;
    private static final ArrayDeque<int[]> sEvents = new ArrayDeque<int[]>(); // {kind, event, a, b}
    private static final Map<Integer, Object> sProps = new HashMap<Integer, Object>();
    private static final Map<Integer, List<Integer>> sPropLists = new HashMap<Integer, List<Integer>>();
    private static final Map<Integer, DispInfo> sDispInfo = new HashMap<Integer, DispInfo>();
    private static final List<String> sReceived = new ArrayList<String>();
    private static int sShutter;                      // the shutter button's last state
    private static int sFailNext;                     // error for the next operation command
    private static boolean sLogOn;
    private static String sLogPath;                   // null: log lines go to android.util.Log

    static {
        Sim.reset(null);
    }

    // ---- Lifecycle, options, log

    public static int EdsInitializeSDK() {
        synchronized (SDK.class) {
            sInitialized = true;
        }
        log("initialized");
        return 0;
    }

    public static int EdsTerminateSDK() {
        synchronized (SDK.class) {
            if (sSessionOpen) closeSession();
            sInitialized = sDetected = false;
            sEvents.clear();
            sPtpHandler = null;
            sDetectTarget = null;
            Arrays.fill(sCameraTargets, null);
            sDetectContext = sCameraContext = null;
        }
        log("terminated");
        return 0;
    }

    public static synchronized int EdsSetPtpCameraRequestEventHandler(Handler inHandler) {
        sPtpHandler = inHandler;
        return 0;
    }

    public static synchronized int EdsSetUPnPCameraDetectHandler(String inClass, String inMethod, Object inContext) {
        sDetectTarget = inMethod == null ? null : new String[] {inClass, inMethod};
        sDetectContext = inContext;
        return 0;
    }

    /** Delivers the queued events; the wrapper calls it every 500 ms on the main thread. */
    public static int EdsGetEvent() {
        deliver();
        return 0;
    }

    /**
     * Code 0 (the wrapper's answer to message 0xC101) delivers the queued events; other codes come
     * while a synchronous command waits and deliver nothing. Never -1: nothing is ever pending.
     */
    public static int EdsGetPtpCameraEvent(int inCamera, int inCode) {
        if (inCode == 0) deliver();
        return 0;
    }

    /** Option 0 (connect to cameras without the support check): the wrapper does the check. */
    public static int EdsSetOption(int inOption, int inValue, Object inExtra) {
        return inOption == 0 ? 0 : ERR_NOT_SUPPORTED;
    }

    /** Which wireless adapter to use: the stand-in has one, so any choice is accepted. */
    public static int EdsWirelessAdapterConnect(int inValue) {
        return 0;
    }

    /** Direction 1 appends the log lines to mLogFilePath (mInit != 0 starts a new file). */
    public static int SetLogDestination(LogOutput inOutput) {
        synchronized (SDK.class) {
            sLogOn = true;
            sLogPath = inOutput.mDirection == 1 ? inOutput.mLogFilePath : null;
            if (sLogPath != null && inOutput.mInit != 0) new File(sLogPath).delete();
        }
        log("log started");
        return 0;
    }

    public static int DeleteLogFile(String inPath) {
        return new File(inPath).delete() ? 0 : ERR_FILE;
    }

    public static int OutputUserLog(String inText) {
        log(inText);
        return 0;
    }

    // ---- Detection, pairing, session

    public static int EdsStartUPnPCameraDetector(String inGuid) {
        return discover(inGuid);
    }

    public static int EdsStopUPnPCameraDetector() {
        return 0;
    }

    public static int EdsDiscoverUPnPCamera(String inGuid) {
        return discover(inGuid);
    }

    /** The camera is on the network: it answers the search (detect event). */
    private static synchronized int discover(String inGuid) {
        if (!sInitialized) return ERR_NOT_READY;
        // The camera was paired with this phone before: it takes the first phone that searches
        // for it as its partner (stand-in's assumption).
        if (sGuid == null) sGuid = inGuid;
        sDetected = true;
        sEvents.add(new int[] {EV_DETECT, 0, sCameraRef, 1});
        return 0;
    }

    public static synchronized int EdsGetUPnPCameraList(ObjectContainer outList) {
        if (!sInitialized) return ERR_NOT_READY;
        outList.setObject(sUpnpListRef);
        return 0;
    }

    public static synchronized int EdsGetCameraList(ObjectContainer outList) {
        if (!sInitialized) return ERR_NOT_READY;
        outList.setObject(sCameraListRef);
        return 0;
    }

    /** Answers for the camera, whether its ref came from the UPnP list or the camera list. */
    public static synchronized int EdsGetUPnPDeviceInfo(int inRef, ObjectContainer outInfo) {
        if (!sInitialized || inRef != sCameraRef) return ERR_BAD_REF;
        UPnPDeviceInfo info = new UPnPDeviceInfo();
        info.mFriendlyName = "SimCamera";
        info.mNickName = "SimCamera"; // also the name of the access point it opens
        info.mMacAddress = "02:00:00:00:00:01";
        info.mIPAddress = "127.0.0.1";
        info.mUsbId = USB_ID;
        // The GUID of the paired phone; 16 zero bytes while there is none.
        info.mInitiatorUUID = Arrays.copyOf(sGuid == null ? new byte[0] : sGuid.getBytes(), 16);
        outInfo.setObject(info);
        return 0;
    }

    public static int EdsIsSupportCamera(int inUsbId, ObjectContainer outSupport) {
        outSupport.setObject(inUsbId == USB_ID ? 1 : 0);
        return 0;
    }

    public static synchronized int EdsPairingUPnPCamera(int inRef, String inDeviceName, String inGuid) {
        if (!sInitialized || inRef != sCameraRef) return ERR_BAD_REF;
        sGuid = inGuid;
        sReceived.add("pair " + inDeviceName);
        return 0;
    }

    public static int EdsSetPropertyEventHandler(int inCamera, int inEvent, String inClass,
            String inMethod, Object inContext) {
        return setCameraHandler(0, inCamera, inClass, inMethod, inContext);
    }

    public static int EdsSetObjectEventHandler(int inCamera, int inEvent, String inClass,
            String inMethod, Object inContext) {
        return setCameraHandler(1, inCamera, inClass, inMethod, inContext);
    }

    public static int EdsSetCameraStateEventHandler(int inCamera, int inEvent, String inClass,
            String inMethod, Object inContext) {
        return setCameraHandler(2, inCamera, inClass, inMethod, inContext);
    }

    /** A null method removes the handler. The event filter (all events of a class) is ignored. */
    private static synchronized int setCameraHandler(int inIndex, int inCamera, String inClass,
            String inMethod, Object inContext) {
        if (!sInitialized || inCamera != sCameraRef) return ERR_BAD_REF;
        sCameraTargets[inIndex] = inMethod == null ? null : new String[] {inClass, inMethod};
        sCameraContext = inContext;
        return 0;
    }

    /**
     * Opens the session. As the camera does, it reports every property value and value list at
     * once (inline, on the caller's thread), then tells that the card's catalog is ready (526).
     */
    public static int EdsOpenSession(int inCamera) {
        String[] target;
        Object context;
        synchronized (SDK.class) {
            if (!sInitialized || inCamera != sCameraRef) return ERR_BAD_REF;
            sSessionOpen = true;
            sShutter = 0;
            target = sCameraTargets[0];
            context = sCameraContext;
        }
        log("session opened");
        if (target != null) {
            for (int id : EVENT_PROPERTIES) callProperty(target, 257, id, 0, context);
            for (int id : LIST_PROPERTIES) callProperty(target, 258, id, 0, context);
        }
        synchronized (SDK.class) {
            sEvents.add(new int[] {EV_OBJECT, 526, sVolumeRef, 0});
        }
        return 0;
    }

    public static int EdsCloseSession(int inCamera) {
        synchronized (SDK.class) {
            if (!sSessionOpen || inCamera != sCameraRef) return ERR_NOT_READY;
            closeSession();
        }
        log("session closed");
        return 0;
    }

    /** Pending camera events are dropped; remote live view, zoom and the shutter end. */
    private static void closeSession() {
        sSessionOpen = false;
        sShutter = 0;
        sProps.put(1280, intProp(1280) & 1);
        sProps.put(1287, 1);
        sEvents.removeIf(e -> e[0] != EV_DETECT);
    }

    // ---- Object tree

    public static synchronized int EdsGetChildCount(int inRef, ObjectContainer outCount) {
        Node node = sNodes.get(inRef);
        int err = node == null ? ERR_BAD_REF : takeListing(node);
        if (err == 0) outCount.setObject(node.mChildren.size());
        return err;
    }

    /** Served from the listing taken by EdsGetChildCount, so a new file does not shift indexes. */
    public static synchronized int EdsGetChildAtIndex(int inRef, int inIndex, ObjectContainer outChild) {
        Node node = sNodes.get(inRef);
        int err = node == null ? ERR_BAD_REF : node.mChildren == null ? takeListing(node) : 0;
        if (err != 0) return err;
        if (inIndex < 0 || inIndex >= node.mChildren.size()) return ERR_BAD_VALUE;
        outChild.setObject(node.mChildren.get(inIndex));
        return 0;
    }

    private static int takeListing(Node inNode) {
        if (inNode.mKind == K_LIST) {
            if (!sInitialized) return ERR_NOT_READY;
            inNode.mChildren = sDetected ? Collections.singletonList(sCameraRef) : Collections.<Integer>emptyList();
        } else if (inNode.mKind == K_CAMERA || inNode.mKind == K_VOLUME || inNode.mKind == K_FOLDER) {
            if (!sSessionOpen) return ERR_NOT_READY;
            inNode.mChildren = inNode.mKind == K_CAMERA ? Collections.singletonList(sVolumeRef) : listing(inNode.mFile);
        } else {
            return ERR_BAD_REF;
        }
        return 0;
    }

    /** The objects in a folder of the card, by name; dot-files and movies' .THM files left out. */
    private static List<Integer> listing(File inDir) {
        List<File> shown = new ArrayList<File>();
        File[] files = inDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            boolean movieThumb = ext(f).equals("THM") && sibling(f, "MOV") != null;
            if (!f.getName().startsWith(".") && !movieThumb) shown.add(f);
        }
        Collections.sort(shown);
        List<Integer> refs = new ArrayList<Integer>();
        for (File f : shown) refs.add(nodeFor(f));
        return refs;
    }

    /** Item → folder → … → volume → camera. */
    public static synchronized int EdsGetParent(int inRef, ObjectContainer outParent) {
        Node node = sNodes.get(inRef);
        if (node == null || node.mKind < K_VOLUME || node.mKind > K_FILE) return ERR_BAD_REF;
        outParent.setObject(node.mParent);
        return 0;
    }

    /** Objects live as long as the camera's state, so no counts are kept. */
    public static synchronized int EdsRetain(int inRef) {
        return sNodes.containsKey(inRef) ? 0 : ERR_BAD_REF;
    }

    public static synchronized int EdsRelease(int inRef) {
        return sNodes.containsKey(inRef) ? 0 : ERR_BAD_REF;
    }

    public static synchronized int EdsGetVolumeInfo(int inVolume, ObjectContainer outInfo) {
        if (!sSessionOpen || inVolume != sVolumeRef) return ERR_BAD_REF;
        VolumeInfo info = new VolumeInfo();
        info.mStorageID = STORAGE_ID;
        info.mStorageType = 1;
        info.mAccess = isReadOnly(sCard) ? 0 : 2; // EOSAccessType READ or READ_WRITE
        outInfo.setObject(info);
        return 0;
    }

    public static synchronized int EdsGetDirectoryItemInfo(int inItem, ObjectContainer outInfo) {
        Node node = item(inItem);
        if (node == null) return ERR_BAD_REF;
        File file = node.mFile;
        DirectoryItemInfo info = new DirectoryItemInfo();
        info.mFileName = file.getName();
        info.mObjectID = inItem;
        info.mIsFolder = node.mKind == K_FOLDER;
        info.mFormat = format(file);
        info.mDateTime = wallClock(file.lastModified()) / 1000;
        // A RAW picture and the JPEG of the same name form one group, named by the RAW's ref.
        File raw = ext(file).equals("CR2") ? file : ext(file).equals("JPG") ? sibling(file, "CR2") : null;
        if (raw != null && sibling(raw, "JPG") != null) info.mGroupID = nodeFor(raw);
        outInfo.setObject(info);
        return 0;
    }

    /** Bit 0: write-protected. */
    public static synchronized int EdsGetAttribute(int inItem, ObjectContainer outAttribute) {
        Node node = item(inItem);
        if (node == null) return ERR_BAD_REF;
        outAttribute.setObject(isReadOnly(node.mFile) ? 1 : 0);
        return 0;
    }

    /** Deletes a file (a movie with its .THM), then tells that it is gone (event 517). */
    public static int EdsDeleteDirectoryItem(int inItem) {
        synchronized (SDK.class) {
            Node node = item(inItem);
            if (node == null) return ERR_BAD_REF;
            if (node.mKind != K_FILE) return ERR_NOT_SUPPORTED;
            if (isReadOnly(node.mFile)) return ERR_PROTECTED;
            File thumb = ext(node.mFile).equals("MOV") ? sibling(node.mFile, "THM") : null;
            if (!node.mFile.delete()) return ERR_FILE;
            if (thumb != null) thumb.delete();
            sEvents.add(new int[] {EV_OBJECT, 517, inItem, 0});
        }
        log("deleted " + inItem);
        nudge();
        return 0;
    }

    // ---- Catalog and rating

    public static synchronized int EdsCreateCtgInfoRef(ObjectContainer outCatalog) {
        if (!sSessionOpen) return ERR_NOT_READY;
        outCatalog.setObject(add(K_CATALOG, null, 0));
        return 0;
    }

    /** Copies the ratings of the volume's files, or of one file, into the catalog (kind 3). */
    public static synchronized int EdsDownloadCtgInfo(int inRef, int inKind, int inCatalog) {
        Node catalog = sNodes.get(inCatalog);
        Node node = sNodes.get(inRef);
        if (!sSessionOpen || catalog == null || catalog.mKind != K_CATALOG || node == null) return ERR_BAD_REF;
        if (node.mKind == K_VOLUME) {
            addRatings(catalog, node.mFile);
        } else if (node.mKind == K_FILE) {
            catalog.mCatalog.put(inRef, node.mRating);
        } else {
            return ERR_BAD_REF;
        }
        return 0;
    }

    private static void addRatings(Node inCatalog, File inDir) {
        for (int ref : listing(inDir)) {
            Node node = sNodes.get(ref);
            if (node.mKind == K_FOLDER) {
                addRatings(inCatalog, node.mFile);
            } else {
                inCatalog.mCatalog.put(ref, node.mRating);
            }
        }
    }

    /** Keeps the rating (0..5), then tells that the item's content changed (event 519). */
    public static int EdsSetRating(int inItem, int inRating) {
        synchronized (SDK.class) {
            Node node = item(inItem);
            if (node == null || node.mKind != K_FILE) return ERR_BAD_REF;
            if (inRating < 0 || inRating > 5) return ERR_BAD_VALUE;
            node.mRating = inRating;
            sEvents.add(new int[] {EV_OBJECT, 519, inItem, 0});
        }
        nudge();
        return 0;
    }

    // ---- Properties

    /** A camera setting, or on a catalog (param = the item) the rating it holds. */
    public static synchronized int EdsGetPropertyData(int inRef, int inPropertyID, int inParam, ObjectContainer outData) {
        Node node = sNodes.get(inRef);
        if (node != null && node.mKind == K_CATALOG) {
            Integer rating = inPropertyID == PROP_RATING ? node.mCatalog.get(inParam) : null;
            if (rating == null) return ERR_NOT_SUPPORTED;
            outData.setObject(rating);
            return 0;
        }
        int err = checkSession(inRef);
        Object value = err == 0 ? value(inPropertyID, inParam) : null;
        if (err == 0 && value == null) err = ERR_NOT_SUPPORTED;
        if (err == 0) outData.setObject(value);
        return err;
    }

    private static Object value(int inPropertyID, int inParam) {
        long now = System.currentTimeMillis();
        switch (inPropertyID) {
            case 9: // custom functions stay at setting 0
                return EOSData.EOSCustomFunction.newInstanceCFn(inParam,
                    new ArrayList<Integer>(Collections.singletonList(0)));
            case 0x01000001: // a model with touch AF, resize download, rating and live-view switching
                return EOSCamera.MODELID_K325;
            case 16777238:
                return new Date(now);
            case 16777239: // the host's zone, minutes in the low 16 bits
                return (TimeZone.getDefault().getRawOffset() / 60000) & 0xFFFF;
            case 16777240:
                return TimeZone.getDefault().inDaylightTime(new Date(now)) ? 1 : 0;
            default:
                return sProps.get(inPropertyID);
        }
    }

    /**
     * Stores a setting (type 9 Integer, 21 EOSData.EOSPoint). A value outside the property's list
     * is refused. A change of a property the wrapper follows is announced (event 257), as the
     * camera does.
     */
    public static int EdsSetPropertyData(int inRef, int inPropertyID, int inParam, int inType, Object inData) {
        boolean changed = false;
        synchronized (SDK.class) {
            if (!sInitialized || inRef != sCameraRef) return ERR_BAD_REF;
            // 0x01000000 is written once before the session opens.
            if (!sSessionOpen && inPropertyID != 0x01000000) return ERR_NOT_READY;
            List<Integer> allowed = inPropertyID == 1287 ? Arrays.asList(1, 5, 10) : sPropLists.get(inPropertyID);
            if (inData == null || (allowed != null && !allowed.contains(inData))) return ERR_BAD_VALUE;
            changed = !inData.equals(sProps.put(inPropertyID, inData)) && isEventProperty(inPropertyID);
            if (changed) sEvents.add(new int[] {EV_PROPERTY, 257, inPropertyID, 0});
        }
        if (changed) nudge();
        return 0;
    }

    /** desc: the values offered (null: none); access: 1 settable from here, 0 not. */
    public static synchronized int EdsGetPropertyDesc(int inCamera, int inPropertyID, ObjectContainer outDesc,
            ObjectContainer outAccess) {
        int err = checkSession(inCamera);
        if (err != 0) return err;
        List<Integer> list = sPropLists.get(inPropertyID);
        outDesc.setObject(list == null ? null : new ArrayList<Object>(list));
        outAccess.setObject(list == null ? 0 : 1);
        return 0;
    }

    private static boolean isEventProperty(int inPropertyID) {
        for (int id : EVENT_PROPERTIES) {
            if (id == inPropertyID) return true;
        }
        return false;
    }

    private static int intProp(int inPropertyID) {
        Object value = sProps.get(inPropertyID);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** Codes in eighths of a stop from inFrom to inTo: the whole stops and the thirds (+3, +5). */
    private static List<Integer> steps(int inFrom, int inTo) {
        List<Integer> list = new ArrayList<Integer>();
        for (int v = inFrom; v <= inTo; v += 8) {
            list.add(v);
            if (v + 8 <= inTo) list.addAll(Arrays.asList(v + 3, v + 5));
        }
        return list;
    }

    /**
     * The camera's settings at the start. The codes follow PropertyTable (Tv, Av and ISO in
     * eighths of a stop, exposure compensation a signed byte in eighths) and the camera layer.
     */
    private static void seedProperties() {
        sProps.put(1280, 0);          // live view off (bits as in EOSData.EOSLiveViewState)
        sProps.put(1024, 3);          // AE mode M (3 = manual, EOSCamera.getIsBulbMode)
        sProps.put(1025, 0);          // drive: single
        sProps.put(1026, 0x48);       // ISO 100
        sProps.put(1027, 3);          // metering: evaluative
        sProps.put(1028, 0);          // AF: one-shot (3 = MF)
        sProps.put(1029, 0x30);       // Av F5.6
        sProps.put(1030, 0x70);       // Tv 1/125
        sProps.put(1031, 0);          // exposure compensation 0
        sProps.put(256, QUALITY_JPEG);
        sProps.put(262, 0);           // white balance: auto
        sProps.put(1034, 999);        // shots left on the card
        sProps.put(8, 100);           // battery, percent
        sProps.put(1046, 1);          // a lens is attached
        sProps.put(1281, 1);          // live-view mode: still (2 = movie)
        sProps.put(1294, 0);          // live-view AF: quick (2 and 3 use the touch-AF call)
        sProps.put(1296, 0);          // not recording
        sProps.put(16778261, 0);      // temperature normal
        sProps.put(16778511, 0);      // creative filter off
        sProps.put(16778275, (EOSData.EOS_MOVIE_MODE_NORMAL << 24) | (EOSData.EOS_MOVIE_SIZE_1920x1080 << 16)
            | (EOSData.EOS_MOVIE_FRAMERATE_2997 << 8) | (EOSData.EOS_MOVIE_STRUCTURE_IPB << 4)
            | EOSData.EOS_MOVIE_TYPE_FASTSTILL);
        sProps.put(16778289, 0);      // aspect ratio
        sProps.put(16778291, 0);      // continuous AF off
        sProps.put(16778302, 0);      // movie servo AF off
        sProps.put(16777282, new int[] {EOSCamera.EOS_SHOW_LIMITED_MODE_ALL, 0}); // not announced
        sProps.put(1287, 1);          // live-view zoom
        sPropLists.put(1030, steps(0x38, 0x98));       // Tv 1" .. 1/4000
        sPropLists.put(1029, steps(0x20, 0x50));       // Av F2.8 .. F22
        List<Integer> iso = steps(0x48, 0x78);         // ISO auto, 100 .. 6400
        iso.add(0, 0);
        sPropLists.put(1026, iso);
        List<Integer> exp = new ArrayList<Integer>();  // -2 .. +2
        for (int v : steps(-16, 16)) exp.add(v & 0xFF);
        sPropLists.put(1031, exp);
    }

    // ---- Camera operations

    /**
     * Command 1 (asked for by state event 771) is accepted. CMD_PRESS_SHUTTER: a full press (bit
     * 1) after a state without one writes the current frame as the next picture on the card and
     * announces it (event 516) and the shots left (event 257).
     */
    public static int EdsSendCommand(int inCamera, int inCommand, int inParam) {
        int err;
        synchronized (SDK.class) {
            err = checkSession(inCamera);
            if (err != 0 || inCommand == 1) return err;
            boolean valid;
            String name;
            if (inCommand == CMD_PRESS_SHUTTER) {
                valid = inParam == 0 || ((inParam & ~0x10003) == 0 && (inParam & 1) != 0);
                name = "press";
            } else if (inCommand == CMD_EVF_AF) {
                valid = inParam == 0 || inParam == 1;
                name = "evf-af";
            } else if (inCommand == CMD_DRIVE_LENS) {
                valid = (inParam & ~0x8003) == 0 && (inParam & 3) != 0;
                name = "lens";
            } else {
                return ERR_NOT_SUPPORTED;
            }
            if (!valid) return ERR_BAD_VALUE;
            sReceived.add(name + " " + inParam);
            if (sFailNext != 0) {
                err = sFailNext;
                sFailNext = 0;
                return err;
            }
            if (inCommand == CMD_PRESS_SHUTTER) {
                boolean fullPress = (inParam & 2) != 0 && (sShutter & 2) == 0;
                sShutter = inParam;
                if (fullPress) err = shoot();
            }
        }
        nudge();
        return err;
    }

    private static int shoot() {
        File frame = frameFile();
        if (frame == null) return ERR_NO_FRAME;
        List<File> made = new ArrayList<File>();
        File dcim = new File(sCard, "DCIM");
        if (!dcim.isDirectory()) {
            if (!dcim.mkdirs()) return ERR_FILE;
            made.add(dcim);
        }
        // The newest DCF folder is the one with the highest number.
        File folder = null;
        File[] dirs = dcim.listFiles();
        for (File d : dirs == null ? new File[0] : dirs) {
            String name = d.getName();
            if (d.isDirectory() && name.matches("[1-9]\\d\\d[0-9A-Za-z_]{5}")
                    && (folder == null || name.compareTo(folder.getName()) > 0)) {
                folder = d;
            }
        }
        if (folder == null) {
            folder = new File(dcim, "100SIMUL");
            if (!folder.mkdir()) return ERR_FILE;
            made.add(folder);
        }
        int number = 0;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            if (name.length() >= 8 && name.substring(4, 8).matches("\\d{4}")) {
                number = Math.max(number, Integer.parseInt(name.substring(4, 8)));
            }
        }
        File shot = new File(folder, String.format(Locale.US, "IMG_%04d.JPG", number + 1));
        try {
            Files.write(shot.toPath(), Files.readAllBytes(frame.toPath()), StandardOpenOption.CREATE_NEW);
        } catch (IOException e) {
            return ERR_FILE;
        }
        made.add(shot);
        for (File f : made) sEvents.add(new int[] {EV_OBJECT, 516, nodeFor(f), 0});
        sProps.put(1034, Math.max(0, intProp(1034) - 1));
        sEvents.add(new int[] {EV_PROPERTY, 257, 1034, 0});
        log("shot " + shot.getPath());
        return 0;
    }

    /** No pass-through commands on the stand-in camera. */
    public static int EdsSendCommandEx(int inCamera, int inCommand, EOSData.EOSPassThrough inData) {
        return ERR_NOT_SUPPORTED;
    }

    /** 0 locks the camera's own controls, 1 unlocks them; the stand-in has none to lock. */
    public static synchronized int EdsSendStatusCommand(int inCamera, int inStatus, int inParam) {
        int err = checkSession(inCamera);
        return err == 0 && inStatus != 0 && inStatus != 1 ? ERR_BAD_VALUE : err;
    }

    /** The touch-AF point, in live-view coordinates. */
    public static synchronized int EdsSetFramePoint(int inCamera, int inX, int inY) {
        int err = checkSession(inCamera);
        if (err == 0) sReceived.add("frame-point " + inX + "," + inY);
        return err;
    }

    /** Where pictures are saved: the stand-in always writes to its card. */
    public static synchronized int SaveTo(int inCamera, int inSaveTo) {
        return checkSession(inCamera);
    }

    /** The display data set by Sim.setDispInfo, or none. */
    public static synchronized int EdsGetDispInfoData(int inCamera, int inDispInfoID, ObjectContainer outInfo) {
        int err = checkSession(inCamera);
        if (err == 0) outInfo.setObject(sDispInfo.get(inDispInfoID));
        return err;
    }

    // ---- Data transfer

    /**
     * The JPEG that shows the item (its EXIF thumbnail if it has one) with its size, and the
     * shooting information from its EXIF. A file of format 0 is unsupported (item support 2).
     */
    public static int DownloadThumbnailEx(int inItem, int inCamera, ObjectContainer outJpeg,
            ObjectContainer outImageInfo, ObjectContainer outProperty, ObjectContainer outItemSupport,
            ObjectContainer inCancel) {
        File file = sessionFile(inCamera, inItem);
        if (file == null) return ERR_BAD_REF;
        synchronized (SDK.class) {
            int err = sFailNext;
            sFailNext = 0;
            if (err != 0) return err;
        }
        File image = imageOf(file);
        byte[] bytes = null;
        ExifInterface exif = image == null ? null : exif(image);
        try {
            boolean exifThumb = exif != null && exif.hasThumbnail() && exif.isThumbnailCompressed();
            if (image != null) bytes = exifThumb ? exif.getThumbnailBytes() : Files.readAllBytes(image.toPath());
        } catch (IOException e) {
            return ERR_FILE;
        }
        int[] size = jpegSize(bytes);
        if (format(file) == 0 || size == null) {
            if (outItemSupport != null && (format(file) == 0 || bytes != null)) outItemSupport.setObject(2);
            return ERR_NOT_SUPPORTED;
        }
        if (cancelled(inCancel)) return ERR_CANCELLED;
        if (outJpeg != null) outJpeg.setObject(bytes);
        if (outImageInfo != null) {
            ImageInfo info = new ImageInfo();
            info.mEffectiveRect = new Rect();
            info.mEffectiveRect.right = size[0];
            info.mEffectiveRect.top = size[1];
            outImageInfo.setObject(info);
        }
        if (outProperty != null) outProperty.setObject(shootingInfo(file, image, exif));
        return 0;
    }

    public static int DownloadImage(int inItem, String inDstPath, ObjectContainer inCancel) {
        File file;
        synchronized (SDK.class) {
            file = sessionFile(sCameraRef, inItem);
        }
        return file == null ? ERR_BAD_REF : copy(file, inDstPath, inCancel);
    }

    /** JPEG stills only. The stand-in's resized image is the picture itself; the app scales it. */
    public static int DownloadResizeImage(int inCamera, int inItem, String inDstPath, ObjectContainer inCancel) {
        File file = sessionFile(inCamera, inItem);
        if (file == null) return ERR_BAD_REF;
        return ext(file).equals("JPG") ? copy(file, inDstPath, inCancel) : ERR_NOT_SUPPORTED;
    }

    /** A RAW picture's preview: the JPEG of the same name. */
    public static int DownloadPreview(int inCamera, int inItem, String inDstPath,
            ObjectContainer outItemSupport, ObjectContainer inCancel) {
        File file = sessionFile(inCamera, inItem);
        if (file == null) return ERR_BAD_REF;
        File jpeg = ext(file).equals("CR2") ? sibling(file, "JPG") : null;
        if (jpeg != null) return copy(jpeg, inDstPath, inCancel);
        if (outItemSupport != null) outItemSupport.setObject(2);
        return ERR_NOT_SUPPORTED;
    }

    /**
     * The current frame while remote live view is on (property 1280, bits 1-3). The zoom rect is
     * a fifth of the frame, its top-left at the point of property 1288 (centred by default).
     * Zoomed in (property 1287 above 1), the frame is the zoom rect's part and the clip rect says
     * so.
     */
    public static int DownloadLiveViewData(int inCamera, ObjectContainer outJpeg, ObjectContainer outZoomRect,
            ObjectContainer outClipRect, ObjectContainer outImageSize, ObjectContainer outZoom) {
        File frame;
        int zoom;
        Object point;
        synchronized (SDK.class) {
            int err = checkSession(inCamera);
            if (err != 0) return err;
            frame = (intProp(1280) & 0x0E) != 0 ? frameFile() : null;
            zoom = intProp(1287);
            point = sProps.get(1288);
        }
        if (frame == null) return ERR_NO_FRAME;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(frame.toPath());
        } catch (IOException e) {
            return ERR_FILE;
        }
        int[] size = jpegSize(bytes);
        if (size == null) return ERR_NOT_SUPPORTED;
        int w = size[0], h = size[1], zw = w / 5, zh = h / 5;
        int x = (w - zw) / 2, y = (h - zh) / 2;
        if (point instanceof EOSData.EOSPoint) {
            x = Math.max(0, Math.min(w - zw, ((EOSData.EOSPoint) point).getX()));
            y = Math.max(0, Math.min(h - zh, ((EOSData.EOSPoint) point).getY()));
        }
        Rect zoomRect = new Rect(x, y, x + zw, y + zh);
        Rect clipRect = new Rect(0, 0, w, h);
        byte[] part = zoom > 1 ? crop(bytes, zoomRect) : null;
        if (part != null) {
            bytes = part;
            clipRect = new Rect(zoomRect);
        }
        outJpeg.setObject(bytes);
        outZoomRect.setObject(zoomRect);
        outClipRect.setObject(clipRect);
        outImageSize.setObject(new Rect(0, 0, w, h));
        outZoom.setObject(zoom);
        return 0;
    }

    /** The stand-in reports no focus points. */
    public static synchronized int GetFocusInfo(int inCamera, ObjectContainer outInfo) {
        return checkSession(inCamera);
    }

    // ---- Helpers (the state is touched only with the SDK class held)

    private static int checkSession(int inCamera) {
        if (!sInitialized || inCamera != sCameraRef) return ERR_BAD_REF;
        return sSessionOpen ? 0 : ERR_NOT_READY;
    }

    private static int add(int inKind, File inFile, int inParent) {
        int ref = sNextRef++;
        sNodes.put(ref, new Node(inKind, inFile, inParent));
        if (inFile != null) sRefByPath.put(key(inFile), ref);
        return ref;
    }

    /** The ref of a file or folder on the card (the card itself is the volume). */
    private static int nodeFor(File inFile) {
        Integer ref = sRefByPath.get(key(inFile));
        if (ref != null) return ref;
        File parent = inFile.getAbsoluteFile().getParentFile();
        if (parent == null) throw new IllegalArgumentException("not on the card: " + inFile);
        int parentRef = nodeFor(parent);
        return add(inFile.isDirectory() ? K_FOLDER : K_FILE, inFile, parentRef);
    }

    private static String key(File inFile) {
        try {
            return inFile.getCanonicalPath();
        } catch (IOException e) {
            return inFile.getAbsolutePath();
        }
    }

    /** A file or folder of the card that is still there, while the session is open. */
    private static Node item(int inRef) {
        Node node = sNodes.get(inRef);
        boolean isItem = node != null && (node.mKind == K_FILE || node.mKind == K_FOLDER);
        return sSessionOpen && isItem && node.mFile.exists() ? node : null;
    }

    private static synchronized File sessionFile(int inCamera, int inItem) {
        Node node = checkSession(inCamera) == 0 ? item(inItem) : null;
        return node != null && node.mKind == K_FILE ? node.mFile : null;
    }

    /** The extension in upper case, "JPEG" counted as "JPG". */
    private static String ext(File inFile) {
        String name = inFile.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.US);
        return name.indexOf('.') < 0 ? "" : ext.equals("JPEG") ? "JPG" : ext;
    }

    /** The file of the same name with another extension (in either case), or null. */
    private static File sibling(File inFile, String inExt) {
        String name = inFile.getName();
        String base = name.indexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
        for (String e : new String[] {inExt, inExt.toLowerCase(Locale.US)}) {
            File f = new File(inFile.getParentFile(), base + "." + e);
            if (f.isFile() && !f.getName().equals(name)) return f;
        }
        return null;
    }

    private static int format(File inFile) {
        if (inFile.isDirectory()) return FORMAT_FOLDER;
        switch (ext(inFile)) {
            case "JPG": return FORMAT_JPEG;
            case "CR2": return FORMAT_RAW;
            case "MOV": return FORMAT_MOVIE;
            default: return 0;
        }
    }

    /** The JPEG that shows a file: itself, a RAW's JPEG, a movie's .THM or .JPG. */
    private static File imageOf(File inFile) {
        switch (ext(inFile)) {
            case "JPG": return inFile;
            case "CR2": return sibling(inFile, "JPG");
            case "MOV": return sibling(inFile, "THM") != null ? sibling(inFile, "THM") : sibling(inFile, "JPG");
            default: return null;
        }
    }

    /** Write protection is the owner's write bit (canWrite is always true for root). */
    private static boolean isReadOnly(File inFile) {
        try {
            return !Files.getPosixFilePermissions(inFile.toPath()).contains(PosixFilePermission.OWNER_WRITE);
        } catch (Exception e) {
            return !inFile.canWrite();
        }
    }

    /** The camera keeps local wall-clock time, which the app reads as UTC. */
    private static long wallClock(long inUtc) {
        return inUtc + TimeZone.getDefault().getOffset(inUtc);
    }

    /** The live-view frame: the file in eos.sim.liveview, else the newest JPEG on the card. */
    private static File frameFile() {
        String path = System.getProperty("eos.sim.liveview");
        if (path != null && new File(path).isFile()) return new File(path);
        return newestJpeg(sCard, null);
    }

    private static File newestJpeg(File inDir, File inBest) {
        File[] files = inDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                inBest = newestJpeg(f, inBest);
            } else if (ext(f).equals("JPG") && (inBest == null || f.lastModified() > inBest.lastModified())) {
                inBest = f;
            }
        }
        return inBest;
    }

    /** {width, height} from the JPEG's frame header, or null. */
    private static int[] jpegSize(byte[] inJpeg) {
        for (int i = 2; inJpeg != null && i + 9 < inJpeg.length && (inJpeg[i] & 0xFF) == 0xFF;) {
            int marker = inJpeg[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return new int[] {((inJpeg[i + 7] & 0xFF) << 8) | (inJpeg[i + 8] & 0xFF),
                    ((inJpeg[i + 5] & 0xFF) << 8) | (inJpeg[i + 6] & 0xFF)};
            }
            i += 2 + (((inJpeg[i + 2] & 0xFF) << 8) | (inJpeg[i + 3] & 0xFF));
        }
        return null;
    }

    private static byte[] crop(byte[] inJpeg, Rect inRect) {
        Bitmap full = BitmapFactory.decodeByteArray(inJpeg, 0, inJpeg.length);
        if (full == null || inRect.isEmpty() || full.getWidth() < inRect.right || full.getHeight() < inRect.bottom) {
            return null;
        }
        Bitmap part = Bitmap.createBitmap(full, inRect.left, inRect.top, inRect.width(), inRect.height());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static boolean cancelled(ObjectContainer inCancel) {
        return inCancel != null && Boolean.TRUE.equals(inCancel.getObject());
    }

    /** Copies a card file, checking the cancel flag between blocks; a cancelled copy is removed. */
    private static int copy(File inSrc, String inDstPath, ObjectContainer inCancel) {
        File dst = new File(inDstPath);
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(inSrc); OutputStream out = new FileOutputStream(dst)) {
            for (int n; !cancelled(inCancel) && (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        } catch (IOException e) {
            dst.delete();
            return ERR_FILE;
        }
        if (!cancelled(inCancel)) return 0;
        dst.delete();
        return ERR_CANCELLED;
    }

    private static ExifInterface exif(File inFile) {
        try {
            return new ExifInterface(inFile.getPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Shooting information from the EXIF of the item's JPEG; what it lacks stays 0. */
    private static ThumbnailImagePropertyEx shootingInfo(File inFile, File inImage, ExifInterface inExif) {
        ThumbnailImagePropertyEx info = new ThumbnailImagePropertyEx();
        double tv = number(inExif, ExifInterface.TAG_EXPOSURE_TIME);
        info.mAvNumerator = (int) Math.round(number(inExif, ExifInterface.TAG_F_NUMBER) * 10);
        info.mAvDenominator = 10;
        // Tv as 1/n where it is one (1/125), else in tenths of a second (0.3, 2).
        if (tv > 0 && tv < 1 && Math.abs(1 / tv - Math.round(1 / tv)) < 0.05) {
            info.mTvNumerator = 1;
            info.mTvDenominator = (int) Math.round(1 / tv);
        } else {
            info.mTvNumerator = (int) Math.round(tv * 10);
            info.mTvDenominator = tv == 0 ? 1 : 10;
        }
        info.mExpCompNumerator = (int) Math.round(number(inExif, ExifInterface.TAG_EXPOSURE_BIAS_VALUE) * 3);
        info.mExpCompDenominator = 3;
        info.mImageQuality = ext(inFile).equals("JPG") ? QUALITY_JPEG : 0;
        info.mOrientation = 1;
        info.mShootingTime = new Date(wallClock(inImage.lastModified()));
        if (inExif == null) return info;
        info.mISO = inExif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0);
        info.mOrientation = Math.max(1, inExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
        String taken = inExif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (taken != null) info.mShootingTime = format.parse(taken);
        } catch (ParseException e) {
            // the file's time stays
        }
        String latitude = inExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String longitude = inExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        if (latitude != null && longitude != null) {
            GpsInfo gps = new GpsInfo();
            gps.mGPSLatitude = degrees(latitude);
            gps.mGPSLatitudeRef = inExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            gps.mGPSLongitude = degrees(longitude);
            gps.mGPSLongitudeRef = inExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            gps.mGPSAltitude = inExif.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE, -1);
            gps.mGPSAltitudeRef = inExif.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, -1);
            gps.mGPSDateStamp = inExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            gps.mGPSTimeStamp = inExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
            info.mGps = gps;
        }
        return info;
    }

    /** An EXIF number written as "a/b" or as a decimal; 0 when absent or unreadable. */
    private static double number(ExifInterface inExif, String inTag) {
        String text = inExif == null ? null : inExif.getAttribute(inTag);
        try {
            return text == null ? 0 : ratio(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double ratio(String inText) {
        int slash = inText.indexOf('/');
        if (slash < 0) return Double.parseDouble(inText.trim());
        double denominator = Double.parseDouble(inText.substring(slash + 1).trim());
        return denominator == 0 ? 0 : Double.parseDouble(inText.substring(0, slash).trim()) / denominator;
    }

    /** "d/1,m/1,s/100" in degrees. */
    private static double degrees(String inDms) {
        String[] parts = inDms.split(",");
        double result = 0;
        for (int i = 0; i < parts.length && i < 3; i++) result += ratio(parts[i]) / Math.pow(60, i);
        return result;
    }

    private static void log(String inLine) {
        String path;
        synchronized (SDK.class) {
            if (!sLogOn) return;
            path = sLogPath;
        }
        if (path == null) {
            Log.i("SDK", inLine);
            return;
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8")) {
            out.write(inLine + "\n");
        } catch (IOException e) {
            Log.w("SDK", "log file " + path + ": " + e);
        }
    }

    // ---- Event delivery

    /** Runs the queued events through the registered callbacks, without holding the state. */
    private static void deliver() {
        List<int[]> events;
        synchronized (SDK.class) {
            events = new ArrayList<int[]>(sEvents);
            sEvents.clear();
        }
        for (int[] e : events) {
            String[] target;
            Object context;
            synchronized (SDK.class) {
                target = e[0] == EV_DETECT ? sDetectTarget : sCameraTargets[e[0] - 1];
                context = e[0] == EV_DETECT ? sDetectContext : sCameraContext;
            }
            if (target == null) continue; // unregistered meanwhile
            if (e[0] == EV_DETECT) {
                call(target, new Class<?>[] {int.class, boolean.class, Object.class}, e[2], e[3] != 0, context);
            } else if (e[0] == EV_PROPERTY) {
                callProperty(target, e[1], e[2], e[3], context);
            } else {
                call(target, new Class<?>[] {int.class, int.class, Object.class}, e[1], e[2], context);
            }
        }
    }

    private static void callProperty(String[] inTarget, int inEvent, int inPropertyID, int inParam, Object inContext) {
        call(inTarget, new Class<?>[] {int.class, int.class, int.class, Object.class}, inEvent, inPropertyID,
            inParam, inContext);
    }

    /** Calls the static method registered by class path and name; what it throws propagates. */
    private static void call(String[] inTarget, Class<?>[] inTypes, Object... inArgs) {
        try {
            Class<?> cls = Class.forName(inTarget[0].replace('/', '.'), true, SDK.class.getClassLoader());
            Method method = cls.getDeclaredMethod(inTarget[1], inTypes);
            method.setAccessible(true);
            method.invoke(null, inArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no callback " + inTarget[0] + "." + inTarget[1], e);
        }
    }

    /**
     * Asks the wrapper to fetch the camera's events now (message 0xC101, arg1 = the camera) rather
     * than at its next poll; only once the camera is the connected one, since the wrapper drops
     * the message until then.
     */
    private static void nudge() {
        Handler handler;
        int camera;
        synchronized (SDK.class) {
            handler = sPtpHandler;
            camera = sSessionOpen ? sCameraRef : 0;
        }
        EOSCore core = EOSCore.getInstance();
        EOSCamera connected = core == null ? null : core.getConnectedCamera();
        if (handler != null && camera != 0 && connected != null && connected.getCameraRef() == camera) {
            handler.sendMessage(handler.obtainMessage(0xC101, camera, 0));
        }
    }

    /** Test hooks: the camera's side of what a test does. */
    public static final class Sim {
        private Sim() {
        }

        /**
         * A new camera: the card becomes inCard (else eos.sim.card, else a new empty folder in the
         * temp dir); settings, ratings, pairing and session start afresh. The library's own state
         * (initialized, the handlers, a running search, the log) stays, since the app may have
         * initialized it already. Call before the app's screens start.
         */
        public static void reset(File inCard) {
            synchronized (SDK.class) {
                sNodes.clear();
                sRefByPath.clear();
                sEvents.clear();
                sProps.clear();
                sPropLists.clear();
                sDispInfo.clear();
                sReceived.clear();
                String property = System.getProperty("eos.sim.card");
                File card = inCard != null ? inCard : property != null ? new File(property) : null;
                try {
                    if (card == null) card = Files.createTempDirectory("eos-sim-card").toFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                card.mkdirs();
                sCard = card.getAbsoluteFile();
                sNextRef = 0x100;
                sUpnpListRef = add(K_LIST, null, 0);
                sCameraListRef = add(K_LIST, null, 0);
                sCameraRef = add(K_CAMERA, null, 0);
                sVolumeRef = add(K_VOLUME, sCard, sCameraRef);
                sSessionOpen = false;
                sGuid = null;
                Arrays.fill(sCameraTargets, null);
                sCameraContext = null;
                if (sDetected) sEvents.add(new int[] {EV_DETECT, 0, sCameraRef, 1});
                sShutter = sFailNext = 0;
                seedProperties();
            }
        }

        /** The ref of a file or folder on the card (it stays the file's ref after a delete). */
        public static int refFor(File inFile) {
            synchronized (SDK.class) {
                return nodeFor(inFile);
            }
        }

        /** Queues an object event (e.g. 516 added, 517 removed) for an object of the camera. */
        public static void queueObjectEvent(int inEvent, int inRef) {
            queue(EV_OBJECT, inEvent, inRef, 0);
        }

        /** The camera ends the connection (state event 769). */
        public static void cameraShutdown() {
            queue(EV_STATE, 769, 0, 0);
        }

        private static void queue(int inKind, int inEvent, int inA, int inB) {
            synchronized (SDK.class) {
                sEvents.add(new int[] {inKind, inEvent, inA, inB});
            }
            nudge();
        }

        /** Changes a setting on the camera (e.g. battery, 8) and announces it (event 257). */
        public static void setProperty(int inPropertyID, Object inValue) {
            synchronized (SDK.class) {
                sProps.put(inPropertyID, inValue);
            }
            queue(EV_PROPERTY, 257, inPropertyID, 0);
        }

        /**
         * Display data, announced by state event 795. ID 0 is the display state (inKindOrState,
         * e.g. 24 sensor cleaning); the others (1 Tv, 2 Av, 3 ISO, 5 exp. comp., 7 countdown) hold
         * a kind (0 hidden, 2 blinking) and a value.
         */
        public static void setDispInfo(int inID, int inKindOrState, int inValue) {
            synchronized (SDK.class) {
                DispInfo info = new DispInfo();
                info.mType = inID == 0 ? 0 : 1;
                info.mState = info.mKind = inKindOrState;
                info.mValue = inValue;
                sDispInfo.put(inID, info);
            }
            queue(EV_STATE, 795, inID, 0);
        }

        /**
         * The next shutter, live-view AF or lens command, or thumbnail download, fails with this
         * code (e.g. 129 busy).
         */
        public static void failNextCommand(int inCode) {
            synchronized (SDK.class) {
                sFailNext = inCode;
            }
        }

        /** A setting as the camera holds it. */
        public static Object property(int inPropertyID) {
            synchronized (SDK.class) {
                return value(inPropertyID, 0);
            }
        }

        /**
         * What the camera received, in order: "pair <device name>", "press <param>",
         * "evf-af <param>", "lens <param>", "frame-point <x>,<y>".
         */
        public static List<String> received() {
            synchronized (SDK.class) {
                return new ArrayList<String>(sReceived);
            }
        }
    }
}
