/*
 * Workbench point manager for SNMP agent points: a model and a controller share this manager's
 * column array, its agent device extension and two index counters. doLoadValue records the device
 * extension, taken from the loaded target or from an agent folder's device extension. When the
 * model creates a point, initExt asks that extension for the next input or output index. Because
 * of this, doLoadValue must have set the extension before any point is created. The controller
 * resets both counters at the start of each New command, and two custom columns show a read-only
 * point's default value and its agent table.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.datatypes.BSnmpAgentBooleanDefaultValue;
import com.tridium.snmp.datatypes.BSnmpAgentNumericDefaultValue;
import com.tridium.snmp.datatypes.BSnmpAgentStringDefaultValue;
import com.tridium.snmp.point.agent.BSnmpAgentBooleanProxyExt;
import com.tridium.snmp.point.agent.BSnmpAgentEnumProxyExt;
import com.tridium.snmp.point.agent.BSnmpAgentNumericProxyExt;
import com.tridium.snmp.point.agent.BSnmpAgentPointDeviceExt;
import com.tridium.snmp.point.agent.BSnmpAgentPointFolder;
import com.tridium.snmp.point.agent.BSnmpAgentProxyExt;
import com.tridium.snmp.point.agent.BSnmpAgentStringProxyExt;

import java.util.ArrayList;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * SnmpAgentPointManager is the point manager for SNMP agent points.
 *
 */
public class BSnmpAgentPointManager extends BPointManager {

    public javax.baja.sys.Type getType() { return TYPE; }
    public static final javax.baja.sys.Type TYPE = Sys.loadType(BSnmpAgentPointManager.class);

////////////////////////////////////////////////////////////////
//  MgrModel and MgrController creation
////////////////////////////////////////////////////////////////

    static Lexicon lexicon   = Lexicon.make(BSnmpAgentPointManager.class);
    /**
     * Looked up once at class load and used as the title of the value column.
     */
    static Lexicon driverLex = Lexicon.make("driver");
    static String lexOut     = driverLex.getText("out");
    
    /**
     * The same manager is passed twice: once for the PointModel superclass, and once kept so the
     * model can reach cols and initExt.
     */
    @Override
    protected MgrModel makeModel() { return new SnmpAgentPointModel(this, this); }

    @Override
    protected MgrController makeController() { return new SnmpAgentPointController(this, this); }

////////////////////////////////////////////////////////////////
//  Columns
////////////////////////////////////////////////////////////////

