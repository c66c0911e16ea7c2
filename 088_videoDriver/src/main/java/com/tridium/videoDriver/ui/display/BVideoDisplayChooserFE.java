package com.tridium.videoDriver.ui.display;

import com.tridium.videoDriver.BIVideoDeviceSystem;
import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;
import com.tridium.videoDriver.display.BVideoDisplayChooser;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextDropDown;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BVideoDisplayChooserFE extends BWbFieldEditor
{

  @Override
  public javax.baja.sys.Type getType() { return TYPE; }

  protected void doSetReadonly(boolean readonly)
  {
    // The text is never hand-editable, so saveDisplay can only match a text that came from the
    // list.
    field.getEditor().setEditable(false);
    field.setDropDownEnabled(!readonly);
  }
  
  protected void doLoadValue(BObject value, Context cx)
  {
    //gather loading data
    BVideoDisplayChooser c = (BVideoDisplayChooser) value;
    BOrd videoDisplayOrd = c.getVideoDisplayOrd();
    BOrd videoSystemOrd  = c.getVideoSystemOrd();
    
    // With no video system ord the editor stays empty and items stays null.
    if (videoSystemOrd.isNull()) return;
    BComponent videoSystem = (BComponent)videoSystemOrd.get();    

    //gather field components    
    BObject disp = null;
    // A display ord that fails to resolve is treated like no display, so the list still loads.
    try
    {
      disp = videoDisplayOrd.get();
    }
    catch(Exception ex) { disp = null; }

    if (disp == null || !(disp instanceof BIVideoDisplay))
      loadDisplay(c, null, videoSystem);
    else
      loadDisplay(c, (BIVideoDisplay) disp, videoSystem);
  }

  /**
   * Returns the text of the display which is what's shown
   * in the drop down list of display selections.
   */
  static public String getDropDownText(BIVideoDisplay disp)
  {
    // The drop-down text is the display's path with the display ext's path stripped, e.g.
    // "/Sys/DispExt/Mon1" under "/Sys/DispExt" gives "/Mon1".
    SlotPath displayPath = disp.getSlotPath();
    SlotPath parentPath  = disp.getDisplayDeviceExt().getSlotPath();

    String strParent = parentPath.toDisplayString();
    String strDisplay = displayPath.toDisplayString();

    // Any display outside its own ext's path throws instead of producing a bad label.
    if (strDisplay.startsWith(strParent))
      return strDisplay.substring(strParent.length());
    else
      throw new IllegalStateException(
        "Video display slot path does not begin with display ext slotpath. "+disp);
  }
  
  /**
   * Looks up the chosen text among the loaded items; with no items or no match the chooser comes
   * back unchanged.
   */
  public BVideoDisplayChooser saveDisplay(BVideoDisplayChooser c)
  {
    String str = field.getText();
    if (items==null) return c;

    //compare each item's display to the chosen display...if same return ord    
    for(int i=0; i<items.length; i++)
      if ( items[i].displayText.equals(str) )
      {
        // The first item whose text matches wins, so two displays with the same text resolve to
        // the earlier one.
        c.setVideoDisplayOrd(items[i].videoDisplayOrd);  return c;
      }
    return c;
  }
  protected BObject doSaveValue(BObject value, Context ctx)
  {
    return saveDisplay((BVideoDisplayChooser)value);
  }

  public void loadDisplay(BVideoDisplayChooser c, BIVideoDisplay currDisp, BComponent videoSystem)
  {
    String dispText = null;
    
    // The current text is set before the list is rebuilt so it survives even when the display is
    // filtered out.
    if (currDisp != null) 
    { 
      dispText = getDropDownText(currDisp); 
      field.setText( dispText ); 
    }  

    field.getList().removeAllItems();
    items = null;
    
    BIVideoDisplay[] disps = listDisplays(videoSystem);    
    Array a = new Array(disps);

    // A failure while filtering is only printed; the unfiltered array is then used.
    try 
    { 
      disps = (BIVideoDisplay[])a.filter( new IFilter()
      {
        public final boolean accept(Object o)
        {
          BIVideoDisplay disp = (BIVideoDisplay) o;
          if (disp instanceof BComplex)
          {
            BComplex p = ((BComplex)disp).getParent();

            boolean visible = true;
            // Displays whose slot is hidden in their parent are left out of the list.
            if (p != null && Flags.isHidden(p, ((BComplex)disp).getPropertyInParent()) )
              visible = false;

            return visible;
          }
          else return false;
        }
      }).trim();
    } catch(Exception ex) {ex.printStackTrace(); }
                                
    // Every list item is paired with an Item in the same order, so saveDisplay can map text back
    // to an ord.
    if (disps.length > 0)
    {
      items = new Item[disps.length];
      Item currItem = null;
      for(int i=0; i<items.length; i++)
      {
        Item item = items[i] = new Item(disps[i]);
        if (currDisp!=null && item.displayText.equals(dispText) )
          currItem = item;
        field.getList().addItem( item.icon, item );
      }
      if (currItem != null) 
        field.setText(currItem.displayText);
      else
        field.setText(items[0].displayText);
      //the save method performs a lookup of the drop down item
      //to find the corresponding video display.
      c.setVideoDisplayOrd((currItem != null ? currItem : items[0]).videoDisplayOrd);
    }
    else
    {
      // With no displays the drop-down is replaced by a message label, and items stays null.
      setContent( new BLabel( LEX.getText(CANNOT_MAKE_CAMERA_ACTIVE_BECAUSE_NO_DISPLAYS) ) );      
    }
  }

  /**
   * List the video displays to be shown in this display selector.  Override
   * this method as needed.  Default method returns all the displays off the
   * given VideoDeviceSystem component.
   */
  protected BIVideoDisplay[] listDisplays(BComponent videoSystem)
  {
    BIVideoDeviceSystem deviceSys = (BIVideoDeviceSystem)videoSystem;
    // Slots are loaded first so the display ext and its displays can be read.
    videoSystem.loadSlots();

    BIVideoDisplayDeviceExt ext = deviceSys.getDisplayExt();
    if (ext instanceof BComponent)
      ((BComponent)ext).loadSlots();
    return ext.getAllDisplays();
  }    
  
  private final void initField()
  {
    field = new BTextDropDown("", 20, false);
  }
  
  public BVideoDisplayChooserFE()
  {
    initField();
    setContent(field);

    // Edits in the drop-down mark the editor modified and forward action events.
    linkTo("la", field, BTextDropDown.valueModified, setModified);
    linkTo("lb", field, BTextDropDown.actionPerformed, actionPerformed);
  }

  static class Item
  {
    BOrd    videoDisplayOrd;
    String  displayText;
    BImage  icon;

    public String toString() { return displayText; }

    Item(BIVideoDisplay disp)
    {
      //displayText : String
      displayText = getDropDownText(disp);
      //videoDisplayOrd : BOrd
      videoDisplayOrd = ((BComponent)disp).getSlotPathOrd();
      //icon
      icon = BImage.make(((BComponent)disp).getIcon());
    }
  }

  BTextDropDown field;
  Item[] items;
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Generated code - do not modify */

  // Currently there are no slots or actions on this object

  public static final Type TYPE = begin$TYPE();

  private static Type begin$TYPE()
  {
    Class cls = chooserFEClass;
    if (cls == null)
    {
      cls = classForName("[Lcom.tridium.videoDriver.ui.display.BVideoDisplayChooserFE;", false);
      chooserFEClass = cls;
    }
    return Sys.loadType(cls);
  }

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Generated code - do not modify */

  //------------------------------------------------------------------------
  // BLex loading & reading
  //------------------------------------------------------------------------

  /** Load the Lexicon of the video display chooser type. */
  public static final Lexicon LEX = Lexicon.make(BVideoDisplayChooser.class);

 public static final String CANNOT_MAKE_CAMERA_ACTIVE_BECAUSE_NO_DISPLAYS = "CannotMakeCameraActiveBecauseNoDisplays";


//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Generated code - do not modify */

  static Class classForName(String className, boolean component)
  {
    try
    {
      Class c = Class.forName(className);
      if (!component) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      String s = e.getMessage();
      throw new NoClassDefFoundError(s);
    }
  }

  static Class chooserFEClass;

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
