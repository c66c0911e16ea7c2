package com.tridium.videoDriver.ui.alarm.monitoring;

import com.tridium.fox.sys.BFoxSession;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.util.BNotificationHandler;

/**
 * A notification handler for the monitor.
 *
 */
public abstract class BMonitorNotificationHandler
    extends BNotificationHandler
{



/*+ ----------- BEGIN BAJA AUTO GENERATED CODE ----------- +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMonitorNotificationHandler.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

/*---------------------------------------------------------------
 * Class Members
 *---------------------------------------------------------------
 */

	/* The workbench shell. */
	protected BWbShell shell;
	
	/* The monitor notification fired by the station. */
	protected BMonitorNotification notification;

	/* The monitor that raised the notification. */
	protected BMonitor        monitor;
	
	/* The Fox Session. */
	protected BFoxSession     foxSession;
	
	/* The context of the notification. */
	protected Context         cx;


///////////////////////////////////////////////////////////////
// Class Methods
///////////////////////////////////////////////////////////////

	/**
	 * Handle a monitor notification.
	 * @param shell The workbench shell.
	 * @param notification The notification to handle.
	 * @param cx The context.
	 */
	public void handle(BWbShell shell, BNotification notification, Context cx){
		
		// Anything other than a monitor notification, or a call missing shell or context, is
		// ignored without setting any fields.
		if ((shell == null) || (notification == null) || (!notification.getType().is(BMonitorNotification.TYPE)) || (cx == null))
			return;
		
		// The fields are set before getFoxSession runs, because that method reads cx.
		this.shell        = shell;
		this.notification = (BMonitorNotification)notification;
		this.cx           = cx;
		
		// Without a fox session the station cannot be reached, so handling stops here with the
		// fields partly set.
		if (null==(foxSession = getFoxSession()))
		    return;

		// Builds an ord to the station root on the session's port, so the notification's monitor
		// ord is resolved against that station.
		BObject station = BOrd.make("station:" + foxSession.getPort() + "|slot:/").get(foxSession);
		
		//grab monitor
		monitor = (BMonitor) this.notification.getMonitorOrd().get( station );
		
		//process event
		processNotification();
		
	}
	
	/**
	 * Get the fox session.
	 * @return BFoxSession
	 */
	protected BFoxSession getFoxSession(){
		// The session is taken from the context's facets pickle; it is found only when the pickle
		// is a component.
		Object   p          = cx.getFacets().getPickle();
		BFoxSession session = null;
		
		//grab session
		if ( p instanceof BComponent )
           session = ((BFoxSession)((BComponent)p).getSession());
		
		// Null when the pickle is missing or is not a component.
		return session;
	}

	/**
	 * Gets the <code>BUser</code> associated with the
	 *  user logged into th station.
	 *
	 * @return     the current user.
	 */
	protected BUser getUser(){
		// This needs handle() to have set cx first.
		BFoxSession   f = getFoxSession();
		BUserService us = (BUserService)f.getService(BUserService.TYPE);
		us.lease(10); //TODO - lease/unlease?

		// The user is looked up by the session's login name.
		return us.getUser(f.getUsername());
	}

	/**
	 * Gets a mixin of the specified type from the <code>BUser</code>.
	 *
	 * @param t      the <code>Type</code> of the Mixin to retrieve.
	 * @param u      the <code>BUser</code>.
	 */
	protected BMonitor getMonitor(Type t, BUser u){
		// Null when the user has no mixin of that type.
		return (BMonitor)u.getMixIn(t);
	}




	/***************************************************************************************
	 * Implemented by sub classes to process the notification.
	 ***************************************************************************************/
	protected abstract void processNotification();




}
