/*
 * Middle step of an item-content refresh. Once the item's thumbnail download finishes, it resets
 * the item's thumbnail download state without checking the command's error. It then queues a
 * CtgInfo download for that one item, whose completion fires the change events.
 */
package com.fenrovex.eos;

import java.util.LinkedList;
import java.util.List;

class ThumbnailDownloadCompletion implements EOSCommandCompletion
{
    private final EOSCamera camera;
    private final Object inContext;
    final ContentChangedCallback outer; // outer class instance

    ThumbnailDownloadCompletion(ContentChangedCallback inOuter,EOSCamera camera,Object inContext){
    	outer = inOuter;
    	this.camera   = camera;
    	this.inContext= inContext;
    }
    @Override
    public void commandCompletion(EOSCommand inCommand)
    {
        ((EOSDownloadThumbCommand)inCommand).getItem().setDownloadStateThumbnail(EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE);

        // The CtgInfo command takes a list, so the single item is wrapped in a one-element list.
        List<EOSItem> items =  new LinkedList<EOSItem>();
        EOSItem item = ((EOSDownloadThumbCommand)inCommand).getItem();
        items.add(item);
        EOSCameraCommand cmd = new EOSDownloadCtgInfoCommand(camera, items);
        cmd.setCompletion(new CtgInfoDownloadCompletion(this,this.camera,item,this.inContext));
        if (cmd != null)
            EOSCommandProcessor.getInstance().postCommand(cmd);
    }
}
