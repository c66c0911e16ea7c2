/*
 * Represents one stored reconciliation report as a leaf of the report tree. Meter number, bill
 * cycle and display label are all derived on demand from the stored report name. Opening the leaf
 * navigates to the reconciliation view.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.ui.NavigationManager;

import java.util.Vector;

import javax.baja.util.Lexicon;

public class ReconciliationNode extends ReportTreeNode
{
	private String id;
	private String name;
	private String reportName;
	private String meter;

	public ReconciliationNode(EasSession session, ReportTreeNode parent, String id, String reportName, String meter, Lexicon lex)
	{
		super(session, parent);
		this.id = id;
		this.reportName = reportName;
		// The display label is computed once here, so a null report name gives a null label.
		this.name = extractName(reportName, lex);
		this.meter = meter;
	}

	public String getName()
	{
		return name;
	}

	public String getReportName()
	{
		return reportName;
	}

	public String getMeterName()
	{
		return meter;
	}

	public String getId()
	{
		return id;
	}

	public Vector loadChildren()
	{
		return new Vector(0);
	}

	public boolean isLeaf()
	{
		return true;
	}
	
	/**
	 * Parses the digits after the first five characters, up to the last underscore if there is
	 * one. For "meter12_abc" this yields 12. A non-numeric slice throws NumberFormatException.
	 */
	public int getMeterId()
	{
		if (reportName.lastIndexOf('_') >= 0)
			return Integer.parseInt(reportName.substring(5, reportName.lastIndexOf('_')));
		return Integer.parseInt(reportName.substring(5));
	}
	
	/**
	 * Returns the text after the first underscore. For "meter12_abc" this is "abc". With no
	 * underscore, indexOf gives -1 and the whole name comes back.
	 */
	public String getBillCycle()
	{
		if (reportName == null)
			return null;
		return reportName.substring(reportName.indexOf('_') + 1);
	}

	public void go(NavigationManager manager)
	{
		manager.open("/cost/reconcile");
	}
	
	/**
	 * Takes the text after the first underscore, looks up its first three characters in the
	 * lexicon and appends the remainder after a space. For "meter12_xyz45" this gives the lexicon
	 * text for "xyz", then " 45". Fewer than three characters there throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String extractName(String reportName, Lexicon lex)
	{
		if (reportName == null)
			return null;
		
		String templateName = reportName.substring(reportName.indexOf('_') + 1);
		String code = templateName.substring(0, 3);
		String rest = templateName.substring(3);
		return new StringBuffer().append(lex.getText(code)).append(" ").append(rest).toString();
	}
	
}
