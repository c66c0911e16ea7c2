package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;

/**
 * CustomThemeModuleManager
 */
public class CustomThemeModuleManager
{
  //Private variables
  private static Log logger = Log.getLog("com.tridium.ui.theme.custom");
  /**
   * Built once when the class loads, so theme modules added later are not listed until restart.
   */
  private static BEnumRange themeModules = initializeThemeModules();
  
  /**
   * If no theme has been explicitly chosen by the user, default themes are
   * checked in the order they exist in this array.
   */
  private static final String[] DEFAULT_THEMES = new String[] {"Lucid", "Palladium"};
  
  /**
   * Constructs and returns an enum range of all theme modules
   * currently available on the system.
   */
  private static final BEnumRange initializeThemeModules()
  {
    // Every module that declares a "themeName" def is scanned for .nss files.
    String[] themes = Sys.getRegistry().getDefs("themeName");
    List<String> themeModules = new ArrayList<String>();
    
    for(int i=0; i<themes.length; i++)
    {
      String themeName = themes[i];
      BDirectory nssDir = getNSSDirectory(themeName);
      if(nssDir != null)
      {
        BIFile[] children = nssDir.listFiles();
        for(int j=0; j<children.length; j++)
        {
          String themePath = getDisplayNSSPath(themeName, children[j]);
          if(themePath != null) 
          {
            themeModules.add(themePath);
          }
        }
      }
    }
    
    //sort theme names
    Collections.sort(themeModules);
    
    String[] ranges = themeModules.toArray(new String[themeModules.size()]);
    return BEnumRange.make(ranges);
  }
  
  /**
   * Returns the nss directory for a given theme module name
   */
  private static final BDirectory getNSSDirectory(String themeName)
  {
    BOrd ord = BOrd.make(new StringBuffer("module://").append(themeName).append("/nss").toString());
    try 
    {
      BObject obj = ord.get();
      if(obj instanceof BDirectory && !obj.isNull())
      {
        return (BDirectory)obj;
      }
      else
      {
        return null;
      }
    } 
    catch (ModuleNotFoundException mnfe)
    {
      // A missing module is logged and skipped; scanning of the other themes continues.
      mnfe.printStackTrace();
    }
    
    return null;
  }
 
  /**
   * Returns a user friendly nss path for the given theme module and nss directory, or
   * null if it is not a valid nss path. 
   * 
   * If the BIFile's path is not an .nss file, null is returned. Any nss path has the leading
   * "zip:" and "nss" stripped out. The "theme.nss" files are generalized to just the theme name.
   */
  private static final String getDisplayNSSPath(String themeName, BIFile file)
  {
    String filePath = file.getFilePath().toString();
    if(!filePath.endsWith(".nss")) //ensure nss file
    {
      return null;
    }

    // For example, "zip:/nss/dark.nss" becomes "nss/dark.nss", then "dark", and for module Lucid
    // the result is "Lucid/dark".
    if(filePath.startsWith("zip:/"))
    {
      filePath = filePath.substring(5);
    }
    
    if(filePath.startsWith("nss/"))
    {
      filePath = filePath.substring(4);
    }
    
    if(filePath.endsWith(".nss"))
    {
      filePath = filePath.substring(0, filePath.indexOf(".nss"));
    }
    
    // The module's theme.nss is shown as the bare module name, so it matches the default names
    // "Lucid" and "Palladium".
    if(filePath.equals("theme"))
    {
      filePath = themeName;
    }
    else
    {
      StringBuffer fp = new StringBuffer();
      fp.append(themeName);
      fp.append('/');
      fp.append(filePath);
      filePath = fp.toString();
    }
    
    if(filePath.startsWith("theme"))
    {
      filePath = filePath.substring(5);
    }
    
    // Escaped so the "/" and other characters are valid as enum tags.
    filePath = SlotPath.escape(filePath);
    return filePath;
  }
  
  /**
   * Returns a BDynamicEnum for the given tag from the themeModules enum range, or the
   * default theme enum if the themeModules enum range does not contain the tag
   */
  public static BDynamicEnum getModuleEnumForTag(String tag)
  {
    try
    {
      // Throws InvalidEnumException for an unknown tag, which triggers the default fallback.
      BEnum moduleEnum = themeModules.get(tag);
      return BDynamicEnum.make(moduleEnum);
    }
    catch(InvalidEnumException iee)
    {
      return getDefaultThemeEnum();
    }
  }
  
  /**
   * Returns the default theme enum.
   */
  public static BDynamicEnum getDefaultThemeEnum()
  {
    BEnum defaultModuleTag = null;
    
    // First default present wins; the defaults are escaped the same way the range tags were.
    for(int i=0; i<DEFAULT_THEMES.length; i++)
    {
      String theme = DEFAULT_THEMES[i];
      try
      {
        defaultModuleTag = themeModules.get(SlotPath.escape(theme));
        return BDynamicEnum.make(defaultModuleTag);
      }
      catch(InvalidEnumException iee) //NOP in case theme not present
      {
      }
    }
    
    //If still null, get first theme
    if(defaultModuleTag == null)
    {
      // No default present: take the first theme in sorted order, or DEFAULT if no themes were
      // found.
      int[] ordinals = themeModules.getOrdinals();
      if (ordinals.length > 0)
        return BDynamicEnum.make(themeModules.get(ordinals[0]));
    }
    
    return BDynamicEnum.DEFAULT;
  }
  
  public static void installFromEnum(BDynamicEnum newTheme)
  {
    String tag = newTheme.getTag();

    // A null tag or a tag of "0" installs the built-in default theme.
    if (tag == null || tag.equals("0"))
    {
      logger.warning("Default theme module could not be loaded. Using default.");
      Theme.installDefaultTheme();
    }
    else Theme.installCustomTheme(null, tag);
  }
  
}
