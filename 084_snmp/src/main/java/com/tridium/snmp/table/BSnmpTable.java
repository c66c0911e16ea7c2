package com.tridium.snmp.table;

import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.mib.OidUtil;
import com.tridium.snmp.snmptypes.SnmpExceptionVar;
import com.tridium.snmp.snmptypes.SnmpNull;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;
import com.tridium.snmp.util.SnmpUtil;

import java.util.Hashtable;
import java.util.Vector;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.IntegerType;

/**
 * BSnmpTable represents a sequence of table row objects.  Display of the 
 * table is controlled by the table type (list or chart)
 */
public class BSnmpTable extends BComponent
{
//////////////////////////////////////////////////////////////
// Property
//////////////////////////////////////////////////////////////

	/**
	* Slot for the {@code objectIdentifier} property.
	* Must be an OID
	*/
	public static final Property objectIdentifier = newProperty(0, "", null);
    
	/**
	* Slot for the {@code sequence} property.
	* BSnmpSequence represents a SNMP SEQUENCE OF object
	@see #sequence
	*/
	public static final Property sequence = newProperty(0, new BSnmpSequence(), null);
    
	/**
	* Slot for the {@code enablePoll} property.
	* Enables polling of the table
	@see #enablePoll
	*/
	public static final Property enablePoll = newProperty(0, true, null);
    
//////////////////////////////////////////////////////////////
// Action
//////////////////////////////////////////////////////////////
	
	/**
	* Slot for the {@code walkMib} action.
	* Walk the table on the device in a background job
	@see #walkMib
	*/
	public static final Action walkMib = newAction(0, null);
	
	/**
	* Slot for the {@code update} action.
	* Update poll table
	@see #update
	*/
	public static final Action update = newAction(0, null);
	
	/**
	* Get the {@code objectIdentifier} property.
	* Must be an OID
	* @see #objectIdentifier
	*/
	public String getObjectIdentifier() { return getString(objectIdentifier); }
	
	/**
	* Set the {@code objectIdentifier} property.
	* Must be an OID
	* @see #objectIdentifier
	*/
	public void setObjectIdentifier( String v ) { setString(objectIdentifier,v,null); }
	
	/**
	* Get the {@code sequence} property.
	* BSnmpSequence represents a SNMP SEQUENCE OF object
	@see #sequence
	*/
	public BSnmpSequence getSequence() { return (BSnmpSequence)get(sequence); }
		
	/**
	* Set the {@code sequence} property.
	* BSnmpSequence represents a SNMP SEQUENCE OF object
	@see #sequence
	*/
	public void setSequence(BSnmpSequence v) { set(sequence, v, null); }
		
	/**
	* Get the {@code enablePoll} property.
	* Poll the table
	* @see #enablePoll
	*/
	public boolean getEnablePoll() { return getBoolean(enablePoll); }
	
	/**
	* Set the {@code enablePoll} property.
	* Turn on polling
	* @see #enablePoll
	*/
	public void setEnablePoll(boolean v) { setBoolean(enablePoll,v,null); }
	
	/**
	* Invoke the {@code walkMib} action.
	* Walk the table on the device in a background job
	*/
	public BOrd walkMib() { return (BOrd)invoke(walkMib, null, null); }
	
	/**
	* Invoke the {@code update} action.
	* Update the table.
	*/
	public void update() { invoke(update, null, null); }
	
