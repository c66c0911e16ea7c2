package com.tridium.snmp.mib.table;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BObject;

/**
 * AlarmEntry provides a SMI table entry for an alarm record
 */
public class AlarmEntry implements TableEntry {
    /**
     * -1 marks an entry not currently stored in a table; PointTable sets it on hash and resets it
     * to -1 on removal.
     */
    int lastHash = -1;

    
    /**
     * Values reported for the ack-required column: 1 when the record requires acknowledgement, 0
     * otherwise.
     */
    private final static int REQUIRED = 1;
    private final static int NOT_REQUIRED = 0;


    BAlarmRecord alarmRecord;
    int index = 1;
    /**
    * Constructor.
    */
    public AlarmEntry(BAlarmRecord alarmRecord, int index) {
        this.index = index;
        this.alarmRecord = alarmRecord;
    }
    
    /**
     * Manually set the index for this entry
     * @param index int
     */
    public void setIndex(int index) {
    	this.index = index;
    }
    
    /**
    * Return the index for this table entry
    */    
    public int getIndex()
    {
        return index;
    }

    
    /**
    * Alarm entries have no point name, so this is always empty
    */
    public String getPointName() { return ""; }


    public int getLastHash() { return lastHash; }
    public void setLastHash(int lastHash) { this.lastHash = lastHash; }

    public boolean isAcked() {
    	return alarmRecord.isAcknowledged();
    }


    /**
     * Return the AlarmRecord
     * @return BAlarmRecord
     */
    public BAlarmRecord getAlarmRecord() {
    	return alarmRecord;
    }

    
    /**
     * Return the AlarmData contained in the AlarmRecord
     * @return String
     */
    public String getAlarmData() {
    	// Any failure while reading the alarm data, including a null facet value, yields an empty
    	// string rather than a partial list.
    	try {
        	StringBuffer sb = new StringBuffer();
        	String slotNames [] =
        		alarmRecord.getAlarmData().list();
	    	for (int i = 0; i < slotNames.length; i++) {
	    		// Pairs are joined as "name=value" separated by "; ", e.g. two facets give "a=1;
	    		// b=2".
	    		if (i > 0) sb.append("; ");
	    		BObject slotVal = alarmRecord.getAlarmData().getFacet(slotNames[i]);
	    		sb.append(slotNames[i]).append('=').append(slotVal.toString());
	    	}
	    	return sb.toString();
    	} catch (Exception e) { 
    		return "";
    	}
    }


    /**
     * Return the Timestamp contained in the AlarmRecord in milliseconds
     * @return long
     */
    public long getTimestamp() {
    	try {
    		return alarmRecord.getTimestamp().getMillis();
    	} catch (Exception e) { 
    		// A missing or unreadable timestamp reads as 0 ms.
    		return 0;
    	}
    }


    /**
     * Return the Timestamp contained in the AlarmRecord as a string
     * @return String
     */
    public String getTimestampString() {
    	try {
    		return alarmRecord.getTimestamp().toString(null);
    	} catch (Exception e) { 
    		return "";
    	}
    }


    /**
     * Return the Source contained in the AlarmRecord as a string
     * @return String
     */
    public String getSource() {
    	try {
    		// Only the first ord of the source is reported; an empty source throws and falls back
    		// to "".
    		return alarmRecord.getSource().toArray()[0].toString(null);
    	} catch (Exception e) { 
    		return "";
    	}
    }


    public int getSourceState() { 
    	// Ordinal is reported so the SNMP value is an integer rather than the enum tag.
    	return alarmRecord.getSourceState().getOrdinal();
    }


    public int getAckState() { 
    	return alarmRecord.getAckState().getOrdinal();
    }


    /**
     * Return the Uuid contained in the AlarmRecord as a string
     * @return String
     */
    public String getUuid() {
    	try {
    		return alarmRecord.getUuid().encodeToString();
    	} catch (Exception e) { 
    		return "";
    	}
    }


    /**
     * Return the AlarmClass contained in the AlarmRecord as a string
     * @return String
     */
    public String getAlarmClass() {
    	try {
    		return alarmRecord.getAlarmClass();
    	} catch (Exception e) { 
    		return "";
    	}
    }


    public int getPriority() {
    	return alarmRecord.getPriority();
    }
    

    public String getAckTime() {
    	try {
    		return alarmRecord.getAckTime().toString(null);
    	} catch (Exception e) { 
    		return "";
    	}
    }
    

    public String getNormalTime() {
    	try {
    		return alarmRecord.getNormalTime().toString(null);
    	} catch (Exception e) { 
    		return "";
    	}
    }


    public String getUser() {
    	try {
    		return alarmRecord.getUser();
    	} catch (Exception e) { 
    		return "";
    	}
    }


    public int getAckRequired() { 
    	return (alarmRecord.getAckRequired() ? REQUIRED : NOT_REQUIRED);
    }
    

    public int getAlarmTransition() {
    	return alarmRecord.getAlarmTransition().getOrdinal();
    }


    /**
     * Return the ID associated with an alarm (same as the index)
     * @return int
     */
    public int getAlarmId() { 
    	// The alarm id is not stored separately, so changing the index changes the reported id.
    	return getIndex();
    }


    /**
     * Return the LastUpdate time in a parsable string 
     * @return String
     */
    public String getLastUpdate() {
    	try {
    		return alarmRecord.getLastUpdate().toString(null);
    	} catch (Exception e) { 
    		return "";
    	}
    }


    public String toString() {
    	return "Index = " + index + ", Alarm = " + alarmRecord;
    }
    
}
