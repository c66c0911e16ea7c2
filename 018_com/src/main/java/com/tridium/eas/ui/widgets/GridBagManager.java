package com.tridium.eas.ui.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/** 
 * The GridBagManager is a convenience greatly speeding up coding for GridBagLayout.  It is typically used as follows:
 * 
 * //create
 * GridBagManager gbm = new GridBagManager(this); //last one added wins padx pady and insets
 * 
 * //add(int weightx, int weighty, int gridwidth, int gridheight, int gridx, int gridy, Component component)
 * gbm.fill(GridBagConstraints.BOTH);
 * gbm.add(0, 0, 1, 1, 0, 0, component0);
 * 
 * gbm.ipadx(6);
 * gbm.ipady(0);
 * gbm.add(10,10,1,1,1,0, component1);
 * gbm.add(0,0,4,1, 0,3, component2); // new row
 * 
 * gbm.add(10, 10, 1, 1, 0, 4,label3);
 * gbm.insets(new Insets(7,9,7,9));
 * gbm.add(5,5,3,slider);
 * 
 */

public class GridBagManager 
{
			/////////////////////////////////////////////////////////
			// constructor and variables
			/////////////////////////////////////////////////////////
		public GridBagManager(Container container)
		{
			// The constructor replaces whatever layout the container had, so every later add goes
			// through this GridBagLayout.
			this.container = container; 
			gbl = new GridBagLayout();
			container.setLayout(gbl);
			gbc = new GridBagConstraints();
			// Insets start at zero on every side; they persist across adds until insets(Insets) is
			// called again.
			gbc.insets = new Insets(0,0,0,0);
		}
		
		/**
		 * These fields are public, so callers may change gbc directly; any change carries into
		 * every following add.
		 */
		public GridBagLayout 	gbl; 
		public GridBagConstraints gbc;
		public Container container;
		
			/////////////////////////////////////////////////////////
			// public methods
			/////////////////////////////////////////////////////////
		/**
		 * 1.a  Sets the GridBagConstraints for the Component passed in if possible.
		 * 1.b  Adds the Component to the Container.
		 * 
		 * @param weightx
		 *            Specifies how to distribute extra horizontal space. The weightx of a row or column is the maximum
		 *            weightx of all the components in a row or column. This is then used to calulate the proportion of
		 *            extra horizontal space allocated to each row or column.
		 * @param gridwidth
		 *            Specifies the number of cells in a row for the component's display area. Which parameter value to
		 *            use. Default: 1. REMAINDER: The component is the last one in its row. RELATIVE: The component is
		 *            the next to last one in its row.
		 * @param gridheight
		 *            Specifies the number of cells in a column for the component's display area. Which parameter value
		 *            to use. Default: 1. REMAINDER: The component is the last one in its column. RELATIVE: The
		 *            component is the next to last one in its column.
		 * @param gridx
		 *            Specifies the initial horizontal gridx position. The leftmost gridx position has a gridx address of
		 *            0. Default: RELATIVE 
		 * @param gridy
		 *            Specifies the gridy row position. The gridy parameter value for the uppermost row is 0. Default:
		 *            RELATIVE
		 * @param component
		 *            The Component to manage. Component to be managed by the GridBagManager.
		 */
		public void add(int weightx, int weighty, int gridwidth, int gridheight, int gridx, int gridy, Component component)
		{
			// The single gbc object is mutated and reused, so fill, anchor, ipadx, ipady and
			// insets from earlier calls stay in effect for this component. Integer weights are
			// widened to double.
			gbc.weightx = weightx;
			gbc.weighty = weighty;
			gbc.gridwidth = gridwidth;
			gbc.gridheight = gridheight;
			gbc.gridx = gridx;
			gbc.gridy = gridy;
			
			// Set the GridBagConstraints
			gbl.setConstraints(component, gbc);
			
			container.add(component);		
		}
	