	/**
	 * Shared context passed with every value and status write made by polling and by updateStatus.
	 */
	public static BasicContext noWrite = new BasicContext();
	
//////////////////////////////////////////////////////////////
// Implementation
//////////////////////////////////////////////////////////////
	BSnmpDevice device = null; // Cache the device for later use
	public BSnmpTable() { }    // Default constructor
//////////////////////////////////////////////////////////////
// BSnmpTable
//////////////////////////////////////////////////////////////
	public BSnmpTable(String oid, Mib mib)
	{
		// The oid must name an OBJECT-TYPE with SEQUENCE OF syntax, and its first child must have
		// SEQUENCE syntax; otherwise a BajaRuntimeException is thrown. The identifier is stored
		// before these checks.
		setObjectIdentifier(oid);
		MibValueSymbol columnSymbol = mib.getSymbolByOid(oid);
		
		if (!isSyntaxType(columnSymbol, sequenceOfTypeClass != null
			? sequenceOfTypeClass : (sequenceOfTypeClass = BSnmpTable.loadClass("net.percederberg.mibble.type.SequenceOfType"))))
			throw new BajaRuntimeException("Cannot create SnmpTable: not a sequence table");
		// now look deeper and check for a sequenceType..
		MibValueSymbol seqTypeSym = columnSymbol.getChildren()[0]; // should be 0-based selector
		if (!isSyntaxType(seqTypeSym, sequenceTypeClass != null
			? sequenceTypeClass : (sequenceTypeClass = BSnmpTable.loadClass("net.percederberg.mibble.type.SequenceType"))))
			throw new BajaRuntimeException("Cannot create SnmpTable: not a sequenceType");
			
		// now we know it is a "well-formed" table, so walk the entries
		// and create a sequence element for each column.
		
		MibValueSymbol[] children = seqTypeSym.getChildren();
		BSnmpSequence s = getSequence();
		// One element is added per entry column, in MIB order. readTable maps column
		// sub-identifier n to element n-1, so this order must follow the column numbers.
		for (int i=0; i<children.length; i++)
		{
			s.add(SlotPath.escape(children[i].getName()),
				  createSequenceElement(children[i]));
		}
	}
	
    /**
     * True only when the symbol is an OBJECT-TYPE whose SYNTAX is an instance of type. Any other
     * kind of symbol gives false.
     */
    private boolean isSyntaxType(MibValueSymbol symbol, Class type)
    {
    	MibType mibType = symbol.getType();
		if (!(mibType instanceof SnmpObjectType))
			return false;

		// now check if the syntax is of the requested type
		MibType syntax = ((SnmpObjectType)mibType).getSyntax();
		if (type.isInstance(syntax))
			return true;
		else
			return false;
    }
    
    /**
     * Registers with the owning device only after the base start has completed.
     */
    public void started() throws Exception
    {
    	super.started();
		snmpDev().registerTable(this);
    }
    
    /**
     * Unregisters before the base stop, the reverse of the order in started.
     */
    public void stopped() throws Exception
    {
		snmpDev().unregisterTable(this);
		super.stopped();
    }
    	
   private BSnmpSequenceElement createSequenceElement(MibValueSymbol symbol)
   {
		// The cast assumes an OBJECT-TYPE symbol. The constructor only passes children of an entry
		// it has already checked.
		SnmpObjectType snmpType = (SnmpObjectType)symbol.getType();

		BSnmpSequenceElement element = new BSnmpSequenceElement();
		element.setObjectIdentifier(symbol.getValue().toString());
		element.setElementName(symbol.getName());
		element.setWriteable(OidUtil.getAccess(snmpType.getAccess()).isWriteable());
		BSnmpVariableTypeEnum varType = BSnmpVariableTypeEnum.getVariableTypeFromTag(snmpType.getSyntax().getTag());
		element.setVariableType(varType);
		
		MibType oidType = snmpType.getSyntax();
		BEnumRange range = null;
		// Integer syntax with named values becomes an enum column, with its range kept as facets.
		// Other numeric tags become numeric columns, and everything else becomes a string column.
		// This method never produces statusBoolean.
		if ((oidType instanceof IntegerType) && 
			(range = OidUtil.getEnumRange((IntegerType)oidType))!=null) {
			element.setElementType(BSnmpTableElementTypeEnum.statusEnum);
			element.setFacets(BFacets.makeEnum(range));
		} else if (varType.isNumeric()) {
		  element.setElementType(BSnmpTableElementTypeEnum.statusNumeric);
		} else {
		  element.setElementType(BSnmpTableElementTypeEnum.statusString);
		}
		return element;
	}
   
	/////////////////////////////////////////
	// Update Poll Stuff
	/////////////////////////////////////////
    public BSnmpDevice snmpDev()
    {
        // Walks up the parents to the nearest BSnmpDevice and caches it, so the table must sit
        // somewhere beneath a device.
        if (device == null) 
        {
            BComplex c = this.getParent();
            while (!(c instanceof BSnmpDevice)) // walk up to the owning device
            {
                c = c.getParent();
            }
            device = (BSnmpDevice)c;
        }
        return device;
    }

    public void poll()
    {
    	// When polling is disabled, the read is skipped entirely.
    	if (getEnablePoll())
        	readTable(null);
    }
     
