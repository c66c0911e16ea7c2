package com.tridium.platHwScan;

import com.tridium.platHwScan.enums.BHwScanStatusEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract base class for card and option slots
 */
public abstract class BCardSlot extends BComponent
{

	/**
	 * Name of the slot holding the contents of this card/option slot.
	 */
	public static final String CONTENTS = "Contents";

	public Type getType() {return TYPE;}
	public static final Type TYPE;

	public BValue getContents() {
		return get(CONTENTS);
	}
	
	/**
	 * Tells whether this is an empty card/option slot, or not.
	 * 
	 * @return yes is empty.
	 */
	public boolean isEmpty()
	{
		boolean empty = false;
		// A slot counts as empty both when it has no Contents child and when the contents are the
		// empty status enum.
		if (getContents() == null) {
			empty = true;
		} else {
			if (getContents().equals(BHwScanStatusEnum.empty)) {
				empty = true;
			}
		}
		return empty;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	static {
		TYPE = Sys.loadType(BCardSlot.class);
	}
	
}