		/**
		 * 1.a  Sets the GridBagConstraints for the Component passed in if possible.
		 * 1.b  Adds the Component to the Container.
		 * 
		 * @param gridx
		 *            Specifies the initial horizontal gridx position. The leftmost gridx position has a gridx address of
		 *            0. Default: RELATIVE 
		 * @param gridy
		 *            Specifies the gridy row position. The gridy parameter value for the uppermost row is 0. Default:
		 *            RELATIVE
		 * @param gridwidth
		 *            Specifies the number of cells in a row for the component's display area.
		 * @param gridheight
		 *            Specifies the number of cells in a column for the component's display area.
		 * @param component
		 *            The Component to manage. Component to be managed by the GridBagManager.
		 */
		public void add(int gridx, int gridy, int gridwidth, int gridheight, Component component)
		{
			// Weights are not touched here; the values left by the last seven-argument add still
			// apply.
			gbc.gridx = gridx;
			gbc.gridy = gridy;
			gbc.gridwidth = gridwidth;
			gbc.gridheight = gridheight;
			// Set the GridBagConstraints
			gbl.setConstraints(component, gbc);
			container.add(component);		
		}
		
		/**
		 * 1.a  Sets the GridBagConstraints for the Component passed in if possible.
		 * 1.b  Adds the Component to the Container.
		 * 
		 * @param gridx
		 *            Specifies the initial horizontal gridx position. The leftmost gridx position has a gridx address of
		 *            0. Default: RELATIVE 
		 * @param gridy
		 *            Specifies the gridy row position. The gridy parameter value for the uppermost row is 0. Default:
		 *            RELATIVE
		 * @param component
		 *            The Component to manage. Component to be managed by the GridBagManager.
		 */
		public void add(int gridx, int gridy, Component component)
		{
			// Only position changes; span, weights and padding keep whatever the previous add left
			// in gbc, so a wide span from an earlier row carries over.
			gbc.gridx = gridx;
			gbc.gridy = gridy;
			// Set the GridBagConstraints
			gbl.setConstraints(component, gbc);
			container.add(component);		
		}

		/**
		 * Sets the way in which the component grid cell is filled. 
		 *   NONE-default  Don't resize the cell.
		 *   BOTH Make the cell resize automatically both horizontally and vertically.
		 *   HORIZONTAL Make the cell resize automatically horizontally.
		 *   VERTICAL Make the cell resize automatically vertically.
		 * 
		 * @param fill
		 */
		public void fill(int fill){gbc.fill = fill;}

		/**
		 * Specifies where to anchor the component within the Grid Cell. 
		 * Each of these choices specifies where to position the component horizontally and vertically. 
		 * For horizontal positioning: CENTER (the default) NORTH NORTHEAST EAST SOUTHEAST SOUTH SOUTHWEST WEST NORTHWEST
		 * For vertical positoning: CENTER (the default) NORTH SOUTH
		 * 
		 * @param anchor
		 */
		public void anchor(int anchor) {gbc.anchor = anchor;}

		/**
		 * Specifies the internal horizontal padding For a component, the padding specifies the width to add to (or
		 * subtract from) the component's minimum width. This is like specifying ipadx for a calc on minimum width. The
		 * minimum size of the component is then MinWidth + (ipadx * 2). So the component is at least ipadx wide.
		 * 
		 * @param ipadx
		 *            the ipadx to set
		 */
		public void ipadx(int ipadx) {gbc.ipadx = ipadx;}

		/**
		 * Specifies the interal vertical padding (get it?)
		 * 
		 * @see GridBagManager#ipadx(int)
		 * 
		 * @param ipady
		 *            the ipady to set
		 */
		public void ipady(int ipady) {gbc.ipady = ipady;}

		/**
		 * @return the insets
		 */
		public Insets insets() {return gbc.insets;}

		/**
		 * Specifies the external padding added to a component. For a component, insets specifies the area reserved on
		 * the sides of the contained component. The left or right inset specifies the amount of horizontal space
		 * between the edge of the component's container and the component's display area. The top or bottom inset
		 * specifies the amount of vertical space between the edge of the component's container and the component's
		 * display area. Consult the API documentation or the Java Tutorial for more details about specifying insets.
		 * 
		 * @param insets
		 *            the insets to set
		 */
		public void insets(Insets insets) {gbc.insets = insets;}

}