    public void doUpdate()
    {
        // The read is handed to the network through postRequest rather than run in the caller's
        // thread.
        Runnable r = new Runnable() {
    		public void run()
    		{
        		readTable(null);
    		}
        };
        
        snmpDev().snmpNet().postRequest(r);
    }
	
    /**
     * Walks the whole table and updates, adds or removes rows to match the device. walkJob is null
     * for a poll or update; when set, it receives progress and can cancel the walk.
     */
    void readTable(BSnmpTableWalkMibJob walkJob)
    {
    	BSnmpDevice dev = snmpDev();
    	BSnmpNetwork snmpNet = dev.snmpNet();
    
    	
    	int nVarBinds = dev.getMaxVariableBindingsPerRequest();
    	if (nVarBinds <= 0) nVarBinds = Integer.MAX_VALUE; // 0 means no limit per request
    	// Versions above 1 use get-bulk with one binding on the table oid. Lower versions use
    	// get-next with one binding per column.
    	boolean bulkable = dev.getSnmpVersion() > 1;	
    	long[] oid = SnmpUtil.getLongArray(getObjectIdentifier());
    	// Layout is table.entry.column.rowIndex. For table 1.3.6.1.2.1.2.2 (8 parts), the column
    	// sits at position 9. So 1.3.6.1.2.1.2.2.1.2.5 is column 2, row "5".
    	int rowIdxLoc = oid.length+1;
    	BSnmpSequenceElement[] elems = getSequence().getElements();
    	
    	SnmpVarBind[] varbinds;
    	if (bulkable)
    	{
    		// a single varbind on the table oid, walked with get-bulk
    		varbinds = new SnmpVarBind[1];
    		SnmpVarBind vb = new SnmpVarBind(new SnmpOID(oid),new SnmpNull());
    		varbinds[0] = vb;
    	}
    	else
    	{
	    	// set up the SnmpVarBinds
	    	varbinds = new SnmpVarBind[elems.length];
	    	for (int i=0; i<varbinds.length; i++)
	    	{
	    		long[] poid = SnmpUtil.getLongArray(elems[i].getObjectIdentifier());
	    		SnmpOID oidi = new SnmpOID(poid);
	    		SnmpNull vi = new SnmpNull();
				SnmpVarBind vb = new SnmpVarBind(oidi,vi);
	    		varbinds[i] = vb;
	    		if (i==0) oid = poid;  // save the oid of the first column.  If the table is empty, this will be used to know when to stop walking.
	    	}
    	}

    	// Snapshot of the existing rows; it is re-read after each row is added.
    	BSnmpTableRow[] rows = (BSnmpTableRow[])getChildren(bSnmpTableRowClass != null
    		? bSnmpTableRowClass : (bSnmpTableRowClass = BSnmpTable.loadClass("com.tridium.snmp.table.BSnmpTableRow")));
    	// Rows seen during this walk, keyed by index. Rows missing from it are removed at the end.
    	Hashtable foundRows = new Hashtable();
    	
    	int varBindIdx = 0;  // Keeps track of what varbind we are on
    	int prg = 0;         // progress value reported to the walk job
    	boolean topOfTable = false; // see if we wandered off of the table 
    	while (!topOfTable)
    	{
			if (walkJob != null) {
				if (walkJob.walkCanceled) {
					return; // walking was canceled: simply exit
				}
				// The total length is unknown, so progress climbs to 95 and then wraps back to 50.
				walkJob.progress(((prg++)));
				if (prg >= 95) prg = 50;
			}
			
			int firstIdx = -1;
			
			SnmpPDU pdu;
			if (bulkable)
			{
				pdu = new SnmpPDU(dev, 165); // get-bulk request
				pdu.setMaxRepetitions(nVarBinds);
				pdu.addVariableBinding(varbinds[0]);
			}
    		else
    		{    		
		    	// create a pdu for the next request
				pdu = new SnmpPDU(dev, 161); // get-next request
				// Round-robin: each request carries up to nVarBinds columns and continues where
				// the previous request stopped. firstIdx records where column 0 landed, so only
				// that binding is checked against the table prefix.
				for (int k=0; k<nVarBinds && k<varbinds.length; k++)
				{
					if (varBindIdx==0) firstIdx=k;
					pdu.addVariableBinding(varbinds[varBindIdx++]);
					if (varBindIdx>=varbinds.length) varBindIdx = 0;
				}
    		}
			// send it out
			SnmpPDU result = snmpNet.sendAsyncRequest(pdu,(int)dev.getResponseTimeout().getMillis(),dev.getRetryCount());
			// A null result abandons the walk; no rows are removed on this path.
			if (result==null)
			{
				snmpNet.getSnmpLog().error("poll failed in "+getName());
				return;
			}
			Vector resultVbs = result.getVariableBindings();

			// iterate through the result
			for (int i=0; i<resultVbs.size(); i++)
			{
				SnmpVarBind resultVb = (SnmpVarBind)resultVbs.get(i);
				SnmpVar var = resultVb.getVariable();
				long[] roid = resultVb.getObjectID().toLongArray();
				// check if we've traversed one past end of my table, then set topOfTable to true
				// break (don't do sets yet) if finished.
				if (var instanceof SnmpExceptionVar) { topOfTable = true; break; }
				
				// check that this oid is still in my table
				if ((bulkable || i==firstIdx) && !isOidForMyTable(oid, roid)) { topOfTable = true; break; }  

				// the oid must name a known column of this table
				if (roid.length <= rowIdxLoc) { topOfTable = true; break; }
				// Guards the cast below. A column outside 1..elems.length ends the walk.
				long colId = roid[rowIdxLoc];
				if (colId < 1 || colId > elems.length) { topOfTable = true; break; }

				// values are good, so apply them
				int colIndex = ((int)colId)-1;
				String rowIndex = SnmpUtil.rowIdFromOid(roid,rowIdxLoc);
				
				// Storing the returned binding makes the next request continue from this oid. In
				// bulk mode only the single binding advances.
				varbinds[(bulkable?0:colIndex)] = resultVb;
				
				// if necessary, add a row
				BSnmpTableRow row = null;
				// Linear search by index string; rows already created in this walk are found
				// through the refreshed array.
				for (int r=0; r<rows.length; r++)
				{
					if (rows[r].getIndex().equals(rowIndex))
					{
						row = rows[r];
						break;
					}
				}
				// The new row is named "row" plus the index, escaped for use as a slot name.
				if (row == null)
				{
					// create a new BSnmpTableRow instance
					row = (BSnmpTableRow)get(add(SlotPath.escape("row"+rowIndex),
						createRow(rowIndex,elems), null));					
					rows = (BSnmpTableRow[])getChildren(bSnmpTableRowClass != null
						? bSnmpTableRowClass : (bSnmpTableRowClass = BSnmpTable.loadClass("com.tridium.snmp.table.BSnmpTableRow")));
				}
				foundRows.put(rowIndex,row);
							
				// OK, now get the cell and update it with the value
				BStatusValue cell = (BStatusValue)row.get(SlotPath.escape(elems[colIndex].getElementName()));
				// Any conversion failure marks this cell null without stopping the walk.
				try
				{
					if (cell instanceof BStatusNumeric)
					{
						((BStatusNumeric)cell).setDouble(BStatusNumeric.value,
														 SnmpUtil.getNumeric(var),
														 noWrite);
					}
					else if (cell instanceof BStatusEnum)
					{
						BFacets facets = elems[colIndex].getFacets();
						BEnumRange range = (BEnumRange)facets.getFacet(BFacets.RANGE);
						((BStatusEnum)cell).set(BStatusEnum.value,SnmpUtil.getEnum(var,range),noWrite);
					}
					else if (cell instanceof BStatusBoolean)
					{
						BFacets facets = elems[colIndex].getFacets();				
						BEnumRange r = (BEnumRange)facets.getFacet(BFacets.RANGE);
						if (r!=null)
						{
							int ord[] = r.getOrdinals();
							// Only a two-ordinal range is turned into boolean text facets, taken
							// from the range tags.
							if (ord.length==2)
							{
								BFacets ff = BFacets.makeBoolean(r.getTag(ord[0]),r.getTag(ord[1]));
								facets = BFacets.make(facets,ff);
							}
						}
						((BStatusBoolean)cell).setBoolean(BStatusBoolean.value,SnmpUtil.getBoolean(var,facets),noWrite);
					}
					else if (cell instanceof BStatusString)
					{
						((BStatusString)cell).setString(BStatusString.value,
														SnmpUtil.getString(var),
														noWrite);
					}
					cell.setStatusNull(false);
				}
				catch (Throwable t)
				{
					cell.setStatusNull(true);
				}
			}
			// Bindings are reset to null values before being reused as request bindings.
			for (int k=0; k<varbinds.length; k++)
				varbinds[k].setVariable(new SnmpNull());
		}
		
		// now remove any rows no longer in this table
		for (int i=0; i<rows.length; i++)
		{
			// Reached only when the walk ends normally. Cancel and failed requests return earlier,
			// so existing rows are kept.
			if (foundRows.get(rows[i].getIndex())==null) remove(rows[i]);
		}
	}
	
