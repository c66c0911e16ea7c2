/*
 * A Workbench view that edits a video display's multistream in the multistream viewer, then pushes
 * the chosen layout and camera mapping back to the display. Loading casts the value to a display,
 * leases its multistream, hands that multistream to the superclass, records the layout ordinal and
 * forces a layout push. Saving writes the viewer state into the multistream and pushes again, but
 * it switches the layout only if the ordinal has changed. Both pushes are invoked through the
 * display's component space as reflect actions, and they share the videoDisplay and
 * lastLayoutOrdinal fields.
 */
package com.tridium.videoDriver.ui.display;

import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamViewer;

import javax.baja.driver.BDevice;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoDisplayView extends BVideoMultistreamViewer
{

  public BVideoDisplayView()
  {
  }
  
  public javax.baja.sys.Type getType() { return TYPE; }
  
  protected void doLoadValue(BObject c, Context cx) throws Exception
  {
    this.videoDisplay = (BIVideoDisplay)c;
    // A display that is not a component is kept in videoDisplay, but the superclass is never
    // loaded for it.
    if (!(videoDisplay instanceof BComponent)) 
      return;

    BVideoDisplayMultistream mstream = videoDisplay.getVideoDisplayMultistream();        
    mstream.lease();
    super.doLoadValue(mstream, cx);
    
    lastLayoutOrdinal = mstream.getLayout().getOrdinal();
    updateVideoDisplay(true);
  }

  protected BObject doSaveValue(BObject c, Context cx) throws Exception
  {
    BVideoDisplayMultistream mstream = videoDisplay.getVideoDisplayMultistream();        
    // The viewer state goes into the multistream, while the value passed in is returned unchanged.
    super.doSaveValue(mstream, cx);
    updateVideoDisplay(false);
    return c;
  }

  public void drawMultistreamViewer()
  {
    super.drawMultistreamViewer();
    // Users without admin write on the loaded value can view the streams but cannot use the left
    // pane.
    if (!getCurrentValue().asComponent().getPermissions(getCurrentContext()).hasAdminWrite())
    {
      mainLeftPane.setEnabled(false);
    }
  }

  //update video display object
  protected void updateVideoDisplay(boolean forceLayout)
  {
    BVideoDisplayMultistream mstream = videoDisplay.getVideoDisplayMultistream();
    mstream.lease();

    BFrozenEnum layout = mstream.getLayout();
    // Layouts that do not implement BIVideoDisplayLayout skip both the layout switch and the
    // camera mapping.
    if (!(layout instanceof BIVideoDisplayLayout))
      return;
    
    BIVideoDisplayLayout dispLayout = (BIVideoDisplayLayout) layout;
    BComponentSpace space = ((BComponent) videoDisplay).getComponentSpace();
    
    // On load the force flag short-circuits, so layoutChanged is not called. For example, if the
    // ordinal is 2 at load and the user picks 4, the next save sees 4 differing from 2, records 4
    // and switches; a later save at 4 does not switch.
    if (forceLayout || layoutChanged() )
      space.fw(109, videoDisplay, "reflect:switchToLayout", dispLayout, null);
    
    BOrdList ords = BOrdList.make(this.multistreamViewerCameraOrds);
    
    //map cameras to layout
    BComponent c = new BComponent();
    // The camera ords and the layout travel together as the ords and layout slots of a throwaway
    // component that serves as the action argument.
    c.add("ords", ords);
    c.add("layout", layout);
    
    space.fw(109, videoDisplay, "reflect:mapCamerasToLayout", c, null);
  }
  
  private final boolean layoutChanged()
  {
    BVideoDisplayMultistream mstream = videoDisplay.getVideoDisplayMultistream();
    mstream.lease();
    int currOrdinal = mstream.getLayout().getOrdinal();
    // Calling this has a side effect: it records the new ordinal, so a change is reported only
    // once.
    if (currOrdinal != this.lastLayoutOrdinal)
    {
      this.lastLayoutOrdinal = currOrdinal;
      return true;
    }
    else return false;  
  }
  
  public void doSwitchVideoLayout()
  {
    // A display that is a disabled device ignores layout switch requests.
    if (videoDisplay instanceof BDevice && !((BDevice)videoDisplay).getEnabled())
    {
      if (log.isTraceOn()) log.trace("Video Display is disabled");
      return;
    }
    super.doSwitchVideoLayout();
  }  
  
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Generated code - do not modify */

  // Currently there are no slots or actions on this interface

  public static final Type TYPE = begin$TYPE();

  private static Type begin$TYPE()
  {
    Class cls = viewClass;
    if (cls == null)
    {
      cls = classForName("[Lcom.tridium.videoDriver.ui.display.BVideoDisplayView;", false);
      viewClass = cls;
    }
    return Sys.loadType(cls);
  }


 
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

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


  static Class viewClass;
  protected BIVideoDisplay videoDisplay;
  private int lastLayoutOrdinal;

}
