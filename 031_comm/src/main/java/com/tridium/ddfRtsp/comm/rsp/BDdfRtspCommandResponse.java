package com.tridium.ddfRtsp.comm.rsp;

import com.tridium.ddf.comm.rsp.BDdfResponse;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Response to an RTSP command, holding the status code and its
 * description.
 */
public class BDdfRtspCommandResponse extends BDdfResponse
{

//region Property "status"

/**
* Slot for the {@code status} property.
* {@link #getStatus() status} property  
 * RTSP status code of the response, 200 by default.
 */


 public static final Property status = newProperty(0,200,null);

/**
* Get the {@code status} property.
* {@link #status status} property 
 */
 public int getStatus(){return getInt(status);}

/**
* Set the {@code status} property.
* {@link #status status} property 
 */
 public void setStatus(int v){setInt(status,v,null);}




//endregion
//region Property "description"
/**
* Slot for the {@code description} property.
* {@link #getDescription() description} property  
 * Description of the status, e.g. "OK" by default.
 */


 public static final Property description = newProperty(0,"OK",null);

/**
* Get the {@code description} property.
* {@link #description description} property 
 */
 public String getDescription(){return getString(description);}

/**
* Set the {@code description} property.
* {@link #description description} property 
 */
 public void setDescription(String v){setString(description,v,null);}



//endregion

  //////////////////////////////////////////////////////////////////////////
  //// BOILERPLATE
  //////////////////////////////////////////////////////////////////////////
  
  public Type getType(){return TYPE;}
  /**
   * The status starts at 200 and the description at "OK", so a response that is never updated
   * reports success. Both are plain int and String properties with no flags and no range check;
   * any value can be set, including codes that are not RTSP statuses.
   */
  public static final Type TYPE = Sys.loadType(BDdfRtspCommandResponse.class);

}
