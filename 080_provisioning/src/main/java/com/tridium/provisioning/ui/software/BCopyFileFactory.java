package com.tridium.provisioning.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.provisioning.job.BProvisioningJobStep;
import com.tridium.provisioning.ui.job.BJobStepFactory;

import javax.baja.file.BIFile;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BCopyFileFactory is a factory for copying and optionally installing files.
 */
public class BCopyFileFactory
  extends BJobStepFactory
{
////////////////////////////////////////////////////////////////
// Constructor/Fields
////////////////////////////////////////////////////////////////
  
  /**
   * Single instance of this class.
   */
  public static final BCopyFileFactory INSTANCE = new BCopyFileFactory();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCopyFileFactory.class);

  /**
   * Protected constructor to prevent instantiation from the
   * outside.
   */
  protected BCopyFileFactory() {}
  
////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////
  
  /**
   * Get a description of what this factory does.
   */
  public String getDescription(Context cx)
  {
    return lex.getText("CopyFileFactory.description");
  }
  
  /**
   * Use the selection if it is a file, otherwise let the user
   * choose a file, then let BInstallSoftwareFactory create
   * the install or file copy step for that file.
   */
  public BProvisioningJobStep makeStep(BWidget modalFrame, BObject base, BObject selection, Context cx) throws Exception
  {
    // get selected file (optional)
    BIFile file = null;
    // A selected file skips the chooser; any other selection, including null, opens the file
    // chooser.
    if (selection instanceof BIFile)
      file = (BIFile)selection;
    else
      file = BFileChooserDialog.chooseFile(modalFrame, lex.getText("CopyFileFactory.dlgText"));
    // A cancelled chooser yields null, and null means no step is added.
    if (file == null) return null;
    // Delegating keeps one place deciding between an install step and a plain file copy for the
    // chosen file.
    BProvisioningJobStep step = BInstallSoftwareFactory.INSTANCE.makeStep(modalFrame, base, (BObject)file, cx);
    // The delegate stamps its own factory type, so this overwrites it to record that the step came
    // from this factory.
    if (step != null) step.setFactoryType(getType().getTypeSpec());
    return step;
  }

  /**
   * Get the icon.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("file.png");
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  public static final Lexicon lex = Lexicon.make("provisioning");
}
