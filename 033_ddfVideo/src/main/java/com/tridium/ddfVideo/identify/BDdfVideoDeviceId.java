package com.tridium.ddfVideo.identify;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.identify.BDdfDeviceId;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfVideoDeviceId models an IP Video Device identifier
 */
@NiagaraType
@NiagaraProperty(
    name = "description",
    type = "String",
    defaultValue = "\"\"",
    facets = { @Facet("IDdfFacetConst.MGR_INCLUDE") }
)
public abstract class BDdfVideoDeviceId
  extends BDdfDeviceId
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  
////////////////////////////////////////////////////////////////
// Property "description"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code description} property.
   * @see #getDescription
   * @see #setDescription
   */
  public static final Property description = newProperty(0, "", IDdfFacetConst.MGR_INCLUDE);
  
  /**
   * Get the {@code description} property.
   * @see #description
   */
  public String getDescription() { return getString(description); }
  
  /**
   * Set the {@code description} property.
   * @see #description
   */
  public void setDescription(String v) { setString(description, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  // Abstract base; concrete video device ids register their own types and inherit the description
  // slot.
  public static final Type TYPE = Sys.loadType(BDdfVideoDeviceId.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
