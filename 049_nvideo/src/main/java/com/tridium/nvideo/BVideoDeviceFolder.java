/*
 * Device folder type for video networks that adds nothing to BNDeviceFolder beyond registering its
 * own type.
 */
package com.tridium.nvideo;

import com.tridium.ndriver.BNDeviceFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoDeviceFolder  extends BNDeviceFolder
{
    public BVideoDeviceFolder() {}

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BVideoDeviceFolder.class);
}
