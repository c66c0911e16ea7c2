package com.tridium.ak255.comm;

import java.util.HashMap;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Raises offnormal alarms from the field maps that sessions receive, using AlarmSupport.
 * Acknowledging always succeeds.
 */
public class BAk255AlarmSourceInfo
  extends BAlarmSourceInfo
  implements BIAlarmSource
{

  //region Action "ackAlarm"

  /**
   * Acknowledge the alarm: the alarm part's source infos are structs, which hold no actions, so
   * this calls doAckAlarm.
   */
  public BBoolean ackAlarm(BAlarmRecord ar) { return doAckAlarm(ar); }

  //endregion Action "ackAlarm"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255AlarmSourceInfo.class);

  //endregion Type

private AlarmSupport alarmSupport;


/**
 * Only a BAk255AlarmService may hold this component.
 */
public boolean isParentLegal( BComponent parent )
  {
	return parent instanceof BAk255AlarmService;
  }

/**
* called by the server Input to send an alarm to the alarm manager
*/
public void addAlarm( HashMap vals )
{
	try
	{ 
		// Map keys become facet names and their BString values the facet values, so the alarm
		// carries the message fields.
		BFacets f = BFacets.make( vals );
		// alarmSupport is only set in started(). Any failure here is rethrown as a
		// RuntimeException to the calling receive thread.
		alarmSupport.newOffnormalAlarm(f);
	}
	catch( Exception e )
	{
		System.out.println( new StringBuffer("Exception on add Alarm ::: "). append( e.toString() ) );
		throw new RuntimeException( e );
	}
}

/**
* Alert messages are not forwarded.
*/
public void addAlert( HashMap vals )
{
}

public BBoolean doAckAlarm( BAlarmRecord alarmRecord )
{
	// Acks report success and have no other effect.
	return BBoolean.TRUE;
}

public void started()
{

	alarmSupport = new AlarmSupport( this, this );

}

}
