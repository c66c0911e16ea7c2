/*
 * Edits an enum alarm range as a set of checked entries, showing the chosen display tags as a
 * comma-separated label beside an edit button. Each press of edit rebuilds the dialog content in
 * initUi from the context saved by the last load. When that context carries a non-null "range"
 * facet, every tag of the facet is listed and those in the current range are checked. Otherwise
 * the current range's ordinals are listed as numbers, all checked, with an add button for new
 * ordinals. On OK, getRange turns the checked entries back into a range, which is loaded and marks
 * the editor modified if it differs; saving returns that range.
 */
package com.tridium.alarm.ui;

import com.tridium.workbench.fieldeditors.BDialogFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.workbench.CannotSaveException;

/**
 *  Field editor for an enum alarm range.
 *
 */
public class BEnumAlarmRangeFE extends BDialogFE
{

    /**
     * The check list, its model and the dialog content are rebuilt on every edit press, so they
     * hold only the latest dialog's state.
     */
    BCheckList checkList;
    BLabel label;
    BLabel config;
    BWidget editor;
    DefaultListModel listModel;
    /**
     * Context from the most recent load or save that passed a non-null context; initUi and
     * getRange read its "range" facet, so an edit press relies on a load having set it.
     */
    Context ctx;
    boolean init = false;
    /**
     * Value being edited; replaced by each load and by an OK in the dialog, and returned unchanged
     * by save.
     */
    BEnumRange range;
    /**
     * Kept so the dialog content, which does not exist until the first edit press, can be made
     * read-only when initUi builds it.
     */
    boolean readonly;

    public BEnumAlarmRangeFE()
    {
        BFlowPane pane = new BFlowPane();
        pane.add(null, label = new BLabel());
        pane.add(null, getEditButton());
        setContent(pane);
    }

    public Type getType() { return TYPE; }

    protected void doSetReadonly(boolean readonly) 
      { 
          this.readonly = readonly;
          // Before the first edit press editor is null, so only the flag is stored here.
          setEditorReadonly(readonly);
      }

    public void doEditPressed()
    { 

        initUi(); 

        // Holds the old reference; loadValue below replaces range, and equals decides whether
        // anything changed, so reselecting the same entries does not mark the editor modified.
        BEnumRange oldVal = range;
        // 3 = OK/Cancel buttons, 1 = OK pressed
        if (BDialog.open(this, "", editor, 3) == 1) 
          {
              loadValue(getRange(ctx));

              if (!range.equals(oldVal))
                  setModified();
          }

     }
     
     
     protected void doLoadValue(BObject obj, Context cx) 
     {     
         range = (BEnumRange)obj;      
         label.setText(makeDisplayString((BEnumRange) obj, cx));

        // A null context keeps the previous one rather than clearing it.
        if( cx != null )
        {  
            ctx = cx ;
        }
     }
    
    /**
     * The value is the range last loaded, not currentValue. It is reloaded from the checkboxes
     * when the edit dialog is closed with OK.
     */
    protected BObject doSaveValue(BObject currentValue, Context cx) 
        throws CannotSaveException
    {  
        BEnumRange obj = range;   

        if( cx != null )
            ctx = cx; 

        return obj;
    }

      private BEnumRange getRange(Context cx)
      {
            // Must see the same facet initUi used, since checked indices are mapped back through
            // the list items it built.
            BEnumRange enumRange = (BEnumRange) ctx.getFacet("range"); 

            if (enumRange != null && !enumRange.isNull()){

                int[] indices = checkList.getSelection().getItems();

                int[] ordinals = new int[indices.length];
                String[] tags = new String[indices.length];
                // Each checked item is a display tag; the facet's ordinals are searched for the
                // first whose display tag under cx matches, and the result gets that ordinal with
                // its programmatic tag, e.g. checking the item shown for ordinal 2 yields ordinal
                // 2 with the facet's tag for 2.
                for(int i=0; i<indices.length; i++)
                {
                    String tag = (String)checkList.getItem(indices[i]);

                    int ord = -1;
                    int[] availableRanges = enumRange.getOrdinals();

                    for(int j = 0; j<availableRanges.length; j++)
                    {
                        int tempOrd = availableRanges[j];
                        String curTag = enumRange.getDisplayTag(tempOrd, cx);
                        if(curTag.equals(tag))
                        {
                            ord = tempOrd;
                            break;
                        }
                    }
                    ordinals[i] = ord;
                    tags[i] = enumRange.getTag(ord);
                }

                BEnumRange ret  = BEnumRange.make(ordinals, tags);

                return ret;
            }

             // Without a facet the items are numbers, either strings built by initUi or BInteger
             // values from the add command; toString makes both parseable, so item "5" gives
             // ordinal 5 with the escaped text of "5" as its tag.
             int[] indices = checkList.getSelection().getItems();
             int[] ordinals = new int[indices.length];
             String[] tags = new String[indices.length];

             for(int i=0; i<indices.length; i++)
             {
                 String tagstr = checkList.getItem(indices[i]).toString();
                 int ordinal = Integer.parseInt(tagstr);
                 ordinals[i] = ordinal;
                 tags[i] = SlotPath.escape(ordinal + "");
             }
             BEnumRange ret = BEnumRange.make(ordinals, tags);
             return ret;
      }

