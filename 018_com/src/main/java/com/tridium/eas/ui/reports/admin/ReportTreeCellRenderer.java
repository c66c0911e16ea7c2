/*
 * Draws report tree rows with the standard tree renderer, then swaps in report icons. Both icons
 * are loaded once in the constructor through the resource manager. Saved reports get the public or
 * the private icon according to their flag, and reconciliation nodes get the public icon. Any
 * other node keeps the icon the superclass chose.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.ui.ResourceManager;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
  * Provides rendering for the reports tree.
  */
public class ReportTreeCellRenderer extends DefaultTreeCellRenderer
{
///////////////////////////////////////////////////////////////////////////
// Members
///////////////////////////////////////////////////////////////////////////

  private Icon publicIcon;
  private Icon privateIcon;

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  public ReportTreeCellRenderer(ResourceManager rm)
  {
    publicIcon = new ImageIcon(rm.loadImage("/com/tridium/eas/ui/images/report.png"));
    privateIcon = new ImageIcon(rm.loadImage("/com/tridium/eas/ui/images/privateReport.png"));
  }

///////////////////////////////////////////////////////////////////////////
// Operations
///////////////////////////////////////////////////////////////////////////

  public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                boolean sel,
                                                boolean expanded,
                                                boolean leaf, int row,
                                                boolean hasFocus)
  {
    // The superclass returns itself already set up with the row's text and default icon, and it is
    // a JLabel, so the cast holds.
    JLabel renderer = (JLabel)super.getTreeCellRendererComponent(
                        tree, value, sel,
                        expanded, leaf, row,
                        hasFocus);

    // The icon is set again on every call because the same component is reused for each row.
    if (value instanceof ReportNode)
    {
      if (((ReportNode)value).isPublic())
        renderer.setIcon(publicIcon);
      else // private reports
        renderer.setIcon(privateIcon);
    }
    else if (value instanceof ReconciliationNode)
    {
      renderer.setIcon(publicIcon);
    }

    return renderer;
  }
}
