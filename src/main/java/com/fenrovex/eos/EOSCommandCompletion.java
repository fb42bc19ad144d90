/*
 * Callback a caller attaches to a command to act on it once it has run.
 */
package com.fenrovex.eos;

/**
 * Called when a command has run, inline or on the command's handler.
 */
interface EOSCommandCompletion {
    void commandCompletion(EOSCommand inCommand);
}
