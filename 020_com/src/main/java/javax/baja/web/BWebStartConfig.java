package javax.baja.web;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BWebStartConfig defines WebStart specific configuration.
 *
 */
public class BWebStartConfig
  extends BStruct
{
  
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
/*-
  class BWebStartConfig
  {
    properties
    {
      webStartEnabled : boolean = true
      appTitle : BFormat = make("%station% - %server%")
      createStartMenuShortcut : boolean = false
      createDesktopShortcut : boolean = false
      shortcutFolderName : BFormat = make("%app%")
    }
  }
-*/

/*+  begin property blocks  +*/

//begin property webStartEnabled
  
  /**
   * Slot for the <code>webStartEnabled</code> property.
   * @see #getWebStartEnabled
   * @see #setWebStartEnabled
   */
  public static final Property webStartEnabled = newProperty( 0, true, null );

  /**
   * Get the <code>webStartEnabled</code> property.
   * @see #webStartEnabled
   */
  public boolean getWebStartEnabled() { return getBoolean( webStartEnabled ); }

  /**
   * Set the <code>webStartEnabled</code> property.
   * @see #webStartEnabled
   */
  public void setWebStartEnabled( boolean v ) { setBoolean( webStartEnabled, v, null ); }

//end property webStartEnabled  

//begin property appTitle
  
  /**
   * Slot for the <code>appTitle</code> property.
   * @see #getAppTitle
   * @see #setAppTitle
   */
  public static final Property appTitle = newProperty( 0, BFormat.make( "%station% - %server%" ), null );

  /**
   * Get the <code>appTitle</code> property.
   * @see #appTitle
   */
  public BFormat getAppTitle() { return (BFormat)get( appTitle ); }

  /**
   * Set the <code>appTitle</code> property.
   * @see #appTitle
   */
  public void setAppTitle( BFormat v ) { set( appTitle, v, null ); }

//end property appTitle  

//begin property createStartMenuShortcut
  
  /**
   * Slot for the <code>createStartMenuShortcut</code> property.
   * @see #getCreateStartMenuShortcut
   * @see #setCreateStartMenuShortcut
   */
  public static final Property createStartMenuShortcut = newProperty( 0, false, null );

  /**
   * Get the <code>createStartMenuShortcut</code> property.
   * @see #createStartMenuShortcut
   */
  public boolean getCreateStartMenuShortcut() { return getBoolean( createStartMenuShortcut ); }

  /**
   * Set the <code>createStartMenuShortcut</code> property.
   * @see #createStartMenuShortcut
   */
  public void setCreateStartMenuShortcut( boolean v ) { setBoolean( createStartMenuShortcut, v, null ); }

//end property createStartMenuShortcut  

//begin property createDesktopShortcut
  
  /**
   * Slot for the <code>createDesktopShortcut</code> property.
   * @see #getCreateDesktopShortcut
   * @see #setCreateDesktopShortcut
   */
  public static final Property createDesktopShortcut = newProperty( 0, false, null );

  /**
   * Get the <code>createDesktopShortcut</code> property.
   * @see #createDesktopShortcut
   */
  public boolean getCreateDesktopShortcut() { return getBoolean( createDesktopShortcut ); }

  /**
   * Set the <code>createDesktopShortcut</code> property.
   * @see #createDesktopShortcut
   */
  public void setCreateDesktopShortcut( boolean v ) { setBoolean( createDesktopShortcut, v, null ); }

//end property createDesktopShortcut  

//begin property shortcutFolderName
  
  /**
   * Slot for the <code>shortcutFolderName</code> property.
   * @see #getShortcutFolderName
   * @see #setShortcutFolderName
   */
  public static final Property shortcutFolderName = newProperty( 0, BFormat.make( "%app%" ), null );

  /**
   * Get the <code>shortcutFolderName</code> property.
   * @see #shortcutFolderName
   */
  public BFormat getShortcutFolderName() { return (BFormat)get( shortcutFolderName ); }

  /**
   * Set the <code>shortcutFolderName</code> property.
   * @see #shortcutFolderName
   */
  public void setShortcutFolderName( BFormat v ) { set( shortcutFolderName, v, null ); }

//end property shortcutFolderName  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /** Get the type of this object. */
  public Type getType() { return TYPE; }
  /**
   * This is the type for all of the WebStart properties above. The default title pattern is
   * "%station% - %server%", and the default shortcut folder is "%app%". Both shortcut flags
   * default to false and webStartEnabled defaults to true, so WebStart is on but no shortcuts are
   * created until they are asked for. All five are plain struct properties with no facets.
   */
  public static final Type TYPE = Sys.loadType(BWebStartConfig.class);

}
