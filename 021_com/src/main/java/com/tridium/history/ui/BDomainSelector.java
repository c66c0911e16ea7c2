/*
 * Single-column panel that lets the user either inherit a domain or pick one from a given list.
 * Two radio buttons drive toggle commands: the inherited one disables the drop-down and the
 * selected one enables it. getDomain reads the radio state to decide whether the drop-down's item
 * is returned.
 */
package com.tridium.history.ui;

import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public class BDomainSelector
  extends BGridPane
{
  public BDomainSelector()
  {
    // Always throws; instances must be built from a domain list and a lexicon.
    throw new UnsupportedOperationException();
  }

  public BDomainSelector(String[] domainList, Lexicon lex)
  {
    super(1);

    BModule module = Sys.getModuleForClass(BDomainSelector.class);

    inheritedCmd = new InheritedCommand(this, module, "setToInherited");
    selectedCmd  = new SelectedCommand (this, module, "setToSelected");
    // Both commands share one ToggleCommandGroup; the inherited one starts selected, which matches
    // the drop-down starting disabled.
    ToggleCommandGroup rg = new ToggleCommandGroup();
    rg.add(inheritedCmd);
    rg.add(selectedCmd);
    BRadioButton ib = new BRadioButton(inheritedCmd);
    BRadioButton sb = new BRadioButton(selectedCmd);
    inheritedCmd.setSelected(true);

    domainChoice = new BListDropDown();
    BList list = domainChoice.getList();
    for (int i=0; i<domainList.length; i++)
    {
      list.addItem(domainList[i]);
    }
    // Index 0 is selected only when the list has entries; an empty list leaves no selection.
    if (domainList.length > 0)
      domainChoice.setSelectedIndex(0);
    // Only SelectedCommand enables it again, and InheritedCommand disables it.
    domainChoice.setEnabled(false);

    add("inherited", ib);
    add("selected",  sb);
    add("domains", new BBorderPane(domainChoice, 0.0, 0.0, 0.0, 18.0));
  }

  public String getDomain()
  {
    // The radio state decides, not the drop-down: with inherited chosen an empty string is
    // returned even though the drop-down still holds an item.
    if (inheritedCmd.isSelected())
      return "";

    // The cast holds because only the String entries from domainList are added.
    return (String)domainChoice.getSelectedItem();
  }

  class InheritedCommand
    extends ToggleCommand
  {
    public InheritedCommand(BWidget wid, BModule module, String command)
    { super(wid, module, command); }

    public CommandArtifact doInvoke()
    {
      domainChoice.setEnabled(false);
      return null;
    }
  }

  class SelectedCommand
    extends ToggleCommand
  {
    public SelectedCommand(BWidget wid, BModule module, String command)
    { super(wid, module, command); }

    public CommandArtifact doInvoke()
    {
      domainChoice.setEnabled(true);
      return null;
    }
  }
  private ToggleCommand inheritedCmd;
  private SelectedCommand selectedCmd;
  private BListDropDown domainChoice;

  public static final Type TYPE = Sys.loadType(BDomainSelector.class);
  public Type getType() { return TYPE; }
}
