package com.tridium.nd.ui.file;

import com.tridium.nd.util.BSimpleMap;
import com.tridium.workbench.fieldeditors.BMultiRowFE;

import java.util.LinkedHashMap;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Field Editor providing list of files and relative locations
 */
public final class BFileOrdsFE extends BMultiRowFE
{
    
////////////////////////////////////////////////////////////////
// Private inner class - Pair
////////////////////////////////////////////////////////////////
    
    private static class Pair
    {
        // file ord
        private BOrd localOrd;
        // remote file ord
        private BOrd remoteOrd;
    }
    
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
    
    public Type getType() { return TYPE; }
    /**
     * This returns the BFileOrdsFE type.
     */
    public static final Type TYPE = Sys.loadType(BFileOrdsFE.class);
    
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
    
    /**
     * Make the row values from a BSimpleMap
     *
     * @param object an instance BSimpleMap
     */
    protected final Object[] makeRowValues(BObject object, Context cx)
        throws Exception
    {
        // The value must be a BSimpleMap whose keys and values are BOrds; any other type fails
        // with a ClassCastException here or in the loop.
        BSimpleMap map = (BSimpleMap)object;
        BSimple[]  ords = map.list();
        Pair[] pairs = new Pair[ords.length];
        
        // One Pair per map key, in the order list() returns them, so rows load in that order; an
        // empty map gives no rows.
        for (int i = 0; i < pairs.length; i++)
        {
            pairs[i] = new Pair();
            pairs[i].localOrd = (BOrd)ords[i];
            pairs[i].remoteOrd = (BOrd)map.get(ords[i]);
        }
        return pairs;
    }
    
    /**
     * Make a new property object with the edit row values
     *
     * @param widgets representation of the edit row fields
     * @param obj an instance BSimpleMap
     * @return a new instance of BSimpleMap
     */
    protected final BObject makeSaveValue(BWidget[] widgets, BObject obj, Context cx)
        throws CannotSaveException, Exception
    {
        // A LinkedHashMap keeps the rows in on-screen order when the map is rebuilt.
        LinkedHashMap lhm = new LinkedHashMap();
        
        for (int i = 0; i < widgets.length; i++)
        {
            // Each row pane is searched by the names given to its editors in addRowWidget, so
            // those names must stay in step.
            BWbFieldEditor ordEditor =
                (BWbFieldEditor)findWidget(widgets[i], localOrdFe);
            BWbFieldEditor rOrdEditor =
                (BWbFieldEditor)findWidget(widgets[i], remoteOrdFe);
            
            BOrd localOrd = (BOrd)ordEditor.saveValue(cx);
            // The remote editor was made for a BString, so its saved value is turned back into a
            // BOrd through its text form.
            BOrd remoteOrd = BOrd.make(rOrdEditor.saveValue(cx).toString());
            
            // Rows with either ord left null are dropped; a repeated local ord keeps only the last
            // remote ord while holding the first row's place.
            if (!localOrd.isNull() && !remoteOrd.isNull())
                lhm.put(localOrd, remoteOrd);
        }
        return BSimpleMap.make(lhm);
    }
    
    /**
     * Add a single row for a Ord field
     *
     * @param parent Parent widget
     * @param rowValue Value for the row to add
     * @param cx Context for the load
     * @return Created row widget
     */
    protected final BWidget addRowWidget(BWidget parent,
                                         Object rowValue,
                                         Context cx)
    {
        // A null row value is a newly added blank row, which starts with both ords null.
        BOrd localOrd = BOrd.NULL;
        BOrd remoteOrd = BOrd.NULL;
        
        if (rowValue != null)
        {
            localOrd = ((Pair)rowValue).localOrd;
            remoteOrd = ((Pair)rowValue).remoteOrd;
        }
        
        BWbFieldEditor ordEditor = BWbFieldEditor.makeFor(BOrd.NULL);
        // The remote side is edited as plain text, since the remote file need not resolve as a
        // local ord.
        BWbFieldEditor rOrdEditor = BWbFieldEditor.makeFor(BString.DEFAULT);
        
        // The targetType facet limits the local ord chooser to files.
        ordEditor.loadValue(localOrd, new BasicContext(cx,
            BFacets.make("targetType",
                         BString.make("baja:AbstractFile"))));
        
        rOrdEditor.loadValue(remoteOrd, new BasicContext(cx,
            BFacets.make("fieldWidth",
                         BInteger.make(60))));
        
        BGridPane gridPane = new BGridPane(2);
        
        gridPane.add(null, new BLabel(lex.getText("fileOrdsFe.localFile")));
        gridPane.add(localOrdFe, ordEditor);
        gridPane.add(null, new BLabel(lex.getText("fileOrdsFe.remoteFile")));
        gridPane.add(remoteOrdFe, rOrdEditor);
        
        // Only the third edge is drawn, a 1-pixel black line that separates stacked rows.
        BBorder bBorder =
            BBorder.make(0.0, 0, BBrush.NULL,
                         0.0, 0, BBrush.NULL,
                         1.0, 4, BColor.black.toBrush(),
                         0.0, 0, BBrush.NULL);
        
        ordEditor.setReadonly(isReadonly());
        rOrdEditor.setReadonly(isReadonly());

        // Edits in either child editor mark this whole field editor as modified.
        linkTo(ordEditor, BWbFieldEditor.setModified, setModified);
        linkTo(rOrdEditor, BWbFieldEditor.setModified, setModified);
        
        BBorderPane pane = new BBorderPane(gridPane, bBorder,
                                           BInsets.make(0.0, 0.0, 3.0, 0.0));
        
        parent.add(null, pane);
        return pane;
    }
    
////////////////////////////////////////////////////////////////
// Modified
////////////////////////////////////////////////////////////////
    
    /**
     * Done loading, so lock state to inhibit
     * multiple modification firings.
     */
    public final void started() throws Exception
    {
        // Loading is finished once started() runs, so modified events are held back until the
        // children start.
        lockModifiedState();
    }

    /**
     * Descendant editors have been started, so
     * unlock state.
     */
    public final void descendantsStarted() throws Exception
    {
        // Unlock only after the child editors start, so their own load events do not mark the
        // editor modified.
        unlockModifiedState();
    }
 
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    
    private static final String localOrdFe  = "localOrdFe";
    
    private static final String remoteOrdFe  = "remoteOrdFe";
    
    private static final Lexicon lex =
        Lexicon.make(BFileOrdsFE.class);

}
