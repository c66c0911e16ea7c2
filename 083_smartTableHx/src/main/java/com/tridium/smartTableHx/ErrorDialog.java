/*
 * Renders a message dialog with an icon, a bold message and an optional collapsible details block.
 * The message and details come either from strings or from a Throwable, whose full stack trace is
 * included only when the web service allows it. Subclasses swap the icon and the closing command.
 * The refresh variants close the dialog and reload the page, and the success-refresh variant can
 * instead send the browser to a given ord.
 */
package com.tridium.smartTableHx;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.baja.gx.BImage;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;
import javax.baja.web.BWebService;

public
class ErrorDialog
	extends Dialog
{

	static
	private
	BIcon errIcon = BIcon.std("error.png");

	/**
	 * an override facet that forces the error details to be shown.
	 */
	public final static String FORCE_DETAILS = "forceDetails";
	/**
	 * When the op's facets carry this flag set to true, as these facets do, writeContent shows the
	 * details expanded without the show/hide toggle. The flag defaults to false.
	 */
	public static BFacets forceDetailsFacets = BFacets.make(FORCE_DETAILS, true);

	Throwable e;

	String msg;
	String details;

	/**
	 * Turns each &semi: marker into a semicolon and stores the converted text back into msg.
	 */
	public String getMessage(HxOp op)
	{
		if (msg != null)
			msg = TextUtil.replace(msg, "&semi:", ";");
		return msg;
	}

	public ErrorDialog(String title, Command command, String msg)
	{
		this(title, command, msg, null);
	}

	public ErrorDialog(String title, Command command, String msg, String details)
	{
		super(title, command);
		this.msg     = msg;
		this.details = details;
	}

	public ErrorDialog(String title, Command command, Throwable e)
	{
		this(title, command, e, null);
	}

	/**
	 * Message precedence is the explicit msg, then the exception's message, then its class name. e
	 * is used on every path, so it must not be null.
	 */
	public ErrorDialog(String title, Command command, Throwable e, String msg)
	{
		super(title, command);
		if (msg != null)
		{
			this.msg = msg;
		}
		else if (e.getMessage() != null)
		{
			this.msg = e.getMessage();
		}
		else
		{
			this.msg = e.getClass().getName();
		}

		BWebService ws = (BWebService)Sys.getService(BWebService.TYPE);
		// With stack traces enabled, the details hold the full trace printed through an
		// HtmlWriter. Otherwise they hold only the exception's toString.
		if (ws.getShowStackTrace())
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new HtmlWriter(sw);
			e.printStackTrace(pw);
			this.details= sw.toString();
		}
		else
		{
			this.details= e.toString();
		}
	}


	public
	static
	class ErrorRefreshDialog
		extends ErrorDialog
	{

		public ErrorRefreshDialog(String title, Command command, String msg)
		{
			super(title, command, msg);
		}

		public ErrorRefreshDialog(String title, Command command, String msg, String details)
		{
			super(title, command, msg, details);
		}

		public ErrorRefreshDialog(String title, Command command, Exception e)
		{
			super(title, command, e);
		}

		public ErrorRefreshDialog(String title, Command command, Throwable e, String msg)
		{
			super(title, command, e, msg);
		}

		protected
		class DoneRefresh
			extends Dialog.Cancel
		{

			public DoneRefresh()
			{
				super(ErrorRefreshDialog.this);
			}

			/**
			 * Closes the dialog and then reloads the page with reload(true).
			 */
			public String getInvokeCode(HxOp op)
			{
				StringBuffer scr = new StringBuffer();
				scr.append("hx.closeDialog(null,null,null);");
				scr.append("window.location.reload(true);");

				return scr.toString();
			}
		}

		public Command[] getCommands()
		{
			return new Command[] {
				new DoneRefresh()
			};
		}
	}

	public static class SuccessDialog
		extends ErrorDialog
	{
		public
		BImage getIcon(HxOp op)
		{
			return BImage.make(BIcon.std("job/success.png"));
		}

		public
		Command[] getCommands()
		{
			return new Command[]{new Done()};
		}

		public
		SuccessDialog(String title, Command command, String msg, String details)
		{
			super(title, command, msg, details);
		}

		protected
		class Done
			extends Dialog.Cancel
		{
			public Done()
			{
				super(SuccessDialog.this);
			}

			public String getDisplayName(HxOp op)
			{
				// The done text is looked up in the lexicon tied to this command's class.
				Lexicon lexicon = Lexicon.make(getClass());
				return lexicon.getText("done");
			}
		}
	}


	public static
	class SuccessRefreshDialog
		extends SuccessDialog
	{
		protected
		class DoneRefresh
			extends Dialog.Cancel
		{
			public DoneRefresh()
			{
				super(SuccessRefreshDialog.this);
			}

			public String getDisplayName(HxOp op)
			{
				Lexicon lexicon = Lexicon.make(getClass());
				return lexicon.getText("done");
			}

			public String getInvokeCode(HxOp op)
			{
				StringBuffer scr = new StringBuffer();
				scr.append("hx.closeDialog(null,null,null);");
				// Without a redirect ord the page reloads; otherwise the browser goes to the ord's
				// URI. &quot; is used because the code sits inside an HTML attribute.
				if (redirect == null)
					scr.append("window.location.reload(true);");
				else
					scr.append("window.location=&quot;").append(op.toUri(redirect)).append("&quot;;");
				return scr.toString();
			}
		}



		/**
		 * Null when built with the four-argument constructor, in which case Done reloads the
		 * current page.
		 */
		private BOrd redirect;

		public SuccessRefreshDialog(String title, Command command, String msg, String details)
		{
			super(title, command, msg, details);
		}

		public SuccessRefreshDialog(String title, Command command, String msg, String details, BOrd redirect)
		{
			super(title, command, msg, details);
			this.redirect = redirect;
		}

		public Command[] getCommands()
		{
			return new Command[] {
				new DoneRefresh()
			};
		}


	}


	public BImage getIcon(HxOp op)
	{
		return BImage.make(errIcon);
	}

	protected
	void writeContent(HxOp op)
		throws Exception
	{
		writeContent(true, op);
	}


	/**
	 * Lays out a two-cell table with the icon on the left and the text on the right. Details stay
	 * collapsed behind a toggle unless the forceDetails facet is set.
	 */
	public
	void writeContent(boolean writeError, HxOp op)
		throws Exception
	{
		Lexicon lex = Lexicon.make("hx", op);

		HtmlWriter out = op.getHtmlWriter();
		out.w("<table>");
		out.w("<tr>");
			out.w("<td valign='top' >");
			HxUtil.makeImage(getIcon(op), op);
			out.w("</td>");
			out.w("<td valign='top'>");
			if (msg != null)
			{
				msg = TextUtil.replace(msg, "&semi:", ";");
				out.w("<b>").safe(msg).w("</b>");
			}
			if (details != null)
			{
				out.w("<br/>");
				// The flag both hides the toggle and drops the display:none style, so the details
				// appear open.
				boolean forceDetails = op.getFacets().getb(FORCE_DETAILS, false);
				if (!forceDetails)
				{
				// The toggle's onclick is one single-quoted attribute, so inner strings use
				// &quot;. Lexicon texts placed here must not contain a single quote.
				out.w("<span class='error-show-details' id='hx-dialog-error-expand'");
				// The script finds the details block and the toggle by these fixed ids. It flips
				// the block between none and block, swaps the label between the hide and show
				// texts, and resizes the dialog to fit.
				out.w("onclick='var details = document.getElementById(&quot;hx-dialog-error-details&quot;);");
				out.w("var expand = document.getElementById(&quot;hx-dialog-error-expand&quot;);");
				out.w("if(details.style.display == &quot;none&quot;)");
				out.w("{details.style.display=&quot;block&quot;; expand.innerHTML=&quot;");
				out.w(lex.getText("hideDetails")).w("&quot;;}else{ ");
				out.w("expand.innerHTML=&quot;");
				out.w(lex.getText("showDetails")).w("&quot;;");
				out.w("details.style.display=&quot;none&quot;;}hx.resizeCurrentDialog();'");
				out.w(">");
				out.w(lex.getText("showDetails")).w("</span>");
				}
				out.w("<div id='hx-dialog-error-details'");
				if (!forceDetails) out.w(" style='display:none;'");
				out.w(">");
				// Details are escaped into a separate buffer first so line breaks can be turned
				// into HTML breaks afterwards. For example, a\r\nb becomes a\r<br/>b and then
				// a<br/>b inside the pre/code block.
				StringWriter sw = new StringWriter();
				HtmlWriter hw = new HtmlWriter(sw);
				hw.w("<pre><code>");
				hw.safe(details);
				hw.w("</code></pre>");
				String content = sw.toString();
				content = TextUtil.replace(content, "\n", "<br/>");
				content = TextUtil.replace(content, "\r", "");
				out.w(content);
				out.w("</div>");
			}
			out.w("</td>");
		out.w("</tr>");
		out.w("</table>");

	}

	/**
	 * The plain error dialog offers a single Cancel command to close it.
	 */
	public Command[] getCommands()
	{
		return new Command[] {
			new Dialog.Cancel(this)
		};
	}
}
