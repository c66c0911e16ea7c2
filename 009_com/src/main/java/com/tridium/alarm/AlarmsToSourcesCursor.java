package com.tridium.alarm;

import java.util.HashMap;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSource;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BObjectArrayCursor;

/**
 * AlarmsToSourcesCursor wraps an alarm cursor and reads all
 * of its records on the first call to next().  The ordlist of the
 * source is used to group together all alarms with the
 * same source, and each resulting BAlarmSource holds the most
 * recent alarm of its source.  The sources are returned sorted.
 */
public class AlarmsToSourcesCursor implements Cursor
{
	/**
	 * Constructor with inner alarm cursor
	 */
	public AlarmsToSourcesCursor(Cursor alarms) 
	{ 
		this.alarms = alarms; 
	}
	
  public BObject get()  {  return sources.get();  }
	     
  public Context getContext() {  return alarms.getContext();  }

	public boolean next() 
	{
		// Every alarm is loaded and grouped on the first next() call only; later calls step
		// through the sorted sources.
		if (sources == null)                         
		{                          
			sources = load();                     
		}                                      
	
		return sources.next();
	}             
	
	public boolean next(Class t)                     
	{                                   
		while (true)                                     
		{                                                   
			// Advances through sources until one is an instance of the requested type or the
			// sources run out.
			if (!next())                               
			{                                               
				return false;                                 
			}
			                                            
			BObject obj = get();                     
			if (t.isInstance(obj))                         
			{                                              
				return true;                                
			}                                                  
		}                                                 
	}                                                    
	
	public boolean nextComponent()                   
	{                                  
		while (true)                                     
		{       
			if (!next())                               
			{                                               
				return false;                                
			}

			BObject obj = get();                    
			// Iteration stops at the first component source, or returns false when none remain.
			if (obj.isComponent())                         
			{                                              
				return true;                               
			}                                                                                    
		} 
	}

  /**
   * Reads all alarms, groups them by source and returns a cursor
   * over the sorted sources.
   */
  private final Cursor load()
  {
    HashMap map = new HashMap();
 
    while (alarms.next())
    {
      BAlarmRecord rec = (BAlarmRecord)alarms.get();
		
      // The source ord list is the grouping key, so records whose ord lists are equal share one
      // BAlarmSource.
      BOrdList source = rec.getSource();
      BAlarmSource as = (BAlarmSource)map.get(source);  

	    if (as == null)
	    {
	      as = new BAlarmSource(source, (BAlarmRecord)rec.newCopy(true));
	      map.put(source, as);     
	    }                                            
	    else if (rec.getTimestamp().isAfter(as.getCurrentAlarm().getTimestamp()))                                        
	    {      
	      as.setCurrentAlarm((BAlarmRecord)rec.newCopy(true));
	    }
    }                   
    
    // sort it
    BAlarmSource[] srcs = (BAlarmSource[])map.values().toArray(new BAlarmSource[map.size()]);
    // Sorted with BAlarmSource.SourceComparator so output order does not depend on hash map order.
    SortUtil.sort(srcs, srcs, new BAlarmSource.SourceComparator());
    
  	// Uses the inner cursor's context, so the sources share the alarms' context.
  	return new BObjectArrayCursor(srcs, alarms.getContext());                               
  }

  
	// Fields
	private Cursor alarms;
	private Cursor sources;

}