    /**
     * Prefix match: true when otherOid begins with every part of myOid. Equal arrays also match.
     */
    private boolean isOidForMyTable(long[] myOid, long[] otherOid)
    {
    	// the other one can be a longer array - I just want to make sure the first part matches
    	if (otherOid.length<myOid.length) return false;
    	for (int i=0; i<myOid.length; i++)
    	{
    		if (otherOid[i] != myOid[i]) return false;
    	}
    	return true;
    }
    
	public BOrd doWalkMib()
	{
     // Refuses to start a walk on an inactive device.
     if(!snmpDev().isActive())
		 throw new LocalizableRuntimeException("snmp", "walkMib.deviceInactive");
		 // the walk runs in a BSnmpTableWalkMibJob
		 return ((BOrd)(new BSnmpTableWalkMibJob(snmpDev(), this)).submit(null));
	}

    /**
     * One cell per element, in element order. A cell is read-only unless its element is writeable,
     * and facets are attached only when they are not null.
     */
    private BSnmpTableRow createRow(String rowIndex, BSnmpSequenceElement[] elems)
    {
    	BSnmpTableRow row = new BSnmpTableRow();
    	row.setIndex(rowIndex);
		for (int i=0; i<elems.length; i++)
		{
			BStatusValue v = (elems[i].getElementType().getInstance());
			int flags = (elems[i].getWriteable() ? 0 : 1); // read-only unless writeable

			if (elems[i].getFacets().isNull())
				row.add(SlotPath.escape(elems[i].getElementName()),v,flags);
			else
				row.add(SlotPath.escape(elems[i].getElementName()),v,flags,elems[i].getFacets(),null);				
		}
		return row;
    }
    
