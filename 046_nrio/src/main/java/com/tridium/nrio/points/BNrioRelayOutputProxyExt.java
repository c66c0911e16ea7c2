/*
 * Drives one relay output on a 16-point module from a boolean writable point. writeData passes the
 * boolean and this ext's instance to the module's setDoValue, then reports writeOk on a zero
 * return and writeFail with the code on any other. A helper also scales a numeric 0 - 10 value to
 * a 12-bit count.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrioNetwork;

import javax.baja.control.BBooleanWritable;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrioRelayOutputProxyExt extends  BNrio16WriteProxyExt
{




/////////////////////////////////////////////////////////////////
//  Type
/////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioRelayOutputProxyExt.class);

/**
 * Accepted only when the base class accepts the parent and the parent is a BBooleanWritable.
 */
public boolean isParentLegal(BComponent c) {
  if (super.isParentLegal(c) && (c instanceof BBooleanWritable))
    return true;
  else
    return false;
}

public BReadWriteMode getMode() {
  return BReadWriteMode.readWrite;
}


public void writeData(BStatusValue value) {

  BNrioNetwork          network = (BNrioNetwork) getNetwork();
  if ( network == null ) return;

  // With no network, or a device of another type, the write ends without calling writeOk or
  // writeFail.
  if ( !(device() instanceof BNrio16Module ) ) return;

  // The value is cast to BStatusBoolean, so only boolean values are expected here.
  int err =  ((BNrio16Module) device()).setDoValue(((BStatusBoolean) value).getValue(),this.getInstance());
  if ( err == 0) writeOk(value);
  else writeFail("writeError: " + err);

}






//convert  BStatusNumeric value into 0 - 4095 voltage. Values are trimed if out of the 0 - 10 volt range.

protected int getVoltageValue(BStatusNumeric in)
{
float min = 0.0f, max = 10.0f;
float vmax = 4095.0f;
float vOut;
int iOut;
float vIn;

   vIn = (float) in.getValue();
   if (vIn > max)  vIn = max;
   else
   if (vIn < min) vIn = min;


   // Example: 5.0 gives (5 / 10) * 4095 = 2047.5, which truncates to 2047; 12.0 is first clamped
   // to 10 and gives 4095.
   vOut = ( vIn / max) * vmax;

   iOut = (int) vOut;
   // After clamping, the count is at most 4095, so the 12-bit mask leaves it unchanged.
   iOut &= 0x0fff;

   return iOut;


}

// Loads a class by name; unless array is set, returns the component type of the named array class.

static Class classForName(String className, boolean array)
  {
    try{
      Class  clz = Class.forName(className);
      if(!array) clz = clz.getComponentType();
      return clz;
    }catch(ClassNotFoundException e){
      // The checked exception is rethrown as an error, so callers need no catch.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }





}