    private void initUi()
    {   
        BEnumRange enumRange = 
            (BEnumRange) ctx.getFacet("range");

        boolean noRange = false;
        if(enumRange == null || enumRange.isNull())
        {
            noRange = true;
        }

        // With a facet, list order follows the facet's ordinal order, so list index i stands for
        // ordinals[i] and is checked when the current range contains it.
        if(!noRange)
        {
            checkList = new BCheckList();
            listModel = new DefaultListModel();

            ListSelection lsel = checkList.getSelection();
      
            int[] ordinals = enumRange.getOrdinals();
            for(int i = 0; i<ordinals.length; i++)
            {
                String tag = enumRange.getDisplayTag(ordinals[i], ctx);
                listModel.addItem(tag);          

                if( range.isOrdinal(ordinals[i] ))
                {
                    lsel.select(i);
                }
            }

            checkList.setSelection(lsel);
            checkList.setModel(listModel);
            editor = checkList;
        } else {
            // Without a facet the list holds only ordinals already in the range, so every item
            // starts checked.
            checkList = new BCheckList( );
            listModel = new DefaultListModel();

            ListSelection lsel = checkList.getSelection();
            int[] ordinals = range.getOrdinals();

            for(int i = 0; i<ordinals.length; i++)
            {
                listModel.addItem(ordinals[i] + "");
                lsel.select(i);
            }

            Command addCmd = new Command(getWbShell(), Sys.getModuleForClass(BEnumAlarmRangeFE.class), "alarm.enumRangeFE.add"){
                public CommandArtifact doInvoke()
                {
                    // Any failure while prompting or adding is printed and the command still
                    // returns normally.
                    try{
                    BIntegerFE intFE = new BIntegerFE();
                    // The proposed value is the current item count, e.g. 3 when three ordinals are
                    // listed.
                    intFE.loadValue(BInteger.make(listModel.getItemCount()));
                    if( BDialog.open(BEnumAlarmRangeFE.this, "", intFE, 3) == 1)
                    {
                        BInteger i = (BInteger)intFE.saveValue();
                        // Initial items are strings and added ones are BInteger values, so both
                        // forms are checked; a duplicate closes the command without adding.
                        if( listModel.indexOfItem( i ) != -1 || listModel.indexOfItem( i.toString() ) != -1)
                            return null;

                        listModel.addItem(i);

                        ListSelection lsel = checkList.getSelection();
                        // The new item is appended last and checked, so it is kept when OK is
                        // pressed.
                        lsel.select(listModel.getItemCount()-1);
                        checkList.setSelection(lsel);
                        checkList.setModel(listModel);
                    }
                    } catch(Exception e) { e.printStackTrace(); }

                    return null;
                }
            };

            BButton addBtn = new BButton(addCmd, true, true);

            checkList.setSelection(lsel);
            checkList.setModel(listModel);

            BEdgePane container = new BEdgePane();
            container.setCenter(checkList);
            container.setBottom(addBtn);
            editor = container;
        }
        // Reapplies the stored read-only state to the freshly built content.
        setEditorReadonly(readonly);
    }

    private String makeDisplayString(BEnumRange enumRange, Context cx)
    {
        StringBuffer buff = new StringBuffer();
        
        // Tags are joined with ", ", so a range with display tags Low and High shows "Low, High"
        // and an empty range shows an empty label; display tags come from the ctx field, not the
        // cx argument.
        int[] ordinals = enumRange.getOrdinals();
        for (int i=0; i<ordinals.length; i++)
        {
            if(i > 0){
                buff.append(", ");
            }
            buff.append(enumRange.getDisplayTag(ordinals[i], ctx));
        }
      
        return buff.toString();
    }
    
    private void setEditorReadonly(boolean readonly)
    {  
        if( editor != null )
        {
            editor.setEnabled(!readonly);

            // Child widgets are switched one level deep as well, which covers the check list and
            // add button inside the edge pane.
            BWidget[] widgets = editor.getChildWidgets();
            for (int i=0; i<widgets.length; i++)
               widgets[i].setEnabled(!readonly);
        }
    }

    public static final Type TYPE = Sys.loadType( BEnumAlarmRangeFE.class );

}
