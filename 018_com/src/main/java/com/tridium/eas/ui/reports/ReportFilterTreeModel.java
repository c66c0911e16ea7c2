/*
 * Turns a branch of a filter tree into a flat array of report input items by walking it
 * depth-first, in child order. Each leaf's user object becomes a SiteDataPoint with its site, a
 * SiteInputItem or a MeterInputItem, and any other leaf is skipped. getInputItems is the entry
 * point, and appendLeaves recurses into the shared vector.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.FilterTreeNode;
import com.tridium.eas.ui.widgets.SiteTreeNode;

import java.util.Vector;

import javax.baja.util.Lexicon;

/**
 * ReportFilterTreeModel is the model for the ReportFilterTree.
 * In particular, it generates an array of InputItems
 * from a branch of the tree.
 */
public class ReportFilterTreeModel extends FilterTreeModel {
	private EasReport report;

	/**
	 * Construct a model
	 */
	public ReportFilterTreeModel(EasReport r, FilterTreeNode rn) {
		super(rn);
		this.report = r;
	}

	public ReportInputItem[] getInputItems(FilterTreeNode parent) {
		// Capacity is only a sizing hint; the vector grows as deeper leaves are appended.
		Vector vector = new Vector(parent.isLeaf() ? 1 : parent.getChildCount() + 1);
		appendLeaves(parent, vector);
		ReportInputItem[] array = new ReportInputItem[vector.size()];
		vector.copyInto(array);
		return array;
	}

	private void appendLeaves(FilterTreeNode parent, Vector vector) {
		Lexicon lex = BEasApplet.lex;
		if (parent.isLeaf()) {
			Object obj = parent.getUserObject();
			if (obj instanceof DataPoint) {
				DataPoint point = (DataPoint) obj;
				Site site = null;
				FilterTreeNode prt = (FilterTreeNode) parent.getParent();
				// A SiteTreeNode parent supplies the site directly without calling getSite on the
				// point.
				if (prt instanceof SiteTreeNode) { // this if speeds things up somewhat
					site = (Site) prt.getUserObject();
				} else {
					try {
						site = ((DataPoint) obj).getSite();
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
				}
				vector.addElement(new SiteDataPoint(site, point, lex));
			} else if (obj instanceof Site) {
				vector.addElement(new SiteInputItem((Site) obj, lex));
			} else if (obj instanceof Meter) {
				vector.addElement(new MeterInputItem((Meter) obj, lex));
			}
		} else {
			int cnt = parent.getChildCount();
			for (int i = 0; i < cnt; i++) {
				appendLeaves((FilterTreeNode) parent.getChildAt(i), vector);
			}
		}
	}

}