    MgrColumn colPath        = new MgrColumn.Path(2);
    MgrColumn colName        = new MgrColumn.Name();
    MgrColumn colType        = new MgrColumn.Type(3);
    MgrColumn colString      = new MgrColumn.ToString(lexOut, 0);
    /**
     * Each PropPath column reads through the point's proxyExt into a property of the agent
     * extension, and the int argument is the column's flag set.
     */
    MgrColumn colOid         = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BSnmpAgentProxyExt.objectIdentifier }, 0);
    MgrColumn colIndex       = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BSnmpAgentProxyExt.index }, 3);
    MgrColumn colDefaultVal  = new SnmpAgentDefaultCol();
    MgrColumn colAgentTable  = new SnmpAgentTableCol();
    MgrColumn colEnabled     = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BSnmpAgentProxyExt.enabled }, 3);
    MgrColumn colDeviceFacets= new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BSnmpAgentProxyExt.deviceFacets }, 3);
    MgrColumn colFacets      = new MgrColumn.PropPath(new Property[] { BControlPoint.facets }, 3);
    MgrColumn colConversion  = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BSnmpAgentProxyExt.conversion }, 3);
    MgrColumn colDeviceValue = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.readValue }, 2);
    MgrColumn colExeResult   = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.writeValue }, 2);
    MgrColumn colTuning      = new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.tuningPolicyName }, 3);
    /**
     * Array order is the table's column order, and the model returns this same array rather than
     * building its own columns.
     */
    MgrColumn[] cols = new MgrColumn[]
    {
        colPath, colName, colType, 
        colString, colOid, colIndex, colDefaultVal,
        colAgentTable, colEnabled, colDeviceFacets, colFacets,
        colConversion,colDeviceValue, colExeResult, colTuning

    };
    
    /**
     * Writable points have no default value here: get shows blank, load returns an empty string,
     * save ignores them and toEditor gives no editor.
     */
    public static class SnmpAgentDefaultCol extends MgrColumn
    {

        public SnmpAgentDefaultCol() { super(lexicon.getText("agentTable.columnTitle.defaultValue"), 3); }
        /** Returns the default value of a readable agent point. */
        public Object get(Object row)
        {
            
            // Returns the live default value of the four agent extension kinds; writable points,
            // non-points and other extensions give "", which toDisplayString renders blank.
            if(row instanceof BControlPoint)
            {
                BControlPoint cp = (BControlPoint) row;
                if(cp.isWritablePoint())
                {
                    return "";
                }
                BAbstractProxyExt ext = cp.getProxyExt();
                if(ext instanceof BSnmpAgentBooleanProxyExt)
                {
                    return ((BSnmpAgentBooleanProxyExt) ext).getDefaultValue();
                }
                else if(ext instanceof BSnmpAgentNumericProxyExt)
                {
                    return ((BSnmpAgentNumericProxyExt) ext).getDefaultValue();
                }
                else if(ext instanceof BSnmpAgentStringProxyExt)
                {
                    return ((BSnmpAgentStringProxyExt) ext).getDefaultValue();
                }
                else if(ext instanceof BSnmpAgentEnumProxyExt)
                {
                    return ((BSnmpAgentEnumProxyExt) ext).getDefaultValue();
                }
            }
            return "";
        }
        
        /**
         * Hands the row a copy, so edits stay in the row until save writes them back;
         * BString.DEFAULT is the blank fallback.
         */
        public BValue load(MgrEditRow row)
        {
            BComponent cp = row.getTarget();
          if(cp instanceof BControlPoint)
          {
              BControlPoint c = (BControlPoint)cp;
              if(!c.isWritablePoint())
              {
                  BAbstractProxyExt ext = c.getProxyExt();
                  if(ext instanceof BSnmpAgentBooleanProxyExt)
                  {
                      return ((BSnmpAgentBooleanProxyExt) ext).getDefaultValue().newCopy();
                  }
                  else if(ext instanceof BSnmpAgentNumericProxyExt)
                  {
                      return ((BSnmpAgentNumericProxyExt) ext).getDefaultValue().newCopy();
                  }
                  else if(ext instanceof BSnmpAgentStringProxyExt)
                  {
                      return ((BSnmpAgentStringProxyExt) ext).getDefaultValue().newCopy();
                  }
                  else if(ext instanceof BSnmpAgentEnumProxyExt)
                  {
                      return ((BSnmpAgentEnumProxyExt) ext).getDefaultValue().newCopy();
                  }
              }
          }
          
            return BString.DEFAULT;
        }
        
        /**
         * Writes a copy of the edited value into the extension matching the point; the cast
         * expects the value type of that extension, and the enum extension takes a string default
         * value.
         */
        public void save(MgrEditRow row, BValue val, Context cx)
        {
            BComponent cp = row.getTarget();
          if(cp instanceof BControlPoint)
          {
              BControlPoint c = (BControlPoint)cp;
              if(c.isWritablePoint())
              {
                  return;
              }
              BAbstractProxyExt ext = c.getProxyExt();
              if(ext instanceof BSnmpAgentBooleanProxyExt)
              {
                  ((BSnmpAgentBooleanProxyExt) ext).setDefaultValue((BSnmpAgentBooleanDefaultValue) val.newCopy());
              }
              else if(ext instanceof BSnmpAgentNumericProxyExt)
              {
                  ((BSnmpAgentNumericProxyExt) ext).setDefaultValue((BSnmpAgentNumericDefaultValue) val.newCopy());
              }
              else if(ext instanceof BSnmpAgentStringProxyExt)
              {
                  ((BSnmpAgentStringProxyExt) ext).setDefaultValue((BSnmpAgentStringDefaultValue) val.newCopy());
              }
              else if(ext instanceof BSnmpAgentEnumProxyExt)
              {
                  ((BSnmpAgentEnumProxyExt) ext).setDefaultValue((BSnmpAgentStringDefaultValue) val.newCopy());
              }
          }
          
        }
        
        public String toDisplayString(Object row, Object cell, Context cx)
        {
            // Both empty markers, "" from get and BString.DEFAULT from load, display as blank
            // instead of a formatted value.
            if(BString.DEFAULT.equals(cell) || "".equals(cell))
            {
                return "";
            }
            return super.toDisplayString(row, cell, cx);
        }
        
        /**
         * Gives an editor only if every selected row is a read-only point and all share one of the
         * four agent extension types. For example, a boolean input point plus a numeric input
         * point sets type to the boolean extension type, then fails the match on the second row
         * and returns null.
         */
        public BWbEditor toEditor(MgrEditRow[] rows, int col, BWbEditor def)
        {
            if (rows == null || rows.length == 0) return null;
            javax.baja.sys.Type type = null;
            for (int i=0; i<rows.length; ++i)
            {
                BComponent point = rows[i].getTarget();
                if (!(point instanceof BControlPoint)) return null;
                if(((BControlPoint)point).isWritablePoint()) return null;
                BAbstractProxyExt proxyExt = ((BControlPoint)point).getProxyExt();
                if (type == null)
                {
                    type = proxyExt.getType();
                    if(type != BSnmpAgentBooleanProxyExt.TYPE &&
                            type != BSnmpAgentNumericProxyExt.TYPE &&
                            type != BSnmpAgentStringProxyExt.TYPE &&
                            type != BSnmpAgentEnumProxyExt.TYPE) return null;
                }
                if (type != proxyExt.getType()) return null;
            }
            // The defaultValue property is found by name on the first row's extension, which holds
            // for every row because the loop proved they share its type.
            BComplex value = ((BControlPoint)rows[0].getTarget()).getProxyExt();
            return toFieldEditor(rows, col, null,
                new Property[] {
                    BControlPoint.proxyExt,
                    value.loadSlots().getProperty("defaultValue") });
        }
        
        public void fromEditor(MgrEditRow[] rows, int col, BWbEditor editor)
            throws Exception
        {
            if (rows == null || rows.length == 0) return;
            // Resolves the property from the first row's extension in the same way as toEditor, so
            // the edited value goes back to that property on each row.
            BComplex value = ((BControlPoint)rows[0].getTarget()).getProxyExt();
            fromFieldEditor(rows, col, editor,
                new Property[] {
                    BControlPoint.proxyExt,
                    value.loadSlots().getProperty("defaultValue") });
        }
    }
    
    /**
     * Labels each point by which agent table it belongs to; points without an agent extension get
     * an empty cell.
     */
    public static class SnmpAgentTableCol extends MgrColumn
    {

        public SnmpAgentTableCol() { super(lexicon.getText("agentTable.columnTitle.agentTable"), 2); }
        
        /** Shows whether an agent point belongs to the input or the output table. */
        public Object get(Object row)
        {
            if(row instanceof BControlPoint)
            {
                BControlPoint cp = (BControlPoint) row;
                if(cp.getProxyExt() instanceof BSnmpAgentProxyExt)
                {
                    // A writable point counts as output and any other agent point as input, the
                    // same split initExt uses to choose an index series.
                    if (cp.isWritablePoint()) return lexicon.getText("agentTable.strings.output");
                    
                    return lexicon.getText("agentTable.strings.input");
                }
            }
            return "";
        }

    }


    
