/*
 * Server-side handler behind the mobile alarm console: it creates an alarm console model under a
 * given parent and then acts on that model by name. createAlarmModel comes first, because every
 * other call finds the model in the parent by the name the client sends back and casts it. Refresh
 * and expire take only that name. Notes, acknowledge and force-clear take a component that carries
 * modelName along with the data the model reads.
 */
package com.tridium.mobile.alarm;

import com.tridium.alarm.model.BAlarmConsoleModel;

import javax.baja.box.BIServerSideCallHandler;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMobileAlarmServerSideCallHandler
  extends BSingleton
  implements BIServerSideCallHandler
{
	public final Type getType()
	{
		return TYPE;
	}

	private BMobileAlarmServerSideCallHandler()
	{
	}

	public final BOrd createAlarmModel(BComponent the_parent, Context the_context)
	{
		BAlarmConsoleModel model = new BAlarmConsoleModel();
		// The trailing ? asks the parent for a unique slot name, so each call adds its own model.
		the_parent.add("alarmConsoleModel?", model, 326);
		// The model is refreshed before its ord is returned, so its data is current when the
		// client first reads it.
		model.doRefresh(the_context);
		return model.getNavOrd();
	}

	public final void refresh(BComponent the_parent, BValue the_modelName, Context the_context)
	{
		BAlarmConsoleModel model = (BAlarmConsoleModel)the_parent.get(the_modelName.toString());
		model.doRefresh(the_context);
	}

	public final void expire(BComponent the_parent, BValue the_modelName, Context the_context)
	{
		BAlarmConsoleModel model = (BAlarmConsoleModel)the_parent.get(the_modelName.toString());
		model.doExpire(the_context);
	}

	public final void addNotes(BComponent the_parent, BValue the_notesIn, Context the_context)
    throws Exception
	{
		BComponent notesIn = (BComponent)the_notesIn;
		// The model name travels inside the passed component in slot modelName rather than as a
		// separate argument.
		BAlarmConsoleModel model = (BAlarmConsoleModel)the_parent.get(notesIn.get("modelName").toString());
		model.doAddNotes(notesIn, the_context);
	}

	public final void ackAlarms(BComponent the_parent, BValue the_notesIn, Context the_context)
    throws Exception
	{
		BComponent notesIn = (BComponent)the_notesIn;
		BAlarmConsoleModel model = (BAlarmConsoleModel)the_parent.get(notesIn.get("modelName").toString());
		model.doAckAlarms(notesIn, the_context);
	}

	public final void forceClear(BComponent the_parent, BValue the_notesIn, Context the_context)
    throws Exception
	{
		BComponent notesIn = (BComponent)the_notesIn;
		BAlarmConsoleModel model = (BAlarmConsoleModel)the_parent.get(notesIn.get("modelName").toString());
		model.doForceClear(notesIn, the_context);
	}

	public final static Type TYPE = Sys.loadType(BMobileAlarmServerSideCallHandler.class);
	public final static BMobileAlarmServerSideCallHandler INSTANCE = new BMobileAlarmServerSideCallHandler();
}
