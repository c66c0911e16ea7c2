/*
 * Builds a five-column table of the base board's hardware references, shown inside the workbench
 * and styled by the embedded format palette. When started, the table binds to the
 * HardwareScanService found under the shell's active ord. Each time that binding's target changes,
 * reload clears the cells and addLabels fills them again: first one header per column, then five
 * cells for each hardware reference. For ports that are in use or held by the serial shell, the
 * status cell names the port's owner.
 */
package com.tridium.platHwScan.ui;

import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.util.BHardwareRef;

import java.util.Enumeration;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbShell;

public class BHardwareScanServiceReferenceTable
  extends BGridPane
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.platHwScan.ui.BHardwareScanServiceReferenceTable(3886839416)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "formatPalette"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the formatPalette property.
   * @see com.tridium.platHwScan.ui.BHardwareScanServiceReferenceTable#getFormatPalette
   * @see com.tridium.platHwScan.ui.BHardwareScanServiceReferenceTable#setFormatPalette
   */
  public static final Property formatPalette = newProperty(0,new com.tridium.platHwScan.ui.BHardwareScanFormatPalette(),null);
  
  /**
   * Get the formatPalette property.
   * @see com.tridium.platHwScan.ui.BHardwareScanServiceReferenceTable#formatPalette
   */
  public BHardwareScanFormatPalette getFormatPalette() { return (BHardwareScanFormatPalette)get(formatPalette); }

  /**
   * Set the formatPalette property.
   * @see com.tridium.platHwScan.ui.BHardwareScanServiceReferenceTable#formatPalette
   */
  public void setFormatPalette(BHardwareScanFormatPalette v) { set(formatPalette,v,null); }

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
  public static final Type TYPE = Sys.loadType(com.tridium.platHwScan.ui.BHardwareScanServiceReferenceTable.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void started()
  {
    // The column count comes from colHdrs, and addLabels adds exactly five cells per reference, so
    // the rows stay aligned only while each row adds one cell per header.
    setColumnCount(colHdrs.length);
    setColumnAlign(BHalign.fill);
    setValign(BValign.top);

    BWbShell shell = BWbShell.getWbShell(this);
    // Outside a workbench shell no binding is added, so reload is never triggered and the table
    // stays empty.
    if (shell == null)
      return;

    BBinding binding = new BHardwareScanReferenceTableBinding();
    // Resolving the service relative to the active ord makes the table follow whichever station
    // the shell is showing.
    BOrd scanServiceOrd = BOrd.make( shell.getActiveOrd(),"service:platHwScan:HardwareScanService" );
    binding.setOrd(scanServiceOrd);
    // The binding's targetChanged calls reload, which is what actually builds the rows.
    add(null,binding);
  }

  public void addLabels()
  {
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell == null)
      return;

    BHardwareScanFormatPalette format = getFormatPalette();
    formatHeaders(format);

    BHardwareScanService service =
      (BHardwareScanService)BOrd.make(shell.getActiveOrd(),"service:platHwScan:HardwareScanService").get();

    service.lease(3);   // lease level 3

    // Rows appear in the order the base board type's hardware references are enumerated.
    Enumeration hardwareRefEnum = service.getBaseBoardType().getHardwareRefs().elements();
    while ( hardwareRefEnum.hasMoreElements() )
    {
      BHardwareRef hardwareRef = (BHardwareRef)hardwareRefEnum.nextElement();
      BHardwareScanService.log.trace( BHardwareScanService.lex.getText("HardwareRefTable.formatting",new Object[] {hardwareRef}) );

      add(null,makeRefLabel(hardwareRef.getReference(),format));
      add(null,makeLabel(hardwareRef.getLocation(),format));
      add(null,makeLabel(hardwareRef.getDescription(),format));

      BPortTypeEnum portType = hardwareRef.getPortType();
      // A single space is used instead of an empty string, so the cell still takes its place in
      // the row.
      if ( portType.equals(BPortTypeEnum.noPort) )
        add(null,makeLabel(" ",format));
      else
        add(null,makeLabel(BHardwareScanService.lex.getText(portType.getTag()),format));

      BHwScanStatusEnum status = hardwareRef.getStatus();
      // A reference with no status gets a blank status cell, and continue skips the owner lookup;
      // the row still holds five cells.
      if ( status.equals(BHwScanStatusEnum.none) )
      {
        add(null,makeLabel(" ",format));
        continue;
      }

      // Because && binds tighter than ||, inUse always takes the owner branch, while serialShell
      // takes it only when the reference has a port.
      String statusText = BHardwareScanService.lex.getText(status.getTag());

      // ownership of In Use and Serial Shell Not Usable ports must be displayed
      if ( status.equals(BHwScanStatusEnum.inUse) ||
           status.equals(BHwScanStatusEnum.serialShell) && !portType.equals(BPortTypeEnum.noPort) )
      {
        // The port is looked up by the reference's description, so the description must match a
        // port name held by the service; otherwise the status shows without its owner.
        BPort port = service.getPort( hardwareRef.getDescription() );
        lease();      // lease to get access to the port owner
        // When no port matches the description, the plain status text is shown.
        if ( port != null )
          statusText = BHardwareScanService.lex.getText("HardwareRefTable.ownedByStatus",
                   new Object[] { BHardwareScanService.lex.getText( port.getOwner().trim() )});
      }

      add(null,makeLabel(statusText,format));
    }
  }

  private final void formatHeaders(BHardwareScanFormatPalette format)
  {
    for (int i=0; i<colHdrs.length; i++)
    {
      BCalloutLabel label = new BCalloutLabel(BHardwareScanService.lex.getText(colHdrs[i]));
      label.setBorder( BBorder.solid );
      label.setPadding(format.getHeaderPadding());   // left=15, top=1, right=15, bottom=1
      label.setFont(format.getBoldFont());

      // The reference header uses the same colour as the reference cells made by makeRefLabel, so
      // that column stands out from the data columns.
      if ( colHdrs[i].equals("HardwareRefTable.reference") )
        label.setForeground(format.getReferenceColor());
      else
        label.setForeground(format.getDataColor());

      add( null, label);
    }
  }

  /**
   * Data cells all share the normal font, data colours and table padding; only the reference
   * column uses a different style.
   */
  private final BLabel makeLabel(String text, BHardwareScanFormatPalette format)
  {
    return makeLabel(text,format.getNormalFont(),format.getDataColor(),
               format.getDataBackgroundColor(),format.getTablePadding());
  }

  private final BLabel makeLabel(String text,
                                 BFont font,
                                 BBrush foreground,
                                 BBrush background,
                                 BInsets padding )
  {
    BLabel label = new BLabel(text,font);
    label.setPadding(padding);
    label.setForeground(foreground);
    label.setBackground(background);
    return label;
  }

  /**
   * Reference cells differ from data cells only in bold font and reference colours; the padding is
   * the same.
   */
  private final BLabel makeRefLabel(String text, BHardwareScanFormatPalette format)
  {
    return makeLabel(text,format.getBoldFont(),format.getReferenceColor(),
               format.getReferenceBackgroundColor(),format.getTablePadding());
  }

  /**
   * Only widget children are removed, so the binding added in started stays attached and can
   * trigger later reloads.
   */
  public void reload()
  {
    // remove child labels
    BWidget[] labels = getChildWidgets();
    for (int i=0; i<labels.length; i++)
    {
      remove(labels[i]);
    }

    addLabels();
    // The preferred size is recomputed after rebuilding, so the layout reflects the new number of
    // rows.
    computePreferredSize();
  }

 ////////////////////////////////////////////////////////////////
 // Attributes
 ////////////////////////////////////////////////////////////////

  private static final String[] colHdrs =
  {
    "HardwareRefTable.reference",
    "HardwareRefTable.location",
    "HardwareRefTable.description",
    "HardwareRefTable.portType",
    "HardwareRefTable.status"
  };

}
