/*
 * Handles a completed command that reported a removal. It looks up the item by reference in the
 * private database and removes it there, falling back to a directory-tree query when no item is
 * found. The item then goes to an ItemRemovedCallback for cache cleanup and events.
 */
package com.fenrovex.eos;

class ItemRemovedCompletion implements EOSCommandCompletion
{
    private final int inRef;
    private final Object inContext;
    ItemRemovedCompletion(int inRef, Object inContext)
    {
        this.inRef=inRef;
        this.inContext=inContext;
    }
    @Override
    public void commandCompletion(EOSCommand inCommand)
    {
        EOSItem item = null;
        EOSCamera camera = ((EOSCameraCommand)inCommand).getCamera();
        if (camera.getCameraItemDatabasePrivate() != null)
        {
            item = camera.getCameraItemDatabasePrivate().findItem(inRef);
            // Removal from the private database happens here, before the callback fires its
            // events.
            camera.getCameraItemDatabasePrivate().removeItem(item);
        }
        final EOSCamera.DirItemRemovedCallbackInterface removedCallback = new ItemRemovedCallback(this,inContext,camera);
        if (item == null)
        {
            // Unlike the content-changed lookup, this one passes an extra false argument.
            EOSDirectoryTreeCommand cmd = new EOSDirectoryTreeCommand(camera, 0, this.inRef, false);
            cmd.setCompletion(new DirectoryItemRemovedCompletion(this,removedCallback));
            if (cmd != null)
                EOSCommandProcessor.getInstance().postCommand(cmd);
        }
        else
        {
        	removedCallback.dirItemRemoved(item);
        }
    }


}