////////////////////////////////////////////////////////////////
//  Model
////////////////////////////////////////////////////////////////
    
    public static class SnmpAgentPointModel extends PointModel
    {

        SnmpAgentPointModel(BSnmpAgentPointManager manager, BSnmpAgentPointManager pm)
        {
            super(pm);
            pointManager = manager;
        }

        private final BSnmpAgentPointManager pointManager;
        
        /**
         * Shares the manager's column instances, so the custom columns act on this model's rows.
         */
        protected MgrColumn[] makeColumns() { return pointManager.cols; }

        public MgrTypeInfo[] getNewTypes()
        {
            ArrayList list = new ArrayList();
            addBooleanPointTypes(list, true);
            addNumericPointTypes(list, true);
            addStringPointTypes(list, true);
            addEnumPointTypes(list, true);
            return (MgrTypeInfo[])list.toArray(new MgrTypeInfo[list.size()]);
        }
        
        /**
         * Builds the chosen point type and gives it the agent extension for its kind; a point of
         * none of the four kinds keeps a null proxy extension.
         */
        public BComponent newInstance(MgrTypeInfo info)  throws Exception
        {
            BControlPoint p = (BControlPoint)info.newInstance();
            // The copy becomes the extension's device facets, so it does not share the point's own
            // facets object.
            BFacets f = (BFacets)p.getFacets().newCopy();
            BAbstractProxyExt e = new BNullProxyExt();
            if (p instanceof BBooleanPoint) {
                e = new BSnmpAgentBooleanProxyExt();
                pointManager.initExt((BSnmpAgentProxyExt)e, f, p.isWritablePoint());
            } else if (p instanceof BNumericPoint) {
                e = new BSnmpAgentNumericProxyExt();
                pointManager.initExt((BSnmpAgentProxyExt)e, f, p.isWritablePoint());
            } else if (p instanceof BStringPoint) {
                e = new BSnmpAgentStringProxyExt();
                pointManager.initExt((BSnmpAgentProxyExt)e,f,  p.isWritablePoint());
            } else if (p instanceof BEnumPoint) {
                e = new BSnmpAgentEnumProxyExt();
                pointManager.initExt((BSnmpAgentProxyExt)e, f,  p.isWritablePoint());
            }
            p.setProxyExt(e);
            return p;
        }
        

    }

    /* this will set facets and index proxy ext */
    private void initExt(BSnmpAgentProxyExt ext, BFacets f, boolean writePoint)
    {
        // Writable points draw from the output index series and others from the input series; the
        // two counters are independent.
        if(writePoint)
        {
            // The found index is stored back in the counter, so the next point created in the same
            // New command starts its search from this index instead of from zero.
            lastOutputIndex = deviceExt.findNextOutputIndex(BInteger.make(lastOutputIndex)).getInt();
            ext.setIndex(lastOutputIndex);
        }
        else
        {
            lastInputIndex = deviceExt.findNextInputIndex(BInteger.make(lastInputIndex)).getInt();
            ext.setIndex(lastInputIndex);
        }
        
        ((BProxyExt)ext).setDeviceFacets(f);
        
    }
    
