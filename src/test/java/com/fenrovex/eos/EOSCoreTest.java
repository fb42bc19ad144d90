/*
 * Drives the EOSCore singleton through SDK.Sim against a card folder on disk, checking start and
 * stop, discovery, connection history, disconnects, the log file, the item database, rating and
 * delete, thumbnail downloads and the today-only limit. One listener collects core and camera
 * events into mEvents, and the helpers wait either for an event in that list or for a plain
 * condition while idling the Robolectric main looper. setUp stops any running core, points
 * eos.sim.card at a fresh temporary folder and resets SDK.Sim to it before registering the
 * listener. tearDown removes the listener and stops the core, so each test starts and ends with
 * the core stopped. Tests write files with camera-clock times converted by hostTime, then read
 * them back through connectAndReadCard or limitedToToday.
 */
package com.fenrovex.eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The camera layer's own calls (issue 2, job 6) against the SDK stand-in, and the rules of the item
 * database and the event broadcaster that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EOSCoreTest {
    /**
     * Shared by the listener, which is called from whichever thread reports an event, and by the
     * test thread; both sides synchronize on the list itself. Events stay in arrival order until a
     * test clears them.
     */
    private final List<EOSEvent> mEvents = new ArrayList<EOSEvent>();
    /**
     * Keeps every event, so waitForEvent also finds an event that arrived before the test began
     * waiting for it.
     */
    private final EOSEventListener mListener = new EOSEventListener() {
        @Override
        public void handleEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent) {
            synchronized (mEvents) {
                mEvents.add(inEvent);
            }
        }
    };
    private Context mContext;
    /**
     * Temporary folder that SDK.Sim serves as the camera's card; tests put DCIM files in it before
     * connecting.
     */
    private File mCard;
    /**
     * The process-wide singleton, so whatever one test leaves running would reach the next one
     * unless terminate runs in both setUp and tearDown.
     */
    private EOSCore mCore;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        mCore = EOSCore.getInstance();
        // the application starts the SDK; these tests start it themselves
        mCore.terminate();
        // A new folder for every test, so files written by earlier tests never show up in the
        // card's catalog.
        mCard = Files.createTempDirectory("card").toFile();
        // The same fresh folder goes both to the eos.sim.card property and to SDK.Sim.reset.
        System.setProperty("eos.sim.card", mCard.getPath());
        SDK.Sim.reset(mCard);
        // One listener takes both event types, and tearDown removes it with a single call that
        // names no type.
        EOSEventBroadcaster.getInstance().addEventListener(EOSEvent.EventType.EOS_CORE_EVENT, mListener);
        EOSEventBroadcaster.getInstance().addEventListener(EOSEvent.EventType.EOS_CAMERA_EVENT, mListener);
    }

    @After
    public void tearDown() {
        // The broadcaster is a singleton that outlives this test instance; without the removal,
        // the listener of every earlier test would keep collecting events.
        EOSEventBroadcaster.getInstance().removeEventListener(mListener);
        EOSCore.getInstance().terminate();
    }

    @Test
    public void initializeTerminateAndInitializeAgain() {
        // getSdkVersion is static and answers before initialize is called.
        assertEquals("2.13.0.12", EOSCore.getSdkVersion());
        assertEquals(0, mCore.initialize(mContext).getErrorID());
        // A second initialize with no terminate in between is refused, and assertSame shows that
        // the shared SEQUENCEERROR instance comes back.
        assertSame(EOSError.SEQUENCEERROR, mCore.initialize(mContext));
        // The sticky Wi-Fi broadcasts are delivered before the search starts.
        setWifiConnected();
        assertEquals(0, mCore.searchCamera(true).getErrorID());
        assertNotNull(waitForEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED));
        // it stops while live view is paused (mode 2)
        assertEquals(0, mCore.connectCamera(cameraMac(), true, null).getErrorID());
        EOSCamera camera = mCore.getConnectedCamera();
        assertEquals(0, camera.liveView(true, 8, false, true, null).getErrorID());
        assertEquals(0, camera.setLiveViewMode(2).getErrorID());
        // Gives the live-view thread 300 ms of real time to take up mode 2 before the stop.
        sleep(300);
        // Kept so that a message naming this camera can be handed to a handler after the core has
        // stopped.
        int cameraRef = camera.getCameraRef();

        assertEquals(0, mCore.terminate().getErrorID());
        assertFalse(mCore.isInitialized());
        // After terminate no EOSCore.WifiStateChangedReceiver is registered any more.
        assertEquals(0, wifiReceivers());
        // an event request that comes after the stop is dropped, not asked again and again
        new EOSCore.EOSHandler(mCore).handleMessage(Message.obtain(null, 0xC101, cameraRef, 0));
        // One second of looper time passes; Duration.ZERO as the next task time means nothing is
        // queued, so the handler did not post the request again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // waitForEvent returns the oldest match, so the first run's detection must go for the wait
        // below to see the restarted core's own one.
        mEvents.clear();

        assertEquals(0, mCore.initialize(mContext).getErrorID());
        assertTrue(mCore.isInitialized());
        // Exactly one receiver again, with no copy left over from the first run.
        assertEquals(1, wifiReceivers());
        // the search goes on after the restart
        assertNotNull(waitForEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED));
        // Asynchronous and without a callback: the call returns 0 at once, and the test polls
        // getConnectedCamera for up to 5 s.
        assertEquals(0, mCore.connectCamera(cameraMac(), false, null).getErrorID());
        assertTrue(waitUntil(() -> mCore.getConnectedCamera() != null, 5000));
        // one command worker and one live-view thread, as after the first start
        sleep(300);
        // threadsIn counts threads that have a run frame of the named class, so a worker left over
        // from before the terminate would make the count 2.
        assertEquals(1, threadsIn("EOSCommandProcessor"));
        assertEquals(1, threadsIn("EOSLiveViewManager"));
    }

    @Test
    public void detectedCameraListCarriesPairingFlag() {
        mCore.initialize(mContext);
        // Empty right after initialize; discoverCamera fills the list and sends it as the argument
        // of the detection event.
        assertTrue(mCore.getDetectCameraList().isEmpty());
        mCore.discoverCamera();
        List<Map<String, Object>> detected = detectedList();
        assertEquals(1, detected.size());
        assertNotNull(detected.get(0).get(EOSCore.EOS_DETECT_CAMERA_NAME));
        // The first discovery reports the pairing flag as FALSE; compare the TRUE below once
        // initiatorGUID is gone.
        assertEquals(Boolean.FALSE, detected.get(0).get(EOSCore.EOS_DETECT_CAMERA_PAREING));

        // another phone: the camera is paired with the first one
        mCore.terminate();
        // Removed while the core is stopped, so the next initialize finds no initiatorGUID in
        // AESDKSettings.
        mContext.getSharedPreferences("AESDKSettings", 0).edit().remove("initiatorGUID").commit();
        mCore.initialize(mContext);
        // Drops the first detection so detectedList reads the new one.
        mEvents.clear();
        mCore.discoverCamera();
        assertEquals(Boolean.TRUE, detectedList().get(0).get(EOSCore.EOS_DETECT_CAMERA_PAREING));
    }

    @Test
    public void connectSyncAndAsyncKeepsHistoryNewestFirstAtMost20() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("AESDKSettings", 0).edit();
        // Twenty entries, cameraHistory1 to cameraHistory20, each a comma-joined NAME, MACADDRESS
        // and NICKNAME string; entry i is named Oldi.
        for (int i = 1; i <= 20; i++) {
            editor.putString("cameraHistory" + i, "NAMEOld" + i + ",MACADDRESS00:00:00:00:00:" + i + ",NICKNAMEnick" + i);
        }
        editor.commit();
        mCore.initialize(mContext);
        // All twenty are loaded at initialize.
        assertEquals(20, mCore.getConnectedCameraHistory().size());

        assertEquals(0, mCore.connectCamera(cameraMac(), true, null).getErrorID());
        EOSCamera camera = mCore.getConnectedCamera();
        assertTrue(camera.isConnected());
        List<Map<String, String>> history = mCore.getConnectedCameraHistory();
        // The cap is 20: the new camera goes to index 0, Old1 moves to 1 and Old19 to 19, so Old20
        // falls off (20 + 1 = 21 entries cut to 20).
        assertEquals(20, history.size());
        assertEquals(camera.getMacAddress(), history.get(0).get(EOSCore.EOS_CONNECTED_CAMERA_MAC_ADDRESS));
        assertEquals(camera.getCameraName(), history.get(0).get(EOSCore.EOS_CONNECTED_CAMERA_NAME));
        assertEquals("Old1", history.get(1).get(EOSCore.EOS_CONNECTED_CAMERA_NAME));
        assertEquals("Old19", history.get(19).get(EOSCore.EOS_CONNECTED_CAMERA_NAME));
        assertNotNull(waitForEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED));

        // asynchronous: the answer comes through the operation; the camera stays once in the history
        mCore.disconnectCamera(camera, EOSCore.EOS_DISCONNECT_OPTION_NORMAL);
        // Waits for getConnectedCamera to turn null before the same MAC address is connected
        // again.
        assertTrue(waitUntil(() -> mCore.getConnectedCamera() == null, 5000));
        final EOSError[] result = new EOSError[1];
        // The return value only says that the request was taken; the outcome arrives later through
        // handleComplete, which stores it in result[0].
        assertEquals(0, mCore.connectCamera(cameraMac(), false, new EOSCamera.EOSCompleteOperation() {
            @Override
            public void handleComplete(EOSError inError) {
                result[0] = inError;
            }
        }).getErrorID());
        assertTrue(waitUntil(() -> result[0] != null, 5000));
        assertEquals(0, result[0].getErrorID());
        assertTrue(mCore.getConnectedCamera().isConnected());
        // Copied, so the comparison after the restart uses this snapshot rather than the list
        // object the core returns.
        List<Map<String, String>> saved = new ArrayList<Map<String, String>>(mCore.getConnectedCameraHistory());
        assertEquals(20, saved.size());
        assertEquals(camera.getMacAddress(), saved.get(0).get(EOSCore.EOS_CONNECTED_CAMERA_MAC_ADDRESS));
        // Still 20 entries with Old1 at index 1; had the reconnect added a second entry for the
        // camera, Old1 would sit at index 2.
        assertEquals("Old1", saved.get(1).get(EOSCore.EOS_CONNECTED_CAMERA_NAME));

        mCore.terminate();
        mCore.initialize(mContext);
        // After terminate and initialize, the history read back from storage matches the snapshot
        // entry for entry.
        assertEquals(saved, mCore.getConnectedCameraHistory());
    }

    @Test
    public void disconnectNormalAndWithWirelessOff() {
        mCore.initialize(mContext);
        mCore.connectCamera(cameraMac(), true, null);
        EOSCamera camera = mCore.getConnectedCamera();
        assertEquals(0, mCore.disconnectCamera(camera, EOSCore.EOS_DISCONNECT_OPTION_NORMAL).getErrorID());
        // With NORMAL, isConnected is false as soon as the call returns, while getConnectedCamera
        // is checked only after the disconnected event.
        assertFalse(camera.isConnected());
        // the idle poll reports it
        assertNotNull(waitForEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED));
        assertNull(mCore.getConnectedCamera());

        mCore.connectCamera(cameraMac(), true, null);
        camera = mCore.getConnectedCamera();
        // Cleared so that the last event in the list is the one this disconnect raises.
        mEvents.clear();
        assertEquals(0, mCore.disconnectCamera(camera, EOSCore.EOS_DISCONNECT_OPTION_CAMERA_WIRELESS_OFF).getErrorID());
        // reported at once
        assertFalse(camera.isConnected());
        assertNull(mCore.getConnectedCamera());
        // No wait here: the disconnected event must already be the last one in mEvents when the
        // call returns.
        assertEquals(EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED, mEvents.get(mEvents.size() - 1).getEventID());
        // The camera, already disconnected, with option 2 gets the shared PARAMERROR instance.
        assertSame(EOSError.PARAMERROR, mCore.disconnectCamera(camera, 2));
    }

    @Test
    public void logToFileCopyAndDeleteIt() throws IOException {
        mCore.initialize(mContext);
        HashMap<String, Object> log = new HashMap<String, Object>();
        // Logging is switched on with output direction 1, and the text then lands in aesdklog.txt
        // in the app's cache folder.
        log.put(EOSCore.LOG_OUTPUT_ON_OFF, 1);
        log.put(EOSCore.LOG_OUTPUT_DIRECTION, 1);
        assertEquals(0, EOSCore.setOption(EOSCore.EOS_OPTION_LOG, log).getErrorID());
        assertEquals(0, EOSCore.outputLog("first line").getErrorID());
        File logFile = new File(mContext.getCacheDir(), "aesdklog.txt");
        String text = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
        // The file's text is passed as the assertion message, so a failure prints what was
        // actually written.
        assertTrue(text, text.contains("first line"));

        // The test creates no logs folder, so the copy option has to make the parent folder
        // itself.
        File copy = new File(mContext.getFilesDir(), "logs/copy.txt");
        assertEquals(0, EOSCore.setOption(EOSCore.EOS_OPTION_COPY_LOG, copy.getPath()).getErrorID());
        assertEquals(text, new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        assertEquals(0, EOSCore.setOption(EOSCore.EOS_OPTION_DELETE_LOG, null).getErrorID());
        assertFalse(logFile.exists());
        // With the log deleted, both a second delete and a copy answer with the same error id 34.
        assertEquals(34, EOSCore.setOption(EOSCore.EOS_OPTION_DELETE_LOG, null).getErrorID());
        assertEquals(34, EOSCore.setOption(EOSCore.EOS_OPTION_COPY_LOG, copy.getPath()).getErrorID());
    }

    @Test
    public void itemDatabaseGroupsRawJpegAndListsByDateFolderAndRating() throws IOException {
        long day1 = 1577959200000L; // 2020-01-02 10:00 on the camera's clock
        long day2 = 1583364600000L; // 2020-03-04 23:30
        // write and writeJpeg pass these camera-clock times through hostTime before setting the
        // file time.
        writeJpeg("DCIM/100SIMUL/IMG_0001.JPG", day1);
        // Same base name as IMG_0001.JPG, so the two files form the RAW+JPEG pair.
        write("DCIM/100SIMUL/IMG_0001.CR2", day1);
        writeJpeg("DCIM/100SIMUL/IMG_0002.JPG", day1);
        writeJpeg("DCIM/101SIMUL/IMG_0003.JPG", day2);
        EOSItemDatabase db = connectAndReadCard();

        // Two day groups, ascending and then descending; the pair and IMG_0002 share the first
        // day.
        assertEquals(Arrays.asList("2020/01/02", "2020/03/04"), dates(db, EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH));
        assertEquals(Arrays.asList("2020/03/04", "2020/01/02"), dates(db, EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW));
        List<Object> folders = db.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DIRECTORY,
                EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW).getInfoList();
        assertEquals(2, folders.size());
        // Descending folder order puts 101SIMUL first, and it holds only IMG_0003.JPG.
        assertEquals("101SIMUL", ((EOSItemDatabase.EOSFolderInfo) folders.get(0)).getName());
        assertEquals(Arrays.asList("IMG_0003.JPG"), names(db.getItemListFolder("101SIMUL")));

        // the RAW+JPEG pair is listed once, its second file chained behind the first
        List<EOSItem> day1Items = db.getItemListDate(2020, 1, 2);
        // Three files on that day but two entries, because the pair counts once.
        assertEquals(2, day1Items.size());
        // Sorted by file number, so IMG_0001 is at index 0 whatever order getItemListDate returns.
        db.sortItemListFileNumber(EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH, day1Items);
        EOSItem head = day1Items.get(0);
        assertTrue(head.getItemName().startsWith("IMG_0001."));
        // Head and group item share the IMG_0001 base name but differ in their full names, and the
        // chain ends after one link.
        assertTrue(head.getGroupItem().getItemName().startsWith("IMG_0001."));
        assertFalse(head.getItemName().equals(head.getGroupItem().getItemName()));
        assertNull(head.getGroupItem().getGroupItem());

        // the date sort is stable: same-time items keep their file-number order
        List<EOSItem> all = db.getItemListRating(EOSItem.RatingValue.EOS_RATING_VALUE_NONE);
        db.sortItemListFileNumber(EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH, all);
        // Date sort descending after the file-number sort: IMG_0003 (the later day) comes first,
        // then IMG_0001 and IMG_0002, which share day1's time and keep their file-number order.
        // The head is the same object as in the day list.
        db.sortItemListDate(EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, all);
        assertEquals(3, all.size());
        assertEquals("IMG_0003.JPG", all.get(0).getItemName());
        assertSame(head, all.get(1));
        assertEquals("IMG_0002.JPG", all.get(2).getItemName());
    }

    @Test
    public void ratingAndDeleteOnTheCameraReachTheDatabase() throws IOException {
        long day1 = 1577959200000L;
        writeJpeg("DCIM/100SIMUL/IMG_0001.JPG", day1);
        write("DCIM/100SIMUL/IMG_0001.CR2", day1);
        // One second after the pair, so IMG_0002 comes after it.
        writeJpeg("DCIM/100SIMUL/IMG_0002.JPG", day1 + 1000);
        EOSItemDatabase db = connectAndReadCard();
        EOSCamera camera = mCore.getConnectedCamera();
        EOSItem second = db.getItemListFolder("100SIMUL").get(1);
        // Guards the assumption that index 1 of the folder list is IMG_0002.
        assertEquals("IMG_0002.JPG", second.getItemName());

        // the new rating is read back from the camera's catalog
        assertEquals(0, camera.setRating(second, 3, true, null).getErrorID());
        // The event argument is the same EOSItem object, updated in place, so second.getRating
        // shows the new value.
        assertSame(second, waitForEvent(EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED).getEventArg());
        assertEquals(EOSItem.RatingValue.EOS_RATING_VALUE_3, second.getRating());
        List<Object> ratings = db.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_RATING,
                EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW).getInfoList();
        // Descending rating order: the one rated item forms a group for 3 ahead of the NONE group
        // that holds the rest.
        assertEquals(EOSItem.RatingValue.EOS_RATING_VALUE_3, ((EOSItemDatabase.EOSRatingInfo) ratings.get(0)).getRating());
        assertEquals(EOSItem.RatingValue.EOS_RATING_VALUE_NONE, ((EOSItemDatabase.EOSRatingInfo) ratings.get(1)).getRating());
        assertEquals(Arrays.asList(second), db.getItemListRating(EOSItem.RatingValue.EOS_RATING_VALUE_3));

        // deleting the head of the pair leaves its partner listed in its place
        EOSItem head = db.getItemListFolder("100SIMUL").get(0);
        EOSItem partner = head.getGroupItem();
        assertEquals(0, camera.deleteItem(head, true, null).getErrorID());
        assertSame(head, waitForEvent(EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED).getEventArg());
        // The head's file is gone from the card, and the partner takes the head's slot ahead of
        // IMG_0002 as an entry of its own.
        assertFalse(new File(mCard, "DCIM/100SIMUL/" + head.getItemName()).exists());
        assertEquals(Arrays.asList(partner, second), db.getItemListFolder("100SIMUL"));
    }

    @Test
    public void thumbnailCancelHoldsDownloadsBackAndBusyCameraIsRetried() throws Exception {
        writeJpeg("DCIM/100SIMUL/IMG_0001.JPG", 1577959200000L);
        EOSItemDatabase db = connectAndReadCard();
        EOSCamera camera = mCore.getConnectedCamera();
        EOSItem item = db.getItemListFolder("100SIMUL").get(0);

        // a cancel refused at once (no item) leaves the lock as it was
        assertEquals(268435971, camera.downloadCancel(null, EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE, true, null).getErrorID());
        final List<EOSError> reports = new ArrayList<EOSError>();
        // Accepted asynchronously; its completion is reported to reports.
        assertEquals(0, camera.downloadCancel(item, EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_THUMB_IMAGE, false, reports::add).getErrorID());
        // A download right after the accepted cancel is held back and refused with 268435975.
        assertEquals(268435975, camera.downloadThumbnail(item, false, null).getErrorID());
        // The cancel itself reports exactly once.
        assertTrue("cancelled", waitUntil(() -> reports.size() == 1, 5000));

        // a busy camera: the download is retried and its caller told once
        reports.clear();
        // SDK.Sim fails the next command with 41222.
        SDK.Sim.failNextCommand(41222);
        assertEquals(0, camera.downloadThumbnail(item, false, reports::add).getErrorID());
        assertTrue(waitUntil(() -> item.getThumbnailPath() != null, 5000));
        // After the thumbnail path is set, the test waits a further 500 ms for any second report.
        // Exactly one report with id 0 must arrive, so the failure and its retry stay hidden from
        // the callback.
        waitUntil(() -> reports.size() > 1, 500);
        assertEquals(1, reports.size());
        assertEquals(0, reports.get(0).getErrorID());

        // a caller that waits gets the busy answer back, and the retry follows by itself
        mEvents.clear();
        SDK.Sim.failNextCommand(41222);
        // The waiting call runs on its own thread so that Future.get can limit the wait to five
        // seconds.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        Future<EOSError> sync = caller.submit(() -> camera.downloadThumbnail(item, true, null));
        // shutdown lets the executor's thread end once its single task has finished.
        caller.shutdown();
        // The waiting caller gets the injected 41222 back instead of the retried result.
        assertEquals(41222, sync.get(5, TimeUnit.SECONDS).getErrorID());
        // The retry then runs with no caller and announces the thumbnail through the event.
        assertNotNull(waitForEvent(EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL));
    }

    @Test
    public void cameraLimitedToTodayListsTheItemsOfItsDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Field privateKey = EOSCamera.class.getDeclaredField("sOpenPrivateKey");
        privateKey.setAccessible(true);
        // The default zone and the static sOpenPrivateKey are process-wide, so both are saved here
        // and put back in finally for later tests.
        boolean keyWas = privateKey.getBoolean(null);
        try {
            // west of UTC
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-08:00"));
            long now = System.currentTimeMillis();
            // now + offset(now) is the host's wall clock as camera time, and hostTime subtracts
            // the same offset. In GMT-08:00 the offset is -28,800,000 ms, so now - 28,800,000
            // becomes now again as the file time.
            writeJpeg("DCIM/100SIMUL/IMG_0001.JPG", now + TimeZone.getDefault().getOffset(now));
            // A fixed time long before today.
            writeJpeg("DCIM/100SIMUL/IMG_0002.JPG", 1577959200000L);
            // without the private properties the camera's clock is unknown: no day to keep
            privateKey.setBoolean(null, false);
            // Both pictures are listed while the flag is off.
            assertEquals(Arrays.asList("IMG_0001.JPG", "IMG_0002.JPG"), names(limitedToToday()));

            // Disconnect and wait, so that limitedToToday connects anew after the private-event
            // option has been set; then only the picture with today's time is left.
            mCore.disconnectCamera(mCore.getConnectedCamera(), EOSCore.EOS_DISCONNECT_OPTION_NORMAL);
            assertTrue(waitUntil(() -> mCore.getConnectedCamera() == null, 5000));
            assertEquals(0, EOSCore.setOption(EOSCore.EOS_OPTION_PRIVATE_EVENT, null).getErrorID());
            assertEquals(Arrays.asList("IMG_0001.JPG"), names(limitedToToday()));
        } finally {
            TimeZone.setDefault(zone);
            privateKey.setBoolean(null, keyWas);
        }
    }

    /** Connects, sets the camera to show today's pictures only and builds the item database. */
    private List<EOSItem> limitedToToday() {
        // Initializes only on the first call. The second call comes after a disconnect while the
        // core is still running, where initialize would answer SEQUENCEERROR.
        if (!mCore.isInitialized()) {
            mCore.initialize(mContext);
        }
        assertEquals(0, mCore.connectCamera(cameraMac(), true, null).getErrorID());
        final EOSCamera camera = mCore.getConnectedCamera();
        // SDK.Sim sets a camera property to the day mode with a second value of 0, and the test
        // polls until the camera reports that mode and the first storage has its catalog.
        SDK.Sim.setProperty(16777282, new int[] {EOSCamera.EOS_SHOW_LIMITED_MODE_DAY, 0});
        assertTrue(waitUntil(() -> camera.getShowLimitedMode() == EOSCamera.EOS_SHOW_LIMITED_MODE_DAY
                && camera.getStorageInfoList().get(0).hasCatalog(), 5000));
        // initCameraItemDatabase returns before the database exists, so getCameraItemDatabase is
        // polled until it is non-null.
        assertEquals(0, camera.initCameraItemDatabase(camera.getStorageInfoList().get(0)).getErrorID());
        assertTrue("database", waitUntil(() -> camera.getCameraItemDatabase() != null, 5000));
        List<EOSItem> items = camera.getCameraItemDatabase().getItemListFolder("100SIMUL");
        // Sorted by file number so that the names come back in a fixed order.
        camera.getCameraItemDatabase().sortItemListFileNumber(EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH, items);
        return items;
    }

    /** The camera's MAC address, once it has answered a search. */
    private String cameraMac() {
        // Discovers only when the list is empty. detectedList may return an older detection still
        // in mEvents, which does not matter here because only the first MAC address of the core's
        // list is read.
        if (mCore.getDetectCameraList().isEmpty()) {
            mCore.discoverCamera();
            detectedList();
        }
        return (String) mCore.getDetectCameraList().get(0).get(EOSCore.EOS_DETECT_CAMERA_MAC_ADDRESS);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> detectedList() {
        // The detection event carries the detected list as its argument, and the unchecked cast
        // relies on that.
        return (List<Map<String, Object>>) waitForEvent(EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED).getEventArg();
    }

    /** Connects, waits for the card's catalog and builds the item database of the card. */
    private EOSItemDatabase connectAndReadCard() {
        // Called with the core stopped, as setUp leaves it.
        mCore.initialize(mContext);
        assertEquals(0, mCore.connectCamera(cameraMac(), true, null).getErrorID());
        final EOSCamera camera = mCore.getConnectedCamera();
        final EOSStorageInfo storage = camera.getStorageInfoList().get(0);
        // The first storage must be the camera's own card.
        assertTrue(storage.isStorageInCamera());
        // Connecting returns before the catalog is read, so hasCatalog is polled.
        assertTrue(waitUntil(storage::hasCatalog, 5000));
        assertEquals(0, camera.initCameraItemDatabase(storage).getErrorID());
        assertTrue(waitUntil(() -> camera.getCameraItemDatabase() != null, 5000));
        return camera.getCameraItemDatabase();
    }

    private static List<String> dates(EOSItemDatabase db, EOSItemDatabase.DatabaseOrder order) {
        List<String> dates = new ArrayList<String>();
        for (Object info : db.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY, order).getInfoList()) {
            EOSItemDatabase.EOSDateInfo date = (EOSItemDatabase.EOSDateInfo) info;
            // Four-digit year and two-digit month and day joined by slashes; for example year 5,
            // month 1, day 3 gives 0005/01/03.
            dates.add(String.format("%04d/%02d/%02d", date.getYear(), date.getMonth(), date.getDay()));
        }
        return dates;
    }

    private static List<String> names(List<EOSItem> items) {
        List<String> names = new ArrayList<String>();
        for (EOSItem item : items) {
            names.add(item.getItemName());
        }
        return names;
    }

    private void write(String path, long time) throws IOException {
        File file = new File(mCard, path);
        file.getParentFile().mkdirs();
        // Three bytes are enough where only the name and the time matter.
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // The camera-clock time is converted to a host file time by hostTime.
        file.setLastModified(hostTime(time));
    }

    private void writeJpeg(String path, long time) throws IOException {
        File file = new File(mCard, path);
        file.getParentFile().mkdirs();
        // A 64x48 bitmap filled with one color and compressed as JPEG at quality 90 makes a
        // picture that can be decoded.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(hostTime(time));
    }

    /** The camera keeps the host's wall-clock time: the file time that it shows as cameraTime. */
    private static long hostTime(long cameraTime) {
        // Subtracts the default zone's offset at cameraTime. In GMT-08:00 the offset is
        // -28,800,000 ms, so the file time ends up eight hours after cameraTime.
        return cameraTime - TimeZone.getDefault().getOffset(cameraTime);
    }

    /** The host's sticky broadcasts: Wi-Fi enabled and connected. */
    private void setWifiConnected() {
        // A connected Wi-Fi NetworkInfo, built through ShadowNetworkInfo.
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sticky, so a receiver registered later, such as at the second initialize, still receives
        // the last state.
        mContext.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        mContext.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
        // Idles the main looper so that receivers already registered get both broadcasts now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int wifiReceivers() {
        int count = 0;
        // Only EOSCore.WifiStateChangedReceiver instances are counted among all the receivers the
        // application holds.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof EOSCore.WifiStateChangedReceiver) {
                count++;
            }
        }
        return count;
    }

    private static int threadsIn(String className) {
        int count = 0;
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement element : entry.getValue()) {
                // A thread counts when any frame on its stack is run of
                // com.fenrovex.eos.className; the break keeps each thread counted once, however
                // many frames match.
                if (element.getClassName().equals("com.fenrovex.eos." + className) && element.getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private EOSEvent waitForEvent(final EOSEvent.EventID id) {
        final EOSEvent[] found = new EOSEvent[1];
        // Scans under the list's lock and keeps the oldest event with this ID, which is why tests
        // clear mEvents before waiting for an ID that already arrived once.
        waitUntil(() -> {
            synchronized (mEvents) {
                for (EOSEvent event : mEvents) {
                    if (event.getEventID() == id) {
                        found[0] = event;
                        return true;
                    }
                }
            }
            return false;
        }, 5000);
        // After 5 s with no match, the failure message names the event ID.
        assertNotNull("event " + id, found[0]);
        return found[0];
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** Idles the main looper 100 ms at a time, with a short real sleep for the command thread. */
    private static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        // Runs timeoutMs / 20 rounds, each idling the looper for 100 ms of its clock and sleeping
        // 20 ms of real time. For 5000 ms that is 250 rounds: about 5 s of real time and 25 s of
        // looper time.
        for (long i = 0; i < timeoutMs / 20; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
        // One last check after the rounds, so a condition that turns true during the final sleep
        // still counts.
        return condition.getAsBoolean();
    }
}
