/*
 * Edits a BVideoCameraInfo with six capability checkboxes and an "all enabled" master checkbox
 * placed in the border label. Turning the master box on or off sets all six to match, and while it
 * is on the six are locked. Load copies the info's flags into the boxes, and save writes the six
 * boxes back into the same info object. Every change to a checkbox marks the editor modified
 * through links made in the constructor.
 */
package com.tridium.nvideo.ui;

import com.tridium.nvideo.datatypes.BVideoCameraInfo;

import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BVideoCameraInfoFE
    extends BWbFieldEditor
{
  /**
   * Action fired through a link whenever the master checkbox's selected property changes.
   */
  public static final Action processAllEnabledCheckBox = newAction(0, null);

  public static final Type TYPE = Sys.loadType(BVideoCameraInfoFE.class);
  @Override
  public Type getType() { return TYPE; }

  public void processAllEnabledCheckBox() { invoke(processAllEnabledCheckBox, null, null); }

  /**
   * Copies the master state into all six boxes before refreshing the enabled flags, so unchecking
   * the master also clears every capability.
   */
  public void doProcessAllEnabledCheckBox()
  {
    boolean on = allEnabledCheckBox.getSelected();
    supportsPanTilt.setSelected(on);
    supportsZoom.setSelected(on);
    supportsFocus.setSelected(on);
    supportsIris.setSelected(on);
    supportsMoveToPreset.setSelected(on);
    supportsStorePreset.setSelected(on);
    updateEnabledFlagOnCheckboxes();
  }

  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    BVideoCameraInfo info = (BVideoCameraInfo)obj;
    // The master box is set first, and setting it can fire the linked action, but the six setters
    // that follow overwrite whatever that action set.
    allEnabledCheckBox.setSelected(info.areAllEnabled());
    supportsPanTilt.setSelected(info.getSupportsPanTilt());
    supportsZoom.setSelected(info.getSupportsZoom());
    supportsFocus.setSelected(info.getSupportsFocus());
    supportsIris.setSelected(info.getSupportsIris());
    supportsMoveToPreset.setSelected(info.getSupportsMoveToPreset());
    supportsStorePreset.setSelected(info.getSupportsStorePreset());
    updateEnabledFlagOnCheckboxes();
  }

  /**
   * Changes the passed-in info in place and returns that same object, writing each capability with
   * the caller's context.
   */
  protected BObject doSaveValue(BObject obj, Context cx)
    throws CannotSaveException, Exception
  {
    BVideoCameraInfo info = (BVideoCameraInfo)obj;
    info.setBoolean(BVideoCameraInfo.supportsPanTilt, supportsPanTilt.getSelected(), cx);
    info.setBoolean(BVideoCameraInfo.supportsZoom, supportsZoom.getSelected(), cx);
    info.setBoolean(BVideoCameraInfo.supportsFocus, supportsFocus.getSelected(), cx);
    info.setBoolean(BVideoCameraInfo.supportsIris, supportsIris.getSelected(), cx);
    info.setBoolean(BVideoCameraInfo.supportsMoveToPreset, supportsMoveToPreset.getSelected(), cx);
    info.setBoolean(BVideoCameraInfo.supportsStorePreset, supportsStorePreset.getSelected(), cx);
    // Checks the master box when all six are now true, for example when each was ticked by hand.
    if (info.areAllEnabled())
    {
      allEnabledCheckBox.setSelected(true);
    }
    updateEnabledFlagOnCheckboxes();
    return info;
  }

  /**
   * The flag is stored before refreshing so the refresh sees the new read-only state.
   */
  protected void doSetReadonly(boolean b)
  {
    readOnly = b;
    updateEnabledFlagOnCheckboxes();
  }

  /**
   * While the master box is selected the six boxes stay disabled even when editable. Otherwise
   * each is enabled exactly when the editor is not read-only.
   */
  protected void updateEnabledFlagOnCheckboxes()
  {
    allEnabledCheckBox.setEnabled(!readOnly);
    if (allEnabledCheckBox.getSelected())
    {
      supportsPanTilt.setEnabled(false);
      supportsZoom.setEnabled(false);
      supportsFocus.setEnabled(false);
      supportsIris.setEnabled(false);
      supportsMoveToPreset.setEnabled(false);
      supportsStorePreset.setEnabled(false);
    }
    else
    {
      supportsPanTilt.setEnabled(!readOnly);
      supportsZoom.setEnabled(!readOnly);
      supportsFocus.setEnabled(!readOnly);
      supportsIris.setEnabled(!readOnly);
      supportsMoveToPreset.setEnabled(!readOnly);
      supportsStorePreset.setEnabled(!readOnly);
    }
  }

  protected boolean readOnly = false;

  protected static final Lexicon LEX = Lexicon.make(BVideoCameraInfoFE.class);
  /**
   * Looked up once per class from the lexicon for this editor.
   */
  protected static final String ALL_ENABLED_CHECKBOX_LABEL = LEX.getText("videoCameraInfo.allEnabled");

  public BVideoCameraInfoFE()
  {
    allEnabledCheckBox = new BCheckBox(ALL_ENABLED_CHECKBOX_LABEL);
    supportsPanTilt = new BCheckBox(LEX.getText("videoCameraInfo.supportsPanTilt"));
    supportsZoom = new BCheckBox(LEX.getText("videoCameraInfo.supportsZoom"));
    supportsFocus = new BCheckBox(LEX.getText("videoCameraInfo.supportsFocus"));
    supportsIris = new BCheckBox(LEX.getText("videoCameraInfo.supportsIris"));
    supportsMoveToPreset = new BCheckBox(LEX.getText("videoCameraInfo.supportsMoveToPreset"));
    supportsStorePreset = new BCheckBox(LEX.getText("videoCameraInfo.supportsStorePreset"));

    // The master box's selection drives both the bulk update and the modified flag.
    linkTo(allEnabledCheckBox, BCheckBox.selected, processAllEnabledCheckBox);
    linkTo(allEnabledCheckBox, BCheckBox.selected, setModified);
    linkTo(supportsPanTilt, BCheckBox.selected, setModified);
    linkTo(supportsZoom, BCheckBox.selected, setModified);
    linkTo(supportsFocus, BCheckBox.selected, setModified);
    linkTo(supportsIris, BCheckBox.selected, setModified);
    linkTo(supportsMoveToPreset, BCheckBox.selected, setModified);
    linkTo(supportsStorePreset, BCheckBox.selected, setModified);

    mainPane = new BBorderPane();
    mainPane.setBorder(BBorder.solid);
    // The master checkbox is wrapped as the border's label, with five units of side padding.
    mainPane.setLabel(new BBorderPane(
      allEnabledCheckBox,
      BBorder.none,
      BInsets.make(0.0, 5, 0.0, 5)
    ));
    // A three-column grid fills row by row: pan/tilt, iris and move-to-preset, then zoom, focus
    // and store-preset.
    BGridPane pane = new BGridPane(3);
    pane.add("supportsPanTilt", supportsPanTilt);
    pane.add("supportsIris", supportsIris);
    pane.add("supportsMoveToPreset", supportsMoveToPreset);
    pane.add("supportsZoom", supportsZoom);
    pane.add("supportsFocus", supportsFocus);
    pane.add("supportsStorePreset", supportsStorePreset);
    BBorderPane pane1 = new BBorderPane(
      pane,
      BBorder.none,
      BInsets.make(10.)
    );
    mainPane.setContent(pane1);
    mainPane.setPadding(BInsets.make(5));
    setContent(mainPane);
  }

  protected BBorderPane mainPane;
  protected BCheckBox allEnabledCheckBox;
  protected BCheckBox supportsPanTilt;
  protected BCheckBox supportsZoom;
  protected BCheckBox supportsFocus;
  protected BCheckBox supportsIris;
  protected BCheckBox supportsMoveToPreset;
  protected BCheckBox supportsStorePreset;
}
