package com.tridium.snmp.mib.table;

import com.tridium.snmp.BSnmpNetwork;

import java.util.Comparator;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.nre.util.Array;
import javax.baja.util.BUuid;
import javax.baja.util.IntHashMap;
import javax.baja.nre.util.SortUtil;

/**
 * AlarmTable maps table indexes to alarm records held in the alarm database
 */
public class AlarmTable extends SmiTable {
	
    TableEntry[] aEntries = null;
    private IntHashMap hash;
    private boolean hashModified = true;
	private BSnmpNetwork snmp;
	private int capacity;
	
    /**
     * Constructor.
     */
    public AlarmTable(BSnmpNetwork snmp) {
    	this.snmp = snmp;
    	capacity = snmp.getSnmpAlarmTableCapacity();
        hash = new IntHashMap(capacity);
    }


    /**
	 * Add an alarm record to the table, reusing its index if it is already present.
	 * @param alarm the alarm record to add
	 * @return the entry created for the alarm
	 */
	public synchronized AlarmEntry addAlarmEntry(BAlarmRecord alarm)
	{
		// If the capacity is inappropriate, ignore the request to add an entry
		if (capacity < 1) {
			// With a capacity below 1 nothing is stored; the returned entry has index 0 and is
			// never findable through getAlarm.
			return new AlarmEntry(alarm, 0);
		}
		
		// If this alarm is already in the table, extend its life.  Also record the oldest alarm in the table
		int index = 0;
		int oldestIndex = 0;
		BUuid uuid = alarm.getUuid();
        // Starting from now means any stored alarm with an earlier last update becomes a candidate
        // for eviction.
        BAbsTime oldestTime = BAbsTime.now();
		IntHashMap.Iterator it = hash.iterator();
		while (it.hasNext())
		{
			SnmpAlarmInfo info = (SnmpAlarmInfo)it.next();
			BUuid inTableUuid = info.uuid;
			BAbsTime entryTimestamp = info.lastUpdate;
			// A matching uuid reuses the existing index so a refreshed alarm keeps its SNMP row;
			// the loop stops here, so oldestIndex may be incomplete but is then unused.
			if (uuid.equals(inTableUuid))
			{
				// refresh this entry
				index = info.index;
				break;
			} else if (entryTimestamp.isBefore(oldestTime)) {
				oldestTime = entryTimestamp;
				oldestIndex = it.key();
			}
		}
		
		// If the new alarm entry did not already exist in the table, add it.  
		// If the table is full, bump out the oldest
		if (index < 1) {
			// New alarms first try index equal to the current size, e.g. 3 stored entries try
			// index 3.
			index = hash.size();
			if (index >= capacity) {
				// The table is full, so kick out the oldest
				index = oldestIndex;
				hash.remove(index);
				if (index >= capacity) {
					index = 1;
				}
			} else if (hash.get(index) != null) {  // just a safety
				index = 1;
			} else if (index < 1) {                // just a safety
				index = 1;
			}
			// just a safety: increment the index until there is a vacant slot
			while (hash.get(index) != null) {
				index++;
			}
		}
		
		// Add the new SNMP Object entry to the table
        hash.put(index, new SnmpAlarmInfo(alarm.getUuid(), alarm.getLastUpdate(), index));
        hashModified = true;
        // Clearing the cached array forces getArray to rebuild from the map.
        aEntries = null;
        AlarmEntry aEntry = new AlarmEntry(alarm, index);
		if (snmp.getSnmpLog().isTraceOn()) {
			snmp.getSnmpLog().trace("Alarm Table added new entry: " + aEntry);
		}
		return aEntry;
	}


	/**
     * Manually set the capacity of the database
     * @param capacity int
     */
    public synchronized void setCapacity(int capacity) {
    	this.capacity = capacity;
    	
    	// Clear the table if the new capacity is below 1 and return
    	if (capacity < 1) {
    		clearAlarmTable();
    		return;
    	}
    	
    	// Reduce the size of the table if the new capacity is smaller
    	int oldSize = hash.size();
    	if (oldSize > capacity) {
    		// Sort the old table ...
    		SnmpAlarmInfo[] snmpAiArray = new SnmpAlarmInfo[oldSize];
    		hash.toArray(snmpAiArray);
    		// Sorting by lastUpdate puts the oldest first, so the first (oldSize - capacity)
    		// entries are the ones removed, e.g. 10 entries at capacity 7 remove the 3 oldest.
    		SortUtil.sort(snmpAiArray);

    		// ... remove the oldest entries
    		int removals = oldSize - capacity;
    		for (int i = 0; i < removals; i++) {
        		hash.remove(snmpAiArray[i].index);
    		}
    	} 
    	
        hashModified = true;
	}


