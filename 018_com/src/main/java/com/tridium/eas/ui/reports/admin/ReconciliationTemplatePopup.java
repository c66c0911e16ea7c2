/*
 * Context menu with a single entry that opens a reconciliation template. The admin view arms it
 * with the selected node and shows it only for segregated templates. Choosing the entry makes that
 * node navigate through the admin view.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.widgets.EasPopupMenu;

import javax.baja.util.Lexicon;

///////////////////////////////////////////////////////////////////////////
/**
 *  Popup menu for reconciliation templates
 */
///////////////////////////////////////////////////////////////////////////
public class ReconciliationTemplatePopup extends EasPopupMenu
{

	public ReconciliationTemplatePopup(ReportAdmin admin)
	{
		super();
		this.admin = admin;
		Lexicon lex = BEasApplet.lex;
		// The item carries the GO command id, which processCommand dispatches on.
		this.add(new EasPopupMenuItem(lex.getText("go"), GO, null));
	}

	////////////////////////////////////////////////////////////////
	// Arming
	////////////////////////////////////////////////////////////////

	public void arm(ReconciliationTemplateNode node)
	{
		// Holds only the node reference; nothing is enabled or disabled per node.
		this.target = node;
	}

	////////////////////////////////////////////////////////////////
	// Events
	////////////////////////////////////////////////////////////////

	protected void processCommand(int id, Object data)
	{
		switch (id)
		{
		case GO:
			// The admin view is passed as the navigation manager, so the template opens the
			// reconciliation view inside it. The menu must have been armed first, or target is
			// null.
			target.go(admin);
			break;
		}
	}

	private static final int GO   = 0;

	private ReportAdmin  admin;
	private ReconciliationTemplateNode target;
}
