package com.tridium.ddfVideo.event;

import com.tridium.ddf.BDdfPointDeviceExt;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfVideoEventDeviceExt is the device extension that holds the video event proxy points.
 **/
@NiagaraType
public abstract class BDdfVideoEventDeviceExt extends BDdfPointDeviceExt  {

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ddfVideo.event.BDdfVideoEventDeviceExt(3050354818)1.0$ @*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * The Type is registered once at class load, so getType never has to resolve it again.
   */
  public static final Type TYPE = Sys.loadType(BDdfVideoEventDeviceExt.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    //---------------------
    // new methods
    //---------------------

    @Override
    public BIcon getIcon() { return icon; }
    /**
     * The icon is built once and shared by every instance; the same image serves the event folder.
     */
    private static final BIcon icon = BIcon.make("module://videoDriver/icons/eventsExt.png");
}
