/*
 * Field editor for video camera info that remembers the loaded value so that its checkbox refresh
 * can look at the owning camera. When that parent is a Milestone camera, the refresh syncs and
 * leases it, then locks the pan/tilt, zoom and move-to-preset checkboxes whenever the camera sets
 * PTZ support automatically. Store-preset, iris and focus are disabled and cleared on every
 * refresh.
 */
package com.tridium.nmilestone.ui;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nvideo.datatypes.BVideoCameraInfo;
import com.tridium.nvideo.ui.BVideoCameraInfoFE;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Add and remove new functionality to BVideoCameraInfoFE
 *
 */
public class BMilestoneCameraInfoFE
        extends BVideoCameraInfoFE
        
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneCameraInfoFE.class);
  
  /**
   * Assigned before the superclass load runs, so it already holds the new value during that load.
   */
  BVideoCameraInfo loadedValue;
  
  
  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception 
  {
    loadedValue = (BVideoCameraInfo)value;
    super.doLoadValue(value, cx);
  }
  
  @Override
  protected void updateEnabledFlagOnCheckboxes()
  {
    super.updateEnabledFlagOnCheckboxes();
    
    if (loadedValue.getParent() instanceof BMilestoneCamera)
    {
      BMilestoneCamera camera = (BMilestoneCamera)loadedValue.getParent();
      if (camera != null)
      {
        try
        {
          // Syncing and leasing make the camera's current autoSetPtzSupport readable; if either
          // throws, the exception is swallowed and the four checkboxes keep the state the
          // superclass gave them.
          camera.getComponentSpace().sync();
          camera.lease();
          if (camera.getAutoSetPtzSupport())
          {
            allEnabledCheckBox.setEnabled(false);
            supportsPanTilt.setEnabled(false);
            supportsZoom.setEnabled(false);
            supportsMoveToPreset.setEnabled(false);
          }
          else
          {
            allEnabledCheckBox.setEnabled(true);
            supportsPanTilt.setEnabled(true);
            supportsZoom.setEnabled(true);
            supportsMoveToPreset.setEnabled(true);
          }

        }
        catch (Exception ignored) {}        
      }
    }

    // These run regardless of camera type or lease outcome, after the superclass has set its own
    // flags.
    supportsStorePreset.setEnabled(false);
    supportsStorePreset.setSelected(false);
    supportsIris.setEnabled(false);
    supportsIris.setSelected(false);
    supportsFocus.setEnabled(false);
    supportsFocus.setSelected(false);    
  }
}
