package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.TreeComboBox;

import javax.baja.naming.SlotPath;
import javax.swing.tree.TreeNode;

/**
 * Only the label text differs from TreeComboBox; the tree and the selection are left to the
 * superclass.
 */
class NewDataPointDialogSourceTreeComboBox extends TreeComboBox
{
  /**
   * The dialog reference is kept but not used in the methods shown.
   */
  NewDataPointDialogSourceTreeComboBox( NewDataPointDialog dialog, ResourceManager resMgr, TreeNode rootNode )
  {
    super( resMgr, rootNode );
    this.dialog = dialog;
  }

  protected String getLabelText()
  {
    // Labels are unescaped from slot-path form so the user sees readable names.
    return SlotPath.unescape( super.getLabelText() );
  }

  private final NewDataPointDialog dialog;
}
