package com.tridium.videoDriver.ui.holdDownButton.px;

import com.tridium.workbench.ord.BComponentChooser;
import com.tridium.workbench.ord.RefFilter;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * BSlotChooserWidget shows the chosen slot path and a button that opens a slot chooser dialog.
 */
public class BSlotChooserWidget
        extends BGridPane
{

////////////////////////////////////////////////////////////////
//Properties
////////////////////////////////////////////////////////////////

  /**
   * <code>rootOrd</code> property.
   * @see #getRootOrd
   * @see #setRootOrd
   */
  public static final Property rootOrd = newProperty(0,BOrd.NULL,null);

  /**
   * Get the <code>rootOrd</code> property.
   * @see #rootOrd
   */
  public BOrd getRootOrd() { return (BOrd)get(rootOrd); }

  /**
   * Set the <code>rootOrd</code> property.
   * @see #rootOrd
   */
  public void setRootOrd(BOrd v) { set(rootOrd,v,null); }

  /**
   * <code>pathToSlot</code> property.
   * @see #getPathToSlot
   * @see #setPathToSlot
   */
  public static final Property pathToSlot = newProperty(0,"",null);

  /**
   * Get the <code>pathToSlot</code> property.
   * @see #pathToSlot
   */
  public String getPathToSlot() { return getString(pathToSlot); }

  /**
   * Set the <code>pathToSlot</code> property.
   * @see #pathToSlot
   */
  public void setPathToSlot(String v) { setString(pathToSlot,v,null); }

  /**
   * The rootOrd and pathToSlot properties hold the current choice; slotLabel only displays it.
   */
  public static final Type TYPE = Sys.loadType(BSlotChooserWidget.class);

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////

  BGridPane contentGrid;
  BTextField slotLabel;
  BButton ordButton;
  BHoldDownPxButtonSlotInfoFE slotInfoFE;

////////////////////////////////////////////////////////////////
//Commands
////////////////////////////////////////////////////////////////
  /**
   * BrowseCommand command routine
   *
   */
  class BrowseCommand
          extends Command
  {

    public CommandArtifact doInvoke()
            throws Exception
    {
      // Falls back to the active ord when no root has been set, so browsing starts from the
      // currently viewed component.
      BWbShell shell = BWbShell.getWbShell(chooser);
      BOrd rootOrd = chooser.getRootOrd();

      if (rootOrd.equals(BOrd.NULL))
        rootOrd = shell.getActiveOrd();

      // The root must resolve to a BComponent; any other target fails the cast and ends the
      // command with an exception.
      BComponent root = ((BComponent)rootOrd.resolve(shell.getActiveOrdTarget().get()).get());
      SlotPath path = new SlotPath(chooser.getPathToSlot());

      // prompt the user with a component chooser dialog
      BOrd ord = BComponentChooser.prompt(
              chooser,
              "BrowseComponentOrd",
              root,
              path,
              chooser.new DisplayFilter(root),
              SELECTION_FILTER);

      if (ord != null)
      {
        BOrd ordToCheck = ord.normalize();
        // Keeps everything from the last "/" on, including that slash. For example, an ord ending
        // in "/a/b" yields "/b", which constructSlotOrd appends to the target ord unchanged.
        String slot = ordToCheck.toString().substring(ordToCheck.toString().lastIndexOf("/"));

        // set the slot ord
        chooser.update(chooser.getRootOrd(), slot);

        // fire slot changed
        chooser.slotInfoFE.doSlotChanged();
      }

      return null;
    }

    BrowseCommand()
    {
      super(BSlotChooserWidget.this, Lexicon.make(BSlotChooserWidget.class), "BrowseComponentOrd");
    }

    /**
     * The chooser's stored root is passed back, not the one obtained from the active ord, so a
     * NULL root still shows the binding warning.
     */
    final BSlotChooserWidget chooser = BSlotChooserWidget.this;
  }

////////////////////////////////////////////////////////////////
//Managing
////////////////////////////////////////////////////////////////

  /**
   * Update this slot chooser.
   */
  public void update(BOrd root, String link)
  {
    // update ord
    if (root.equals(BOrd.NULL))
    {
      // update the label w/ a warning message
      String warningMessage = BHoldDownPxButtonSlotInfoFE.LEX.getText("PleaseChooseBindingOrd");
      // With no root the browse button is hidden because there is nothing to browse from.
      slotLabel.setText(warningMessage);

      // hide the button
      ordButton.setVisible(false);
    } else
    {
      // set the root ord
      setRootOrd(root);

      // set the slot path
      setPathToSlot(link);

      // update the label w/ the slot path
      if (link == null|| link.trim().length() == 0)
      {
        // update the label w/ a warning message
        String warningMessage = BHoldDownPxButtonSlotInfoFE.LEX.getText("PleaseChooseSlot");
        // A blank or null path shows a prompt, but the property is still set to the value given.
        slotLabel.setText(warningMessage);
      } else
        slotLabel.setText(link);

      // display button to pick ord
      ordButton.setVisible(true);
    }

    relayout();
    repaint();
  }

  /**
   * setReadonly
   */
  public void setReadonly(boolean readonly)
  {
    // update the button
    ordButton.setEnabled(!readonly);
  }

  /**
   * BSlotChooserWidget zero arg constructor
   * that calls default constructor.
   */
  public BSlotChooserWidget()
  {
    // Without an owning field editor, the browse command fails with a NullPointerException when it
    // calls slotInfoFE after a selection.
    this(null, BOrd.NULL, "");
  }

  /**
   * BSlotChooserWidget constructor for the owning field editor
   * that calls default constructor.
   */
  public BSlotChooserWidget(BHoldDownPxButtonSlotInfoFE fe)
  {
    this(fe, BOrd.NULL, "");
  }

  /**
   * BSlotChooserWidget default constructor
   */
  public BSlotChooserWidget(BHoldDownPxButtonSlotInfoFE fe, BOrd rootOrd, String pathToSlot)
  {
    // set the owning field editor
    slotInfoFE = fe;

    // set column count
    setColumnCount(2);

    // set the ord
    setRootOrd(rootOrd);
    setPathToSlot(pathToSlot);

    // create the text field that displays the slot path
    slotLabel = new BTextField("-");
    slotLabel.setVisibleColumns(60);
    // The field is disabled so the path can only change through the browse dialog.
    slotLabel.setEnabled(false);

    // set the label
    add("slotLabel", slotLabel);

    // add the ord button
    add("ordButton", new BBorderPane(ordButton = new BButton(new BrowseCommand()),
            BBorder.none,
            BInsets.make(10.0)));
    ordButton.setButtonStyle(BButtonStyle.toolBar);
  }

////////////////////////////////////////////////////////////////
//Misc
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
//Filters
////////////////////////////////////////////////////////////////

  /**
   * RefFilter that only accepts the root object.
   */
  class DisplayFilter
          implements RefFilter
  {

    public boolean accept(BObject reffer, Slot slot)
    {
      boolean accept = false;

      // Reference comparison: only the exact root instance is listed in the chooser, not its
      // children.
      if (reffer == root)
        accept = true;

      return accept;
    }

    DisplayFilter(BObject root)
    {
      this.root = root;
    }

    BObject root;
  }

  /**
   * RefFilter that accepts actions, topics and struct or simple properties.
   */
  static class SelectionFilter
          implements RefFilter
  {

    public boolean accept(BObject reffer, Slot slot)
    {
      boolean accept = false;

      // Only actions, topics and struct or simple properties can be chosen, since
      // getResolvedSlotParameter can build a value editor only for these.
      if (slot.isAction() || slot.isTopic() ||
              (slot.isProperty() &&
                      (slot.asProperty().getType().is(BStruct.TYPE) ||
                      slot.asProperty().getType().is(BSimple.TYPE))))
        accept = true;

      return accept;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
// Statics
/////////////////////////////////////////////////////////////////////////////
  /**
   * Static instance of selectFilter
   */
  static final RefFilter SELECTION_FILTER = new SelectionFilter();
}
