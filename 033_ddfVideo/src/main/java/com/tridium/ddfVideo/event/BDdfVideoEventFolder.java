/*
 * Defines a folder component for grouping video event proxy points under a DDF point folder; it
 * registers its Niagara type and shows an events icon.
 */
package com.tridium.ddfVideo.event;

import com.tridium.ddf.BDdfPointFolder;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
/**
 * A folder containing point proxy extensions.
 */
public class BDdfVideoEventFolder extends BDdfPointFolder  {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ddfVideo.event.BDdfVideoEventFolder(1836492855)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  

  @Override
  public Type getType() { return TYPE; }
  /**
   * getType returns this static TYPE, so the framework sees this exact class rather than the
   * inherited folder type.
   */
  public static final Type TYPE = Sys.loadType(BDdfVideoEventFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    ////////////////////////////////////////////////////////////////
    // Icon overrides
    ////////////////////////////////////////////////////////////////

    @Override
    public BIcon getIcon() { return icon; }
    /**
     * Built once and shared by every folder instance; it uses the same icon path as the video
     * event device extension.
     */
    private static final BIcon icon = BIcon.make("module://videoDriver/icons/eventsExt.png");

}
