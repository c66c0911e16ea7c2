package com.tridium.smartTableHx.fieldeditors;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.nre.util.Array;
import javax.baja.util.BFolder;
import javax.baja.util.IFilter;
import javax.baja.util.Lexicon;

/**
 * Field editor that offers a drop-down of components of getTargetType(), found under a service or
 * the station and in nested folders of getFolderType().
 */
public abstract class BSmartComponentNamePickerFE extends BComponentNamePickerFE 
{

   
  
	////////////////////////////////////////////////////////////////
	// Abstracts
	////////////////////////////////////////////////////////////////
	
	/**
	 * @return The base type of the service (if any) to retrieve the target components from.
	 * If the return is null, the Station instance will be used to lookup the target Component.
	 */
  @Override
	public abstract Type getServiceType();
  
  /**
   * The type of the components to list.
   */
  public abstract Type getTargetType();
  
  /**
   * If true, will use the slot path to identify the Component rather
   * than the Components name.
   */
  public boolean showSlotPath() { return false; }
  
  /**
   * @return The display name for a special entry indicating null selection.
   * Return null for no special entry.
   */
  @Override
  public String getNoItemName() { return Lexicon.make(getClass()).getText("none"); }
  
  /**
   * @return The folder type to recurse through when looking for the target Type.
   */
  public Type getFolderType() { return BFolder.TYPE; }
   
  ////////////////////////////////////////////////////////////////
  // Load Name
  ////////////////////////////////////////////////////////////////
  @Override
  protected void doLoadValue(BObject obj, Context cx)
  {
    // loadName clears and refills the list, so the no-item entry has to be inserted afterwards at
    // index 0.
    loadName(obj.toString(), cx);
    if (getNoItemName() != null)
    {
      smartField.getList().insertItem(0, getNoItemName());
    }
  }
  
