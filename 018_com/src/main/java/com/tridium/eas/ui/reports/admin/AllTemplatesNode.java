/*
 * Builds the top-level node of the report tree from a single text request to the session. Each
 * listed id is checked against a fixed skip list. Every remaining id becomes a segregated template
 * child with access type 3, labelled through the shared lexicon.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.api.EasSession;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.baja.util.Lexicon;

public class AllTemplatesNode extends ReportTreeNode
{
	private Lexicon lex = null;
	
	public AllTemplatesNode(EasSession session, ReportTreeNode parent, Lexicon lex)
	{
		super(session, parent);
		this.lex = lex;
	}

	public String getName()
	{
		return lex.getText("reports");
	}

	public Vector loadChildren()
	{
		Vector children = new Vector(10);

		try
		{
			// The reply is a semicolon-separated list in which each entry's id comes before its
			// first colon. For "a:x;b:y" the ids are "a" and "b". A null reply leaves the list
			// empty.
			String ret = getSession().getText("/eas/reports/list");

			if (ret != null)
			{
				StringTokenizer templates = new StringTokenizer(ret, ";");
				while (templates.hasMoreTokens())
				{
					String template = templates.nextToken();
					int colon = template.indexOf(':');
					// An entry with no colon is skipped rather than aborting the whole load.
					if (colon == -1)
						continue;

					String id = template.substring(0, colon);

					// These templates are not listed; all others get access type 3
					if (id.equals("budgetReport") || id.equals("rateComparison") || 
					    id.equals("configuration") || id.equals("reportAdmin"))
						continue;

					// Only this id gets the reconciliation template node, whose children are built
					// per meter instead of per saved report.
					if (id.equals("billReconcile"))
					{
						children.addElement(new ReconciliationTemplateNode(getSession(), this, id, lex.getText(id), true, 3, lex));
						continue;
					}

					String name = lex.getText(id);
					children.addElement(new ReportTemplateNode(getSession(), this, id, name, true, 3, lex));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return children;
	}
}
