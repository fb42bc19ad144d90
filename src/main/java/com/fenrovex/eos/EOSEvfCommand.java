/*
 * A thin subclass of the property-write command; all the work happens in EOSSetPropertyCommand.
 */
package com.fenrovex.eos;

/**
 * Switches remote live view by writing property 1280: on writes the live-view type, off keeps only
 * its lowest bit, the camera's own display.
 */
class EOSEvfCommand extends EOSSetPropertyCommand {

    public EOSEvfCommand(EOSCamera camera, boolean onoff, int lvType) {
        // Example: lvType 3 writes 3 when on and 3 & 1 = 1 when off.
        super(camera, 1280, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, onoff ? lvType : (lvType & 1));
    }
}