////////////////////////////////////////////////////////////////
//  Controller
////////////////////////////////////////////////////////////////
    
    static class SnmpAgentPointController extends PointController
    {
        private final BSnmpAgentPointManager pointManager;
        
        SnmpAgentPointController(BSnmpAgentPointManager manager, BSnmpAgentPointManager pm)
        {
            super(pm);
            pointManager = manager;
        }
        
        
        public CommandArtifact doNew(Context context) throws Exception
        {
            // Starting each New command from 0 makes the device extension search from the start of
            // both tables rather than where an earlier batch stopped.
            pointManager.lastInputIndex = 0;
            pointManager.lastOutputIndex = 0;
            
            return super.doNew(context);
        }
        
    }
    
   
    /**
     * Null until doLoadValue sees a device extension or an agent folder; initExt calls it without
     * a null check.
     */
    BSnmpAgentPointDeviceExt deviceExt;
    private int lastInputIndex = 0;
    private int lastOutputIndex = 0;


    
    /**
     * Other targets leave deviceExt as it was, and the superclass load runs only after deviceExt
     * is set.
     */
    public void doLoadValue(BObject target, Context cx)
    {
        if(target instanceof BSnmpAgentPointDeviceExt)
        {
            deviceExt = (BSnmpAgentPointDeviceExt)target;
        }
        else if (target instanceof BSnmpAgentPointFolder)
        {
            // A folder points back to its device extension, so managing a folder still allocates
            // indices against the whole device.
            deviceExt = (BSnmpAgentPointDeviceExt)((BSnmpAgentPointFolder)target).getDeviceExt();
        }
        
        super.doLoadValue(target, cx);
    }
}
