/*
 * Lets the user edit the MIB directories stored in the default BSnmpAutoMibOptions through a modal
 * dialog. The constructor reads the stored directory array into a BMibListDialog and places it
 * above OK and Cancel buttons. OK copies the list's current paths back into the options, saves
 * them and closes the dialog. Cancel only closes it, so list edits are kept in the options only
 * through OK.
 */
package com.tridium.snmp.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;

public class BMibPathDialog
  extends BDialog
{
////////////////////////////////////////////////////////////////
//type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BMibPathDialog.class);

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
  static class Ok extends Command
  {
    Ok(BMibPathDialog dialog, BWidget owner)
    {
      super(owner,
            UiLexicon.bajaui.getText("dialog.ok"));
      this.dialog = dialog;
    }

    /**
     * The paths are set before save() so that the saved options hold the edited list; the dialog
     * closes only after saving.
     */
    public CommandArtifact doInvoke()
    {
      String[] mibPaths = dialog.listDiag.getMibPaths();

      dialog.options.getMibDirectories().setArray(mibPaths);
      dialog.options.save();

      dialog.close();
      return null;
    }

    private final BMibPathDialog dialog;
  }

  static class Cancel extends Command
  {
    Cancel(BMibPathDialog dialog, BWidget owner)
    {
      super(owner,
            UiLexicon.bajaui.getText("dialog.cancel"));
      this.dialog = dialog;
    }

    /**
     * The options are left untouched, so any adds or removes in the list are dropped.
     */
    public CommandArtifact doInvoke()
    {

      dialog.close();
      return null;
    }

    private final BMibPathDialog dialog;
  }

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////
  BMibListDialog listDiag;
  BSnmpAutoMibOptions options;
  static Lexicon lex = Lexicon.make(BMibPathDialog.class);

  /**
   * This constructor loads the options but builds no list or content, so listDiag stays null.
   */
  public BMibPathDialog()
  {
    options = BSnmpAutoMibOptions.getDefault();

  }

  public BMibPathDialog(BAbstractManager mgr)
  {
   // The title comes from this class's lexicon, and the manager is the owner the dialog is
   // centered on.
   super(mgr, lex.getText("mibPathDialog.title"), true);

    options = BSnmpAutoMibOptions.getDefault();

    String[] mibPaths = options.getMibDirectories().getArray();

    listDiag = new BMibListDialog(mibPaths);
    Ok ok = new Ok(this, this);
    Cancel cancel = new Cancel(this, this);
    BGridPane buttons = new BGridPane();
    buttons.setColumnAlign(BHalign.fill);
    buttons.setUniformColumnWidth(true);
    buttons.add(null, new BButton(ok));
    buttons.add(null, new BButton(cancel));

    BEdgePane diagPane = new BEdgePane();
    diagPane.setCenter(new BBorderPane(listDiag));
    diagPane.setBottom(new BBorderPane(buttons));

    setBoundsCenteredOnOwner();

    this.setContent(diagPane);
  }


  /**
   * The size is raised to at least 400 by 400 and then limited to at most 700 by 600; for example,
   * a preferred 800 by 300 becomes 800 by 400 and then 700 by 400.
   */
  public void computePreferredSize()
  {
    super.computePreferredSize();
    int defW = 400;
    int defH = 400;
    defW = Math.max((int)(getPreferredWidth()), defW);
    defH = Math.max((int)(getPreferredHeight()), defH);

    int maxWidth = 700;
    int maxHeight = 600;
    defW = Math.min(maxWidth, defW);
    defH = Math.min(maxHeight, defH);
    setPreferredSize(defW, defH);
  }

}
