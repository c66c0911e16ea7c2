/*
 * Narrows the standard workbench profile for kiosk use: the menu bar drops the file menu's open
 * item and the whole tools menu, the toolbar drops its open button, and hasTool refuses one named
 * tool. The configurable contract is met by exposing no properties and ignoring every write, so a
 * kiosk profile has nothing to configure. The class is abstract, so concrete kiosk profiles extend
 * it.
 */
package javax.baja.workbench.kiosk;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuBar;
import javax.baja.ui.BToolBar;
import javax.baja.util.BTypeConfig;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;

/**
 * BKioskProfile is a workbench profile for a kiosk.
 *
 */
public abstract class BKioskProfile
  extends BWbProfile
  implements BTypeConfig.IConfigurable
{
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////  

  public BKioskProfile(BWbShell shell) 
  { 
    super(shell); 
  }

  /** 
   * Default constructor provided for profile type.
   */
  public BKioskProfile()
  {
    // The shell handed to the superclass is null here, unlike the one-argument form.
    super(null);
  }  

////////////////////////////////////////////////////////////////
// IConfigurable
////////////////////////////////////////////////////////////////  

  /**
   * Return no configuration properties.
   */
  public String[] listConfig()  { return new String[0]; }

  /**
   * Return null configuration properties.
   */
  public BValue getConfig(String prop) { return null; }

  /**
   * Return null configuration property facets.
   */
  public BFacets getConfigFacets(String prop) { return null; }

  /**
   * Cannot configure a kiosk profile.
   */
  public void setConfig(String prop, BValue val) {}
  
////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////  
  
  @Override
  public BMenuBar makeMenuBar()
  {  
    BMenuBar menuBar = super.makeMenuBar();
    // Relies on the inherited menu bar holding a child named "file" that is a BMenu; if the lookup
    // returns null, the remove below throws.
    BMenu fileMenu = (BMenu) menuBar.get("file");
    
    fileMenu.remove("open");
    
    // Drops the entire tools menu rather than single items, after the file menu has been trimmed.
    menuBar.remove("tools");
    return menuBar;    
  }
  
  public BToolBar makeToolBar() 
  { 
    BToolBar t = super.makeToolBar();
    t.remove("open");
    
    return t;    
  }
  
  /**
   * Matches on the type's string form against one exact name; every other tool type returns true
   * and stays installed.
   */
  public boolean hasTool(TypeInfo type)
  {
    // We don't want this tool installed
    if (type.toString().equals("wbutil:ManageCredentialsTool"))
      return false;
    
    return true;
  }  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BKioskProfile.class);


}
