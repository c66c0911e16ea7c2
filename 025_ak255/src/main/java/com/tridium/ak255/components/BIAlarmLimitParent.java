package com.tridium.ak255.components;

import javax.baja.sys.Action;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Components implementing this receive alarm-limit edits through doModifyAlarmLimit, with the slot
 * and action that triggered the change and the new value. The type is resolved from the array
 * descriptor name, so the interface class must load under that name.
 */
public interface BIAlarmLimitParent
        extends BInterface{

    /*-
    class BIAlarmLimitParent {
      public void doModifyAlarmLimit(Slot slot,Action action,BValue value);
    }
    +*/

    /*@ $com-tridium-ak255-components-BIAlarmLimitParent.TYPE$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Type TYPE = Sys.loadType(ClassLookup.loadClass("[Lcom.tridium.ak255.components.BIAlarmLimitParent;", false));
    /*@ $com-tridium-ak255-components-BIAlarmLimitParent.TYPE$ @*/
    
    /*@ $com-tridium-ak255-components-BIAlarmLimitParent.doModifyAlarmLimit(javax.baja.sys.Slot,javax.baja.sys.Action,javax.baja.sys.BValue)$ @*/
    /* Generated Code - Do Not Modify! */
    public void doModifyAlarmLimit(Slot slot, Action action, BValue value) ;
    /*@ $com-tridium-ak255-components-BIAlarmLimitParent.doModifyAlarmLimit(javax.baja.sys.Slot,javax.baja.sys.Action,javax.baja.sys.BValue)$ @*/

}