  /**
   * Override this method if you want to provide your own list of
   * components to show in the value list.
   */
  public BComponent[] list() throws Exception { return list(null); }
  /**
   * Override this method if you want to provide your own list of
   * components to show in the value list.
   */
  public BComponent[] list(Context c) throws Exception
  {
    try
    {
      BValue service = null;
      if (getServiceType() != null)
      {
      	// The context's ord target chain is walked toward its base until a component with a fox
      	// session turns up; that remote session is asked for the service first.
      	if (c instanceof OrdTarget)
      	{
      	  OrdTarget ordTarget = (OrdTarget)c;
      	  BFoxSession s = null;
      	  while (ordTarget != null && s == null)
      	  {
      	    if (ordTarget.get() instanceof BComponent)
      	    {
      		    if (((BComponent)ordTarget.get()).getSession() instanceof BFoxSession)
      		    {
      		      s = (BFoxSession)((BComponent)ordTarget.get()).getSession();
	          }
      	    }
            ordTarget = ordTarget.getBaseOrdTarget();
          }
      	  if (s != null)
      	  {
      	    service = s.getService(getServiceType());
          }
        }
      	// Without a remote session, or if it has none, the local station is used when one is
      	// running; otherwise loadService is called.
      	if (service == null)
      	{
  	      if (Sys.getStation() != null)
  	      {
  	        service = Sys.getService(getServiceType());
  	      }
  	      else
  	      {
  	        service = loadService(getServiceType());
  	      }      	  
      	}
      }
      else
      {
      	if (Sys.getStation() != null)
      	{
      	  service = Sys.getStation();
      	}
        else
        {
          service = loadStation();
        }
      }
      return loadFromFolder((BComponent)service); 
    }
    catch (ServiceNotFoundException e)
    {
      // A missing service gives an empty list instead of an error.
      return new BComponent[0];
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
  }
  
  public final BComponent loadStation()
  {
    // Resolves the station root relative to the shell's active ord.
    return (BComponent)BOrd.make(getWbShell().getActiveOrd(), "station:|slot:/").get();
  }
  
	/**
	 * Utility method used to lookup the target components under the root,
	 * recursing into child folders of the folder type.
	 */
	public BComponent[] loadFromFolder(BComponent root)
	{
		Array components = new Array(BComponent.class);
    BComponent[] compares = null;
    // The root is leased so its children are loaded before getChildren.
    root.lease(); // slots cache for slot lookup
    compares = (BComponent[])root.getChildren(getTargetType().getTypeClass());
    for (int i = 0; i < compares.length; i++)
      components.add(compares[i]);
    // Folder children are searched recursively; a folder that is also of the target type is both
    // listed and searched.
    compares = (BComponent[])root.getChildren(getFolderType().getTypeClass());
    for(int i=0; i<compares.length; i++)
    {
      BComponent[] folderLookup = loadFromFolder(compares[i]);
      for (int j = 0; j < folderLookup.length; j++)
        components.add(folderLookup[j]);
    }
		return (BComponent[]) components.trim();
	}
  
  public void loadName(String name)
  {
    loadName(name, null);
  }
  
  public void loadName(String name, Context cx)
  {
    smartField.setText(name);
    smartField.getList().removeAllItems();
    smartItems = null;
    try
    {
      BComponent[] allValues = list(cx);
      try
      {
        Array all = new Array(allValues);
        allValues = (BComponent[])all.filter(new IFilter()
        {
          public boolean accept(Object obj)
          {
            BComponent c = (BComponent)obj;
            // Components in hidden slots are left out; a component with no parent is always kept.
            return c.getParent() == null || !Flags.isHidden(c.getParent(), c.getPropertyInParent());
          }
        }).trim();
      }
      catch (Exception e) { e.printStackTrace(); }
      // smartItems stays null if listing throws, and saveName then returns the raw text.
      smartItems = new SmartItem[allValues.length];
      SmartItem matched = null;
      for (int i = 0; i < smartItems.length; i++)
      {
        smartItems[i] = new SmartItem(allValues[i]);
        // The match uses the raw name unless slot paths are shown, but the field then shows the
        // display name, which saveName maps back.
        if ((!showSlotPath() && smartItems[i].name.equals(name)) ||
            (showSlotPath() && smartItems[i].slotPath.equals(name)))
          matched = smartItems[i];
        smartField.getList().addItem(smartItems[i].icon, smartItems[i]);
      }
      if (matched != null)
      {
        if (showSlotPath())
          smartField.setText(matched.slotPath);
        else smartField.setText(matched.displayName);
      }
    }
    catch (Exception e) { }
  }
  
  public class SmartItem
  {
    SmartItem(BComponent c)
    {
      name = c.getName();
      displayName = c.getDisplayName(null);
      icon = BImage.make(c.getIcon());
      slotPath = c.toDisplayPathString(null);
    }
    
    String name, displayName;
    BImage icon;
    String slotPath;
    
    public String toString()
    {
      return (showSlotPath()) ? slotPath : displayName;
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Save Name
  ////////////////////////////////////////////////////////////////
  
  @Override
  protected BObject doSaveValue(BObject previous, Context cx)
  {
    return BString.make(saveName());
  }

  /**
   * Text matching a list entry turns into its name, or slot path in slot-path mode; free text is
   * returned unchanged.
   */
  public String saveName()
  {
    String text = smartField.getText();
    if (getNoItemName() != null && getNoItemName().equals(text))
      return "";
    if (smartItems != null)
    {
      for (int i = 0; i < smartItems.length; i++)
      {
        if (!showSlotPath() && smartItems[i].displayName.equals(text))
          return smartItems[i].name;
        else if (showSlotPath() && smartItems[i].slotPath.equals(text))
          return smartItems[i].slotPath;
      } 
    }
    return text;
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  
  BTextDropDown smartField;

  SmartItem[] smartItems;
  
  ////////////////////////////////////////////////////////////////
  // class
  ////////////////////////////////////////////////////////////////

	/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(BSmartComponentNamePickerFE.class);

  /**
   * @return the Slot's Type
   */
  public Type getType() { return TYPE; }

	/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  
  public BSmartComponentNamePickerFE() 
  {
    super();
    // showSlotPath() is a virtual call from the constructor, so an override must not depend on
    // subclass fields; slot paths get a 60-column field, names 20.
    smartField = new BTextDropDown("", (showSlotPath()) ? 60 : 20, true);
    setContent(smartField);
    linkTo("a", smartField, BTextDropDown.valueModified, setModified);
    linkTo("b", smartField, BTextDropDown.actionPerformed, actionPerformed);
  }
  
}
