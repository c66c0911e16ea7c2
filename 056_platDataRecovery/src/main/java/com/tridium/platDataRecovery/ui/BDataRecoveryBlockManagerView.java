/*
 * Shows a read-only workbench view of a block manager's storage: a status line, a bar of used,
 * overhead and free space against the maximum capacity, and a byte count for each. doLoadValue
 * builds the widgets, reads the space figures through the component space's fw call with
 * "reflect:getSpaceRemote" and registers for the manager's events. handleComponentEvent then
 * refreshes the bar and labels when maxCapacity or currentManagerStatus changes or the
 * sizesUpdated topic fires. The widget fields are shared by loading and event handling and are
 * cleared on deactivation or detach, so each event path checks them for null first.
 */
package com.tridium.platDataRecovery.ui;

import com.tridium.platDataRecovery.block.BDataRecoveryBlockManager;
import com.tridium.platDataRecovery.block.BDataRecoveryBlockManagerStatus;
import com.tridium.ui.theme.Theme;
import com.tridium.util.ObjectUtil;

import javax.baja.gx.BFont;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Displays the status and usage of the Data Recovery Block Manager.
 */

public class BDataRecoveryBlockManagerView
  extends BWbComponentView
  implements BWbComponentView.Attachable

{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryBlockManagerView.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BDataRecoveryBlockManagerView()
  {
    // Automatic registration is off; doLoadValue registers explicitly for the loaded manager after
    // its widgets are created.
    autoRegisterForComponentEvents = false;
  }

//////////////////////////////////////////////////////////////////////
// Reset
//////////////////////////////////////////////////////////////////////
  
  public void deactivated()
  {
    // Dropping the widget references makes the null checks in handleComponentEvent skip updates
    // for events that arrive after deactivation.
    super.deactivated();
    this.usedLabel = null;
    this.freeLabel = null;
    this.overheadLabel = null;
    this.statusLabel = null;
    this.capacityLabel = null;
    this.myBar = null;
  }

//////////////////////////////////////////////////////////////////////
// Save/Load
//////////////////////////////////////////////////////////////////////
  
  /**
   * Called to load the GUI representation from the provided
   * component instance.
   */
  protected final void doLoadValue(BObject component, Context cx) throws Exception
  {
    BDataRecoveryBlockManager manager = (BDataRecoveryBlockManager)component;
    // The manager is leased for Integer.MAX_VALUE before its values and remote space figures are
    // read.
    manager.lease(Integer.MAX_VALUE);
    // The bar is sized from maxCapacity at load; later capacity changes reach it through
    // handleComponentEvent.
    myBar = new BDataRecoveryStorageBar(manager.getMaxCapacity());
    myBar.setFreeBarBrush(BDataRecoveryServiceEditor.freeBrush);
    myBar.setUsedBarBrush(BDataRecoveryServiceEditor.usedBrush);
    myBar.setOverheadBarBrush(BDataRecoveryServiceEditor.overheadBrush);
    // Query the remote manager for its space usage
    BVector v = (BVector)manager.getComponentSpace().fw(109, manager, "reflect:getSpaceRemote", null, null);
    // The reply must hold BInteger values under freespace, usedspace and overheadspace; a missing
    // entry or a value of another type makes the load throw.
    int free = ((BInteger)v.get("freespace")).getInt();
    int used = ((BInteger)v.get("usedspace")).getInt();
    int overhead = ((BInteger)v.get("overheadspace")).getInt();
    myBar.setFreeValue(free);    
    myBar.setUsedValue(used);    
    myBar.setOverheadValue(overhead);
    
    BGridPane upperText = new BGridPane();
    upperText.setColumnCount(2);
    // statusLabel is assigned inside the call, so the field and the widget placed in the grid are
    // the same object, and its text is set right after.
    addLabelWidgetPair(upperText, text("status"), left(statusLabel = new BLabel()), true);
    statusLabel.setText(manager.getCurrentManagerStatus().toString(cx));
    
    BGridPane lowerText = new BGridPane();
    // Eight columns hold four label and value pairs on a single row: capacity, used, overhead and
    // free.
    lowerText.setColumnCount(8);
    
    addLabelWidgetPair(lowerText, text("capacity"), left(capacityLabel = new BLabel()), true);
    // At load the capacity text always ends in " B"; the maxCapacity event path takes its suffix
    // from the slot's units facet instead.
    capacityLabel.setText(String.valueOf(manager.getMaxCapacity())+" B");
    
    addLabelWidgetPair(lowerText, text("used"), left(usedLabel = new BLabel()), true);
    usedLabel.setText(String.valueOf(used) + " B");
    
    addLabelWidgetPair(lowerText, text("overhead"), left(overheadLabel = new BLabel()), true);
    overheadLabel.setText(String.valueOf(overhead) + " B");
    
    addLabelWidgetPair(lowerText, text("free"), left(freeLabel = new BLabel()), true);
    freeLabel.setText(String.valueOf(free) + " B");
    
    BGridPane table = new BGridPane();
    table.setColumnCount(1);
    table.setRowGap(5);
    table.add("uppertext", upperText);
    table.add("bar", left(myBar));
    table.add("lowertext", lowerText);
    
    // Register for component events
    registerForComponentEvents(manager, Integer.MAX_VALUE);
    
    setContent(new BBorderPane(left(table)));
  }
  
  /**
   * Called to write any changes from the GUI
   * representation to the provided component instance.
   */
  protected final BObject doSaveValue(BObject component, Context cx) throws Exception
  {
    BDataRecoveryBlockManager manager = (BDataRecoveryBlockManager)component;
    // The view edits nothing, so saving returns the same manager unchanged.
    return manager;
  }
  
////////////////////////////////////////////////////////////////
// Set read-only default views
////////////////////////////////////////////////////////////////
  
  public final void doSetReadonly(boolean readonly)
  {
  }
  
////////////////////////////////////////////////////////////////
// BWbComponentView.Attachable
////////////////////////////////////////////////////////////////
  
  /**
   * Invoked when this editor's BWbView is first attached to
   * the view framework.
   */
  public void attached(BWbComponentView vw)
  {
  }
  
  /**
   * Invoked when this editor's BWbView is detached
   * from the view framework.
   */
  public void detached(BWbComponentView vw)
  {
    this.usedLabel = null;
    this.freeLabel = null;
    this.overheadLabel = null;
    this.statusLabel = null;
    this.capacityLabel = null;
    this.myBar = null;
  }
  
////////////////////////////////////////////////////////////////
// BWbComponentView
////////////////////////////////////////////////////////////////
  
  /**
   * Called when the component handled by this view signals a change
   * in status.
   */
  public final void handleComponentEvent(BComponentEvent event)
  {
    try
    {
      // Events from any component other than the manager this view holds are ignored, and if
      // saveValue throws, the event is dropped as well.
      if (event.getSourceComponent() != (BDataRecoveryBlockManager)saveValue()) return;
    }
    catch (Exception ex)
    {
      return;
    }
    
    if (event.getSlot().isProperty())
    {
      if(event.getSourceComponent() instanceof BDataRecoveryBlockManager)
      {
        BDataRecoveryBlockManager component = (BDataRecoveryBlockManager)event.getSourceComponent();
        Property property = event.getSlot().asProperty();
        BValue value = component.get(property);
        
        if (property == BDataRecoveryBlockManager.maxCapacity)
        {
          if (myBar != null) myBar.setStorageSize(((BInteger)value).getInt());
          // Update the label
          if (capacityLabel != null)
          {
            BUnit facet = (BUnit) component.getSlotFacets(BDataRecoveryBlockManager.maxCapacity).getFacet("units");
            // A missing or null units facet gives no suffix, otherwise a space and the unit
            // symbol; for example, 4096 with the symbol "B" shows "4096 B".
            String units = (facet == null || facet.isNull())? "" : " " + facet.getSymbol();
            capacityLabel.setText(String.valueOf(((BInteger)value).getInt()) + units);
          }
        }
        else if (property == BDataRecoveryBlockManager.currentManagerStatus)
        {
          if (myBar != null)
          {
            // Only the flushing status puts the bar into flushing mode; every other status clears
            // it.
            if ((BDataRecoveryBlockManagerStatus)value == BDataRecoveryBlockManagerStatus.flushing)
            {
              myBar.setFlushing(true);
            }
            else
            {
              myBar.setFlushing(false);
            }
          }
          if (statusLabel != null)
          {
            // The status text is rendered with the view's current context, whereas the load path
            // uses the context it was given.
            statusLabel.setText(((BDataRecoveryBlockManagerStatus)value).toString(getCurrentContext()));
          }
        }
      }
      else
      {
        super.handleComponentEvent(event);
      }
    }
    else if (event.getSlot().isTopic())
    {
      if(event.getSourceComponent() instanceof BDataRecoveryBlockManager)
      {
        Topic t = event.getSlot().asTopic();
        // On this topic the sizes are read again with the same remote call used at load, not taken
        // from the event.
        if (t == BDataRecoveryBlockManager.sizesUpdated)
        {
          BDataRecoveryBlockManager component = (BDataRecoveryBlockManager)event.getSourceComponent();
          BVector v = (BVector)component.getComponentSpace().fw(109, event.getSourceComponent(), "reflect:getSpaceRemote", null, null);
          int free = ((BInteger)v.get("freespace")).getInt();
          int used = ((BInteger)v.get("usedspace")).getInt();
          int overhead = ((BInteger)v.get("overheadspace")).getInt();
          if(myBar != null) 
          {
            myBar.setFreeValue(free);    
            myBar.setUsedValue(used);    
            myBar.setOverheadValue(overhead);
          }
          // The capacity label is left alone here and changes only on maxCapacity property events.
          if (freeLabel != null) freeLabel.setText(String.valueOf(free) + " B");
          if (usedLabel != null) usedLabel.setText(String.valueOf(used) + " B");
          
          if (overheadLabel != null) overheadLabel.setText(String.valueOf(overhead) + " B");
        }
        else
        {
          super.handleComponentEvent(event);
        }
      }
      else
      {
        super.handleComponentEvent(event);
      }
    }
    else
    {
      // Events that are neither property nor topic changes go to the superclass unchanged.
      super.handleComponentEvent(event);
    }
  }
  
////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////
  
  private static final String text(String subkey)
  {
    final StringBuffer key = new StringBuffer();
    key.append("DataRecoveryService").append(".").append(subkey);
    // The lookup key is "DataRecoveryService." plus the subkey, so "status" reads
    // DataRecoveryService.status from the platDataRecovery lexicon.
    return lex.getText(key.toString());
  }
  
  private static final void addLabelWidgetPair(BGridPane ui, String labelText, BWidget widget, boolean isEdit)
  {
    String trimmedLabel = labelText.trim();
    String truncatedLabel = trimmedLabel;
    // A slot name takes at most the first 10 characters of the trimmed label; for example,
    // "Overhead Space" becomes "Overhead S" before escaping and uniquing against slots already in
    // the grid.
    if (trimmedLabel.length() > 10)
    {
      truncatedLabel = trimmedLabel.substring(0, 10);
    }
    final String uniqueName = ObjectUtil.generateUniqueName(SlotPath.escape(truncatedLabel.toString()), new NameContainer(ui));

    // isEdit is passed as makeLabel's bold flag, so true gives a bold label, and every caller here
    // passes true.
    final BLabel label = makeLabel(labelText, isEdit);
    ui.add(uniqueName, label);
    
    // The value widget is added without a name, so it follows its label in the grid's column
    // order.
    ui.add(null, widget);      
  }

  /**
   * Adapts a BComplex to ObjectUtil's uniqueness check: a name counts as taken when the complex
   * already has a slot with that name.
   */
  private static final class NameContainer implements ObjectUtil.NameContainer
  {
    public final boolean contains(String x)
    {
      return complex.getSlot(x) != null;
    }

    public NameContainer(BComplex c)
    {
      clearFields();
      complex = c;
    }

    private final void clearFields()
    {
      complex = null;
    }
    
    BComplex complex;
  }
  
  /**
   * Creates a new label
   *
   * @param text         Text displayed on label
   * @param isBold       Determines if the text should be displayed in bold
   */
  public static final BLabel makeLabel(String text, boolean isBold)
  {
    return makeLabel(text, isBold, BHalign.left);
  }
    
  /**
   * Creates a new label
   *
   * @param text         Text displayed on label
   * @param isBold       Determines if the text should be displayed in bold
   * @param hAlignment   Horizontal alignment of the text
   */  
  public static final BLabel makeLabel(String text, boolean isBold, BHalign hAlignment)
  {
    // A null text becomes an empty label instead of being passed on.
    final BLabel ret = new BLabel((text == null) ? "" : text, hAlignment);
    if (isBold) ret.setFont(BOLD_TEXT_FONT);
    return ret;
  }  

  /**
   * Wrap a widget in a GridPane and left-justify it
   *
   * @param ret          Widget to left-justify
   */
  private static final BWidget left(BWidget ret)
  {
    // A one-column grid aligned left keeps the wrapped widget at its own size against the left
    // edge rather than centred.
    final BGridPane ui = new BGridPane(1);
    ui.setHalign(BHalign.left);
    ui.setColumnAlign(BHalign.left);
    ui.add(null, ret);
    return ui;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BLabel usedLabel;
  BLabel freeLabel;
  BLabel overheadLabel;
  BLabel statusLabel;
  BLabel capacityLabel;
  BDataRecoveryStorageBar myBar;
  
  /**
   * The bold font is read from the theme once, when the class loads.
   */
  private static final BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();
  private static final Lexicon lex = Lexicon.make("platDataRecovery");
}
