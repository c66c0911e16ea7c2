/*
 * Presents a pane for choosing one source slot and one target slot to link between two groups of
 * components, and hands the chosen slot names back to the caller. Each side is wrapped in an
 * IComponent: a single component offers its own slots, while several components offer only the
 * non-hidden slots of the first that every other one also has, with the same name and kind. A
 * SlotModel and BTable per side list the slots; selecting a row in one table makes SlotSelection
 * recheck every row of the other table through checkLink, greying out and deselecting rows that
 * cannot form a valid link, and enabling OK only when both sides have a selection. SlotController
 * keeps the status line in step with hovering and selection, and the Reverse command swaps the two
 * sides and rebuilds the pad.
 */
package com.tridium.workbench.util;

import com.tridium.ui.BOptionDialog;
import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;

import java.util.ListIterator;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BValueBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Lexicon;

/**
 * BLinkPad
 *
 */
public class BLinkPad
  extends BEdgePane
{

   /**
    * The side the link starts from; Reverse swaps it with target and then calls build, which reads
    * both.
    */
   private IComponent source;
   private IComponent target;
   
   /**
    * Set only when openInDialog returns true; null until then.
    */
   private String sourceSlotName;
   private String targetSlotName;
  
   public String getSourceSlotName()
   {
      return sourceSlotName;
   }
   
    public String getTargetSlotName()
   {
      return targetSlotName;
   }
   
   
   /**
    * build links the mouseEvent topic of both title labels to this action, whose handler is
    * doLabelMouseEvent.
    */
   public void labelMouseEvent(BMouseEvent event) {  invoke(labelMouseEvent, event, null); }  
   public static final Action labelMouseEvent = newAction(0,new BMouseEvent(),null); 

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BLinkPad.class);

   /**
    * Shows the pad in an option dialog, optionally preselecting a slot on each side, and reads the
    * result once open returns. On true, getSourceSlotName and getTargetSlotName hold the chosen
    * names.
    */
   public boolean openInDialog(BWidget parent, String defSrcSlot, String defTgtSlot)
   {                 
      BOptionDialog optDlg;
   
      String title = UiLexicon.bajaui().getText("linking.title");
      optDlg = new BOptionDialog(parent, title, this, 3, null, null);
      BButton okBtn = optDlg.getOkButton();      
      // OK stays disabled until SlotSelection.updateTable sees a selected row in both tables.
      okBtn.setEnabled(false);      

      // Defaults are matched by exact slot name; a name with no listed row leaves that table
      // without a selection.
      if (defSrcSlot != null) selectSourceSlot(defSrcSlot);
      if (defTgtSlot != null) selectTargetSlot(defTgtSlot);

      optDlg.setBoundsCenteredOnOwner();
      optDlg.open();

      int results = optDlg.getResult();
      // Only a result of 1 reads the selections; any other result returns false and leaves the
      // stored slot names unchanged.
      if (results == 1)
      {
        int selectedSrcRow = sourceTable.getSelection().getRow();
        int selectedTgtRow = targetTable.getSelection().getRow();
        // A row of -1 means that table has no selection, and both sides are required.
        if ((selectedSrcRow == -1) || (selectedTgtRow == -1))
           return false;           
        
        else
        {
          // Table rows index the model's SlotRow array directly, because each model reports one
          // row per SlotRow in array order.
          sourceSlotName = sourceModel.slots[selectedSrcRow].slotName;
          targetSlotName = targetModel.slots[selectedTgtRow].slotName;
          return true;
        }   
      }  
      return false;  
   }      
      
   /**
    * Linear scan that selects the first row whose slot name equals the argument; nothing happens
    * if none matches.
    */
   private void selectSourceSlot(String sourceSlot)
   {
      for (int i = 0; i < sourceModel.slots.length; i++)
      {
         if (sourceModel.slots[i].slotName.equals(sourceSlot))
         {
            sourceTable.getSelection().select(i);
            return;
         }
      }
   }

   private void selectTargetSlot(String targetSlot)
   {
      for (int i = 0; i < targetModel.slots.length; i++)
      {
         if (targetModel.slots[i].slotName.equals(targetSlot))
         {
            targetTable.getSelection().select(i);
            return;
         }
      }
   }
   
 /**
  * Construction without components is refused; the two-array constructor is the one that sets up
  * source, target and the tables.
  */
 public BLinkPad()
    {
        throw new IllegalStateException();
    }

   public BLinkPad(BComponent[] from, BComponent[] to)
   {
      // An array of length 1 becomes a SingleComponent; any other length becomes a MultiComponent,
      // which lists only the shared slots.
      if (from.length == 1) source = new SingleComponent(from[0]);
      else source = new MultiComponent(from);
      
      if (to.length == 1) target = new SingleComponent(to[0]);
      else target = new MultiComponent(to);      
      
      // Field initializers, including the reverse command, have already run here, so build can
      // place its button.
      build();         
   }
   
   /**
    * Build the pad.
    */
   public void build()
   {
      // build also runs after Reverse swaps the sides, so labels, models, tables and status are
      // all created afresh from the current source and target and replace the center and bottom
      // installed by any earlier call.
      String sourceTitle = source.getDisplayName() +
         " [" + UiLexicon.bajaui().getText("linking.source") + "]";
      
      String targetTitle = target.getDisplayName() +
         " [" + UiLexicon.bajaui().getText("linking.target") + "]";

      sourceLabel = new BLabel(sourceTitle, Theme.widget().getBoldText(), BHalign.left);
      targetLabel = new BLabel(targetTitle, Theme.widget().getBoldText(), BHalign.left);
      sourceLabel.add(null, new BValueBinding());
      targetLabel.add(null, new BValueBinding());
      
      // doLabelMouseEvent tells the two labels apart by comparing the event's widget with
      // sourceLabel.
      linkTo(sourceLabel, BWidget.mouseEvent, labelMouseEvent);
      linkTo(targetLabel, BWidget.mouseEvent, labelMouseEvent); 
      
      // New models start with every row enabled and a valid link, so a rebuild discards any
      // greying from earlier selections.
      sourceModel = new SlotModel(this, source);
      targetModel = new SlotModel(this, target);
      sourceTable = newTable(sourceModel);
      targetTable = newTable(targetModel);      

      // This first status uses the display titles; SlotController later rewrites it using getName.
      String statusStr = "Link \"" + sourceTitle + "\" -> \"" + targetTitle + "\"";
      status = new BLabel(statusStr, BHalign.left);

            
      // source pane
      BEdgePane edge = new BEdgePane();      
      edge.setTop(new BBorderPane(sourceLabel, 0, 0, 5, 0));
      edge.setCenter(new BBorderPane(sourceTable, 
                                     BBorder.inset, 
                                     BInsets.make(0,0,0,0)));
      
      // target pane
      BEdgePane edge2 = new BEdgePane();      
      edge2.setTop(new BBorderPane(targetLabel, 0, 0, 5, 0));
      edge2.setCenter(new BBorderPane(targetTable, 
                                      BBorder.inset, 
                                      BInsets.make(0,0,0,0)));      

      // reverse button
      BButton revBtn = new BButton(reverse, false, true);  
      // The reverse button sits in a grid pane to the left of the target pane, between the two
      // tables.
      revBtn.setButtonStyle(BButtonStyle.toolBar);
      BGridPane gridPane = new BGridPane();
      gridPane.add(null, revBtn);     
      BEdgePane custom = new BEdgePane();
      custom.setLeft(gridPane);      
      custom.setCenter(edge2);
      
      // layout
      BSplitPane hpane = new BSplitPane();
      // The divider cannot be moved and has no width, so the two panes keep a fixed split.
      hpane.setMoveableDivider(false);
      hpane.setDividerPosition(47.0);
      hpane.setDividerWidth(0.0);
      hpane.setWidget1(edge);
      hpane.setWidget2(custom);      

      
      // setCenter and setBottom replace whatever a previous build installed.
      setCenter(hpane);
      setBottom(new BBorderPane(status, 5, 0, 5, 0));      
      
   }
   
  /**
   * Each table allows a single selection and gets a renderer, selection and controller that all
   * reach back to this pad; the header is hidden because the one column's name is empty.
   */
  private BTable newTable(SlotModel model)
  {
    BTable table = new BTable(model);    
    table.setOptionsButtonVisible(false);
    table.setMultipleSelection(false);
    table.setCellRenderer(new SlotRenderer(this));
    table.setSelection(new SlotSelection(this));
    table.setController(new SlotController(this));
    table.setHeaderVisible(false);
    return table;    
  }
     
   /**
    * Walks up the widget parents until it meets a BDialog and casts it to BOptionDialog, so the
    * pad must sit inside such a dialog, as openInDialog arranges.
    */
   private BOptionDialog getOptionDialog()
   {
      BWidget p = getParentWidget();
      while(!(p instanceof BDialog))
         p = p.getParentWidget();
      return (BOptionDialog)p;
   }
   
   public void computePreferredSize() { setPreferredSize(500, 380); }

   
   /**
    * Keeps only the names that pass the side's isValidSlotRow, in their given order; for names a,
    * b, c where b is hidden, the rows are a and c.
    */
   private SlotRow[] makeRows(IComponent c, String[] names)
   {
      java.util.ArrayList list = new java.util.ArrayList(names.length);
      for(int i=0; i<names.length; ++i)
      {
         if (c.isValidSlotRow(names[i]))
         {      
            list.add(new SlotRow(names[i], c));
         }
      }
      return (SlotRow[])list.toArray(new SlotRow[list.size()]);
   }
   
   /**
    * Actions and topics get fixed icons; a property uses the icon of its current value, and any
    * exception while making that image falls back to the object icon.
    */
   private static BImage getIcon(BComponent c, String slotName)
   {
      Slot slot = c.getSlot(slotName);
      if (slot.isAction()) return actionIcon;
      if (slot.isTopic()) return topicIcon;
      
      BImage image;
      try { image = BImage.make(c.get((Property)slot).getIcon()); }
      catch (Exception e) { image = objectIcon; }
      
      return image;
   }
   
   /**
    * Decides whether a slot may be listed: hidden slots never are, a property is refused when its
    * value is a component other than a BVector, a BLink or a BWsAnnotation, and every non-hidden
    * action or topic is accepted.
    */
   private static boolean isValidSlotRow(BComponent c, String slotName)
   {
      Slot slot = c.getSlot(slotName);
      
      // don't show hidden slots
      if (Flags.isHidden(c, slot)) return false;     
      
      // don't allow property linking to Components
      if (slot.isProperty())
      {
         BObject obj = c.get(slot.asProperty());
         if (obj.isComponent() && !(obj instanceof BVector)) return false;
         if (obj instanceof BLink) return false;
         if (obj instanceof BWsAnnotation) return false;
         return true;
      }
      
      // anything else goes for action/topic
      return true;
   }
   
   /**
    * Checks every target against every source, returning the first invalid LinkCheck the target
    * reports, and valid only when all pairs pass.
    */
   private static LinkCheck checkLink(BComponent[] from, BComponent[] to, String sourceSlot, String targetSlot)
   {
     for(int i=0; i<to.length; ++i)
     { 
       Slot toSlot   = to[i].getSlot(targetSlot);       
       for(int j=0; j<from.length; ++j)
       {
         Slot fromSlot = from[j].getSlot(sourceSlot);        
         // All checks share the one static BasicContext.
         LinkCheck linkCheck = to[i].checkLink(from[j], fromSlot, toSlot, context);                 
         if (!linkCheck.isValid()) return linkCheck;

         else if ((j > 0) && !toSlot.isAction() && !toSlot.isTopic() &&
                    toSlot.isProperty() && !Flags.isFanIn(to[i], toSlot))
         {
           // From the second source on (j > 0), a target property without the fan-in flag is
           // refused; for example, two sources into a plain property fail here on j = 1 even when
           // each single link would be valid.
           return LinkCheck.makeInvalid(lex.getText("linkpad.propNoFanIn"));
         }                 
       }     
     }
     return LinkCheck.makeValid();
   }
   
   /**
    * Event id 512 opens a bubble listing the components behind the label that fired, and id 505
    * closes it and repaints.
    */
   public void doLabelMouseEvent(BMouseEvent event)
   {
     if (event.getId() == 512)
     {
       BWidget widget = event.getWidget();
       // Any widget other than sourceLabel is taken as the target label.
       BComponent[] comps = (widget == sourceLabel ? source.getComponents() : target.getComponents());    
       
       double x = event.getX();
       double y = event.getY();
       double h = widget.getHeight();
       // Keeps the bubble below the label: with height 20 and y 5 the bubble goes to max(21, 21) =
       // 21; with y 10 it goes to 26.
       y = Math.max(h+1, y+16);
       StringBuffer result = new StringBuffer();
       for(int i=0; i<comps.length; ++i)
       {        
         result.append(comps[i].toPathString()).append(" (")
           .append(comps[i].getType()).append(")\n");
         // The check runs after appending, so at most 52 path lines are written, indices 0 to 51,
         // followed by an ellipsis once index 51 is reached.
         if (i > 50) { result.append("..."); break;}
       }                     
       UiEnv.get().openBubbleHelp(widget, x, y, result.toString());   
     }
     else if (event.getId() == 505)
     {
       UiEnv.get().closeBubbleHelp();
       this.repaint();
     }
   }
   
   /**
    * After a Reverse these return the swapped sides, so the source array is what was first passed
    * as the target.
    */
   public BComponent[] getSourceArray() { return source.getComponents(); } 
   
   public BComponent[] getTargetArray() { return target.getComponents(); }

   /////////////////////////////////////////////////////////////////
   // SlotInfo
   /////////////////////////////////////////////////////////////////

   private static class SlotInfo
   {
      /**
       * Records a slot's name and kind so slots of different components can be compared by value.
       */
      SlotInfo(Slot slot)
      {
         slotName = slot.getName();
         isProperty = slot.isProperty();
         isAction = slot.isAction();   
      }
      
      boolean isValidMatch(Slot slot)
      {
         // A match needs the same name and the same property and action flags; a topic has both
         // false, so a topic only matches another non-property, non-action slot, and a property
         // named x does not match an action named x.
         return slotName.equals(slot.getName()) && isProperty == slot.isProperty() && isAction == slot.isAction();
      }
  
      String slotName;
      boolean isProperty;
      boolean isAction;
   }
   
   /////////////////////////////////////////////////////////////////
   // IComponent
   /////////////////////////////////////////////////////////////////

   private interface IComponent
   {
      /**
       * IComponent hides whether a side is one component or many: the pad, models and rows ask it
       * for names, icons, slots and link checks without knowing which.
       */
      String getName(); 
      String getDisplayName();
      String getDisplayName(String slotName);
      String[] getSlotNamesArray();
      boolean isValidSlotRow(String slotName); // same as BLinkPad.isValidSlotRow
      BImage getIcon(String slotName);
      Slot getDefaultSlot(String slotName);
      /**
       * Called on the target side, with from as the source side.
       */
      LinkCheck checkLink(IComponent from, String sourceSlot, String targetSlot);
      BComponent[] getComponents();              
   }

   /////////////////////////////////////////////////////////////////
   // SingleComponent
   /////////////////////////////////////////////////////////////////

   private static class SingleComponent implements IComponent
   {
      /**
       * Wraps one component; every query goes straight to it.
       */
      SingleComponent(BComponent comp) { this.comp = comp; }      
      
      public BComponent[] getComponents()
      {
         // Returns a new one-element array on each call.
         return new BComponent[] { comp };
      }         
      
      public String getName()
      {
         return comp.getName();
      }
   
      public String getDisplayName()
      {
         return comp.getDisplayName(null);
      }
     
      public String getDisplayName(String slotName)
      {
         Slot slot = comp.getSlot(slotName);
         return comp.getDisplayName(slot, null);         
      }
      
      public String[] getSlotNamesArray()
      {
         // Lists every slot, hidden ones included; makeRows filters them through isValidSlotRow.
         Slot[] slots = comp.getSlotsArray();
         String[] s = new String[slots.length];
         for(int i=0; i<s.length; ++i) s[i] = slots[i].getName();
         return s;
      }
      
      public LinkCheck checkLink(IComponent from, String sourceSlot, String targetSlot)
      {
        return BLinkPad.checkLink(from.getComponents(), getComponents(), sourceSlot, targetSlot);
      }
      
      public boolean isValidSlotRow(String slotName)
      {
         return BLinkPad.isValidSlotRow(comp, slotName);         
      }      
      
      public BImage getIcon(String slotName)
      {
         return BLinkPad.getIcon(comp, slotName);
      }      

      public Slot getDefaultSlot(String slotName)
      {
         return comp.getSlot(slotName);
      }
      
      BComponent comp;
   }

   /////////////////////////////////////////////////////////////////
   // MultiComponent 
   /////////////////////////////////////////////////////////////////

   private static class MultiComponent implements IComponent
   {
      /**
       * Builds the shared slot list: all non-hidden slots of the first component, then, for each
       * later component, drops every entry that component has no matching slot for. Hidden flags
       * are checked here only on the first component; makeRows later applies isValidSlotRow to
       * every component.
       */
      MultiComponent(BComponent[] c)
      {
         comps = c;
         // The SlotInfo class is looked up once and cached in the static slotInfoClass field.
         Array slots = new Array(slotInfoClass == null ? slotInfoClass = classForName("com.tridium.workbench.util.BLinkPad$SlotInfo") : slotInfoClass);
         for(int i=0; i<c.length; ++i)
         {
            if (i == 0)
            {               
               Slot[] slotArray = c[i].getSlotsArray();
               for(int j=0; j<slotArray.length; ++j)
               {
                 if (!Flags.isHidden(c[i], slotArray[j]))
                   slots.add(new SlotInfo(slotArray[j]));
               }            
            }
            else
            {
               // keep only the slots that every component shares
               ListIterator it = slots.copy().iterator();
               // Iterating over a copy lets slots.remove run inside the loop; for example, with
               // first-component slots a and b and a second component having only a, b is removed
               // while a stays.
               while(it.hasNext())
               {
                  SlotInfo info = (SlotInfo)it.next();
                  boolean foundIt = false;                  
                  Slot[] slotArray = c[i].getSlotsArray();
                  for(int j=0; j<slotArray.length; ++j) 
                  {
                    if (info.isValidMatch(slotArray[j])) { foundIt = true; break; }
                  }                                    
                  if (!foundIt) slots.remove(info);
               }            
            }
         }         
         // trim yields an array of the element class given to the Array, so the cast to SlotInfo[]
         // holds.
         slotInfos = (SlotInfo[])slots.trim();
      }
      
      public BComponent[] getComponents()
      {
         return comps;
      }         

      /**
       * Names the group after its first component plus the count, such as "Ramp (3)";
       * getDisplayName adds a trailing ellipsis to the same form.
       */
      public String getName()
      {
         StringBuffer string = new StringBuffer();
         string.append(comps[0].getName());
         string.append(" (").append(comps.length).append(")");
         return string.toString();
      }
   
      public String getDisplayName()
      {
         StringBuffer string = new StringBuffer();
         string.append(comps[0].getDisplayName(null));
         string.append(" (").append(comps.length).append(")...");
         return string.toString();
      }
      
      public String getDisplayName(Slot slot)
      {
         slot = comps[0].getSlot(slot.getName());
         return comps[0].getDisplayName(slot, null);
      }
      
      /**
       * Checks against every component of this group as targets.
       */
      public LinkCheck checkLink(IComponent from, String sourceSlot, String targetSlot)
      {
         return BLinkPad.checkLink(from.getComponents(), comps, sourceSlot, targetSlot);                           
      }

      /**
       * The first component stands for the group when giving a slot, its display name and its
       * icon.
       */
      public Slot getDefaultSlot(String slotName)
      {
         return comps[0].getSlot(slotName);
      }
      
      public String getDisplayName(String slotName)
      {
         Slot slot = comps[0].getSlot(slotName);
         return comps[0].getDisplayName(slot, null);
      }
      
      public BImage getIcon(String slotName)
      {
         return BLinkPad.getIcon(comps[0], slotName);
      }      
      
      public String[] getSlotNamesArray()
      {
         String[] s = new String[slotInfos.length];
         for(int i=0; i<slotInfos.length; ++i)
            s[i] = slotInfos[i].slotName;

         return s;
      }
      
      /**
       * A slot is listed only if it is valid on every component; one hidden or refused occurrence
       * drops the row.
       */
      public boolean isValidSlotRow(String slotName)
      {   
        for(int i=0; i<comps.length; ++i)
          if (!BLinkPad.isValidSlotRow(comps[i], slotName)) return false;

        return true;
      }
      
      private SlotInfo[] slotInfos;
      private BComponent[] comps;
   }   
   
   static class Reverse extends Command
   {
      /**
       * The pad is also the command's owner widget.
       */
      Reverse(BLinkPad pad, BWidget owner) 
      { 
        super(owner, UiLexicon.bajaui().module, "linking.reverse"); 
        this.pad = pad; 
      }
      
      private final BLinkPad pad;
      
      public CommandArtifact doInvoke()
      {
         // Swaps the sides before build, which rebuilds labels, models and tables from them.
         IComponent temp = pad.source;
         pad.source = pad.target;
         pad.target = temp;
         
         // Rows are read before build because build replaces both tables.
         int srcRow = pad.sourceTable.getSelection().getRow();
         int tgtRow = pad.targetTable.getSelection().getRow();
        
         pad.build();
         
         // Selections are restored crosswise by row index: a source row 2 becomes target row 2 in
         // the new tables, and a row of -1 restores nothing.
         if (srcRow != -1)
           pad.targetTable.getSelection().select(srcRow);

         if (tgtRow != -1)
           pad.sourceTable.getSelection().select(tgtRow);
         
         return null;
      }
   }
     
   /**
    * One-column table model over the SlotRows of one side; the rows are fixed at construction,
    * while their enabled and link state is changed by the update methods.
    */
   static class SlotModel
     extends TableModel
   {
     public SlotModel(BLinkPad pad, IComponent c)
     {
       this.pad = pad;
       component = c;
       slots = pad.makeRows(c, c.getSlotNamesArray());
     }
     public int getRowCount()
     {
       return slots.length;
     }

     public int getColumnCount()
     {
       return 1;
     }

     public String getColumnName(int column)
     {
       return "";
     }

     /**
      * The cell value is the SlotRow itself, which SlotRenderer reads for text, colour and slot
      * bar.
      */
     public Object getValueAt(int row, int column)
     {
       return slots[row];
     }

     public Object getSubject(int row)
     {
       return slots[row];
     }

     public BImage getRowIcon(int row) 
     {
       BImage icon = slots[row].icon;
       // Rows whose link check failed show the disabled form of their icon.
       return slots[row].enabled ? icon : icon.getDisabledImage(); 
     }
     
     /**
      * Used on the target model when a source row is selected: each target row is checked as the
      * end of a link from that source slot, disabled if invalid, and deselected if it was
      * selected.
      */
     public void updateStateFrom(IComponent oldComp, String oldSlotName)
     {
       for(int i=0; i<slots.length; ++i)
       {
         slots[i].link = component.checkLink(oldComp, oldSlotName, slots[i].slotName);
         slots[i].enabled = slots[i].link.isValid();
         if (!slots[i].link.isValid() && this.getSelection().isSelected(i))  
           this.getSelection().deselect(i);                    
       }
     }

     /**
      * Used on the source model when a target row is selected: each source row is checked as the
      * start of a link into that target slot, with the same disabling and deselecting.
      */
     public void updateStateTo(IComponent newComp, String newSlotName)
     {
       for(int i=0; i<slots.length; ++i)
       {
         slots[i].link = newComp.checkLink(component, slots[i].slotName, newSlotName);
         slots[i].enabled = slots[i].link.isValid();
         if (!slots[i].link.isValid() && this.getSelection().isSelected(i))  
           this.getSelection().deselect(i);         
       }
     }
     /**
      * Used when the other table loses its selection, making every row enabled and valid again.
      */
     public void resetState()
     {
       for(int i=0; i<slots.length; ++i)
       {
         slots[i].enabled = true;
         slots[i].link = LinkCheck.makeValid();
       }
     }
        
     SlotRow slots[];
     IComponent component;
     private final BLinkPad pad;
   }

   // slot controller
   static class SlotController extends TableController
   {
     /**
      * Turns clicks into selection changes and keeps the pad's status line in step with hovering
      * and selection.
      */
     SlotController(BLinkPad pad)
     {
       this.pad = pad;
     }
    
     /**
      * Focus gain is ignored.
      */
     public void focusGained(BFocusEvent event) {}
     
     protected void cellPressed(BMouseEvent event, int row, int col)
     {       
       // A double click confirms the dialog through the OK button, but only while OK is enabled,
       // so it has no effect before both sides are selected.
       if (event.getClickCount() == 2)
       {
         BButton okBtn = pad.getOptionDialog().getOkButton();        
         if (okBtn.isEnabled()) okBtn.invokeAction();         
         return;
       }
       
       final SlotModel model = (SlotModel)this.getModel();
       // A single click toggles the row; a disabled row, one whose link check failed, cannot be
       // selected.
       if (getSelection().isSelected(row)) getSelection().deselect(row);
       else
       {
         if (model.slots[row].link.isValid())
         {
           getSelection().deselectAll();
           getSelection().select(row);
         }
       }
       // Refreshes the status line for the new selection state.
       cellEntered(event, row, col);                
     }
     
     /**
      * Writes a status line describing the link the user is forming, from the two selections and
      * the hovered row.
      */
     protected void cellEntered(BMouseEvent event, int row, int col)
     {
       int sourceSel = pad.sourceModel.getSelection().getRow();
       int targetSel = pad.targetModel.getSelection().getRow(); 
       
       // source labels (current and selected)       
       String sourceName = pad.source.getName();
       // row belongs to whichever table fired the event, so both hover names are guarded by their
       // own table's length and may be blank.
       String sourceHover = (row < pad.sourceModel.slots.length ? pad.sourceModel.slots[row].slotName : "");
       String sourceSel2 = (sourceSel == -1 ? "" : pad.sourceModel.slots[sourceSel].slotName);

       // target labels (current and selected) 
       String targetName = pad.target.getName();
       String targetHover = (row < pad.targetModel.slots.length ? pad.targetModel.slots[row].slotName : "");
       String targetSel2 = (targetSel == -1 ? "" : pad.targetModel.slots[targetSel].slotName);
       
       // With both sides selected the status shows the full link whatever is hovered.
       if ((sourceSel != -1) && (targetSel != -1))
       {
         String linkMsg = "Link " + sourceName + "." + sourceSel2 + " -> " + targetName + "."  + targetSel2;
         pad.status.setText(linkMsg);
       }                
       else if (sourceSel != -1)
       {
         String line2 = sourceName + "." + sourceSel2;
         
         // With only a source selected, hovering the source table shows "?" for the target;
         // hovering a target row shows its name, or "Invalid: " with the reason, as in "Link
         // Ramp.out -> Add.in1".
         String line3 = (this.getModel() == pad.sourceModel ? "?" :
           
           (pad.targetModel.slots[row].link.isValid() ? 
           targetName + "." + targetHover :  "Invalid: " 
           + pad.targetModel.slots[row].link.getInvalidReason()));
         
         String str = "Link " + line2 + " -> " + line3;
         pad.status.setText(str);         
       }
       else if (targetSel != -1)
       {
         String line2 = (this.getModel() == pad.targetModel ? "?" :
           (pad.sourceModel.slots[row].link.isValid() ?  
           sourceName+ "." + sourceHover :   "Invalid: " 
           + pad.sourceModel.slots[row].link.getInvalidReason()));
         
         String line3 = targetName + "." + targetSel2;
         
         String str = "Link " + line2 + " -> " + line3;
         pad.status.setText(str);
       }
       else
       {
         // With nothing selected, the hovered row fills its own side and the other side shows "?".
         String str = (this.getModel() == pad.sourceModel ? 
           "Link " + sourceName + "." + sourceHover + " -> ?" : 
           "Link ? -> " + targetName +  "." + targetHover);
         
         pad.status.setText(str);
       }                 
     }

     /**
      * On leaving a cell, the status reflects the selections alone, and is cleared when neither
      * side has one.
      */
     protected void cellExited(BMouseEvent event, int row, int col)
     {
       int sourceSel = pad.sourceModel.getSelection().getRow();
       int targetSel = pad.targetModel.getSelection().getRow(); 
       
       // source labels (current and selected)
       String sourceName = pad.source.getName();       
       String sourceSel2 = (sourceSel == -1 ? "" : pad.sourceModel.slots[sourceSel].slotName);

       // target labels (current and selected) 
       String targetName = pad.target.getName();       
       String targetSel2 = (targetSel == -1 ? "" : pad.targetModel.slots[targetSel].slotName);
       
       if ((sourceSel != -1) && (targetSel != -1))
       {
         String linkMsg =  "Link " + sourceName + "." + sourceSel2 + " -> " + targetName + "."  + targetSel2;
         pad.status.setText(linkMsg);
       }                
       else if (sourceSel != -1)
       {
         String str = "Link " + sourceName + "." + sourceSel2 +  " -> ?";
         pad.status.setText(str);         
       }
       else if (targetSel != -1)
       {
         String str = "Link ? -> " + targetName  + "." + targetSel2;
         pad.status.setText(str);
       }
       else
       {
         pad.status.setText("");
       }                 
     }
     
     private final BLinkPad pad;     
   }
   
   /**
    * Keeps the two tables consistent: a change in one side's selection rechecks or resets the
    * other side's rows and updates the OK button.
    */
   static class SlotSelection extends TableSelection
   {
     SlotSelection(BLinkPad pad)
     {
       this.pad = pad;
     }

     public void updateTable()
     {
       // The base update runs first so getRow reflects the new selection.
       super.updateTable();
       int row = getRow();
       // The model tells which side changed; anything other than the source model is treated as
       // the target side.
       if (this.getModel() == pad.sourceModel)
       {
         if (row == -1)   pad.targetModel.resetState();
           
         else
         {
           IComponent srcComp = pad.sourceModel.component;
           final String oldSlotName = pad.sourceModel.slots[row].slotName;
           pad.targetModel.updateStateFrom(pad.sourceModel.component, oldSlotName);
         }
         pad.targetTable.repaint();
       }
       else
       {
         if (row == -1)   pad.sourceModel.resetState();
           
         else
         {
           final IComponent tgtComp = pad.targetModel.component;
           final String newSlotName = pad.targetModel.slots[row].slotName;
           pad.sourceModel.updateStateTo(pad.targetModel.component, newSlotName);
         }
         
         pad.sourceTable.repaint();             
       }
       // OK is enabled only while both models have a selected row.
       boolean enabled = (pad.sourceModel.getSelection().getRow() != -1);
       enabled = enabled && (pad.targetModel.getSelection().getRow() != -1);
       
       pad.getOptionDialog().getOkButton().setEnabled(enabled);          
     }
     
     private final BLinkPad pad;

   }
   
   // slot renderer
   static class SlotRenderer
     extends TableCellRenderer
   {
     /**
      * Draws each slot as its display name over a slot bar, greyed when its link check failed.
      */
     SlotRenderer(BLinkPad pad) { this.pad = pad; }
     
     public String getCellText(TableCellRenderer.Cell cell)
     {
       return ((SlotRow)cell.value).displayName;
     }

     public BBrush getForeground(TableCellRenderer.Cell cell)
     {
       // Disabled rows are gray and enabled ones black; selected rows use the same colour.
       return ((SlotRow)cell.value).enabled ?
         BColor.black.toBrush() : BColor.gray.toBrush();
     }

     public BBrush getSelectionForeground(TableCellRenderer.Cell cell)
     {
       return getForeground(cell);
     }

     public BBrush getSelectionBackground(TableCellRenderer.Cell cell)
     {
       // No selection background is returned; paintCell marks a selected row with a red outline.
       return null;
     }

     public void paintCell(Graphics g, TableCellRenderer.Cell cell)
     {
       SlotRow slotRow = (SlotRow)cell.value;
       if (slotRow.enabled)
       {
         // The bar width is a twelfth of the cell plus one, so a 240-wide cell gets a 21-wide bar;
         // disabled rows get no bar.
         double slotWidth = cell.width / 12 + 1;
         BImage slotBar = SlotBarUtil.getSlotBar(getTable(),
           slotRow.defaultSlot, (int)slotWidth);
         g.drawImage(slotBar, 0, 0);
       }
       // The base renderer draws the text after the bar so it stays on top.
       super.paintCell(g, cell);

       if (this.getSelection().isSelected(cell.row))
       {
         g.setBrush(BColor.red);
         // The outline is drawn 3 narrower and 2 shorter than the cell.
         double w = cell.width - 3; 
         double h = cell.height - 2;
         g.strokeRect(0, 0, w, h);
       }
     }
     private final BLinkPad pad;
   }   
   
   class SlotRow
   {
     /**
      * Reads display name, icon and slot from the owning side once, at construction; enabled and
      * link start valid until SlotModel updates them.
      */
     public SlotRow(String name, IComponent owner)
     {
       slotName = name;
       displayName = owner.getDisplayName(name);
       icon = owner.getIcon(name); 
       defaultSlot = owner.getDefaultSlot(name);
     }
                 
     Slot defaultSlot;
     String slotName;
     String displayName;
     BImage icon;
     boolean enabled = true;
     LinkCheck link = LinkCheck.makeValid();     
   }   

    
  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
   * checked exception handling.
   */
  static Class classForName(String className)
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
   
  
   /**
    * Created anew by each build call; SlotController and SlotSelection read them through the pad.
    */
   private BTable sourceTable, targetTable;
   private SlotModel sourceModel, targetModel;
   private BLabel sourceLabel, targetLabel, status;
   /**
    * Initialized before the constructor body runs, so build always has the command for its button.
    */
   private Command reverse = new Reverse(this, this);
   
   private static BImage actionIcon = BImage.make("module://icons/x16/action.png");
   private static BImage topicIcon = BImage.make("module://icons/x16/topic.png");
   private static BImage objectIcon = BImage.make("module://icons/x16/object.png");
   /**
    * Context shared by every checkLink call.
    */
   private static Context context = new BasicContext();
   /**
    * Set the first time a MultiComponent is built and reused afterwards.
    */
   static Class slotInfoClass;
   /**
    * Supplies the fan-in message used by checkLink.
    */
   private static final Lexicon lex = Lexicon.make(BLinkPad.class); 
}
