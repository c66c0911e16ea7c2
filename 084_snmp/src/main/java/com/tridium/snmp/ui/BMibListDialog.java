/*
 * Shows an editable list of MIB directory paths with Add and Remove buttons beneath it. The
 * constructor loads the given paths into a list widget. Add opens a directory chooser and appends
 * the chosen directory as an absolute path, Remove deletes the selected entries, and getMibPaths()
 * reads the list back in its shown order. Both commands hold the dialog that created them and
 * change its list directly.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.util.SnmpUtil;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

public class BMibListDialog
  extends BEdgePane
{
////////////////////////////////////////////////////////////////
//type
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BMibListDialog.class);

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  static class AddMib extends Command
  {
    /**
     * The dialog is kept so the command can reach its list, while owner is the widget that the
     * chooser opens over.
     */
    AddMib(BMibListDialog dialog, BWidget owner)
    {
      super(owner,
            UiLexicon.bajaui.getText("action.add"),
            BImage.make("module://icons/x16/add.png"),
            null,
            null);
      this.dialog = dialog;
    }

    /**
     * Nothing is added when the chooser returns null, and a path that throws during conversion is
     * not added either; either way the command returns no artifact.
     */
    public CommandArtifact doInvoke()
    {
      BDirectoryChooser chooser = BDirectoryChooser.make((BWidget)getOwner());
      chooser.setTitle(lex.getText("mibPathDialog.addDirectory"));

      BOrd ord = chooser.show();
      if (ord==null) return null;
      try
      {
        dialog.mibs.addItem(SnmpUtil.ordToAbsolutePath(ord));
      }
      catch(Exception ex)
      {
      }
      return null;
    }

    private final BMibListDialog dialog;
  }

  static class RemoveMib extends Command
  {
    RemoveMib(BMibListDialog dialog, BWidget owner)
    {
      super(owner,
            UiLexicon.bajaui.getText("action.remove"),
            BImage.make("module://icons/x16/delete.png"),
            null,
            null);
      this.dialog = dialog;
    }

    public CommandArtifact doInvoke()
    {
      // Every selected entry is removed at once; with no selection the list is unchanged.
      dialog.mibs.removeSelectedItems();
      return null;
    }

    private final BMibListDialog dialog;
  }




////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////
  BList mibs;
  /**
   * Supplies the title text for the directory chooser.
   */
  static Lexicon lex = Lexicon.make(BMibListDialog.class);

////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////
  public BMibListDialog()
  {

  }
  
  /**
   * The list is built only here, so the commands and getMibPaths() need this constructor; _mibDirs
   * must not be null, and an empty array gives an empty list.
   */
  public BMibListDialog(String[] _mibDirs)
  {
    mibs = new BList();

    for(int i = 0; i < _mibDirs.length; i++)
      mibs.addItem(_mibDirs[i]);

    // The dialog is both the data the commands act on and their owner widget.
    AddMib add = new AddMib(this, this);
    RemoveMib remove = new RemoveMib(this, this);

    BGridPane leftButtons = new BGridPane();
    leftButtons.setColumnAlign(BHalign.fill);
    leftButtons.setUniformColumnWidth(true);
    leftButtons.add(null, new BButton(add));
    leftButtons.add(null, new BButton(remove));

    BEdgePane diagPane = new BEdgePane();
    diagPane.setCenter(new BBorderPane(mibs));
    diagPane.setBottom(new BBorderPane(leftButtons));


    setCenter(new BBorderPane(diagPane));


  }

////////////////////////////////////////////////////////////////
//Methods
////////////////////////////////////////////////////////////////
  public void computePreferredSize()
  {
    // The result is at least 300 by 200; for example, a preferred size of 250 by 400 becomes 300
    // by 400.
    int minWidth = 300;
    int minHeight = 200;

    int prefW = Math.max((int)(getPreferredWidth()), minWidth);
    int prefH = Math.max((int)(getPreferredHeight()), minHeight);
    setPreferredSize(prefW, prefH);
  }


  public String[] getMibPaths()
  {
    int numPaths = mibs.getItemCount();
    String[] paths = new String[numPaths];


    // The String cast holds because every item is added as a String, either from the constructor
    // array or from the converted path.
    for(int i = 0; i < numPaths; i++)
      paths[i] = (String)mibs.getItem(i);

    return paths;

  }



}