	/**
	 	Inherit status flags: copies the device's disabled, down and
	 	fault status onto every cell of the table.
	 */
	public void updateStatus()
	{
		try
		{
			BSnmpDevice dev = snmpDev();
			boolean down = dev.isDown();
			boolean fault = dev.isFault();
			boolean disabled = dev.isDisabled();
			// iterate through the objects...
			BSnmpTableRow[] rows = (BSnmpTableRow[])getChildren(bSnmpTableRowClass != null
				? bSnmpTableRowClass : (bSnmpTableRowClass = BSnmpTable.loadClass("com.tridium.snmp.table.BSnmpTableRow")));
			
			for (int i=0; i<rows.length; i++)
			{
				BStatusValue[] vals = (BStatusValue[])rows[i].getChildren(bStatusValueClass != null
					? bStatusValueClass : (bStatusValueClass = BSnmpTable.loadClass("javax.baja.status.BStatusValue")));
				for (int j=0; j<vals.length; j++)
				{
					// Only the disabled, fault and down bits are replaced; all other bits are
					// kept. For example, bits 8|2 with the device only down become 8|4. The write
					// happens only when the bits change.
					int s = vals[j].getStatus().getBits();
					// status bits: 1 = disabled, 2 = fault, 4 = down
					int sflag = (disabled ? 1 : 0) |
								(down ? 4 : 0) |
								(fault ? 2 : 0);
					int sMask = (1 | 4 | 2);

					int final2 = s & (~sMask);
					final2 = final2 | sflag;
					if (s != final2)
						vals[j].set(BStatusValue.status,BStatus.make(final2),noWrite);
				}
			}
		}
		catch (Throwable t)
		{
			System.out.println(t); t.printStackTrace();
		}
	}

	private static final BIcon icon = BIcon.make("module://icons/x16/widgets/table.png");
	/**
	Return the icon for this component.
	@return the static icon value - TABLE @ 16x16
	*/
	public BIcon getIcon()
	{
		return icon;
	}

    static Class sequenceOfTypeClass;
    static Class sequenceTypeClass;
    static Class bSnmpTableRowClass;
    static Class bStatusValueClass;
    
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSnmpTable.class);

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}    
}
