package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeNode;

/**
 * ReportFilterTree is a visual tree containing sites and
 * meters and their data points
 */
public class ReportFilterTree extends FilterTree {
	/**
	 * Construct an empty tree
	 */
	public ReportFilterTree(ResourceManager resMgr) {
		super(resMgr);
	}

	/**
	 * Constructs an InputItemSet for the given node
	 * by searching its leaf children.
	 */
	private InputItemSet getItemSet(FilterTreeNode node) {
		// Collects every leaf input item below the node.
		ReportInputItem[] array = ((ReportFilterTreeModel) getModel()).getInputItems(node);

		int len = array == null ? 0 : array.length;
		String name = null;
		// A name is only given for sets of more than one item; a single item keeps a null name.
		if (len > 1) {
			name = node.getNodeText();
		}
		return new InputItemSet(name, array);
	}

}
