package com.tridium.platDataRecovery.ui;

import com.tridium.platDataRecovery.config.BDataRecoveryPersistenceCapacity;

import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * The PersistenceCapacity field editor.
 */
public class BDataRecoveryPersistenceCapacityFE extends BWbFieldEditor
{
  public static final Action updateState = newAction(4, null);

  /**
   * Manually invoked Action to update the UI.
   */
  public void updateState()  {invoke(updateState, null, null);}

  public static final Type TYPE;

  /**
   * Construct the default FE.
   */
  public BDataRecoveryPersistenceCapacityFE()
  {
    initFields();

    typeChoice = new BListDropDown();
    typeChoice.getList().addItem(lex.getText("unlimited"));
    typeChoice.getList().addItem(lex.getText("storageSize"));

    maxField = BWbFieldEditor.makeFor(BInteger.DEFAULT);
    maxField.loadValue(BInteger.make(lastKb));

    unitLabel = new BLabel("KB");

    final BGridPane layout = new BGridPane(3);
    layout.add("typeChoice", typeChoice);
    layout.add("maxField", maxField);
    layout.add("unitLabel", unitLabel);

    setContent(layout);

    //  Listen for change events

    //  Type Choice
    add("typeModified", new BLink(typeChoice, BDropDown.valueModified, setModified));
    // Selecting a type both marks the editor modified and runs updateState, which shows or hides
    // the size field.
    add("typeUpdate",   new BLink(typeChoice, BDropDown.valueModified,   updateState));

    //  Size Field
    add("maxModified",  new BLink(maxField, BWbFieldEditor.pluginModified, setModified));
    // Pressing enter in the size field is forwarded as this editor's actionPerformed.
    add("maxAction",  new BLink(maxField, BWbFieldEditor.actionPerformed,    actionPerformed));
  }
    
  /**
   * Get the Type for this FE.
   *
   * @return The type for this object.
   */
  public Type getType() { return TYPE; }

  /**
   * Loads the given object into this field editor.
   *
   * @param value The value to load into the FE.
   * @param c The context.
   */
  protected void doLoadValue(BObject value, Context c)
  {
    final BDataRecoveryPersistenceCapacity cap = (BDataRecoveryPersistenceCapacity)value;

    if (cap.isUnlimited())
    {
      typeChoice.setSelectedIndex(UNLIMITED);
      typeIndex = UNLIMITED;
    }
    else if (cap.isByStorageSize())
    {
      typeChoice.setSelectedIndex(BY_STORAGE_SIZE);
      typeIndex = BY_STORAGE_SIZE;
      // Storage is held in bytes and shown in KB, using integer division after a cast to int. For
      // example, 1536000 bytes shows as 1500 KB; values over Integer.MAX_VALUE wrap before the
      // division.
      maxField.loadValue(BInteger.make(((int)cap.getMaxStorage()) / 1024));
      lastKb = ((int)cap.getMaxStorage()) / 1024;
    }

    // Any capacity that is neither unlimited nor by storage size leaves the previous selection in
    // place before the refresh.
    updateState();
  }

  /**
   * Saves this FE into a BDataRecoveryPersistenceCapacity object.
   *
   * @param value The object to save this FE into.
   * @param c The context.
   * @return The saved object.
   */
  protected BObject doSaveValue(BObject value, Context c) throws Exception
  {
    if (typeChoice.getSelectedIndex() == UNLIMITED)
      return BDataRecoveryPersistenceCapacity.UNLIMITED;
    else 
      return BDataRecoveryPersistenceCapacity.makeByStorageSize(1024 * ((BInteger)maxField.saveValue()).getInt());
  }

  /**
   * This is used to update dirty-flags; enable/disable field editors,
   * etc., based on changing values.
   */
  public void doUpdateState()
  {
    final int type = typeChoice.getList().getSelectedIndex();

    // Keeps the KB value typed under the previous choice, so switching to unlimited and back
    // restores it. A save failure, such as invalid input, keeps the old lastKb.
    try { if (typeIndex == BY_STORAGE_SIZE) lastKb = ((BInteger)maxField.saveValue()).getInt(); } catch (Exception ex) {}

    if (type == UNLIMITED)
    {
      maxField.setVisible(false);
      unitLabel.setVisible(false);
    }
    else if (type == BY_STORAGE_SIZE)
    {
      maxField.loadValue(BInteger.make(lastKb));
      maxField.setVisible(true);
      unitLabel.setText("KB");
      unitLabel.setVisible(true);
    }

    // Recorded after the capture above, so the next call knows whether the size field was showing.
    typeIndex = type;
    getContent().relayout();
  }

  /**
   * Set the readonly state of the field editor.
   */
  public void doSetReadonly(boolean state)
  {
    typeChoice.setEnabled(!state);
    maxField.setReadonly(state);
  }

  /** Zero out uninitializeds. */
  private final void initFields()
  {
    typeIndex = UNLIMITED;
    // Default shown when a storage size is first chosen with no loaded value: 500 KB, or 512000
    // bytes once saved.
    lastKb = 500;
  }

  private static final Lexicon lex = Lexicon.make("platDataRecovery");
  private static final int UNLIMITED = 0;
  private static final int BY_STORAGE_SIZE = UNLIMITED + 1;
  private BListDropDown typeChoice;
  private BWbFieldEditor maxField;
  private BLabel unitLabel;
  private int typeIndex;    //  Last saved value of the type combo box
  private int lastKb = 500;

  static
  {
    TYPE = Sys.loadType(BDataRecoveryPersistenceCapacityFE.class);
  }

}
