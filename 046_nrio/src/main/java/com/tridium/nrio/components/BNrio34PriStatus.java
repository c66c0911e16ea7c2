/*
 * Status for the primary board of a BNrio34Module that also answers for the secondary board.
 * Instances 9 to 16 are forwarded to the secondary status with 8 subtracted, so getAi(11) reads
 * the secondary's instance 3, while 8 and below use the inherited code. The secondary is either
 * set directly or looked up from the parent module and then cached.
 */
package com.tridium.nrio.components;

import com.tridium.nrio.BNrio34Module;

import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrio34PriStatus
      extends BNrio34SecStatus
      implements BINrioIoStatus

{


	


	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BNrio34PriStatus.class);

	
	private BNrio34SecStatus secIoStatus=null;
	
	public void setSecIoStatus(BNrio34SecStatus secStatus)
	{
		secIoStatus=secStatus;
	}
	
	// lazily resolved from the parent module's secondary board
	public BNrio34SecStatus getSecIoStatus()
	{
		// Returns null when nothing was set and the parent is not a BNrio34Module.
		if (secIoStatus != null)
		{
			return secIoStatus;
		}
		BComplex tmpComplex = getParent();
		if (tmpComplex instanceof BNrio34Module)
		{
			secIoStatus = (BNrio34SecStatus) 
				((BNrio34Module) tmpComplex).getIo34Sec().getIoStatus();
		}	
		return secIoStatus;	
	}

	/**
	 * Clears the totals on both boards, so all 16 counters restart together.
	 */
	@Override
	public void doClearTotals() {
		super.doClearTotals();
		getSecIoStatus().doClearTotals();
	}		
	
	public int getMaxUiInstance() {
		return 16;
	}


	@Override
	public boolean getDi(int instance) {
		if (instance > 8) {
			return getSecIoStatus().getDi(instance - 8);	
		} else {
			return super.getDi(instance);
		}
	}
	
	@Override
	public int getAi(int instance) {
		if (instance > 8) {
			return getSecIoStatus().getAi(instance - 8);
		} else {
			return super.getAi(instance);
		}
	}
	
	@Override
	public long getTotalCounts(int instance) {
		if (instance > 8) {
			return getSecIoStatus().getTotalCounts(instance - 8);
		} else {
			return super.getTotalCounts(instance);
		}
	}
	
	@Override
	public long getDiCounts(int instance) {
		if (instance > 8) {
			return getSecIoStatus().getDiCounts(instance - 8);
		} else {
			return super.getDiCounts(instance);
		}
	}
	
}
