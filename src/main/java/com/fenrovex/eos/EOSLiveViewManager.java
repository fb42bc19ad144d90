/*
 * Runs a singleton live view pipeline. A processor thread posts a download command to
 * EOSCommandProcessor while live view is started. The command reads image bytes, zoom, clip, size
 * and focus data from the camera and hands a builder to a DecodeWorker. That worker's own thread
 * decodes the bytes into a Bitmap and fires a live view update event on the main looper. The run
 * state and mode are shared under the manager's monitor, and every change calls notify to wake a
 * waiting thread. execute must run before startLiveView, stopLiveView or terminate, because those
 * use mDecodeWorker without a null check.
 */
package com.fenrovex.eos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class EOSLiveViewManager implements Runnable {

    /**
     * Written only inside synchronized blocks that then notify, so the processor thread sees each
     * change when it wakes.
     */
    private int mLiveViewRun = 0;   // 0: Stop, 1: Start, -1: Terminate
    /**
     * Copied from the connected camera by conditionUpdate and read by run once per loop pass.
     */
    private int mLiveViewMode = EOSData.EOS_LIVEVIEW_MODE_NORMAL;
    private DecodeWorker mDecodeWorker = null;

    /**
     * Volatile because run compares it with the current thread to decide whether to keep looping.
     * Clearing or replacing it retires the old thread.
     */
    private volatile Thread mProcessor;

    private EOSLiveViewManager() {
    }

    private static final EOSLiveViewManager sInstance = new EOSLiveViewManager();

    public static EOSLiveViewManager getInstance() {
        return sInstance;
    }

    /**
     * Starts a processor thread only when none is set, with the run state reset to 0 so that the
     * thread waits until startLiveView. It then creates and starts a DecodeWorker if none exists.
     */
    public void execute() {
        if(mProcessor == null) {
            synchronized(this) {
                mLiveViewRun = 0;
                mProcessor = new Thread(this);
            }
            // Started outside the lock; the new thread takes the same monitor as soon as it reads
            // the state.
            mProcessor.start();
        }
        if(mDecodeWorker == null) {
            mDecodeWorker = new DecodeWorker();
            mDecodeWorker.execute();
        }
    }

    /**
     * Setting -1 and notifying wakes a processor waiting in the stopped state. Clearing mProcessor
     * also ends its loop test, even from the suspend wait.
     */
    public void terminate() {
        synchronized(this) {
            mLiveViewRun = -1;

            notify();

            mProcessor = null;
        }

        // Blocks the caller until the decode thread has exited.
        mDecodeWorker.terminate();
        mDecodeWorker = null;
    }

    /**
     * The worker switches to running before the processor is woken, so the first downloaded frame
     * finds a running decoder.
     */
    public void startLiveView() {
        mDecodeWorker.start();

        synchronized(this) {
            mLiveViewRun = 1;

            notify();
        }
    }

    /**
     * Pending download commands are removed while the lock is held, so no further frame is queued
     * for a decoder that has just been paused. notify ends a suspend wait, because its loop needs
     * run state 1.
     */
    public void stopLiveView() {
        mDecodeWorker.stop();

        synchronized(this) {
            mLiveViewRun = 0;

            EOSCommandProcessor.getInstance().removeCommand(EOSDownloadEvfCommand.class);

            notify();
        }
    }

    /**
     * If no camera is connected, the mode keeps its old value. The queued download is dropped so
     * the next one follows the new mode, and notify releases a suspend wait.
     */
    public void conditionUpdate() {
        synchronized(this) {
            EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
            if(camera != null) {
                mLiveViewMode = camera.getLiveViewState().getLiveViewMode();
            }

            EOSCommandProcessor.getInstance().removeCommand(EOSDownloadEvfCommand.class);

            notify();
        }
    }

    private synchronized int getLiveViewRun() {
        return mLiveViewRun;
    }

    /**
     * Sets the pause per loop pass in both threads: 200 ms on a single core, otherwise 20 ms.
     */
    private static final int sCPUCoer = Runtime.getRuntime().availableProcessors();

    @Override
    public void run() {
        try {
            int liveViewRun, liveViewMode;

            do {
                // State is copied under the lock and then acted on outside it, so a long sleep or
                // post never holds the monitor.
                synchronized (this) {
                    liveViewRun = mLiveViewRun;
                    liveViewMode = mLiveViewMode;
                }

                // Covers both 0 and -1. With -1 the wait is skipped, the pass sleeps once, and the
                // loop test then ends the thread.
                if (liveViewRun != 1) {
                    synchronized (this) {
                        while(mLiveViewRun == 0 && mProcessor == Thread.currentThread()) {     // Stop
                            this.wait();
                        }
                    }
                } else {
                    EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
                    // With no connected camera, nothing is posted and the loop just sleeps and
                    // retries.
                    if(camera != null) {
                        // Suspend mode pauses decoding and blocks until conditionUpdate sets
                        // another mode, or live view stops. Eco mode adds a 1 s delay before each
                        // download.
                        if (liveViewMode != EOSData.EOS_LIVEVIEW_MODE_SUSPEND){
                            if(liveViewMode == EOSData.EOS_LIVEVIEW_MODE_ECO) {
                                Thread.sleep(1000);
                            }

                            // A new command is built every pass. Its class is the key passed to
                            // postCommandIfAbsent, the same key that removeCommand uses in
                            // stopLiveView and conditionUpdate.
                            EOSDownloadEvfCommand cmd = new EOSDownloadEvfCommand(
                                    camera, mDecodeWorker);

                            if(cmd != null) {
                                // The level is set to 4 on the line above the check, so the third
                                // argument is always true here.
                                cmd.setLevel(4);
                                EOSCommandProcessor.getInstance().postCommandIfAbsent(
                                        EOSDownloadEvfCommand.class, cmd,
                                        (cmd.getLevel() == 4));
                            }
                        } else {
                            // Pausing the worker also clears its undelivered main-thread messages,
                            // so no stale frames are shown while suspended.
                            mDecodeWorker.stop();

                            synchronized(this) {
                                // Rechecks the shared fields rather than the snapshot. The wait
                                // ends when conditionUpdate sets another mode or the run state
                                // leaves 1.
                                while(mLiveViewMode == EOSData.EOS_LIVEVIEW_MODE_SUSPEND && mLiveViewRun == 1) {
                                    this.wait();
                                }
                            }

                            // The worker resumes only if live view is still running; after a stop
                            // or terminate it stays paused.
                            if (getLiveViewRun() == 1) {
                                mDecodeWorker.start();
                            }
                        }
                    }
                }

                if(sCPUCoer < 2) {
                    Thread.sleep(200);
                } else {
                    Thread.sleep(20);
                }

            } while (getLiveViewRun() != -1 && mProcessor == Thread.currentThread());
        } catch(InterruptedException e) {
            // An interrupt during a wait or sleep ends the thread without further action.
            ;
        }
    }

    /**
     * Runs the decoding on a dedicated thread. mRunState 0 pauses it, 1 lets it take frames, and
     * -1 ends its loop.
     */
    static class DecodeWorker implements Runnable {
        /**
         * Bound to the main looper so that events fire on the UI thread. It also serves as the
         * lock for message id bookkeeping.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Volatile because the loop condition reads it without the lock.
         */
        private volatile int mRunState = 0;

        /**
         * Message ids rotate through 0x10000000 to 0x10000003: postMessage resets the counter once
         * it reaches 0x10000004.
         */
        private int mTransactionID = 0x10000000;
        private DecodeQueue mDecodeQueue = new DecodeQueue();
        private final Thread mDecodeThread = new Thread(this);

        public void execute() {
            mDecodeThread.start();
        }

        /**
         * The interrupt breaks wait or sleep with InterruptedException, and the run loop then sets
         * -1. join then waits for the thread to finish.
         */
        public void terminate() {
            mDecodeThread.interrupt();
            try {
                mDecodeThread.join();
            } catch(InterruptedException e){}
        }

        /**
         * Removes every id that postMessage can use, so frames decoded before a start or stop are
         * never dispatched afterward. The state is then set and the run loop is woken.
         */
        private void setWork(int state) {
            synchronized (mHandler) {
                for(int i = 0x10000000; i <= 0x10000004; i++) {
                    if (mHandler.hasMessages(i)) {
                        mHandler.removeMessages(i);
                    }
                }
            }

            synchronized (this) {
                mRunState = state;
                notify();
            }
        }

        public void start() {
            setWork(1);
        }

        public void stop() {
            setWork(0);
        }

        /**
         * Goes through DecodeQueue.put, which discards the frame if one is already waiting.
         */
        public void addWork(EOSData.EOSLiveViewData.Builder image) {
            mDecodeQueue.put(image);
        }

        public EOSData.EOSLiveViewData.Builder takeWork() {
            return mDecodeQueue.take();
        }

        @Override
        public void run() {
            do {
                try {
                    // Blocks while paused; only state 1 lets a frame be taken.
                    synchronized(this) {
                        while(mRunState != 1) {
                            wait();
                        }
                    }

                    EOSData.EOSLiveViewData.Builder evfData = takeWork();
                    // take returns null on an empty queue, which leads to a short sleep instead of
                    // busy polling.
                    if (evfData != null) {
                        Bitmap bitmap = null;

                        byte[] data = evfData.getByteBitmap();
                        if (data != null) {
                            // BitmapFactory returns null for bytes it cannot decode. The event is
                            // still sent, with a null bitmap, as it is when no bytes were
                            // downloaded.
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                        final EOSData.EOSLiveViewData liveViewData = evfData.setBitmap(bitmap).build();

                        postMessage(new Runnable() {
                            @Override
                            public void run() {
                                EOSEvent liveViewEvent = new EOSEvent(
                                        EOSEvent.EventID.EOS_EVENT_LIVE_VIEW_UPDATE, liveViewData);

                                EOSEventBroadcaster.getInstance().fireEvent(
                                        EOSEvent.EventType.EOS_CAMERA_EVENT,
                                        EOSCore.getInstance().getConnectedCamera(),
                                        liveViewEvent);
                            }
                        });

                    } else {
                        if(sCPUCoer < 2) {
                            Thread.sleep(200);
                        } else {
                            Thread.sleep(20);
                        }
                    }

                    // Catches an interrupt that arrived outside wait or sleep and ends the loop.
                    if (Thread.currentThread().isInterrupted()) {
                        synchronized (this) {
                            mRunState = -1;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // A failed decode for lack of memory drops that frame, requests a collection
                    // and goes on.
                    System.gc();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored after setting -1, so the loop exits.
                    mRunState = -1;
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Any other failure skips the frame; continue still evaluates the loop
                    // condition.
                    continue;
                }
            } while(mRunState != -1  );
        }

        /**
         * Each job gets the next id in the rotation, and an undelivered message with that id is
         * removed first. At most four updates can therefore wait on the main thread. For example,
         * after ids 0x10000000 to 0x10000003 are pending, the fifth post reuses 0x10000000 and
         * replaces the oldest one.
         */
        public void postMessage(Runnable job) {
            synchronized(mHandler) {
                Message message = Message.obtain(mHandler, job);
                if(0x10000004 <= mTransactionID) {
                    mTransactionID = 0x10000000;
                }
                message.what = mTransactionID++;

                if (mHandler.hasMessages(message.what)) {
                    mHandler.removeMessages(message.what);
                }

                mHandler.sendMessage(message);
            }
        }

        /**
         * Holds at most one frame under a ReentrantLock shared by the download command thread and
         * the decode thread.
         */
        static class DecodeQueue {
            private LinkedList<EOSData.EOSLiveViewData.Builder> mQueue;
            private final Lock mLock;

            public DecodeQueue() {
                mQueue = new LinkedList<>();
                mLock = new ReentrantLock();
            }

            public void put(EOSData.EOSLiveViewData.Builder image) {
                mLock.lock();
                try {
                    // When full, the new frame is dropped and the older one waiting is kept.
                    if (mQueue.size() == 0) {
                        mQueue.addLast(image);
                    }
                } finally {
                    mLock.unlock();
                }
            }

            public EOSData.EOSLiveViewData.Builder take() {
                EOSData.EOSLiveViewData.Builder image = null;
                mLock.lock();
                try {
                    // removeFirst throws on an empty list. The catch leaves image null, which the
                    // run loop treats as no work.
                    image = mQueue.removeFirst();
                } catch (Exception e) { }
                finally {
                    mLock.unlock();
                }
                return image;
            }

            public void clear() {
                mLock.lock();
                try {
                    mQueue.clear();
                } catch (Exception e) { }
                finally {
                    mLock.unlock();
                }
            }
        }
    }

    /**
     * Downloads one frame's data from the camera and queues it for decoding.
     */
    static class EOSDownloadEvfCommand extends EOSCameraCommand {
        private DecodeWorker mWorker;

        public EOSDownloadEvfCommand(EOSCamera camera, DecodeWorker worker) {
            super(camera);
            mWorker = worker;
        }

        @Override
        public void executeCommand() {
            try {
                // With a zero camera ref, nothing is fetched or queued and no error is recorded.
                if(mCamera.getCameraRef() != 0) {
                    SDK.ObjectContainer imageDataContainer = new SDK.ObjectContainer();
                    SDK.ObjectContainer zoomRectContainer = new SDK.ObjectContainer();
                    SDK.ObjectContainer clipRectContainer = new SDK.ObjectContainer();
                    SDK.ObjectContainer imageSizeContainer = new SDK.ObjectContainer();
                    SDK.ObjectContainer imageZoomContainer = new SDK.ObjectContainer();
                    SDK.ObjectContainer focusInfoContainer = new SDK.ObjectContainer();
                    byte[] data = null;
                    Rect zoomRect = null;
                    Rect clipRect = null;
                    int imageZoom = 0;
                    EOSData.EOSSize imageSize = null;
                    EOSData.EOSFocusInfoData focusInfoData = null;

                    // Each result arrives through its own ObjectContainer. A result code of 0 is
                    // the only case in which the containers are read.
                    int error = SDK.DownloadLiveViewData(mCamera.getCameraRef(),
                            imageDataContainer, zoomRectContainer, clipRectContainer,
                            imageSizeContainer, imageZoomContainer);
                    if(error == 0) {
                        data = (byte[])imageDataContainer.getObject();
                        zoomRect = (Rect)zoomRectContainer.getObject();
                        clipRect = (Rect)clipRectContainer.getObject();
                        Integer zoomInt = (Integer)imageZoomContainer.getObject();
                        // A missing zoom leaves 0, and a missing size rect leaves the coordinate
                        // system null.
                        if(zoomInt != null) {
                            imageZoom = zoomInt;
                        }

                        Rect coordinateSystemRect = (Rect)imageSizeContainer.getObject();
                        if(coordinateSystemRect != null) {
                            imageSize = EOSData.EOSSize.newInstanceSize(coordinateSystemRect.width(),
                                    coordinateSystemRect.height());
                        }
                    }

                    // Focus info is fetched even when the image download failed. The builder is
                    // then still queued, with null image bytes.
                    error = SDK.GetFocusInfo(mCamera.getCameraRef(),
                            focusInfoContainer);
                    if(error == 0) {
                        focusInfoData = (EOSData.EOSFocusInfoData)focusInfoContainer.getObject();
                    }

                    EOSData.EOSLiveViewData.Builder builder = new EOSData.EOSLiveViewData.Builder()
                            .setByteBitmap(data)
                            .setZoomRect(zoomRect)
                            .setClipRect(clipRect)
                            .setZoom(imageZoom)
                            .setCoordinateSystem(imageSize)
                            .setFocusInfoData(focusInfoData);

                    mWorker.addWork(builder);
                    // The worker reference is released once the frame has been handed over.
                    mWorker = null;
                }
            } catch(EOSException e) {
                // EOSException supplies its own error; any other failure is recorded as
                // UNKNOWNERROR.
                mError = e.getError();

            } catch(Exception e) {
                mError = EOSError.UNKNOWNERROR;
            }
        }
    }
}
