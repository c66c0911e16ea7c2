/*
 * Draws rate schedule tree cells, giving each kind of rate schedule its own icon plus a greyed
 * disabled copy of it. All eight icons are built once in the constructor. At paint time the label
 * from the default renderer is reused, and only its text and icons are replaced when the node
 * wraps a RateSchedule. Values whose user object can't be found, or isn't a RateSchedule, keep the
 * default look.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.datatypes.CompositeRateSchedule;
import com.tridium.eas.cost.datatypes.IntersectionCompositeRateSchedule;
import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.datatypes.UnionCompositeRateSchedule;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.DisabledImageGenerator;
import com.tridium.eas.ui.widgets.FilterTreeNode;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class RateTreeCellRenderer extends DefaultTreeCellRenderer {

  private ImageIcon rateScheduleIcon = null;
  private ImageIcon disabledRateScheduleIcon = null;
  private ImageIcon compositeRateScheduleIcon = null;
  private ImageIcon disabledCompositeRateScheduleIcon = null;
  private ImageIcon intersectionRateScheduleIcon = null;
  private ImageIcon disabledIntersectionRateScheduleIcon = null;
  private ImageIcon unionRateScheduleIcon = null;
  private ImageIcon disabledUnionRateScheduleIcon = null;


  /**
   * Create the cell renderer.
   */
  public RateTreeCellRenderer(ResourceManager manager) {
  
    // The generator greys out the same images that the enabled icons use, so each enabled and
    // disabled pair always matches.
    DisabledImageGenerator generator = new DisabledImageGenerator();
    
    // Each schedule kind takes its image from the resource manager by a fixed index, once for the
    // normal icon and again for the disabled copy.
    rateScheduleIcon = new ImageIcon(manager.getIconImage(307));
    disabledRateScheduleIcon = new ImageIcon(generator.toDisabledImage
                                             (manager.getIconImage(307)));
          
    compositeRateScheduleIcon = new ImageIcon(manager.getIconImage(308));
    disabledCompositeRateScheduleIcon = new ImageIcon(
                                 generator.toDisabledImage
                                 (manager.getIconImage(308)));
    
    intersectionRateScheduleIcon = new ImageIcon
          (manager.getIconImage(309));
    disabledIntersectionRateScheduleIcon = new ImageIcon(
        generator.toDisabledImage
          (manager.getIconImage(309)));
            
     unionRateScheduleIcon = new ImageIcon
          (manager.getIconImage(310));
     disabledUnionRateScheduleIcon = new ImageIcon(generator.toDisabledImage
                           (manager.getIconImage(310)));
             
  }

  /**
   * Configures the renderer based on the passed in components, showing
   * the name and the matching icon for rate schedules.
   */
  public Component getTreeCellRendererComponent(JTree tree, Object value,
    boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

    // The super call applies selection colours, focus and the default icons first, so the code
    // below only overrides text and icons, and only for rate schedules.
    JLabel result = (JLabel)super.getTreeCellRendererComponent(
      tree, value, sel, expanded, leaf, row, hasFocus);

    Object userObject = getUserObject(value);

    if (userObject == null)
      return result;

    if (userObject instanceof RateSchedule) {
      result.setText(((RateSchedule)userObject).getName());

      // The checks run in order and the first matching instanceof wins, so the intersection and
      // union tests must stay ahead of the general composite test for those kinds to get their own
      // icons.
      if (userObject instanceof IntersectionCompositeRateSchedule) {
        result.setIcon(intersectionRateScheduleIcon);
        result.setDisabledIcon(disabledIntersectionRateScheduleIcon);
      }
      else if (userObject instanceof UnionCompositeRateSchedule) {
        result.setIcon(unionRateScheduleIcon);
        result.setDisabledIcon(disabledUnionRateScheduleIcon);
      }
      else if (userObject instanceof CompositeRateSchedule) {
        result.setIcon(compositeRateScheduleIcon);
        result.setDisabledIcon(disabledCompositeRateScheduleIcon);
      }
      else {
        result.setIcon(rateScheduleIcon);
        result.setDisabledIcon(disabledRateScheduleIcon);
      }
    }

    return result;
  }


  /**
   * Unwraps either kind of tree node. Any other value, null included, yields null, which makes the
   * caller return the default label unchanged.
   */
  private Object getUserObject(Object node) {
    if (node instanceof DefaultMutableTreeNode)
      return ((DefaultMutableTreeNode)node).getUserObject();
    else if (node instanceof FilterTreeNode)
      return ((FilterTreeNode)node).getUserObject();
    else
      return null;
  }
}
