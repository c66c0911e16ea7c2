package com.tridium.nmilestone.util;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.datatypes.BVideoCameraInfo;

import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMilestoneVideoCameraInfo is an extension of BVideoCameraInfo
 * to provide the extra controls available on Milestone cameras.
 *
 */

public class BMilestoneVideoCameraInfo extends BVideoCameraInfo
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /** supports focus. */
  public static final Property supportsFocus = newProperty(Flags.READONLY, false, SfUtil.incl("ed.ro"));
  
  /** Get the supports focus. */
  public boolean getSupportsFocus() { return getBoolean(supportsFocus); }
  
  /** Set the supports focus. */
  public void setSupportsFocus(boolean v) { setBoolean(supportsFocus,v,null); }

  /** supports iris. */
  public static final Property supportsIris = newProperty(Flags.READONLY, false, SfUtil.incl("ed.ro"));
  
  /** Get the supports iris. */
  public boolean getSupportsIris() { return getBoolean(supportsIris); }
  
  /** Set the supports iris. */
  public void setSupportsIris(boolean v) { setBoolean(supportsIris,v,null); }

  /** supports store preset. */
  public static final Property supportsStorePreset = newProperty(Flags.READONLY, false, SfUtil.incl("ed.ro"));
  
  /** Get the supports store preset. */
  public boolean getSupportsStorePreset() { return getBoolean(supportsStorePreset); }
  
  /** Set the supports store preset. */
  public void setSupportsStorePreset(boolean v) { setBoolean(supportsStorePreset,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  /** Type for this Object. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneVideoCameraInfo.class);
   
}
