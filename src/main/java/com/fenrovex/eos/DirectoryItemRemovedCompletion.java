/*
 * Handles the directory-tree lookup issued when a removed item was not found in the private
 * database, passing the first item returned to the removed callback.
 */
package com.fenrovex.eos;

import java.util.List;

class DirectoryItemRemovedCompletion implements EOSCommandCompletion
{
    final ItemRemovedCompletion                        outer;
    private final EOSCamera.DirItemRemovedCallbackInterface removedCallback;
    DirectoryItemRemovedCompletion(ItemRemovedCompletion inOuter, EOSCamera.DirItemRemovedCallbackInterface inRemovedCallback) {outer = inOuter;removedCallback=inRemovedCallback;}

    @Override
    public void commandCompletion(EOSCommand inCommand)
    {
        // An error, an empty list or a null first item ends the chain silently; only index 0 is
        // used even if more items come back.
        if (inCommand.getError().getErrorID() == 0)
        {
            List<EOSItem> itemList = ((EOSDirectoryTreeCommand)inCommand).getItemList();
            if (itemList.size() != 0)
            {
                EOSItem item = itemList.get(0);
                if (item != null)
                    removedCallback.dirItemRemoved(item);
            }
        }
    }
}
