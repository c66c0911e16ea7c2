package com.tridium.videoDriver.ui.camera;

import com.tridium.ui.BOptionDialog;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.control.BIVideoStorePresetControl;

import javax.baja.sys.BValue;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * This command is invoked when a request to store a preset position is made.
 * The preset to store is retrieved from the presetEditor.
 *
 */
public class StorePresetCommand
        extends Command {

  public StorePresetCommand(BWidget owner, BWbFieldEditor presetEditor, BIVideoCamera videoCamera) {
    super(owner, LEX.getText("Store"));
    this.presetEditor = presetEditor;
    this.videoCamera = videoCamera;
  }

  @Override
  public CommandArtifact doInvoke()
          throws Exception {
    BLabel question = new BLabel(LEX.getText("StorePreset.Confirm"));

    // The option value 12 selects the yes/no buttons.
    BOptionDialog dialog = new BOptionDialog(
            getOwner(),
            BDialog.TITLE_CONFIRM,
            question,
            12, // yes/no option buttons
            BDialog.QUESTION_ICON,
            null);

    // No is the default and takes focus, so pressing Enter does not overwrite a stored preset.
    dialog.setDefaultButton(dialog.getNoButton());
    dialog.getNoButton().requestFocus();
    dialog.setBoundsCenteredOnOwner();
    dialog.open();

    // Only store when the user confirmed.
    if (dialog.getResult() != 4) {
      return null;
    }

    // Cameras without preset store support are ignored silently after the confirmation.
    if (videoCamera instanceof BIVideoStorePresetControl) {
      BIVideoStorePresetControl vsc = (BIVideoStorePresetControl) videoCamera;
      BValue preset = (BValue) presetEditor.saveValue();
      vsc.storePreset(preset);
    }

    return null;
  }

  /**
   * The lexicon is made for GotoPresetCommand, so both commands read their text from the same
   * lexicon.
   */
  public static final Lexicon LEX = Lexicon.make(GotoPresetCommand.class);

  protected BWbFieldEditor presetEditor; // The field editor that holds the requested preset position.
  protected BIVideoCamera videoCamera; // The camera whose control is invoked.
}
