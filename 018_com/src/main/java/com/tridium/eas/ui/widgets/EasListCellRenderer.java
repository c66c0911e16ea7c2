/*
 * Renders groups, sites, data points and meters in a list, each with an icon and a label built
 * from names. The default renderer sets up the label first, then the branch for the value's type
 * replaces its icon and text. Any other value keeps the default rendering.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.ui.ResourceManager;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * List cell renderer showing groups, sites, data points and meters
 * with their icons and names.
 */
public class EasListCellRenderer
  extends DefaultListCellRenderer
{
  public EasListCellRenderer(ResourceManager resourceManager)
  {
    // Icons are loaded from the resource manager by numeric id once, so every cell reuses the same
    // instances.
    groupIcon = new ImageIcon(resourceManager.getIconImage(4));
    siteIcon = new ImageIcon(resourceManager.getIconImage(7));
    dataPointIcon = new ImageIcon(resourceManager.getIconImage(10));
    stationIcon = new ImageIcon(resourceManager.getIconImage(1));
    meterIcon = new ImageIcon(resourceManager.getIconImage(26));
  }

  /**
   * Overrides the method defined in DefaultListCellRenderer.
   * @param isSelected Whether or not the cell is selected
   * @param cellHasFocus Whether or not the cell has focus
   * @return The component to be rendered in a cell
   */
  public Component getListCellRendererComponent(JList list,
                                                Object value,
                                                int index,
                                                boolean isSelected,
                                                boolean cellHasFocus)
  {
    // The superclass applies colors, font and default text; the branches below change only the
    // text and the icon.
    JLabel component = (JLabel)super.getListCellRendererComponent(
      list,
      value,
      index,
      isSelected,
      cellHasFocus);

    try
    {
      if (value instanceof Group)
      {
        Group group = (Group)value;
        component.setText(group.getName());
        // Within groups, sites get their own icon.
        if (group instanceof Site)
        {
          component.setIcon(siteIcon);
        }
        else
        {
          component.setIcon(groupIcon);
        }
      }
      else if (value instanceof DataPoint)
      {
        DataPoint dataPoint = (DataPoint)value;
        component.setIcon(dataPointIcon);
        String pointLabel = dataPoint.getDescr();
        if (dataPoint.getMeter() != null)
        {
          // A data point on a meter gets the meter name in front, so meter "M1", description "kW"
          // and site "North" give "M1 kW (North)".
          pointLabel = dataPoint.getMeter().getName() + " " + pointLabel;
        }
        pointLabel += " (" + dataPoint.getSite().getName() + ")";
        component.setText(pointLabel);
      }
      else if (value instanceof Meter)
      {
        Meter meter = (Meter)value;
        component.setIcon(meterIcon);
        // For example, a meter named "M1" at site "North" shows as "M1 (North)".
        String meterLabel = meter.getName() + " (" + meter.getSite().getName() + ")";
        component.setText(meterLabel);
      }
    }
    catch (EasException e)
    {
      // If a lookup fails, the cell keeps whatever was set before the failure, such as the new
      // icon with the default text.
      e.printStackTrace();
    }
    return component;
  }

  private Icon groupIcon = null;
  private Icon siteIcon = null;
  private Icon dataPointIcon = null;
  private Icon stationIcon = null;
  private Icon meterIcon = null;
}
