package com.tridium.ddfVideo.identify;

import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Parameters for a camera control write, carried as one facets value so any number of keyed
 * settings can travel together.
 */
@NiagaraType
@NiagaraProperty
(
  name = "data",
  type = "BFacets",
  defaultValue = "BFacets.NULL"
)
public class BDdfCameraControlWriteParams
  extends BDdfIdParams
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Property "data"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code data} property.
   * @see #getData
   * @see #setData
   */
  public static final Property data = newProperty(0, BFacets.NULL, null);
  
  /**
   * Get the {@code data} property.
   * @see #data
   */
  public BFacets getData() { return (BFacets)get(data); }
  
  /**
   * Set the {@code data} property.
   * @see #data
   */
  public void setData(BFacets v) { set(data, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BDdfCameraControlWriteParams.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BDdfCameraControlWriteParams()
  {
    super();
  }
  
  ////////////////////////////////////////////////////////////////
  // Convenience
  ////////////////////////////////////////////////////////////////
  public void addData(String key, BIDataValue val)
  {
    // Facets are immutable, so each call builds a new combined set and stores it back; the default
    // NULL facets acts as the empty starting point.
    setData(DdfFacets.combine(getData(), BFacets.make(key, val)));
  }

}
