/*
 * Final step of handling a removed item. It drops every cached copy of the item and fires an
 * item-removed camera event when the item has a type. When the public database's notify filter has
 * the removed bit set, it also fires a database-info-changed event carrying that database.
 */
package com.fenrovex.eos;

import java.util.HashMap;

class ItemRemovedCallback implements EOSCamera.DirItemRemovedCallbackInterface
{
	private final Object        inContext;
    private final EOSCamera     camera;
    final ItemRemovedCompletion outer; // outer class instance
    ItemRemovedCallback(ItemRemovedCompletion inOuter,Object inContext, EOSCamera camera) {outer = inOuter;this.inContext=inContext;this.camera=camera;}
    @Override
    public void dirItemRemoved(final EOSItem inItem)
    {
    	camera.deleteCacheItem(inItem, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_ALL);
    	// Items without a type get no removal event, though their cache is still cleared and the
    	// database event can still fire.
    	if(inItem.getItemType()!=null){
    		EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED, inItem);
        	EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
    	}

        // This check is independent of the item-type check above: a missing database or a cleared
        // removed bit skips only this event.
        if (camera.getCameraItemDatabase() != null
        && (camera.getCameraItemDatabase().getFilterNotifyChangeInfo()
            & EOSEvent.EOS_ITEM_DATABASE_ITEM_REMOVED) != 0)
        {
            // The map carries the database and the removed flag under fixed string keys.
            HashMap<String, Object> info = new HashMap<String, Object>();
            info.put("EOS_ITEM_DATABASE", camera.getCameraItemDatabase());
            info.put("EOS_CHANGE_INFO", EOSEvent.EOS_ITEM_DATABASE_ITEM_REMOVED);
            EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED, info);
            EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT, inContext, event);
        }
    }
}
