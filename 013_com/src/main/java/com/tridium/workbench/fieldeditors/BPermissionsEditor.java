package com.tridium.workbench.fieldeditors;

import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BPermissionsEditor edits a BPermissions as a grid of check boxes: a
 * row for operator and one for admin, a column for read, write and
 * invoke.  Saving makes the permissions of the boxes checked.
 */
public class BPermissionsEditor
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsEditor.class);

  public BPermissionsEditor()
  {
    // Four columns: a row label, then the read, write and invoke boxes.
    BGridPane grid = new BGridPane(4);
    grid.add(null, new BLabel(""));
    grid.add(null, new BLabel("Read"));
    grid.add(null, new BLabel("Write"));
    grid.add(null, new BLabel("Invoke"));
    for(int i=0; i<BITS.length; ++i)
    {
      // A label goes before boxes 0 and 3. This relies on BITS holding three bits per row,
      // operator then admin.
      if (i % 3 == 0) grid.add(null, new BLabel(i == 0 ? "Operator" : "Admin"));
      boxes[i] = new BCheckBox();
      linkTo(null, boxes[i], BCheckBox.actionPerformed, setModified);
      grid.add(null, boxes[i]);
    }
    setContent(grid);
  }

  protected void doSetReadonly(boolean readonly)
  {
    for(int i=0; i<boxes.length; ++i) boxes[i].setEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BPermissions p = (BPermissions)value;
    // Box i shows BITS[i]. Other bits in p are not shown.
    for(int i=0; i<BITS.length; ++i) boxes[i].setSelected(p.has(BITS[i]));
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // The mask is built only from the six bits in BITS, so any other bit in the loaded permissions
    // is dropped on save.
    int mask = 0;
    for(int i=0; i<BITS.length; ++i)
      if (boxes[i].getSelected()) mask |= BITS[i];
    return BPermissions.make(mask);
  }

  /**
   * The order sets each box's place in the grid: the first three form the operator row and the
   * next three the admin row, each as read, write, invoke.
   */
  static final int[] BITS =
  {
    BPermissions.OPERATOR_READ, BPermissions.OPERATOR_WRITE, BPermissions.OPERATOR_INVOKE,
    BPermissions.ADMIN_READ, BPermissions.ADMIN_WRITE, BPermissions.ADMIN_INVOKE,
  };

  final BCheckBox[] boxes = new BCheckBox[BITS.length];
}
