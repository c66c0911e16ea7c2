/*
 * Tree node for reconciliation templates, working at two levels. A segregated node expands into
 * one non-segregated child per meter of every site. A non-segregated node asks the cost client for
 * the report names stored under its id and wraps each one in a leaf. Opening either kind navigates
 * to the reconciliation view.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.ui.NavigationManager;

import java.util.Vector;

import javax.baja.util.Lexicon;

public class ReconciliationTemplateNode extends ReportTreeNode
{
	private String id;
	private String name;
	private boolean segregate;
	private int accessType;
	private Lexicon lex;


	/**
	 * A segregated node lists one child node per site meter; a non-segregated node
	 * lists the reconciliation reports stored for its id.
	 */
	public ReconciliationTemplateNode(EasSession session, ReportTreeNode parent, String id, String name,
			boolean segregated, int accessType, Lexicon lex)
	{
		super(session, parent);
		this.id = id;
		this.name = name;
		this.segregate = segregated;
		this.accessType = accessType;
		this.lex = lex;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
	
	public boolean isSegregated()
	{
		return segregate;
	}

	public void go(NavigationManager manager)
	{
		manager.open("/cost/reconcile");
	}

	public Vector loadChildren()
	{
		Vector children = new Vector(10);

		if (segregate)
		{
			// Only access type 3 produces meter children; any other value leaves a segregated node
			// with no children.
			if (accessType == 3)
			{
				Group[] sites = Site.getGroups(getSession());
				// A null site array or a null meter list for one site is skipped, giving fewer
				// children instead of an error.
				if (sites != null)
				{
					for (int i = 0; i < sites.length; i++)
					{
						Vector meters = (getSession().getMeterExec().getSiteMeters((Site)sites[i]));
						if (meters == null)
							continue;
						for (int j = 0; j < meters.size(); j++)
						{
							// Wrapping each meter separately means one bad meter is printed and
							// skipped while the rest are still listed.
							try
							{
								// The child id is "meter" followed by the meter's id, for example
								// "meter12". The stored report names are then fetched under that
								// id.
								String meterId = new StringBuffer().append("meter").append(((Meter)meters.elementAt(j)).getId()).toString();
								// The label is "Site: Meter" when the meter has a site, otherwise
								// just the meter name.
								String meterName = ((Meter)meters.elementAt(j)).getSite() != null ?
										new StringBuffer().append(((Meter)meters.elementAt(j)).getSite().getName()).append(": ").append(((Meter)meters.elementAt(j)).getName()).toString() :
											((Meter)meters.elementAt(j)).getName();
								// Each child is created non-segregated, so expanding it takes the
								// report-name branch rather than recursing into meters again.
								children.add(new ReconciliationTemplateNode(getSession(), this, meterId, meterName, false, accessType, lex));
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			
		}
		else
			children = loadReconciliationNodes();

		return children;
	}

	private Vector loadReconciliationNodes()
	{
		try {
			// Stored names are fetched under this node's id, for example "meter12".
			String[] reportNames = EasCostClient.retrieveReconciliationReportNames(getSession(), getId());

			if (reportNames == null)
				return new Vector(0);
			Vector children = new Vector(reportNames.length);
			for (int i = 0; i < reportNames.length; i++)
			{
				// This node's label, such as "Site: Meter", is passed as the leaf's meter name,
				// which the detail panel later displays.
				children.add(new ReconciliationNode(getSession(), this, getId(), reportNames[i], getName(), lex));
			}

			return children;

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure in the cost client call is printed and yields an empty child list.
		return new Vector(0);
	}
}
