/*
 * Builds the Workbench action menu for a bog file: a views submenu, then Save and Close commands,
 * then the shared edit commands from BFileMenuAgent. Save and Close each keep the bog file they
 * were built with, and each sets its enabled state from that file only once, when it is
 * constructed. Close asks for confirmation when the file has unsaved changes. Both commands take
 * their text from this module's lexicon.
 */
package com.tridium.workbench.nav;

import com.tridium.file.types.bog.BBogFile;

import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * BBogFileMenuAgent provides a Workbench action menu for
 * bog files.
 */
public class BBogFileMenuAgent
  extends BNavMenuAgent
{

////////////////////////////////////////////////////////////////
// Virtuals
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  protected BMenu doMakeMenu(BWidget owner, BObject object, Context context)
  {
    // Any object that is not a BBogFile makes this cast throw ClassCastException.
    BBogFile bog = (BBogFile)object;

    BMenu m = new BMenu();
    
    BMenu viewsMenu = NavMenuUtil.makeViewsMenu(owner, object, bog.getAbsoluteOrd());
    m.add("fileViews", new BSubMenuItem(viewsMenu));

    m.add(null, new BSeparator());
    
    m.add("save", new Save(owner, bog));

    m.add("close", new Close(owner, bog));

    m.add(null, new BSeparator());

    BFileMenuAgent.addEditCommands(m, owner, bog);

    return m;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public static class Save
    extends Command
  {
    public Save(BWidget owner, BBogFile bog)
    {
      super(owner, module, "bogFile.save");
      this.bogFile = bog;
      // The enabled state is read only here, so a menu built before the file was edited keeps Save
      // disabled.
      setEnabled(bog.isModified());
    }

    public CommandArtifact doInvoke() throws Exception
    {
      bogFile.save();
      getShell().repaint();
      return null;
    }
    
    BBogFile bogFile;
  }

  public static class Close
    extends Command
  {
    public Close(BWidget owner, BBogFile bog)
    {
      super(owner, module, "bogFile.close");
      this.bogFile = bog;
      setEnabled(bog.isOpen());
    }

    public CommandArtifact doInvoke() throws Exception
    {
      if (bogFile.isModified())
      {
        // Ask whether to save the changes before closing
        String message = lex.getText("bogFile.confirmClose", new Object[] { bogFile.getFileName() });
        int    result  = BDialog.confirm(getOwner(), null, message, 14);
        // A result of 2 returns without closing. A result of 4 saves first. Any other result
        // closes the file without saving it.
        if (result == 2) return null;
        if (result == 4)
          bogFile.save();
      }
      
      bogFile.close();
      return null;
    }

    BBogFile bogFile;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final BBogFileMenuAgent    INSTANCE = new BBogFileMenuAgent();
  public static final Type                 TYPE     = Sys.loadType(BBogFileMenuAgent.class);
  /**
   * module reads TYPE, so it must stay declared after TYPE. The lexicon and the command
   * constructors both depend on module.
   */
  public static final BModule              module   = TYPE.getModule();
  public static final UiLexicon            lex      = new UiLexicon(module);

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////
  
}
