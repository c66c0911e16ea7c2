/*
 * Holds IDataRecoveryRecord entries in a raw LinkedList that the constructor creates, and forwards
 * each operation to it. Every method first checks the list for null and, in that case, does
 * nothing or returns a neutral result: true for isEmpty, 0 for size, -1 for indexOf and null for
 * the rest.
 */
package com.tridium.platDataRecovery.collection;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.baja.dataRecovery.IDataRecoveryRecord;

public final class DataRecoveryLinkedList
{
  	public final void clear() 
  	{
  		if (internalList != null)
  			internalList.clear();  		  		
  	}
  	
  	public final void addLast(final IDataRecoveryRecord value) 
  	{  		
  		if (internalList != null)
  			internalList.addLast(value);
  	}
  	  	  	  	
  	/**
  	 * Reads the other list's internal list directly, so otherList must not be null; its records
  	 * are appended in their order after the current last one.
  	 */
  	public final void addAll(final DataRecoveryLinkedList otherList) 
  	{  		
  		if (internalList != null)
  			internalList.addAll(otherList.internalList);
  	}
  	
  	public final boolean isEmpty() 
  	{
  		if (internalList != null)
  			return internalList.isEmpty();
  		else
  			return true;
  	}
  	
  	public final int indexOf(final IDataRecoveryRecord object) 
  	{
  		if (internalList != null)
  			return internalList.indexOf(object);
  		else
  			return -1;
  	}
  
  	public final IDataRecoveryRecord set(final int index, final IDataRecoveryRecord newValue) 
  	{
  		if (internalList != null) 
  			return (IDataRecoveryRecord)internalList.set(index, newValue);
  		else
  			return null;
  	}
  	
  	public final IDataRecoveryRecord remove(final int index) 
  	{
  		if (internalList != null)
  			return (IDataRecoveryRecord)internalList.remove(index);
  		else
  			return null;
  	}
  	
  	public final IDataRecoveryRecord removeLast() 
  	{
  		if (internalList != null)
  			return (IDataRecoveryRecord)internalList.removeLast();
  		else
  			return null;
  	}
  	
  	/**
  	 * The iterator comes from the internal list itself, so removing through it changes this list.
  	 */
  	public final Iterator iterator()
  	{
  		if (internalList != null)
  			return internalList.iterator(); 
  		else
  			return null;
  	}
  	
  	public final int size()
  	{
  		if (internalList != null)
  			return internalList.size();
  		else
  			return 0;
  	}
  	
  	/**
  	 * Collections.sort is stable, so records the comparator ranks equal keep their current order;
  	 * passing SEQUENCED_DATA_RECOVERY_RECORD_COMPARATOR sorts by ascending sequence number.
  	 */
  	public final void sort(final Comparator sortingComparator)
  	{
  		if (internalList != null)
  			Collections.sort(internalList, sortingComparator);
  	}
  	
  	private LinkedList internalList;
  	  	 	  	  	
	private final void initialize()
	{
		internalList = null;
	}

  	public DataRecoveryLinkedList() 
  	{
  		initialize();
  		internalList = new LinkedList(); 
  	}
}
