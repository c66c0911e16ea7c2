/*
 * Routes an alarm record through an alarm class as a queued invocation that also acts as a future.
 * The factory picks this class or CoalesceUuidOnlyInvocation from the alarm service's coalesce
 * setting. Equality and the hash code both take in the record uuid, so coalescing matches
 * invocations per record. Run records any failure in throwable and sets finished in every case;
 * isFinished, success and getException then report that state.
 */
package com.tridium.alarm;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.util.ICoalesceable;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Invocation that routes an alarm record through an alarm class.<br>
 */
public class AlarmClassRouteAlarmInvocation extends Invocation implements IFuture
{
	/**
	 * Helper make method to determine whether the invocation should be
	 * a CoalesceUuidOnlyInvocation, which is used unless the alarm
	 * service coalesces alarms.
	 */
	public static AlarmClassRouteAlarmInvocation make( BComponent receiver, Action action, BAlarmRecord arg, Context cx )
	{
		try
		{
			// If no alarm service is registered, Sys.getService throws ServiceNotFoundException
			// and the catch below falls back to this class.
			if( ( (BAlarmService)( Sys.getService( BAlarmService.TYPE ) )).getCoalesceAlarms() )
			{
				return new AlarmClassRouteAlarmInvocation( receiver, action, arg, cx );
			}
			return new CoalesceUuidOnlyInvocation( receiver, action, arg, cx );
		}
		catch( ServiceNotFoundException e )
		{
			return new AlarmClassRouteAlarmInvocation( receiver, action, arg, cx );
		}
	}

	public boolean equals( Object obj )
	{
		if( obj instanceof AlarmClassRouteAlarmInvocation )
		{
          	AlarmClassRouteAlarmInvocation i = (AlarmClassRouteAlarmInvocation)obj;
          	
          	if( argument != null )
          	{
              // With a record, two invocations match only when receiver and action are the same
              // instances and the record uuids are equal, which agrees with the uuid mixed into
              // hashCode in the constructor.
              return ( instance == i.instance ) && ( action == i.action ) && ( ((BAlarmRecord) argument).getUuid().equals(((BAlarmRecord) i.argument).getUuid() )); 
          	}
          
          	return( instance == i.instance ) && ( action == i.action );
		}
		return false;
	}
	
	public ICoalesceable coalesce(ICoalesceable key)
	{
		// Marks this invocation done and hands back the given key unchanged, so anyone polling
		// this future sees it as finished.
		finished = true;
		return key;
	}	
	
	public void run() throws BajaRuntimeException
	{
		try
		{
			// Any action other than routeAlarm takes the generic Invocation path.
			if(action != BAlarmClass.routeAlarm)
			{
				super.run();
				return;
			}
	
			// route directly on the alarm class
			((BAlarmClass) instance).doRouteAlarm(((BAlarmRecord) argument));
		}
		catch(Throwable e)
		{
			BAlarmService.logger.error(
				new StringBuffer("AlarmClass ").append(instance.getName()).append(" failed to route alarm").toString(), e);
			
			// The stored throwable is the wrapper's cause when it has one, so getException reports
			// the underlying failure, while the wrapper itself is rethrown.
			if (e instanceof BajaRuntimeException)
			{
				Throwable cause = ((BajaRuntimeException)e).getCause();
				throwable = (cause != null) ? cause : e;
				throw (BajaRuntimeException)e;
			}
			throwable = e;
			throw new BajaRuntimeException(e);
		}
		finally
		{
			// Set on success and failure alike, so success() does not throw once run has returned
			// or thrown.
			finished = true;
		}
	}
	
	public boolean isFinished()
	{
		return finished;
	}

	public boolean success() throws Exception
	{
		if (finished)
		{
			return throwable == null;
		}
		else
		{
			throw new Exception("Invocation not finished");
		}
	}
	
	public Exception getException()
	{
		if (throwable == null)
		{
			return null;
		}
		else if (!(throwable instanceof Exception))
		{
			// Non-Exception throwables such as Errors are wrapped so callers always get an
			// Exception.
			return new Exception(throwable);
		}
		else
		{
			return (Exception)throwable;
		}
	}

	/**
	 * Initializes the field defaults; it is called during creation.
	 */
	private final void reset()
	{
			throwable = null;
			finished = false;
	}

	/**
	 * Constructor.
	 */
	public AlarmClassRouteAlarmInvocation(BAlarmClass alarmClass, BAlarmRecord record, Context cx)
	{
		this(alarmClass, BAlarmClass.routeAlarm, record, cx);
	}

	/**
	 * Constructor.
	 */
	public AlarmClassRouteAlarmInvocation(BComponent receiver, Action action, BAlarmRecord record, Context cx)
	{
		super(receiver, action, record, cx);
		reset();
	
		// mix the record uuid into the hash code
		if (record != null)
		{
			// Equal invocations with records share a uuid, so XOR-ing its hash keeps hashCode
			// consistent with equals.
			hashCode ^= record.getUuid().hashCode();
		}
		
		finished = false;
	}
	
	// Fields
	
	protected Throwable throwable;
	protected boolean finished;
}
