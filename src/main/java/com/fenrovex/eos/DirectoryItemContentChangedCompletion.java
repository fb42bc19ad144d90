/*
 * Handles the directory-tree lookup issued when a changed item was not found in the private
 * database. On success it takes the first item returned and hands it to the content-changed
 * callback, which continues the refresh.
 */
package com.fenrovex.eos;

import java.util.List;

class DirectoryItemContentChangedCompletion implements EOSCommandCompletion
{
    private final EOSCamera.DirItemContentChangedCallbackInterface contentChangedCallback;
    final ItemContentChangedCompletion outer; // outer class instance

    DirectoryItemContentChangedCompletion(ItemContentChangedCompletion inOuter, EOSCamera.DirItemContentChangedCallbackInterface inContentChangedCallback){
    	outer = inOuter;
    	contentChangedCallback = inContentChangedCallback;
    }
    @Override
    public void commandCompletion(EOSCommand inCommand)
    {
        // On an error, an empty list or a null first entry, nothing happens and the refresh chain
        // stops here.
        if (inCommand.getError().getErrorID() == 0)
        {
            List<EOSItem> itemList = ((EOSDirectoryTreeCommand)inCommand).getItemList();
            if (itemList.size() != 0)
            {
                EOSItem item = itemList.get(0);
                if (item != null)
                    contentChangedCallback.dirItemContentChanged(item);
            }
        }
    }
}
