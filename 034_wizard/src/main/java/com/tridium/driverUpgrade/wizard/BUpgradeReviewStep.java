/*
 * Builds the review step that lists the pending upgrades and installs before the wizard goes on.
 * The constructor lays out the header and explanatory text and creates an indent pane inside a
 * scroll pane. enter() then writes the list into that pane from the wizard model. What enter()
 * finds sets hasInstalls, and getMode uses that flag to pick which wizard controls to offer.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;

/**
 * UpgradeWizardStep implementation for reviewing content.
 */
public class BUpgradeReviewStep
  extends BUpgradeWizardStep
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /** Default constructor. */
  public BUpgradeReviewStep()
  {
    // Without a model this builds no layout and leaves ip null.
    init();
  }

  /**
   * Constructor with the wizard model being controlled.
   *
   * @param m The UpgradeWizardModel instance.
   */
  public BUpgradeReviewStep(UpgradeWizardModel m)
  {
    // The superclass constructor builds the header and the content pane that setContent fills.
    super(m);
    init();

    // Header block: the heading label between two spacer boxes.
    BGridPane lp = new BGridPane(1);
    lp.setHalign(BHalign.left);
    lp.setValign(BValign.top);
    lp.setRowGap(6.0);
    lp.add(null, new BBox(0.0, 5));
    lp.add(null, new BLabel(LEX.getText("UpgradeWizard.review.header")));
    lp.add(null, new BBox(0.0, 5));

    // Second block: two explanatory lines, each separated by spacer boxes.
    BGridPane bp = new BGridPane(1);
    bp.setHalign(BHalign.left);
    bp.setValign(BValign.top);
    bp.setRowGap(6.0);
    bp.add(null, new BBox(0.0, 5));
    bp.add(null, new BLabel(LEX.getText("UpgradeWizard.review.line2")));
    bp.add(null, new BBox(0.0, 5));
    bp.add(null, new BLabel(LEX.getText("UpgradeWizard.review.line3")));
    bp.add(null, new BBox(0.0, 5));

    // ip is the only output target for enter(), so enter() needs this constructor to have run.
    ip = new BIndentPane();
    BScrollPane scroll = new BScrollPane(ip);
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());

    // The header block with extra padding, the explanatory block and the scrolling list are
    // combined into one edge pane.
    this.setContent(new BEdgePane(new BBorderPane(lp, 0.0, 0.0, 10.0, 0.0), bp, null, null, scroll));
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** @return This instance's object type. */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BUpgradeWizardStep Overrides
////////////////////////////////////////////////////////////////

  /** @return the section name */
  public String getSectionName() { return "review"; }

  /** @return the step name */
  public String getStepName() { return "review"; }

  /** @return the mode (review). */
  public int getMode() { return (hasInstalls) ? 2 : 6; }

////////////////////////////////////////////////////////////////
// Extension Callbacks
////////////////////////////////////////////////////////////////

  /** List the pending upgrades and installs. */
  public void enter()
  {
    // upgrade list
    String[] upgrades = (String[])getWizardModel().upgrades.trim();
    // A non-empty upgrade list by itself is enough to set hasInstalls, even when nothing is to be
    // installed.
    if (upgrades.length > 0)
    {
      // hasInstalls switches getMode from 6 to 2. In the base class's scheme, 2 means next and 4
      // means finish, so 6 offers both.
      hasInstalls = true;

      nl();
      output(LEX.getText("UpgradeWizard.review.upgrade.top"));
      indent();
      for(int i=0; i<upgrades.length; ++i)
        output(upgrades[i]);
      unindent();
    }

    // install list
    nl();
    // The installables are read from the model's solution. They are walked twice below and split
    // into two groups.
    BInstallable[] installs = getWizardModel().solution.getToInstall();
    if (installs.length > 0)
    {
      hasInstalls = true;

      // First pass: only BDistribution entries are listed, under the core heading.
      output(LEX.getText("UpgradeWizard.review.install.core"));
      indent();
      for(int i=0; i<installs.length; ++i)
      {
        BInstallable ms = installs[i];
        if (ms instanceof BDistribution)
          output(new BLabel(BImage.make(ms.getIcon()), ms.toString()));
      }
      unindent();

      nl();
      // Second pass: every entry that is not a BDistribution is listed under the modules heading,
      // so each installable appears exactly once.
      output(LEX.getText("UpgradeWizard.review.install.modules"));
      indent();
      for(int i=0; i<installs.length; ++i)
      {
        BInstallable ms = installs[i];
        if (ms instanceof BDistribution) continue;
        output(new BLabel(BImage.make(ms.getIcon()), ms.toString()));
      }
      unindent();
    }
    else
    {
      // With upgrades but no installs, this text still appears below the upgrade list.
      output(LEX.getText("UpgradeWizard.review.noinstall1"));
      nl();
      output(LEX.getText("UpgradeWizard.review.noinstall2"));
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private void indent()
  {
    // Each indent is paired with an unindent in enter() so that later headings line up again.
    ip.indent();
  }

  private void unindent()
  {
    ip.unindent();
  }

  private void output(String s)
  {
    ip.add(s);
  }

  private void output(BWidget w)
  {
    ip.add(w);
  }

  private void nl()
  {
    // Adds a spacer box to the pane, used as a blank line between groups.
    ip.add(new BBox(0.0, 5));
  }

  private void init()
  {
    // Both fields start cleared. The model constructor then creates ip, and enter() may set
    // hasInstalls.
    ip = null;
    hasInstalls = false;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BIndentPane ip;
  /**
   * Stays false until enter() finds at least one upgrade or install.
   */
  private boolean hasInstalls;

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BUpgradeReviewStep.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
