package com.tridium.platHwScan.ui;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BValueBinding;

/**
 * Binding that keeps a BHardwareScanServiceReferenceTable in step with the HardwareScanService it
 * points at.
 */
public class BHardwareScanReferenceTableBinding
  extends BValueBinding
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platHwScan.ui.BHardwareScanReferenceTableBinding(2979906276)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }

  /**
   * The instance of Type for this class.
   */
  public static final Type TYPE = Sys.loadType(com.tridium.platHwScan.ui.BHardwareScanReferenceTableBinding.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void targetChanged()
  {
    // The cast holds because isParentLegal admits only that table as parent.
    BHardwareScanServiceReferenceTable widget =
      (BHardwareScanServiceReferenceTable)getWidget();

    // The rows are rebuilt before the base handling so they reflect the new target.
    widget.reload();
    super.targetChanged();
  }

  /**
   * Restricts this binding to the reference table, which targetChanged relies on for its cast.
   */
  public boolean isParentLegal( BComponent parent )
  {
    return parent instanceof BHardwareScanServiceReferenceTable;
  }

}
