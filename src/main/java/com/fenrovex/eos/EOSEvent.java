package com.fenrovex.eos;

/**
 * Pairs an event ID with an untyped argument. The package-private constructor means only
 * com.fenrovex.eos code creates events.
 */
public class EOSEvent {
    private EventID mEventID;
    private Object mEventArg;

    EOSEvent(EventID inEventID, Object inEventArg)
    {
        mEventID  = inEventID;
        mEventArg = inEventArg;
    }

    public enum EventType {
        EOS_CORE_EVENT,
        EOS_CAMERA_EVENT
    }

    /* Core Event */
    public enum EventID {
        EOS_EVENT_CAMERA_DETECTED,        //!< Notifies that a camera is detected
        EOS_EVENT_CAMERA_CONNECTED,        //!< Notifies that a camera is connected
        EOS_EVENT_CAMERA_DISCONNECTED,    //!< Notifies that a camera is disconnected

        /* Camera specific Event */
        EOS_EVENT_CAMERA_ERROR,                //!< Notifies that an abnormality error has occurred.
        EOS_EVENT_JOBSTATE_CHANGED,            //!< Notifies that status of job has changed.
        EOS_EVENT_AF_RESULT,                //!< Notifies of autofocus' result.
        EOS_EVENT_SHOOTING_ERROR,            //!< Notifes that picture shot but remote release Not complete.

        EOS_EVENT_PROPERTY_CHANGED,            //!< Notifies that property information has changed.
        EOS_EVENT_PROPERTY_AVAILLIST_CHANGED,            //!< Notifies that the available list of a property has changed.

        EOS_EVENT_ITEM_CONTENT_CHANGED,            //!< Notifies that item content has changed.
        EOS_EVENT_ITEM_ATTRIBUTE_CHANGED,        //!< Notifies that item attribute has changed.
        EOS_EVENT_ITEM_ADDED,                //!< Notifies that item has added.
        EOS_EVENT_ITEM_REMOVED,                //!< Notifies that item has been disposed.
        EOS_EVENT_ITEM_REQUEST_TRANSFER,    //!< Notifies that camera has released shutter.
        EOS_EVENT_STORAGE_FORMATED,            //!<ストレージフォーマット終了通知

        EOS_EVENT_DATABASE_INIT_COMPLETE,
        EOS_EVENT_DATABASE_TARGET_CHANGED,
        EOS_EVENT_DATABASE_INFO_CHANGED,

        /* EOSCamera status Event*/
        EOS_EVENT_LIVE_VIEW_UPDATE,

        /* Item Event*/
        EOS_EVENT_DOWNLOAD_IMAGE,
        EOS_EVENT_DOWNLOAD_THUMBNAIL,
        EOS_EVENT_DISP_INFO_CHANGED,
        EOS_EVENT_DISPSTATE_CHANGED
    }

    //! Item Event DB
    public static final int EOS_ITEM_DATABASE_STORAGE_FORMATED=1;   //!<ストレージフォーマット終了通知
    public static final int EOS_ITEM_DATABASE_ITEM_CONTENT_CHANGED=2;  //!< Notifies that item content has changed.
    public static final int EOS_ITEM_DATABASE_ITEM_ADDED=4;         //!< Notifies that item has added.
    public static final int EOS_ITEM_DATABASE_ITEM_REMOVED=8;       //!< Notifies that item has been disposed.
    public static final int EOS_ITEM_DATABASE_RATING_COMPLETE=16;   //!< レーティング処理完了通知
    public static final int EOS_ITEM_DATABASE_FOLDER_ADDED=256;     //!< フォルダー内全画像情報取得イベント通知


    public EventID getEventID() { return mEventID; }
    /**
     * Returned as stored; no type is enforced, so callers cast according to the event ID.
     */
    public Object getEventArg() { return mEventArg; }
}
