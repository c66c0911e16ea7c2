/*
 * Folder for organizing cameras beneath a camera device extension. It reports the device and
 * folder types of the nearest BCameraDeviceExt ancestor, so a folder at any nesting depth offers
 * the same camera type and folder type as the extension itself.
 */
package com.tridium.nvideo.camera;

import com.tridium.driver.util.DrUtil;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BCameraFolder extends BFolder implements BIDeviceFolder
{
    public BCameraFolder() {}

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BCameraFolder.class);

    protected Type getCameraFolderType() { return getCameraDeviceExt().getCameraFolderType(); }
    protected Type getCameraType() { return getCameraDeviceExt().getCameraType(); }

    /**
     * Walks up the component tree to the nearest BCameraDeviceExt; getCameraType and
     * getCameraFolderType both depend on this lookup.
     */
    public BCameraDeviceExt getCameraDeviceExt() { return (BCameraDeviceExt)DrUtil.getParent(this, BCameraDeviceExt.TYPE); }
    public BDeviceNetwork getNetwork() { return (BDeviceNetwork)DrUtil.getParent(this, BDeviceNetwork.TYPE); }

    public Type getDeviceType()            { return getCameraType(); }
    public final Type getDeviceFolderType() { return getCameraFolderType(); }

    public BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.make("module://videoDriver/icons/cameraExt.png");
}
