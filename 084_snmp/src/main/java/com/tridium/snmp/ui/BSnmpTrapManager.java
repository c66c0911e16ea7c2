/*
 * Provides a Workbench manager view for an SNMP alarm device extension that discovers trap and
 * notification definitions in compiled MIBs and adds them as BTrapType components. doLoadValue
 * records the alarm extension and its device, which discovery needs later. The controller's
 * discover step loads the MIB compiler and builds a Mib, and buildEntries keeps one BMibListEntry
 * per trap or notification OID. The learn object shows these entries as rows and turns each into
 * trap cells by parsing fields from the entry's description text. The state object keeps the last
 * discovered rows and puts them back in the table when the view is restored.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.alarm.BSnmpAlarmDeviceExt;
import com.tridium.snmp.alarm.BTrapType;
import com.tridium.snmp.datatypes.BMibListEntry;
import com.tridium.snmp.datatypes.BStringArray;
import com.tridium.snmp.enums.BSnmpMipEntryTypeEnum;
import com.tridium.snmp.mib.OidEntry;
import com.tridium.snmp.mib.OidUtil;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.util.SnmpUtil;

import java.util.HashMap;

import javax.baja.gx.BImage;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

import net.percederberg.mibble.Mib;

/**
 * Manager used for auto learning snmp traps.
 *
 */
public class BSnmpTrapManager extends BAbstractManager {

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpTrapManager.class);
  
//////////////////////////////////////////////////////////////////////////
// Manager model methods
//////////////////////////////////////////////////////////////////////////

  protected MgrModel makeModel() { return new SnmpTrapModel(this); }
  protected MgrController makeController() { return new SnmpTrapController(this); }
  protected MgrLearn makeLearn() { return new SnmpTrapLearn(this); }
  protected MgrState makeState() { return new SnmpTrapState(); };




