/*
 * Holds a named array of ReportInputItems and offers it as a Transferable with one JVM-local
 * object-reference flavor, so a drop inside the same JVM receives this same object. getUnitSets
 * splits the items into groups that can share an axis. Items with a unit are grouped by the unit
 * database's quantity. Items without a unit are grouped by compatibility with a head item picked
 * on each pass.
 */
package com.tridium.eas.ui.reports;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;

/* we need a datatransfer class to store ReportInputItems in
   a named collection for use with the graphics selections
 */
public class InputItemSet implements Transferable
{
	public static final int OBJECT_REF = 0;
	/**
	 * Built once in the static block, shared by every instance, and returned as is by
	 * getTransferDataFlavors.
	 */
	public static DataFlavor[] dataFlavors;
	
	static{
		// If the flavor cannot be created, the stack trace is printed and dataFlavors stays null.
		DataFlavor[] dtfs = null;
		try{
			dtfs = new DataFlavor[]{
				new DataFlavor("application/x-java-jvm-local-objectref")
			};
		}
		catch(Exception e){
			e.printStackTrace();
		}
		dataFlavors = dtfs;
	}

	private String name;
	private ReportInputItem[] items;
	/**
	 * The array is kept by reference, not copied.
	 */
	public InputItemSet(String name, ReportInputItem[] items){
		this.name = name;
		this.items = items;
	}

	public String getName(){
		// A null name falls back to the first item's text; with a null or empty item array the
		// null name is returned.
		if(name == null && items != null && items.length > 0)
			return items[0].getText();
		return name;
	}
	public ReportInputItem[] getInputItems(){return items;}
	public int getInputItemCount(){
		return items == null ? 0 : items.length;
	}
	/** return a Vector containing one or more
	    arrays of ReportInputItems that are unit compatible
	 */
	public Vector getUnitSets(){
		// Returns a Vector of ReportInputItem arrays; a null item array gives an empty Vector.
		if(items == null)
			return new Vector(0);

		Vector unitSets = null;

		// A single item is returned as the whole array, without looking at its unit.
		if(items.length == 1){
			Vector curSet = new Vector(1);
			curSet.addElement(items);
			return curSet;
		}
		
		Vector noUnitSet = null;
		Hashtable unitgroups = new Hashtable(3);
		for(int i = 0; i < items.length; i++){
			BUnit unit = null;
			// An item whose getUnit throws is treated as having no unit.
			try{unit = items[i].getUnit();}catch(Exception e){e.printStackTrace();}
			if(unit == null){
				if(noUnitSet == null)
					noUnitSet = new Vector(3);
				noUnitSet.addElement(items[i]);
                }
			else{
				// An item whose unit maps to no quantity joins no group and is left out of the
				// result.
				UnitDatabase.Quantity q = UnitDatabase.getDefault().getQuantity(unit);
				if(q != null){
					Vector quantitySet = (Vector)unitgroups.get(q);
					boolean isNewSet = (quantitySet == null);
					if(isNewSet)
						quantitySet = new Vector(3);
					quantitySet.addElement(items[i]);
					if(isNewSet)
						unitgroups.put(q, quantitySet);
				}
			}
		}
		if(unitSets == null)
			unitSets = new Vector(unitgroups.size());
		int unitgroupCount = 0;
		ReportInputItem[] curGroup;
		// Hashtable keys come back in no fixed order, so the order of the groups need not follow
		// the order of the items.
		for(Enumeration e = unitgroups.keys(); e.hasMoreElements(); ){
			Vector curGroupVector = (Vector)unitgroups.get(e.nextElement());
			curGroup = new ReportInputItem[curGroupVector.size()];
			curGroupVector.copyInto(curGroup);
			unitSets.addElement(curGroup);
		}
		
		if(noUnitSet != null){
			// we've got some ReportInputItems with no units.
			// we'll add them into sets that are compatible with
			// themselves, by passing thru here once for each set.
			Vector curSet = null;
			ReportInputItem firstItem = null;
			
			// Each pass takes the first remaining item as the head and moves every remaining item
			// the head reports compatible into one group. For example, with no-unit items A, B and
			// C where only C is incompatible with A, the passes give [A, B] and then [C].
			while(noUnitSet.size() != 0){
				for(int i = 0; i < noUnitSet.size(); i++){
					ReportInputItem curItem = (ReportInputItem)noUnitSet.elementAt(i);
					if(firstItem == null){
						curSet = new Vector(1);
						firstItem = curItem;
						}
					if(firstItem.isCompatible(curItem)){
						curSet.addElement(curItem);
						noUnitSet.removeElementAt(i);
						// Stepping back one index after a removal keeps the loop from skipping the
						// item that shifted into this slot.
						i--;
						}
					}
				if(curSet == null)
					return unitSets;
				curGroup = new ReportInputItem[curSet.size()];
				curSet.copyInto(curGroup);
				unitSets.addElement(curGroup);
				curSet = null;
				firstItem = null;
				}
			}

		return unitSets;
		}
	
	//////////////////////////////////////////////////////////////////////////
	// Transferable
	//////////////////////////////////////////////////////////////////////////
      
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException
		{
		// this can be any object.
		// for now we're returning an InputItemSet
		if(flavor.equals(dataFlavors[0]))
			return this;
		else
			throw new UnsupportedFlavorException(flavor);
		}
		
    public DataFlavor[] getTransferDataFlavors()
		{
		return dataFlavors;
		}
		
    /**
     * Matches the given flavor against each offered flavor with DataFlavor.equals.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor)
		{
		for(int i = 0, len = dataFlavors.length; i < len; i++){
			if(dataFlavors[i].equals(flavor))
				return true;
			}
		return false;
		}	
	
    }
