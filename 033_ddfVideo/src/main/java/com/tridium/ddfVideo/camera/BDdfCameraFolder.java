package com.tridium.ddfVideo.camera;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * Folder of cameras that lives under a {@link BDdfCameraDeviceExt}; its
 * camera and camera folder types come from that extension.
 * @see BDdfCameraDeviceExt
 **/
public class BDdfCameraFolder extends BFolder implements BIDeviceFolder {
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ddfVideo.camera.BDdfCameraFolder.marker$ @*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  protected Type getCameraFolderType() { return getCameraDeviceExt().getCameraFolderType(); }
  
  /**
   * Throws NullPointerException when the folder is not under a BDdfCameraDeviceExt, because
   * getCameraDeviceExt then returns null.
   */
  protected Type getCameraType() { return getCameraDeviceExt().getCameraType(); }

  /**
   * Walks up from the parent and returns the nearest camera extension. It returns null when the
   * folder is not under one.
   */
  public BDdfCameraDeviceExt getCameraDeviceExt() {
    BComplex c = getParent();
    for ( ; c != null; c = c.getParent())
      if (c instanceof BDdfCameraDeviceExt)
        return (BDdfCameraDeviceExt)c;
    return null;
  }


  /**
   * @return The nearest ancestor network, or null if there is none.
   */
  public BDeviceNetwork getNetwork() {
    BComplex c = getParent();
    for ( ; c != null; c = c.getParent())
      if (c instanceof BDeviceNetwork)
        return (BDeviceNetwork)c;
    return null;
  }
  
////////////////////////////////////////////////////////////////
// BIDeviceFolder Overrides
////////////////////////////////////////////////////////////////
  
  public Type getDeviceType(){ return getCameraType(); }
  /**
   * Final so that nested folders always follow the extension's folder type.
   */
  public final Type getDeviceFolderType(){ return getCameraFolderType(); }
  
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ddfVideo.camera.BDdfCameraFolder.definition$ @*/
  public static final Type TYPE = Sys.loadType(com.tridium.ddfVideo.camera.BDdfCameraFolder.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/cameraExt.png");

}
