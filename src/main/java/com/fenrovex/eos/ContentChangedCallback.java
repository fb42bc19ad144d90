/*
 * Refreshes one changed item: drops every cached copy of it, then queues a thumbnail download
 * whose completion carries the same camera and context on to the next step.
 */
package com.fenrovex.eos;

class ContentChangedCallback implements EOSCamera.DirItemContentChangedCallbackInterface
{
    private final EOSCamera camera;
	private final Object       inContext;
    final ItemContentChangedCompletion outer; // outer class instance

    ContentChangedCallback(ItemContentChangedCompletion inOuter,EOSCamera camera,Object inContext){
    	outer = inOuter;
    	this.camera   = camera;
    	this.inContext=inContext;
    }
    @Override
    public void dirItemContentChanged(final EOSItem inItem)
    {
        // Cache entries for all targets are removed before the new download is queued.
        camera.deleteCacheItem(inItem, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_ALL);
        EOSCameraCommand cmd = new EOSDownloadThumbCommand(camera, inItem);
        // The context is passed along so the events fired at the end of the chain go to the same
        // receiver.
        cmd.setCompletion(new ThumbnailDownloadCompletion(this,this.camera,this.inContext));
        if (cmd != null)
            EOSCommandProcessor.getInstance().postCommand(cmd);
    }
}
