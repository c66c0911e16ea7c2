/*
 * Shows a dialog from script: open emits the dialog's content as a JavaScript string, displays it
 * with hx.showDialog, and then appends the op's onload scripts.
 */
package com.tridium.smartTableHx;

import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * A dialog that, when opened, is written out as script which shows
 * its content through hx.showDialog().
 */
public
class DynamicDialog
	extends Dialog
{

	public
	DynamicDialog(String bodyOrText, Command command)
	{
		super(bodyOrText, command);
	}

	public
	DynamicDialog( LexiconText bodyText, Command command)
	{
		super(bodyText, command);
	}

	public
	boolean process(HxOp op)
		throws Exception
	{
		return false;
	}


	public
	void open(HxOp op)
		throws Exception
	{
		HtmlWriter out = op.getHtmlWriter();
		out.w("var body = \"");
		// write puts the dialog markup between the quotes, so that markup has to be usable inside
		// a double-quoted script string.
		write(op);
		out.w("\";");
		out.w("hx.showDialog(body);");
		String[] onload = op.getOnload();
		for(int i = 0; i < onload.length; i++)
		{
			out.w(onload[i]);
		}
	}



	public
	class CancelCommand
		extends Dialog.Cancel
	{

		private String displayName;

		public CancelCommand(String displayName)
		{
			super(DynamicDialog.this);
			this.displayName = displayName;
		}

		public String getDisplayName(HxOp op)
		{
			// A null display name falls back to the hx lexicon's cancel text.
			if (displayName == null)
				return Lexicon.make("hx", op).getText("cancel");

			return displayName;
		}
	}
}
