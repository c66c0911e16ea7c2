/*
 * Draws tree rows for groups, sites, meters and data points with icons chosen by type, each icon
 * paired with a greyed copy from DisabledImageGenerator for disabled rows.
 * getTreeCellRendererComponent first lets DefaultTreeCellRenderer set up the label. It then takes
 * the user object from a DefaultMutableTreeNode or FilterTreeNode and replaces the icon and text
 * according to the object's type. For meters and data points the text depends on the parent row's
 * user object, and a data point whose site differs from its parent's site gets the link-overlay
 * icon.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.ui.ResourceManager;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EasTreeCellRenderer extends DefaultTreeCellRenderer
{
	public EasTreeCellRenderer(ResourceManager rm)
	{
		groupIcon = null;
		siteIcon = null;
		dataPointIcon = null;
		stationIcon = null;
		disabledGroupIcon = null;
		disabledSiteIcon = null;
		disabledDataPointIcon = null;
		disabledStationIcon = null;
		meterIcon = null;
		disabledMeterIcon = null;
		linkedDataPointIcon = null;
		disabledLinkedDataPointIcon = null;
		// Each normal icon and its disabled copy are loaded from the same ResourceManager index,
		// so changing an index means changing both lines.
		DisabledImageGenerator generator = new DisabledImageGenerator();
		groupIcon = new ImageIcon(rm.getIconImage(4));
		disabledGroupIcon = new ImageIcon(generator.toDisabledImage(rm.getIconImage(4)));
		siteIcon = new ImageIcon(rm.getIconImage(7));
		disabledSiteIcon = new ImageIcon(generator.toDisabledImage(rm.getIconImage(7)));
		dataPointIcon = new ImageIcon(rm.getIconImage(10));
		disabledDataPointIcon = new ImageIcon(generator.toDisabledImage(rm.getIconImage(10)));
		stationIcon = new ImageIcon(rm.getIconImage(1));
		disabledStationIcon = new ImageIcon(generator.toDisabledImage(rm.getIconImage(1)));
		meterIcon = new ImageIcon(rm.getIconImage(26));
		disabledMeterIcon = new ImageIcon(generator.toDisabledImage(rm.getIconImage(26)));
		ImageIcon linkOverlayIcon = new ImageIcon(rm.getIconImage(14));
		ImageIcon linkOverlayIconDisabled = new ImageIcon(generator.toDisabledImage(rm.getIconImage(14)));
		// The linked icons combine the data point image with the overlay image; the disabled
		// version combines the two disabled images.
		linkedDataPointIcon = new LayeredIcon(new ImageIcon[]
		  {
		    dataPointIcon, linkOverlayIcon
		  });
		disabledLinkedDataPointIcon = new LayeredIcon(new ImageIcon[]
		  {
		    disabledDataPointIcon, linkOverlayIconDisabled
		  });
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		Object uo = getUserObject(value);
		// Rows of other node types keep the label exactly as the superclass set it up.
		if (uo == null) return label;
		try
		{
			// DynGroup is tested before Group, so a DynGroup row keeps the default text and always
			// gets the group icon.
			if (uo instanceof DynGroup)
			{
				label.setIcon(groupIcon);
				label.setDisabledIcon(disabledGroupIcon);
			} else
			if (uo instanceof Group)
			{
				Group g = (Group)uo;
				label.setText(g.getName());
				// A Group whose type is neither 'S' nor 'P' shows its name but keeps the
				// superclass icon.
				if (g.getType() == 'S')
				{
					label.setIcon(groupIcon);
					label.setDisabledIcon(disabledGroupIcon);
				} else if (g.getType() == 'P')
				{
					label.setIcon(siteIcon);
					label.setDisabledIcon(disabledSiteIcon);
				}
			} else if (uo instanceof Meter)
			{
				Meter meter = (Meter)uo;
				Object parent = null;
				// The parent comes from the node itself when it is a TreeNode; otherwise it comes
				// from the tree path of this row.
				if (value instanceof TreeNode)
				{
					TreeNode tn = ((TreeNode)value).getParent();
					if (tn != null)
						parent = getUserObject(tn);
				} else
				{
					TreePath tp = tree.getPathForRow(row);
					TreePath pp = tp.getParentPath();
					if (pp != null)
						parent = getUserObject(pp.getLastPathComponent());
				}
				String name = meter.getName();
				// A meter "M1" under a site shows "M1"; under anything else it shows "M1 (S1)",
				// where S1 is the meter's own site name.
				if (parent != null && (parent instanceof Site))
				{
					label.setText(name);
				} else
				{
					Site site = meter.getSite();
					label.setText((new StringBuffer(String.valueOf(name))).append(" (").append(site.getName()).append(")").toString());
				}
				label.setIcon(meterIcon);
				label.setDisabledIcon(disabledMeterIcon);
			} else if (uo instanceof DataPoint)
			{
				DataPoint point = (DataPoint)uo;
				Site site = point.getSite();
				Site altSite = null;
				Object parent = null;
				if (value instanceof TreeNode)
				{
					TreeNode tn = ((TreeNode)value).getParent();
					if (tn != null)
						parent = getUserObject(tn);
				} else
				{
					TreePath tp = tree.getPathForRow(row);
					TreePath pp = tp.getParentPath();
					if (pp != null)
						parent = getUserObject(pp.getLastPathComponent());
				}
				// altSite is the site implied by the parent row and stays null when the parent is
				// neither a Meter nor a Site.
				if (parent instanceof Meter)
					altSite = ((Meter)parent).getSite();
				else
				if (parent instanceof Site)
					altSite = (Site)parent;
				String name = point.getDescr();
				// For a point "Temp" on meter "M1": under the meter it shows "Temp", under a site
				// "M1 Temp", and under a group "M1 Temp (S1)".
				if (point.getMeter() != null && !(parent instanceof Meter))
					name = (new StringBuffer(String.valueOf(point.getMeter().getName()))).append(" ").append(name).toString();
				if (parent != null && ((parent instanceof Site) || (parent instanceof Meter)))
				{
					label.setText(name);
				} else
				{
					label.setText((new StringBuffer(String.valueOf(name))).append(" (").append(point.getSite().getName()).append(")").toString());
				}
				// The linked icon marks a point shown under a site or meter that belongs to a
				// different site than its own.
				if (altSite != null && !site.equals(altSite))
				{
					label.setIcon(linkedDataPointIcon);
					label.setDisabledIcon(disabledLinkedDataPointIcon);
				} else
				{
					label.setIcon(dataPointIcon);
					label.setDisabledIcon(disabledDataPointIcon);
				}
			} else
			if (!leaf)
			{
				label.setIcon(groupIcon);
				label.setDisabledIcon(disabledGroupIcon);
			}
		}
		catch (EasException e)
		{
			e.printStackTrace();
		}
		return label;
	}

	/**
	 * Returns null for any value that is not one of the two node types, which makes the caller
	 * fall back to the default label.
	 */
	private Object getUserObject(Object value)
	{
		if (value instanceof DefaultMutableTreeNode)
			return ((DefaultMutableTreeNode)value).getUserObject();
		if (value instanceof FilterTreeNode)
			return ((FilterTreeNode)value).getUserObject();
		else
			return null;
	}

	private ImageIcon groupIcon;
	private ImageIcon siteIcon;
	private ImageIcon dataPointIcon;
	private ImageIcon stationIcon;
	private ImageIcon disabledGroupIcon;
	private ImageIcon disabledSiteIcon;
	private ImageIcon disabledDataPointIcon;
	private ImageIcon disabledStationIcon;
	private ImageIcon meterIcon;
	private ImageIcon disabledMeterIcon;
	private Icon linkedDataPointIcon;
	private Icon disabledLinkedDataPointIcon;
}
