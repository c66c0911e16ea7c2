/*
 * Provides the Workbench point manager for SNMP object points. makeModel returns a
 * SnmpObjectPointModel whose columns are the manager's cols array and whose new-point types are
 * the numeric, string, enum and boolean point kinds. When a user adds a point, newInstance builds
 * the control point, attaches an SNMP proxy extension chosen by the point's class, and seeds that
 * extension's device facets from the point's facets. Most columns read properties through the
 * point's proxyExt slot, so they rely on that extension being in place.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.object.BSnmpBooleanObjectExt;
import com.tridium.snmp.object.BSnmpEnumObjectExt;
import com.tridium.snmp.object.BSnmpNumericObjectExt;
import com.tridium.snmp.object.BSnmpObjectExt;
import com.tridium.snmp.object.BSnmpStringObjectExt;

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
import javax.baja.driver.ui.point.PointModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BSnmpObjectManager is the point manager view for SNMP object points.
 * New points get the SNMP proxy extension matching their point type.
 */
public class BSnmpObjectManager extends BPointManager
{
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSnmpObjectManager.class);

    /**
     * The manager passes itself as both constructor arguments: the model keeps one as its column
     * source and hands the other to PointModel.
     */
    protected MgrModel makeModel() { return new SnmpObjectPointModel(this, this); }

    static Lexicon lexicon = Lexicon.make(BSnmpObjectManager.class);
    static Lexicon driverLex = Lexicon.make("driver");
    /**
     * Header text for the ToString column, read once from the driver lexicon when the class loads.
     */
    static String lexOut     = driverLex.getText("out");


    MgrColumn colPath          = new MgrColumn.Path(2);
    MgrColumn colName          = new MgrColumn.Name();
    MgrColumn colType          = new MgrColumn.Type(3);
    MgrColumn colString        = new MgrColumn.ToString(lexOut, 0);
    /**
     * Each PropPath column walks from the point into its proxyExt and then to the named property,
     * so the proxy extension must expose these slots.
     */
    MgrColumn colOid           = new MgrColumn.PropPath(new Property[]{ BControlPoint.proxyExt, BSnmpObjectExt.objectIdentifier }, 0);
    MgrColumn colVarType       = new MgrColumn.PropPath(new Property[]{ BControlPoint.proxyExt, BSnmpObjectExt.variableType }, 1);
    MgrColumn colEnabled       = new MgrColumn.PropPath(new Property[]{ BControlPoint.proxyExt, BSnmpObjectExt.enabled }, 3);
    MgrColumn colDeviceFacets  = new MgrColumn.PropPath(new Property[]{ BControlPoint.proxyExt, BSnmpObjectExt.deviceFacets }, 3);
    MgrColumn colFacets        = new MgrColumn.PropPath(new Property[]{ BControlPoint.facets }, 3);
    MgrColumn colDescription   = new MgrColumn.PropPath(new Property[]{ BControlPoint.proxyExt, BSnmpObjectExt.description }, 3);
    MgrColumn colConversion    = new MgrColumn.PropPath(new Property[]{ BControlPoint.proxyExt, BSnmpObjectExt.conversion }, 3);
    MgrColumn colDeviceValue   = new MgrColumn.PropPath(new Property[]{ BControlPoint.proxyExt, BProxyExt.readValue}, 2);
    MgrColumn colExeResult     = new MgrColumn.PropPath(new Property[]{ BControlPoint.proxyExt, BProxyExt.writeValue}, 2);
    MgrColumn colTuning        = new MgrColumn.PropPath(new Property[]{ BControlPoint.proxyExt, BProxyExt.tuningPolicyName }, 3); 

    /**
     * The order in this array, not the field order above, sets the order of the columns shown, so
     * description comes after device value here.
     */
    MgrColumn[] cols = new MgrColumn[] {
        colPath,
        colName,
        colType,
        colString,
        colOid,
        colVarType,
        colEnabled,
        colDeviceFacets,
        colFacets,
        colConversion,
        colDeviceValue,
        colDescription,
        colExeResult,
        colTuning
    };

    public static class SnmpObjectPointModel extends PointModel
    {
        SnmpObjectPointModel(BSnmpObjectManager manager, BSnmpObjectManager pointManager)
        {
            super(pointManager);
            this.manager = manager;
        }

        /**
         * Returns the manager's own array rather than building a new one, so every call yields the
         * same column instances.
         */
        protected MgrColumn[] makeColumns() { return manager.cols; }
        
        public MgrTypeInfo[] getNewTypes()
        {
            // Types are added in the order numeric, string, enum, boolean, and the returned array
            // keeps that order.
            ArrayList list = new ArrayList();
            addNumericPointTypes(list, true);
            addStringPointTypes(list, true);
            addEnumPointTypes(list, true);
            addBooleanPointTypes(list, true);
            return (MgrTypeInfo[])list.toArray(new MgrTypeInfo[list.size()]);
            
        }
        
        public BComponent newInstance(MgrTypeInfo info) throws Exception
        {
            BControlPoint point = (BControlPoint) info.newInstance();
            // The device facets start from a newCopy of the point's facets, so the extension
            // begins with the point's facet values.
            BFacets facets = (BFacets) point.getFacets().newCopy();

            BAbstractProxyExt ext = new BNullProxyExt();
            // Boolean is tested first, and each branch pairs a point class with the SNMP extension
            // of the same kind, so a numeric point gets the numeric SNMP extension.
            if (point instanceof BBooleanPoint)
                ext = new BSnmpBooleanObjectExt();
            else if (point instanceof BNumericPoint)
                ext = new BSnmpNumericObjectExt();
            else if (point instanceof BStringPoint)
                ext = new BSnmpStringObjectExt();
            else if (point instanceof BEnumPoint)
            	ext = new BSnmpEnumObjectExt();
           
            ((BProxyExt) ext).setDeviceFacets(facets);
            
            // The extension is configured before it is set on the point, so the point receives it
            // with device facets already filled in.
            point.setProxyExt(ext);
            return point;

        }
        
        private final BSnmpObjectManager manager;
    }

}
