package com.tridium.platDaemon.ui.commissioningwizard;

import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.TcpUtil;

import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;

/**
 * TcpIpStep is the TCP/IP page of the commissioning wizard.
 */
public class TcpIpStep
  extends CommissioningWizardStep
{
  public TcpIpStep(CommissioningWizardModel model) { super(model); }

  public String getSectionName() { return "tcp"; }

  public String getStepName() { return "tcp"; }

  public boolean isSkipped() { return wizardModel.skipTcp; }

  /** Shows the host's TCP/IP settings as its daemon reports them; they are kept. */
  public void enter()
  {
    BGridPane p = new BGridPane(2);
    p.setColumnAlign(BHalign.left);
    try
    {
      BTcpIpHostSettings s = new BTcpIpHostSettings();
      // On failure the model's settings stay as they were, and the page shows no host name.
      TcpUtil.loadFromSession(s, wizardModel.daemonSession);
      wizardModel.originalTcpIpSettings = s;
      // Edits go to the copy, so the original stays available to compare against.
      wizardModel.tcpIpSettings = (BTcpIpHostSettings)s.newCopy();
      p.add(null, new BLabel(lex.getText("CommissioningWizard.tcp.hostName"), BHalign.left));
      p.add(null, new BLabel(s.getHostName(), BHalign.left));
    }
    catch (Exception e)
    {
      log.error("cannot read the host's TCP/IP settings", e);
    }
    // This page never asks for the settings to be written.
    wizardModel.updateTcpIpSettings = false;
    setContent(p);
  }
}
