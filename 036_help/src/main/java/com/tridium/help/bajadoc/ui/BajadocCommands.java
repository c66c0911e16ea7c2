package com.tridium.help.bajadoc.ui;

import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.util.Lexicon;

/**
 * BajadocCommands are the commands of the bajadoc viewer: expand or
 * collapse the details of every member, show only the Baja types of a
 * module, and ("depends") show a class with the members it inherits.
 * The two options are the user's bajadoc options; changing one saves
 * them and loads the viewer again.
 */
class BajadocCommands
{
  BajadocCommands(BBajadocViewer viewer)
  {
    this.viewer = viewer;
  }

  /**
   * Set the toggles from the options.
   */
  void init()
  {
    // Read fresh from the saved options, so the toggles match what was last saved.
    BBajadocOptions options = BBajadocOptions.make();
    bajaOnly.setSelected(options.getShowBajaOnly());
    depends.setSelected(options.getFlattenInheritance());
  }

  BMenu[] getViewMenus()
  {
    BMenu menu = new BMenu(lex.getText("bajadoc.menu"));
    menu.add("expandAll", expandAll);
    menu.add("collapseAll", collapseAll);
    menu.add("bajaOnly", bajaOnly);
    menu.add("depends", depends);
    return new BMenu[] { menu };
  }

  BToolBar getViewToolBar()
  {
    BToolBar bar = new BToolBar();
    bar.add("expandAll", expandAll);
    bar.add("collapseAll", collapseAll);
    return bar;
  }

  class Expand extends Command
  {
    Expand(String key, boolean expand) { super(viewer, lex, key); this.expand = expand; }

    public CommandArtifact doInvoke() { viewer.expandAll(expand); return null; }

    final boolean expand;
  }

  class Option extends ToggleCommand
  {
    Option(String key) { super(viewer, lex, key); }

    public CommandArtifact doInvoke()
    {
      BBajadocOptions options = BBajadocOptions.make();
      // One Option class serves both toggles. Identity with bajaOnly picks that option, and any
      // other Option is taken as depends. A third Option would need its own branch here.
      if (this == bajaOnly) options.setShowBajaOnly(isSelected());
      else options.setFlattenInheritance(isSelected());
      // Saved before the viewer is loaded again, so the choice persists as well as showing at
      // once.
      options.save();
      viewer.reloadViewer();
      return null;
    }
  }

  static final Lexicon lex = Lexicon.make("help");

  final BBajadocViewer viewer;
  final Command expandAll = new Expand("bajadoc.expandAll", true);
  final Command collapseAll = new Expand("bajadoc.collapseAll", false);
  final ToggleCommand bajaOnly = new Option("bajadoc.bajaOnly");
  final ToggleCommand depends = new Option("bajadoc.depends");
}
