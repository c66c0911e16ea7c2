package com.tridium.videoDriver.ui.camera;

import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;

import javax.baja.sys.BValue;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * This command is invoked when a request to move to a preset position is made.
 * The preset to move to is retrieved from the presetEditor.
 *
 */
public class GotoPresetCommand
        extends Command {

  public GotoPresetCommand(BWidget owner, BWbFieldEditor presetEditor, BIVideoCamera videoCamera) {
    super(owner, LEX.getText("Go"));
    this.presetEditor = presetEditor;
    this.videoCamera = videoCamera;
  }

  @Override
  public CommandArtifact doInvoke()
          throws Exception {
    // Cameras without move-to-preset support are silently ignored, and the command returns no
    // artifact either way.
    if (videoCamera instanceof BIVideoMoveToPresetControl) {
      BIVideoMoveToPresetControl vmc = (BIVideoMoveToPresetControl) videoCamera;
      // The value is taken from the editor at invoke time, so unsaved edits in the field are used.
      BValue preset = (BValue) presetEditor.saveValue();
      vmc.moveToPreset(preset);
    }

    return null;
  }

  public static final Lexicon LEX = Lexicon.make(GotoPresetCommand.class);

  protected BWbFieldEditor presetEditor; // The field editor that holds the requested preset position.
  protected BIVideoCamera videoCamera; // The camera whose control is invoked.
}
