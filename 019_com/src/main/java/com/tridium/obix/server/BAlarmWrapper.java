package com.tridium.obix.server;

import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * BAlarmWrapper wraps a BAlarmRecord to expose it as
 * an oBIX object including handling of "ack" op.
 */
public class BAlarmWrapper
  extends BObject
  implements BIObixEncodable, BIObixInvocable
{
  public static final Type TYPE = Sys.loadType(BAlarmWrapper.class);
  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////

  public void encode(ObixEncoder out, Context cx)
  {                          
    Obj op = new Obj();
    // In ack mode this object stands for the "ack" op itself rather than the alarm record.
    if (ack) 
    {
      op.initOp("ack", "obix:AlarmAckIn", "obix:AlarmAckOut");
      op.setName(out.getName());
      op.setHref(out.getHref());                    
      op.write(out, false);
      return;
    }

    // encode alarm BComponent
    BAlarmServiceAgent.encodeAlarm(rec, out, op.reset(), cx);
  }
  
////////////////////////////////////////////////////////////////
// BIObixInvocable
////////////////////////////////////////////////////////////////

  public void invoke(ObixDecoder in, ObixEncoder out)
  {                   
    try
    { 
      // get the user argument
      String actualUser = in.decode().asComplex().get("ackUser").toString();
      
      //a null user argument is stored on the alarm as is
      if (actualUser == null)
        rec.setUser(actualUser);
      else
      {
        //use the user being used for the request
        BUser user = in.getUser();
        // With no request user the record keeps its existing user, but the ack still proceeds.
        if (user != null)
        {
          //prefer the full name
          String userInfo = user.getFullName();
          
          //fall back to the user name
          if (userInfo == null || userInfo.equals(""))
            userInfo = user.getUsername();
          //then to the slot name
          if (userInfo == null || userInfo.equals(""))
            userInfo = user.getName();
          
          // Order of preference: full name, then username, then slot name; empty strings count as
          // missing.
          rec.setUser(userInfo);
        }
      }

      //always set state to acking/ack pending
      rec.setAckState(BAckState.ackPending);
      
      // The record is updated in the database before ackAlarm, so the stored user and ackPending
      // state come first.
      BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      
      //update the alarm record in the db with the new user and ack state
      service.getAlarmDb().update(rec);
      
      //ack the alarm
      service.ackAlarm(rec);

      // encode result
      Obj acceptObj = new Obj();
      acceptObj.setIs("obix:AckAlarmOut");
      acceptObj.write(out, true);
      out.setName("alarm");
      BAlarmServiceAgent.encodeAlarm(rec, out, acceptObj, in);
      acceptObj.reset().endElem(out);
    }            
    catch(Exception e) 
    {
      // Any failure is logged, then rethrown wrapped, so the client gets an error and no partial
      // AckAlarmOut.
      e.printStackTrace();
      throw new WrapperException(e); 
    }
  }  

  BAlarmRecord rec;
  /**
   * True when this wrapper encodes the ack op; false when it encodes the alarm itself.
   */
  boolean ack;
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BAlarmWrapper() {}  

  public BAlarmWrapper(BAlarmRecord rec, boolean ack) { 
    this.rec = rec;
    this.ack = ack;
  }
}