	/**
	 * This method clears the entire alarm table. 
	 */
    public synchronized void clearAlarmTable() {
    	hash.clear();
        hashModified = true;
    }


    /**
	 * This method acknowledges all alarms in the table. 
	 */
    public void acknowledgeAll() {
		// Ack failures in any entry stop the loop silently; later entries stay unacknowledged.
		TableEntry[] aArray = getArray();
		try {
			for (int i = 0; i < aArray.length ; i++) {
				AlarmEntry aEntry = (AlarmEntry)aArray[i];
				if (!aEntry.isAcked()) {
					acknowledge(aEntry);
				}
			}
		} catch(Exception e) {}
	}
	

	/**
     * Return the alarm entry for the given index, or null if there is none
     * @param index int
     */
    public AlarmEntry getAlarm(int index) {
        Object obj = hash.get(index);
        if(obj==null) return null;
        SnmpAlarmInfo snmpAi =  (SnmpAlarmInfo)obj;
		AlarmEntry aEntry = null;
		try {
			// Map the uuid of the alarm record into a record from the alarm database
			BAlarmRecord alarmRecord = getAlarmService().getAlarmDb().getRecord(snmpAi.uuid);
			if (alarmRecord == null) {
				return null;
			}

			// Create an Alarm Entry from that AlarmRecord
			aEntry = new AlarmEntry(alarmRecord, snmpAi.index);
			
		} catch (Exception e) {
			snmp.getSnmpLog().error("Could not find alarm for index " + index, e);
		}
		return aEntry;
    }


    public synchronized TableEntry[] getArray() {
        // The cached array is reused until the map changes; records acknowledged meanwhile still
        // show their old state.
        if(!hashModified) return aEntries;
        Array a = new Array(TableEntry.class, hash.size());
        IntHashMap.Iterator it = hash.iterator();
        while(it.hasNext()) {
        	it.next();
        	// Map entries whose record is missing in the database are skipped, so the array can be
        	// shorter than the map.
        	AlarmEntry entry = getAlarm(it.key());
        	if (entry != null) {
        		a.add(entry);
	        } 
        }
        aEntries = (TableEntry[])a.trim();
        
        Comparator c = new Comparator() {
            public int compare(Object o1, Object o2) {
			    int result = ((TableEntry)o1).getIndex() - ((TableEntry)o2).getIndex();
                return result;
            }
        };
        
        // Sorted by index so getNextEntry walks rows in ascending index order; subtraction is fine
        // as indexes are small positive ints.
        SortUtil.sort(aEntries, aEntries, c);
        hashModified = false;
        
        return aEntries;
    }

    
    /**
     * Acknowledge a single Alarm
     */
    public void acknowledge(AlarmEntry aEntry) {
    	try {
    		// Acknowledge this alarm
        	BAlarmRecord alarmRecord = aEntry.getAlarmRecord();
    		// The record's ack state is set before the service call so the service sees it as
    		// acknowledged.
    		alarmRecord.setAckState(BAckState.acked);
			getAlarmService().ackAlarm(alarmRecord);
    	} catch (Exception e) {
    		if (snmp != null) {
    			snmp.getSnmpLog().error("Exception generated in Alarm Table during received acknowledgement for entry: " + aEntry, e );
    		}
    	}
    }
    

    public BSnmpNetwork snmp() { return snmp; }

    BAlarmService getAlarmService() { return (BAlarmService)Sys.getService(BAlarmService.TYPE); }

    class SnmpAlarmInfo implements Comparable {

		SnmpAlarmInfo(BUuid uuid, BAbsTime lastUpdate, int index) {
			this.uuid = uuid;
            this.lastUpdate = lastUpdate;
            this.index = index;
		}
		
		/**
		 * Orders by lastUpdate, oldest first; used when trimming to a smaller capacity.
		 */
		public int compareTo(Object o) {
			SnmpAlarmInfo aInfo = (SnmpAlarmInfo)o;
			return lastUpdate.compareTo(aInfo.lastUpdate);
        }

		BUuid uuid;
        BAbsTime lastUpdate;
        int index;
    }

}
