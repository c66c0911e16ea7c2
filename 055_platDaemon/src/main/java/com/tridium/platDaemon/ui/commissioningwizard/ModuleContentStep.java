package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.ui.util.EnumRadioGroup;

import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;

/**
 * ModuleContentStep is the module content page of the commissioning wizard.
 */
public class ModuleContentStep
  extends CommissioningWizardStep
{
  public ModuleContentStep(CommissioningWizardModel model) { super(model); }

  public String getSectionName() { return "moduleContent"; }

  public String getStepName() { return "moduleContent"; }

  public boolean isSkipped() { return wizardModel.skipModuleContent; }

  /** Offers the kinds of module content; the host's is chosen. */
  public void enter()
  {
    BGridPane p = new BGridPane(1);
    p.setColumnAlign(BHalign.left);
    group = new EnumRadioGroup(p, new BModuleContent[] { BModuleContent.runtime, BModuleContent.doc },
      wizardModel.moduleContent == null ? BModuleContent.runtime : wizardModel.moduleContent, null);
    for (int i=0; i<group.getWidgets().length; ++i) p.add(null, group.getWidgets()[i]);
    setContent(p);
  }

  public boolean exit(int dir)
  {
    BModuleContent chosen = group == null || group.getValue() == null ? wizardModel.moduleContent : (BModuleContent)group.getValue();
    wizardModel.moduleContentChanged = chosen != wizardModel.daemonSession.getHostProperties().getModuleContent();
    wizardModel.moduleContent = chosen;
    return true;
  }

  private EnumRadioGroup group;
}
