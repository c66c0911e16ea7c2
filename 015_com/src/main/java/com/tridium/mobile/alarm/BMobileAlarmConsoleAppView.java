/*
 * Alarm console view for the mobile client: it binds to the alarm console app type for its
 * operational check and context setup, and it renders the alarm.vm template from this module.
 */
package com.tridium.mobile.alarm;

import com.tridium.mobile.BVelocityMobileAppView;
import com.tridium.mobile.util.MobileUtil;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

/**
 * Alarm Console Mobile Velocity View.
 */
public final class BMobileAlarmConsoleAppView
  extends BVelocityMobileAppView
{
	public final Type getType()
	{
		return TYPE;
	}

	public final Type getMobileAppType()
	{
		return BMobileAlarmConsoleApp.TYPE;
	}

  public final BOrd getTemplateFileOrd(WebOp op)
  {
    // The same template is used for every request, and the op is not read.
    return MobileUtil.createFileOrd("mobile/com/tridium/mobile/alarm/rc/alarm.vm", "util/");
  }


	public final static Type TYPE = Sys.loadType(BMobileAlarmConsoleAppView.class);

	public final static BMobileAlarmConsoleAppView INSTANCE = new BMobileAlarmConsoleAppView();
}
