/*
 * Context menu with a single delete entry for a reconciliation report leaf. The admin view arms it
 * with the clicked node before showing it. Choosing delete hands that node to the admin's deletion
 * routine and prunes the tree model only when the deletion reports success.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.widgets.EasPopupMenu;

import javax.baja.util.Lexicon;
import javax.swing.JMenuItem;

///////////////////////////////////////////////////////////////////////////////
/**
 *  Popup menu for reconciliation reports
 */
///////////////////////////////////////////////////////////////////////////////
public class ReconciliationPopup extends EasPopupMenu
{

	public ReconciliationPopup(ReportAdmin admin, ReportTreeModel treeModel)
	{
		super();
		this.admin = admin;
		this.model = treeModel;
		Lexicon lex = BEasApplet.lex;
		// The item's command id is DELETE, which processCommand dispatches on.
		this.add(deleteItem = new EasPopupMenuItem(lex.getText("delete"), DELETE, null));
	}

	////////////////////////////////////////////////////////////////
	// Arming
	////////////////////////////////////////////////////////////////

	public void arm(ReconciliationNode node)
	{
		this.target = node;
		// Re-evaluated on every arming, so a change in the session's admin write right shows up
		// the next time the menu opens.
		this.deleteItem.setEnabled(admin.getSession().hasAdminWrite());
	}

	////////////////////////////////////////////////////////////////
	// Events
	////////////////////////////////////////////////////////////////

	protected void processCommand(int id, Object data)
	{
		switch (id)
		{
		case DELETE:
			// The node stays in the tree when the user declines or the server call fails, because
			// removal depends on the returned flag.
			if (admin.deleteReconciliation(target, true))
			{
				model.remove(target);
			}
			break;
		}
	}

	private static final int DELETE   = 0;

	private ReportAdmin  admin;
	private ReportTreeModel model;
	/**
	 * Set by arm; processCommand must not run before the first arm or it passes a null node.
	 */
	private ReconciliationNode target;
	private JMenuItem    deleteItem;
}
