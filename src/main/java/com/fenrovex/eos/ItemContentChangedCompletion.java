/*
 * Starts an item-content refresh after a camera command finishes. The item with reference inRef is
 * taken from the private database when it is there; otherwise it is fetched with a directory-tree
 * command. Either way it goes to a ContentChangedCallback, which continues with the thumbnail and
 * CtgInfo downloads.
 */
package com.fenrovex.eos;

class ItemContentChangedCompletion implements EOSCommandCompletion
{
    private final int inRef;
    private final Object inContext;
    ItemContentChangedCompletion(int inRef,Object inContext)
    {
    	this.inRef=inRef;
    	this.inContext=inContext;
    }
    @Override
    public void commandCompletion(EOSCommand inCommand)
    {
        EOSItem item = null;
        // Assumes the finished command is a camera command; its camera is reused for every
        // follow-up command.
        EOSCamera camera = ((EOSCameraCommand)inCommand).getCamera();
        if (camera.getCameraItemDatabasePrivate() != null)
            item = camera.getCameraItemDatabasePrivate().findItem(inRef);
        final EOSCamera.DirItemContentChangedCallbackInterface contentChangedCallback = new ContentChangedCallback(this,camera,inContext);
        // A null item covers both a missing private database and a reference the database does not
        // hold.
        if (item == null)
        {
            EOSDirectoryTreeCommand cmd = new EOSDirectoryTreeCommand(camera, 0, inRef);
            cmd.setCompletion(new DirectoryItemContentChangedCompletion(this,contentChangedCallback));
            if (cmd != null)
                EOSCommandProcessor.getInstance().postCommand(cmd);
        }
        else
        {
        	contentChangedCallback.dirItemContentChanged(item);
        }
    }
}
