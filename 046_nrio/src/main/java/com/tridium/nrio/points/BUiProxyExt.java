/*
 * Base proxy ext for a 16-point module's universal inputs, polled through the network's poll
 * scheduler and writable through BIWritable. Once running at steady state it sends its instance
 * and input type ordinal to the module, remembers the instance and zeroes that instance's total
 * count. changed() reacts to instance, enabled and uiType edits by reconfiguring the module and
 * rolls back conflicting instances. poll and doReadPoint both go through read(), which echoes the
 * write value for boolean writable parents and otherwise hands decoding to the subclass's
 * ioValueChanged. Subclasses supply ioValueChanged and writeData.
 */
package com.tridium.nrio.points;

import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.nrio.BIWritable;
import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUiProxyExt
  extends BNrio16ProxyExt
  implements BIBasicPollable, BIWritable, NrioMessageConst
{


/////////////////////////////////////////////////////////////////
//  Fields
/////////////////////////////////////////////////////////////////


  public static final Property uiType = newProperty(0, BUniversalInputTypeEnum.undefined, null);

/////////////////////////////////////////////////////////////////
//  Type
/////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUiProxyExt.class);

  public static final byte[]          ACTIVE_DATA = new byte[]{1};
  public static final byte[]          INACTIVE_DATA = new byte[]{0};


  public BEnum getUiType(){
    return   (BEnum)get(uiType);
  }
  public void setUiType(BEnum i) {set(uiType,i,null);}

  /**
   * Last instance accepted for this ext, -1 until started; a conflicting instance change is rolled
   * back to it.
   */
  private int undoInstance;
  private void initUndoInstance() {undoInstance = -1;}

  public BUiProxyExt()
  {
    initUndoInstance();
  }

 @Override    /**
   * Started.
   */
  public void started()
    throws Exception
  {
    super.started();

    // Configuration waits until the ext is running and at steady state; before steady state, the
    // same setup is done in atSteadyState.
    if (!isRunning()) return;
    if (!Sys.atSteadyState()) return;
    BNrioNetwork network = (BNrioNetwork)getNetwork();
    BNrio16Module device = (BNrio16Module)getDevice();
    device.setUiConfig(getInstance(), getUiType().getOrdinal());
    // Remembered as the accepted instance, and that instance's total count is reset to zero.
    undoInstance = getInstance();
    ((BINrioIoStatus)device.getIoStatus()).setTotalCounts(undoInstance, 0L);
  }

  @Override
  public void stopped()
    throws Exception
  {
    // Unsubscribes from the poll scheduler before the base class stops the ext.
    if (isRunning()) {
       BNrioNetwork network = (BNrioNetwork)getNetwork();
       network.getPollScheduler().unsubscribe(this);
    }
    super.stopped();
  }

  @Override
  public void atSteadyState()
  {
    BNrioNetwork network = (BNrioNetwork)getNetwork();
    BNrio16Module device = (BNrio16Module)getDevice();
    device.setUiConfig(getInstance(), getUiType().getOrdinal());
    undoInstance = getInstance();
    ((BINrioIoStatus)device.getIoStatus()).setTotalCounts(undoInstance, 0L);
  }


  public boolean requiresPointSubscription()
  {
    return false;
  }

  @Override
  public Type getDeviceExtType() {
    return BNrioPointDeviceExt.TYPE;
  }

  /**
   * Read-write only when the parent point is writable.
   */
  public BReadWriteMode getMode() {
    return getParentPoint().isWritablePoint() ?
           BReadWriteMode.readWrite : BReadWriteMode.readonly;
  }

public void doReadPoint()
{
  read();
}

  public void readSubscribed(Context cx)
    throws Exception
  {
  }
  public void readUnsubscribed(Context cx)
    throws Exception

  {

  }
  /**
   * Changed property callback.
   */
  public void changed(Property property, Context context) {

    super.changed(property, context);

    if (!isRunning()) return;
    // Edits made while stopped or while decoding from storage are not pushed to the module.
    if (context == Context.decoding) return;


   if (property.equals(instance)) {
      BControlPoint q = device().checkForProxyExtConflicts(getParentPoint());
      // Instances outside 1 to 8 are reported but kept, and undoInstance stays as it was. In the
      // next branch only a conflict q can match, since 0 and values above 8 were caught here.
      if ((getInstance() < 1) || (getInstance() > 8)){
        readFail(getLexicon().getText("readFail.invalidInstanceOrData"));
      } else if ((q != null) || (getInstance() == 0) || (getInstance() > 8))
        { readFail(getLexicon().getText("readFail.pointInstanceConflict") + ' ' +q.getName());
          // Example: with 3 accepted, setting 5 while another point uses 5 fails and restores 3.
          // setInstance re-enters changed, so the lines below then use 3.
          setInstance(undoInstance);
        }
        else undoInstance = getInstance();
      device().setUiConfig(getInstance(), getUiType().getOrdinal());
      device().updateProxyValues();

    } else if (property.equals(enabled)) {
      // Only enabling is checked for conflicts; disabling changes nothing here. A conflict turns
      // the ext back off.
      if (getEnabled()){
        BControlPoint q = device().checkForProxyExtConflicts(this.getParentPoint());
        if (q != null){
          readFail(getLexicon().getText("readFail.pointInstanceConflict") + ' ' +q.getName());
          setEnabled(false);
        }else {
          device().setUiConfig(getInstance(), getUiType().getOrdinal());
          readOk(getReadValue());
        }
      device().updateProxyValues();
     }
    } else if ( property.equals(uiType) ){
        device().setUiConfig(getInstance(), getUiType().getOrdinal());

    }
  }





/////////////////////////////////////////////////////////////////
// Pollable
/////////////////////////////////////////////////////////////////

/**
   * Poll.
   */
  public void poll()
  {

    BNrioNetwork network = network();
    if (network.getLog().isTraceOn())
      network.getLog().trace(this+".poll()");
    read();
  }

private final void read(){

BNrio16Module device = (BNrio16Module)getDevice();

    // A boolean writable parent reports its write value as the read value without consulting the
    // io status.
    if ( getParentPoint() instanceof BBooleanWritable ){
      readOk(getWriteValue());
      return;
    }

  BINrioIoStatus     res  =   (BINrioIoStatus) device.getIoStatus();
  int err = res.getIoStatus().length();
  // A nonzero io status length hands decoding to the subclass's ioValueChanged; a zero length
  // resets the read.
  if (err != 0) {
     ioValueChanged();
   }else
     readReset();



}

////////////////////////////////////////////////////////////////////////////////////////////
// writable interface
////////////////////////////////////////////////////////////////////////////////////////////

    public boolean write(Context cx)
      throws Exception
  {
       // The base write only prints and returns false; the base writeData and ioValueChanged only
       // print too, so subclasses supply them.
       System.out.println("**** subclass should override writeData *******" );
       return false;
  }

  public void writeData(BStatusValue value) {
     System.out.println("**** subclass should override writeData *******" );
  }

public void ioValueChanged(){

System.out.println(" ***********  subclass must override ioValueChanged method ********");

}

public boolean isBoolean() {
  return (getParentPoint().getOutStatusValue() instanceof BStatusBoolean);
}

public boolean isEnum() {
  return (getParentPoint().getOutStatusValue() instanceof BStatusEnum);
}

  public String toString(Context cx) { return super.toString(cx); }
    /**
     * device() assumes the device is a BNrio16Module, and network() reaches the network through
     * the device.
     */
    private final BNrio16Module device() { return (BNrio16Module)getDevice(); }
    private final BNrioNetwork network() { return (BNrioNetwork)getDevice().getNetwork(); }


   // Loads a class by name; unless array is set, returns the component type of the named array class.
   static Class classForName(String className, boolean array)
  {
    try{
      Class  clz = Class.forName(className);
      if(!array) clz = clz.getComponentType();
      return clz;
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }




}
