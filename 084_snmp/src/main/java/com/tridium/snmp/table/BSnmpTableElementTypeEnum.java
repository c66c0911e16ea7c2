package com.tridium.snmp.table;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpTableElementTypeEnum is the part of the mechanism used to determine what element type to use
 */
public final class BSnmpTableElementTypeEnum extends BFrozenEnum
{
//////////////////////////////////////////////////////////////
// Static enumerations
//////////////////////////////////////////////////////////////
	
	/** BEnum for STATUS_NUMERIC ordinal */  
	public static final int STATUS_NUMERIC = 0;
	
	/** BEnum for STATUS_BOOLEAN ordinal */
	public static final int STATUS_BOOLEAN = 1;

	/** BEnum for STATUS_ENUM ordinal */
	public static final int STATUS_ENUM = 2;  
	
	/** BEnum for STATUS_STRING ordinal */
	public static final int STATUS_STRING = 3;
	
	/** Static BEnum instance for STATUS_NUMERIC ordinal */
	public static final BSnmpTableElementTypeEnum statusNumeric = new BSnmpTableElementTypeEnum(STATUS_NUMERIC);

	/** Static BEnum instance for STATUS_BOOLEAN ordinal */
	public static final BSnmpTableElementTypeEnum statusBoolean = new BSnmpTableElementTypeEnum(STATUS_BOOLEAN);
	
	/** Static BEnum instance for STATUS_ENUM ordinal */
	public static final BSnmpTableElementTypeEnum statusEnum = new BSnmpTableElementTypeEnum(STATUS_ENUM);

	/** Static BEnum instance for STATUS_STRING ordinal */
	public static final BSnmpTableElementTypeEnum statusString = new BSnmpTableElementTypeEnum(STATUS_STRING);  
    
	/**
	 * Static factory method for creating BEnum instances.
	 * @param ordinal the integer ordinal of the BEnum instance.
	 * @return BEnum instance
	 */
	public static BSnmpTableElementTypeEnum make(int ordinal)
	{
		// Looks up the constant with this ordinal in the shared range, so the existing static
		// instances are returned.
		return ((BSnmpTableElementTypeEnum)statusNumeric.getRange().get(ordinal, false));
	}
	
	/**
	 * Static factory method for creating BEnum instances.
	 * @param tag the tag of the BEnum instance.
	 * @return BEnum instance
	 */
	public static BSnmpTableElementTypeEnum make(String tag)
	{
		// Looks up the constant by its tag in the same range.
		return ((BSnmpTableElementTypeEnum)statusNumeric.getRange().get(tag));
	}

	/**
	 * Declared after the constants, so they exist before the type is loaded.
	 */
	public static final Type TYPE = Sys.loadType(BSnmpTableElementTypeEnum.class);
	
	/**
	* Default value.
	*/
	public static final BEnum DEFAULT = statusNumeric;
	   
	public Type getType() { return TYPE; }
	    
	/** Private constructor. Use <code>make()</code> to create enum instances */
	private BSnmpTableElementTypeEnum(int ordinal) { super(ordinal); }
	
	/* return a BValue value for this elementType */
	public BStatusValue getInstance()
	{
		// Maps each ordinal to a new status value of the matching class. Any unknown ordinal falls
		// through to a string value.
		switch(this.getOrdinal())
		{
			case STATUS_NUMERIC:
				return (BStatusValue)BStatusNumeric.TYPE.getInstance();
		
			case STATUS_BOOLEAN:
				return (BStatusValue)BStatusBoolean.TYPE.getInstance();
		
			case STATUS_ENUM:
				return (BStatusValue)BStatusEnum.TYPE.getInstance();
				
			case STATUS_STRING:
			default:
				return (BStatusValue)BStatusString.TYPE.getInstance();
		}
	}
	
}