//////////////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////////////


  class SnmpTrapModel extends MgrModel
  {
    SnmpTrapModel(BSnmpTrapManager manager) {super(manager);}

    /**
     * The main table shows the components under the alarm extension with the cols layout;
     * discovered rows use dcols instead.
     */
    protected MgrColumn[] makeColumns() { return cols; }

    /**
     * BTrapType is the only type this manager offers for new or learned components.
     */
    public MgrTypeInfo[] getNewTypes() { return new MgrTypeInfo[]{ MgrTypeInfo.make(BTrapType.TYPE) }; }

  }
  
  //////////////////////////////////////////////////////////////////////////
  // Controller
  //////////////////////////////////////////////////////////////////////////

    class SnmpTrapController extends MgrController
    {  
    SnmpTrapController(BSnmpTrapManager manager)
    {
      super(manager);
      configAutoMibs = new ConfigAutoMibs(manager);
      // The MIB path command gets flag value 1 only when the manager is learnable.
      if (manager.isLearnable())
        configAutoMibs.setFlags(1);
    }
    
    private MgrCommand configAutoMibs;
    
    @Override
    protected IMgrCommand[] makeCommands()    
    {
      // Copies the base commands and adds the MIB path command last; a null base result counts as
      // zero commands.
      IMgrCommand[] x = super.makeCommands();
      int n = (x == null) ? 0 : x.length;
      IMgrCommand[] y = new IMgrCommand[n+1];
      for (int i=0; i<n; i++) y[i] = x[i];
      y[n] = configAutoMibs;
      return y;
    }
    
    @Override
    public IMgrCommand[] getDropDownCommands(IMgrCommand current)
    {
      // The discover button's drop-down offers only the MIB path command; every other command
      // keeps the base drop-down.
      if (current == this.discover)
        return new IMgrCommand[] { configAutoMibs };
      return super.getDropDownCommands(current);
    }
      
      
    class ConfigAutoMibs extends MgrCommand
    {
      ConfigAutoMibs(BSnmpTrapManager manager)
      {
        super(manager, lexicon.getText("mibPathDialog.command.label"));
        this.manager = manager;
      }

      @Override
      public CommandArtifact doInvoke() throws Exception
      {
        // The dialog is built against the manager and opened; the command returns no artifact, so
        // nothing is added to undo.
        BMibPathDialog dialog = new BMibPathDialog(manager);
        dialog.open();
        return null;
      }
      BSnmpTrapManager manager;
    }
    
    @Override
    public CommandArtifact doDiscover(Context context) throws Exception
    {
      // Depends on doLoadValue having already set device, because both MIB helpers and
      // buildEntries read it.
      BSnmpTrapManager manager = (BSnmpTrapManager)getManager();
      
      // If the MIB compiler cannot be loaded, discovery stops here and the base discover step is
      // skipped.
      if(BSnmpPointManager.loadMibCompiler(manager, device) == false)
      {
        return null;
      } 
      // When no Mib is produced, the learn table keeps its earlier rows, but the base discover
      // step still runs.
      Mib mib = BSnmpPointManager.createMib(manager, device);
      if(mib != null)
      {
        BMibListEntry[] entryList = buildEntries(mib);
        ((SnmpTrapLearn)BSnmpTrapManager.this.getLearn()).updateTable(entryList);
      }

      return super.doDiscover(context);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Learn
//////////////////////////////////////////////////////////////////////////
  
  /**
   * SnmpTrapLearn is used to learn new SNMP traps.
   *
   */
  class SnmpTrapLearn extends MgrLearn
  {  
    SnmpTrapLearn(BSnmpTrapManager manager) {super(manager);}

    protected MgrColumn[] makeColumns()           { return dcols; }
    /**
     * Any discovered row may be matched to any component; isExisting decides whether the match is
     * a real duplicate.
     */
    public    boolean     isMatchable(Object row, BComponent match)     { return true; }
    public    BImage      getIcon(Object row)           {return  snmpTrapIcon; }
    public    MgrTypeInfo[]    toTypes(Object row)        { return new MgrTypeInfo[] { MgrTypeInfo.make(BTrapType.TYPE) }; }

    /**
     * Each description string carries packed fields. Traps supply generic and specific numbers
     * plus VARIABLES, while notifications supply OBJECTS. For a notification the generic and
     * specific parsers give -1 when their markers are absent.
     */
    public void toRow(Object row, MgrEditRow cells) throws Exception
    {
      BMibListEntry entry = (BMibListEntry)row;
      String name = entry.getEntryName();
      String desc = parseDescription(entry.getDesc());
      String reference = parseReference(entry.getDesc());
      int generic = parseGenericType(entry.getDesc());
      int specific = parseSpecificType(entry.getDesc());
      String[] variables;
      if(entry.getElementType().equals(BSnmpMipEntryTypeEnum.trap))
      {
        variables = parseVariables(entry.getDesc());
      }
      else if(entry.getElementType().equals(BSnmpMipEntryTypeEnum.notification))
      {
        variables = parseObjects(entry.getDesc());
      }
      else
      {
        // Entries that are neither traps nor notifications leave the cells unset.
        return;
      }
      
      // The entry name is escaped so that it is a valid slot name.
      cells.setDefaultName(SlotPath.escape(name));
      // The trap name cell keeps the unescaped name, while only the default slot name is escaped.
      cells.setCell(colTrapName, BString.make(name));
      cells.setCell(colOid, BString.make(entry.getOid()));
      
      cells.setCell(colGeneric, BInteger.make(generic));
      cells.setCell(colSpecific, BInteger.make(specific));
      cells.setCell(colVariables, new BStringArray(variables));
      cells.setCell(colReference, BString.make(reference));
      cells.setCell(colDesc, BString.make(desc));
    }
       
    /**
     * Builds a BTrapType from the row the same way toRow fills cells, then lets the existing
     * component compare itself to it.
     */
    public boolean isExisting(Object row, BComponent match)
    { 
      BMibListEntry entry = (BMibListEntry)row;
      BTrapType trap = (BTrapType)match;
      String name;
      String desc;
      String reference;
      SnmpOID oid;
      String[] objects;
      int generic;
      int specific;   
      
      BTrapType rowTrap ;
      
      if(entry.getElementType().equals(BSnmpMipEntryTypeEnum.trap))
      {
        name = entry.getEntryName();
        desc = parseDescription(entry.getDesc());
        reference = parseReference(entry.getDesc());
        oid = new SnmpOID(entry.getOid()); 
        objects = parseVariables(entry.getDesc());
        generic = parseGenericType(entry.getDesc());
        specific = parseSpecificType(entry.getDesc());
        rowTrap = new BTrapType(name, desc, reference, objects, oid.toValue(), generic, specific);
      }
      else if(entry.getElementType().equals(BSnmpMipEntryTypeEnum.notification))
      {
        name = entry.getEntryName();
        desc = parseDescription(entry.getDesc());
        reference = parseReference(entry.getDesc());
        oid = new SnmpOID(entry.getOid());
        objects = parseObjects(entry.getDesc());
        // Notifications use the constructor without generic and specific numbers.
        rowTrap = new BTrapType(name, desc, reference, objects, oid.toValue());
      }
      else
      {
        return false;
      }
      
      // The flag stays set while compareTraps runs, so handleComponentEvent ignores any component
      // events raised during the comparison.
      isCheckingExistence = true;      
      boolean isExisting = trap.compareTraps(rowTrap);
      isCheckingExistence = false;
      return isExisting;
    }
    
    public void updateTable(BMibListEntry[] events)
    {
      // The rows are kept so SnmpTrapState can save them and put them back later.
      lastLearn = events;
      updateRoots(events);
    }

    BMibListEntry[] lastLearn;

  }
  
/////////////////////////////////////////////////////////////////////////////
// State helpers
//////////////////////////////////////////////////////////////////////////

  class SnmpTrapState extends MgrState
  {
    protected void saveForOrd(BAbstractManager manager) 
    {
      super.saveForOrd(manager);
      SnmpTrapLearn poller = (SnmpTrapLearn)(((BSnmpTrapManager)manager).getLearn());
      // Only the array reference is kept, not a copy of the rows.
      lastLearn = poller.lastLearn;
    }
    
    protected void restoreForOrd(BAbstractManager manager)
    {
      super.restoreForOrd(manager);
      SnmpTrapLearn learn = (SnmpTrapLearn)(((BSnmpTrapManager)manager).getLearn());
      // The table is refilled only if a discovery has been saved; otherwise the base state restore
      // is all that happens.
      if(lastLearn != null)
        learn.updateTable(lastLearn);  
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  BMibListEntry[] lastLearn;
    
  }
  
////////////////////////////////////////////////////////////////
// Parse methods
////////////////////////////////////////////////////////////////
    
  private static String parseDescription(String fileLine)
  {
    String tmp = "";
    // 14 is the length of "; DESCRIPTION=", so start moves past the marker, and the text runs to
    // the last "; REFERENCE=". For example, "...; DESCRIPTION=Link down; REFERENCE=x" gives "Link
    // down". An empty string is returned unless end lies after start.
    int start = fileLine.lastIndexOf("; " + "DESCRIPTION=") + 14;
    int end = fileLine.lastIndexOf("; " + "REFERENCE=");
    if ((start > -1) && (start < end))
    {
      tmp = fileLine.substring(start, end);
    }
    return tmp;
  }
  
  private static String parseReference(String fileLine)
  {
    String tmp = "";
    // 12 is the length of "; REFERENCE=", and everything after it to the end of the string is the
    // reference. For example, "...; REFERENCE=x" gives "x".
    int start = fileLine.lastIndexOf("; " + "REFERENCE=") + 12;
    int end = fileLine.length();
    if ((start > -1) && (start < end))
    {
      tmp = fileLine.substring(start, end);
    }
    return tmp;
  }
  
  private static int parseGenericType(String fileLine)
  {
    int tmp = -1;
    // 8 is the length of "GENERIC=", and the first match is used. For example, "GENERIC=6;
    // SPECIFIC=3;" gives 6. When end is not after start, -1 is returned. Non-numeric text makes
    // Integer.parseInt throw NumberFormatException.
    int start = fileLine.indexOf("GENERIC=") + 8;
    int end = fileLine.indexOf("; " + "SPECIFIC=");
    if ((start > -1) && (start < end))
    {
      tmp = Integer.parseInt(fileLine.substring(start, end));
    }
    return tmp;
  }
  
  private static int parseSpecificType(String fileLine)
  {
    int tmp = -1;
    // 11 is the length of "; SPECIFIC=", and the number ends at the next ';' after it. For
    // example, "GENERIC=6; SPECIFIC=3;" gives 3. If no ';' follows, indexOf returns -1, so the
    // range check fails and -1 is returned.
    int start = fileLine.indexOf("; " + "SPECIFIC=") + 11;
    int end = fileLine.indexOf(";", start);
    if ((start > -1) && (start < end))
    {
      tmp = Integer.parseInt(fileLine.substring(start, end));
    }
    return tmp;
  }
  
  private static String[] parseVariables(String fileLine)
  {
    // 12 is the length of "; VARIABLES=", and the list text ends at the last "; DESCRIPTION=".
    // There is no range check here, so String.substring throws when the markers are missing or out
    // of order.
    int start = fileLine.lastIndexOf("; " + "VARIABLES=") + 12;
    int end = fileLine.lastIndexOf("; " + "DESCRIPTION=");


    return SnmpUtil.getStringArray(fileLine.substring(start, end));
  }
  
  private static String[] parseObjects(String fileLine)
  {
    // 8 is the length of "OBJECTS=", and the list text also ends at the last "; DESCRIPTION=";
    // substring throws the same way on bad ranges.
    int start = fileLine.lastIndexOf("OBJECTS=") + 8;
    int end = fileLine.lastIndexOf("; " + "DESCRIPTION=");
    
    return SnmpUtil.getStringArray(fileLine.substring(start, end));
  }
  
  public void doLoadValue(BObject obj, Context cx)
  {
     // The loaded value must be a BSnmpAlarmDeviceExt, or the cast throws. Both fields are set
     // before the base load so they are ready for discovery.
     storedTraps = (BSnmpAlarmDeviceExt)obj;
     device = (BSnmpDevice)(storedTraps.getDevice());   
     super.doLoadValue(obj, cx);   
  }
  
  private BMibListEntry[] buildEntries(Mib mib)
  {
    // Find all the entries in the MIB tree
    BSnmpMipEntryTypeEnum entryType;
      
    // The device's SNMP network is passed with the Mib to build the OID list. A null list gives an
    // empty array, so updateTable then clears the learn table.
    OidEntry[] mibs = OidUtil.createOidEntries(mib, device.snmpNet()).getOidEntries();
    if (mibs == null)
      return new BMibListEntry[0];

    // The map is keyed by OID so that only the first trap or notification seen for each OID
    // becomes a row, and later duplicates are dropped.
    HashMap entryMap = new HashMap();
    Array entries = new Array(BMibListEntry.class, mibs.length);
        
      for (int i = 0; i < mibs.length; i++)
      {
        try
        {
          OidEntry entry = mibs[i];
          entryType = entry.getElementType();
          if(entryType.equals(BSnmpMipEntryTypeEnum.trap) || entryType.equals(BSnmpMipEntryTypeEnum.notification))
          {
            if (entryMap.get(entry.getOid()) == null)
            {
              entryMap.put(entry.getOid(), entry);            
              BMibListEntry newEntry = new BMibListEntry();            
              newEntry.setOid(entry.getOid());
              newEntry.setAccess(entry.getAccess());
              newEntry.setEntryName(entry.getName());
              newEntry.setStatus(entry.getStatus());
              newEntry.setDesc(entry.getDesc());
              newEntry.setObjectSyntax(entry.getObjSyntax());
              if(entry.getVariableType() != null)
                newEntry.setVariableType(entry.getVariableType());
                // Only setVariableType is guarded by the null check; setElementType runs for every
                // kept entry.
                newEntry.setElementType(entry.getElementType());
              entries.add(newEntry);
            }
          }
        }
        catch(Exception e)
        {
          // A failure on one entry is printed and that entry is skipped, and the loop goes on with
          // the rest.
          e.printStackTrace();
        }
      }
    // The cast works because the Array was created with BMibListEntry as its component type.
    BMibListEntry[] tmp = (BMibListEntry[]) entries.trim();
    return tmp;
  }
  
  public void handleComponentEvent(BComponentEvent event)
  {
    // Events that arrive while isExisting compares traps are dropped, so the comparison cannot
    // trigger the base manager's event handling.
    if(isCheckingExistence == true) return;
    super.handleComponentEvent(event);
  }
  
////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  MgrColumn colPath         = new MgrColumn.Path(2);
  MgrColumn colName         = new MgrColumn.Name();
  MgrColumn colTrapName     = new MgrColumn.Prop(BTrapType.trapName, 3);
  MgrColumn colOid          = new MgrColumn.Prop(BTrapType.trapOid, 3);
  MgrColumn colGeneric          = new MgrColumn.Prop(BTrapType.genericType, 3);
  MgrColumn colSpecific          = new MgrColumn.Prop(BTrapType.specificType, 3);
  MgrColumn colVariables    = new MgrColumn.Prop(BTrapType.variablesArray, 3);
  MgrColumn colReference    = new MgrColumn.Prop(BTrapType.reference, 3);
  MgrColumn colDesc         = new MgrColumn.Prop(BTrapType.description, 1);
  
  /**
   * The main table columns in display order; the trap columns read and write BTrapType properties
   * that toRow fills for learned rows.
   */
  MgrColumn[] cols = new MgrColumn[]
  {
    colPath, colName, colTrapName, colOid, colGeneric, colSpecific, colVariables, colReference, colDesc
  };  
  
  
  MgrColumn dcolName = new MgrColumn.Prop(lexicon.getText("table.columnTitle.name"), BMibListEntry.entryName, 0);
  MgrColumn dcolOid = new MgrColumn.Prop(lexicon.getText("table.columnTitle.oid"), BMibListEntry.oid, 0);
  MgrColumn dcolType = new MgrColumn.Prop(lexicon.getText("table.columnTitle.type"), BMibListEntry.variableType, 2);
  MgrColumn dcolValue= new MgrColumn.Prop(lexicon.getText("table.columnTitle.value"), BMibListEntry.value, 0);
  MgrColumn dcolAccess = new MgrColumn.Prop(lexicon.getText("table.columnTitle.access"), BMibListEntry.access, 2);
  MgrColumn dcolStatus = new MgrColumn.Prop(lexicon.getText("table.columnTitle.status"), BMibListEntry.status, 2);
  MgrColumn dcolElementType = new MgrColumn.Prop(lexicon.getText("table.columnTitle.elementType"), BMibListEntry.elementType, 2);
  MgrColumn dcolDesc = new MgrColumn.Prop(lexicon.getText("table.columnTitle.description"), BMibListEntry.desc, 0);
 
  /**
   * The discovery table columns read BMibListEntry properties, and their titles come from the
   * lexicon.
   */
  MgrColumn[] dcols = new MgrColumn[]
  {
    dcolName, dcolOid, dcolType, dcolValue, dcolAccess, dcolStatus, dcolElementType, dcolDesc
  };
  
////////////////////////////////////////////////////////////////
// Icons
////////////////////////////////////////////////////////////////

  static BImage snmpTrapIcon = BImage.make("module://icons/x16/shapes/rectBlue.png");
  /**
   * Supplies the text for the command label and the discovery column titles.
   */
  static Lexicon lexicon = Lexicon.make(BSnmpTrapManager.class);  
  BSnmpAlarmDeviceExt storedTraps;
  /**
   * Set by doLoadValue from the alarm extension; discovery reads its SNMP network and passes it to
   * the MIB helpers.
   */
  BSnmpDevice device;
  /**
   * True only while isExisting runs compareTraps.
   */
  boolean isCheckingExistence = false;
  boolean discoveryInProcess = false;
}
