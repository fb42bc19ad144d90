/*
 * Final step of an item-content refresh, run after the item's CtgInfo download. It always fires an
 * item-content-changed camera event carrying the item to the stored context. When a private item
 * database exists, it first clears that database's cache, and it may also fire a
 * database-info-changed event. The command's error is never checked, so these events fire whether
 * or not the download succeeded.
 */
package com.fenrovex.eos;

import java.util.HashMap;

class CtgInfoDownloadCompletion implements EOSCommandCompletion
{
	private final Object inContext;
    private final EOSCamera camera;
    private final EOSItem item;
    final ThumbnailDownloadCompletion outer; // outer class instance

    CtgInfoDownloadCompletion(ThumbnailDownloadCompletion inOuter,EOSCamera camera, EOSItem item,Object inContext) {
    	outer = inOuter;
    	this.camera=camera;
    	this.item=item;
    	this.inContext=inContext;
    }
    @Override
    public void commandCompletion(EOSCommand inCommand)
    {
        if (camera.getCameraItemDatabasePrivate() != null)
        {
            // Cleared before the event fires, so listeners run only after the clear.
            camera.getCameraItemDatabasePrivate().clearCache();
            EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED, item);
            EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,inContext,event);
            // The second event fires only when the public database exists and its notify filter
            // has the content-changed bit set; otherwise only the item event fires.
            if (camera.getCameraItemDatabase() != null
            && (camera.getCameraItemDatabase().getFilterNotifyChangeInfo()
                & EOSEvent.EOS_ITEM_DATABASE_ITEM_CONTENT_CHANGED) != 0)
            {
                // The map carries the database and the change flag under fixed string keys.
                HashMap<String, Object> info = new HashMap<String, Object>();
                info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
                info.put("EOS_CHANGE_INFO", EOSEvent.EOS_ITEM_DATABASE_ITEM_CONTENT_CHANGED);
                event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
                EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
            }
        }
        else
        {
        	// Without a private database there is no cache to clear and the filter is never
        	// checked, so only the item event fires.
        	EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED, item);
            EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,inContext,event);
        }
    }
}
