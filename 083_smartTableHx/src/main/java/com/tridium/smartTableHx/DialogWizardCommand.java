/*
 * Runs a multi-step dialog wizard across Hx requests. Each rendered step writes its name into the
 * form. On the next request, handle reads that current step and the optional next step, lets the
 * current step handle the submission, and opens the step that follows. Steps that need not be
 * shown are handled at once and may chain onward to further steps.
 */
package com.tridium.smartTableHx;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BComplex;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public
abstract class DialogWizardCommand
	extends SmartCommand
{

	/**
	 * Filled once during construction, before any subclass constructor body runs, so makeSteps
	 * must not depend on state the subclass sets up itself.
	 */
	protected Step[] steps = makeSteps();

	public
	abstract
	Step[] makeSteps();

	public
	abstract
	String getFirstStepName(HxOp op);

	public
	final
	Step[] getStepNames()
	{
		return steps;
	}


	/**
	 * The first step whose getName matches wins. A null name gives null, while a name that no step
	 * claims throws IllegalStateException.
	 */
	public
	final
	Step getStep(String name, HxOp op)
	{
		if (name ==null) return null;
		for (int i = 0; i < steps.length; i++)
		{
			if (name.equals(steps[i].getName(op)))
				return steps[i];
		}
		throw new IllegalStateException("Step not Found:" + name);
	}


	public
	boolean process(HxOp op)
		throws Exception
	{
		for (int i = 0; i < steps.length; i++)
		{
			if (steps[i].process(op)) return true;
		}
		return false;
	}

	public
	void handle(HxOp op)
		throws Exception
	{
		String currentName = getCurrentStep(op);
		String nextName    = getNextStep(op);
		handle(currentName, nextName, op);
	}

	/**
	 * Without a current step the wizard starts at getFirstStepName. Otherwise a non-null result
	 * from the current step's handle overrides the requested next step, and with no next step
	 * nothing is opened.
	 */
	public
	void handle(String currentName, String nextName, HxOp op)
		throws Exception
	{
		if (currentName == null)
		{
			nextName = getFirstStepName(op);
		}
		else
		{
			String result = getStep(currentName, op).handle(op);
			if (result != null)
				nextName = result;
		}
		if (nextName == null) return;
		openStep(nextName, op);
	}

	/**
	 * Example: if step A does not require opening and its handle returns B, openStep(A) handles A
	 * and then opens B. A null result ends the chain with nothing shown.
	 */
	private
	void openStep(String name, HxOp op)
		throws Exception
	{
			Step entry = getStep(name, op);
		if (entry.requiresOpen(op))
		{
			entry.open(op);
		}
		else
		{
			String result = entry.handle(op);
			if (result != null)
				openStep(result, op);
		}
	}


	public static
	void writeChoices(Object[] choices, String title, boolean multiple, String name, HxOp op)
		throws Exception
	{
		writeChoices(choices, title, multiple, name, null, op);
	}
	public static
	void writeChoices(Object[] choices, String title, boolean multiple, String name, ChoiceRenderer cr, HxOp op)
		throws Exception
	{
		HtmlWriter out = op.getHtmlWriter();
		out.w("<table>");
		if (title != null)
		{
			out.w("<tr><td colspan='2'>");
			out.w("<b>").safe(title).w("</b>");
			out.w("</td></tr>");
		}

		// radio buttons get the first choice preselected
		boolean checkNext = !multiple;
		for (int i = 0; i < choices.length; i++)
		{
			String value = "";
			String displayName = "";
			BImage icon = null;
			// A renderer decides the value, label and icon for every choice. Otherwise Steps,
			// BComplex slots and Types supply their own, the latter two without an icon, and any
			// other object gets an empty value and label.
			if (cr != null)
			{
				value = cr.getValue(choices[i], op);
				displayName = cr.getDisplayName(choices[i], op);
				icon = cr.getIcon(choices[i], op);
			}
			else if (choices[i] instanceof Step)
			{
				value = ((Step) choices[i]).getName(op);
				displayName = ((Step) choices[i]).getDisplayName(op);
				icon = ((Step) choices[i]).getIcon(op);
			}
			else if(choices[i] instanceof BComplex)
			{
				value = ((BComplex)choices[i]).getName();
				displayName = ((BComplex)choices[i]).getDisplayName(op);
			}
			else if(choices[i] instanceof Type)
			{
				value = choices[i].toString();
				displayName = ((Type)choices[i]).getDisplayName(op);
			}

			out.w("<tr><td>");
			// Each checkbox gets its own field, so name pick with value a becomes the scoped name
			// pick-a and is submitted only when checked. Radio buttons share one name and submit
			// the chosen value.
			if (multiple)
				out.w("<input type='checkbox' name='").w(op.scope(name + '-' + value)).w("'");
			else
				out.w("<input type='radio' name='").w(op.scope(name)).w("' value='").w(value).w("'");

			if (checkNext)
			{
				out.w(" checked");
				checkNext = false;
			}

			out.w("/>");

			if (icon != null)
			{
				HxUtil.makeImage(icon, op);
				out.w("&nbsp;");
			}
			out.safe(displayName);
			out.w("</td></tr>");
		}
		out.w("</table>");

	}

	public static
	String getCurrentStep(HxOp op)
	{
		return op.getFormValue(Step.CURRENT_STEP);
	}

	public static
	String getNextStep(HxOp op)
	{
		return op.getFormValue(Step.NEXT_STEP);
	}

	/**
	 * getCurrentStep reads this value back on the following request, which is how handle knows
	 * which step to pass the submission to.
	 */
	public static
	void writeStep(String step, HxOp op)
		throws Exception
	{
		HtmlWriter out = op.getHtmlWriter();
		BHxSmartTableView.writeFormValue(Step.CURRENT_STEP, step, op);
	}

	public
	DialogWizardCommand(BHxView view)
	{
		super(view);
	}

	public
	DialogWizardCommand(BHxView view, Lexicon lexicon)
	{
		super(view, lexicon);
	}



	public
	interface ChoiceRenderer
	{
		public
		String getValue(Object choice, HxOp op);

		public
		String getDisplayName(Object choice, HxOp op);

		public BImage getIcon(Object choice, HxOp op);
	}


	public
	abstract
	class Step
		extends DynamicDialog
	{

		static final String CURRENT_STEP = "step";
		static final String NEXT_STEP = "nextStep";


		public Step(String name, Command command)
		{
			super(name, command);
		}

		/**
		 * Calls Dialog's getTitle, not the lexicon-based override below, so the name used for
		 * routing is not replaced by a localized title.
		 */
		public String getName(HxOp op)
		{
			return super.getTitle(op);
		}

		public
		boolean requiresOpen(HxOp op)
			throws Exception
		{
			return true;
		}

		/**
		 * Handles this step; a non-null result names the step to go to next.
		 */
		public
		String handle(HxOp op)
			throws Exception
		{
			return null;
		}

		public
		void write(HxOp op)
			throws Exception
		{
			writeStep(getName(op), op);
			super.write(op);
		}

		protected
		String getTitle(HxOp op)
		{
			String result = lex.get(getLexName(op) + ".title");
			if (result != null) return result;
			return getDisplayName(op);
		}

		public
		String getDisplayName(HxOp op)
		{
			return lex.getText(getLexName(op) + ".label");
		}

		public
		String getLexName(HxOp op)
		{
			return getName(op);
		}

		public
		BImage getIcon(HxOp op)
		{
			return BImage.make(lex.getText(getLexName(op) + ".icon"));
		}
	}

}
