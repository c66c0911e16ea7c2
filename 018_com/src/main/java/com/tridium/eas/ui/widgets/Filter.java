/*
 * Base class for tree filters. It holds a session and a description, and subclasses supply the
 * top-level objects and the test for whether an object belongs at the top level. FilterRootNode
 * uses both to build and extend its first row of children.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.ui.EasUiUtil;

import javax.baja.util.Lexicon;

public abstract class Filter
{
	public Filter(EasSession session, String description)
	{
		lex = null;
		this.session = session;
		this.description = description;
		lex = null;
	}

	public Filter(EasSession session, String description, Lexicon lex)
	{
		this.lex = null;
		this.session = session;
		this.description = description;
		this.lex = lex;
	}

	public EasSession getSession()
	{
		return session;
	}

	public String getDescription()
	{
		return description;
	}

	public String toString()
	{
		// With a lexicon, the description with its spaces removed is the lookup key; for example,
		// "All Sites" looks up "AllSites".
		return lex == null ? getDescription() : lex.getText(EasUiUtil.replace(getDescription(), " ", ""));
	}

	public abstract Object[] getTopLevel(boolean reload);

	public Object[] getTopLevel()
	{
		return getTopLevel(false);
	}

	public abstract boolean isTopLevelObject(Object obj);

	private EasSession session;
	private String description;
	private Lexicon lex;
}
