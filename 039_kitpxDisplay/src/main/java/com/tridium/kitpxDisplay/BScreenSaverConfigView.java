/*
 * Edits a platform service's enableScreenSaver and saveScreenAfter properties through two field
 * editors. doLoadValue copies both property values into the editors, and doSaveValue copies the
 * editors back onto the service and then calls savePlatformServiceProperties. The loading and
 * saving flags make handleComponentEvent ignore events that arrive during those two steps. Outside
 * them, a change to either property reloads the matching editor. Any edit in an editor fires
 * setModified through a link made in the constructor.
 */
package com.tridium.kitpxDisplay;

import com.tridium.platform.BPlatformService;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BScreenSaverConfigView edits the enableScreenSaver and
 * saveScreenAfter properties of a platform service.
 */
public class BScreenSaverConfigView 
  extends BWbComponentView
{
  
////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////

  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScreenSaverConfigView.class);
  
////////////////////////////////////////////////////////////
//  Methods
////////////////////////////////////////////////////////////
  
  protected void doLoadValue(BObject obj, Context cx)
  {
    // Set before any property is read, so component events raised while loading are ignored by
    // handleComponentEvent.
    loading = true;
    
    BPlatformService service = (BPlatformService)obj;
    if (service != null)
    {
      service.lease(4);
      
      // enableScreenSaver
      Property p = service.getProperty("enableScreenSaver");
      // A service without this property leaves the editor showing its previous value.
      if (p != null)
      {
        BFacets f = p.getFacets();
        enableScreenSaverFE.loadValue(BBoolean.make(service.getBoolean(p)), f); 
      }
     
      // saveScreenAfter
      Property p1 = service.getProperty("saveScreenAfter");
      if (p1 != null)
      {
        BFacets f = p1.getFacets();
        // The cast requires the property to hold a BRelTime, and its facets go to the editor
        // together with the value.
        saveScreenAfterFE.loadValue((BRelTime)service.get(p1), f); 
      }
      
      getContent().relayout();
      loading = false; 
    }
  }

  protected BObject doSaveValue(BObject a, Context context)
    throws Exception
  {
    // Suppresses handleComponentEvent while the service's own properties are being written below.
    saving = true;
    BPlatformService service = (BPlatformService)a;
    if (service != null)
    {
      // enableScreenSaver
      Property p = service.getProperty("enableScreenSaver");
      if (p != null)
      {
        BBoolean b = (BBoolean)enableScreenSaverFE.saveValue(context);
        service.setBoolean(p, b.getBoolean());
      }
      
      Property p1 = service.getProperty("saveScreenAfter");
      if (p1 != null)
      {
        BRelTime r = (BRelTime)saveScreenAfterFE.saveValue(context);
        // The editor's relative time is stored on the service as it is, with no conversion.
        service.set(p1, r);
      }
    }
    else
    {
      // A null target returns null without persisting anything.
      return null;
    }
    
    // Persists the service's properties only after both values have been set, so both changes are
    // written together.
    service.savePlatformServiceProperties();
    saving = false;
    return a;
  }
  
  /**
   * Reloads the field editors when the service's screen saver
   * properties change outside of a load or save.
   */
  public void handleComponentEvent(BComponentEvent event)
  {
    // Events caused by this view's own load or save are skipped, so values are not reloaded into
    // the editors mid-operation.
    if (saving || loading)
    {
      return;      
    }
    
    // Events for slots that are not properties are dropped here and never reach the superclass.
    if (event.getSlot().isProperty())
    {
      boolean handled = false;
      if (event.getSourceComponent() instanceof BPlatformService)
      {
        BPlatformService pt = (BPlatformService)event.getSourceComponent();
        Property property = event.getSlot().asProperty();
        BValue value = pt.get(property);
        if (property.getName().equals("enableScreenSaver"))
        {
          // Unlike doLoadValue, this reload passes no facets to the boolean editor.
          enableScreenSaverFE.loadValue((BBoolean)value);
          handled = true; 
        }
        else if (property.getName().equals("saveScreenAfter"))
        {
          saveScreenAfterFE.loadValue((BRelTime)value, property.getFacets());
          handled = true;
        }
        
        if (handled)
        {
          getContent().relayout();
        }
      }
      
      // Property events from other sources, or for other names, fall through to the default
      // handling.
      if (!handled)
      {
        super.handleComponentEvent(event);
      }
    }
  }
  
  /**
   * Returns the display platform service resolved from the shell's active ord. It returns null
   * unless the shell is a workbench shell and the ord resolves to a BPlatformService.
   */
  private final BPlatformService getService()
  {
    BWidgetShell shell = getShell();
    if (!(shell instanceof BWbShell))
    {
      return null;
    }
    
    BOrd o = BOrd.make(((BWbShell)shell).getActiveOrd(), "service:platDisplay:DisplayPlatformService");
    if (o.get() instanceof BPlatformService)
    {
      return (BPlatformService)o.get(); 
    }
    return null;
  }
  
////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////
  
  protected boolean loading;
  protected boolean saving;
  
  private BWbFieldEditor enableScreenSaverFE;
  private BWbFieldEditor saveScreenAfterFE;
  
////////////////////////////////////////////////////////////
//  Constructors
////////////////////////////////////////////////////////////

  public BScreenSaverConfigView()
  {
    final BBrush bg;
    BScrollPane bSP = null;
    String clickString = null;
    BRelTime secs = null;
    BGridPane gridPane = null;
    {
      // initialize
      loading    = false;
      saving     = false;
    }
    
    {
      gridPane = new BGridPane(2);
      gridPane.setHalign(BHalign.left);
      gridPane.setValign(BValign.top);
      gridPane.setColumnGap(10);
      gridPane.setRowGap(6);
      gridPane.setColorRows(false);

      // enable screen saver
      clickString = getLexicon().getText("labels.system.qnx.enableScreenSaver");
      // The editor type follows the value's type, so a boolean editor is created; doLoadValue
      // later replaces the value shown.
      enableScreenSaverFE = BWbFieldEditor.makeFor(BBoolean.TRUE);
      LabelUtil.addLabelWidgetPair(gridPane, clickString, enableScreenSaverFE);
      // Each editor's pluginModified event marks the view modified, which is what leads to
      // doSaveValue being run.
      linkTo(null, enableScreenSaverFE, BWbPlugin.pluginModified, setModified);

      // save screen after
      secs = BRelTime.makeMinutes(5);
      clickString = getLexicon().getText("labels.system.qnx.saveScreenAfter");
      saveScreenAfterFE = BWbFieldEditor.makeFor(secs);
      LabelUtil.addLabelWidgetPair(gridPane, clickString, saveScreenAfterFE);
      linkTo(null, saveScreenAfterFE, BWbPlugin.pluginModified, setModified);
      
      {        
        bg = Theme.scrollPane().getControlBackground();
        bSP = new BScrollPane(new BBorderPane(gridPane));
        // The grid scrolls inside an inset border over the theme's scroll pane control background.
        bSP.setViewportBackground(bg);
        BEdgePane root = new BEdgePane(null, null,
            new BBorderPane(bSP, BBorder.inset, BInsets.DEFAULT), null, null );
        setContent(root);
      }
    }   
  } 
}
