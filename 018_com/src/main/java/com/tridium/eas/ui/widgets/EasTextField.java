/*
 * A JTextField that can look like a label while disabled and can cap the length of its text. The
 * constructors record the look-and-feel's enabled background, border and disabled text color, so
 * setEnabled can switch between those values and the label colors chosen in
 * setUseLabelAppearanceWhenDisabled. The cap is applied by the document from createDefaultModel,
 * which reads getMaxLength on each insert, so a negative maximum means no limit and a change takes
 * effect on the next insert.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Color;
import java.security.AccessControlException;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class EasTextField extends JTextField
{
	public EasTextField()
	{
		super();
		// These are read right after super(), so they hold the look-and-feel defaults before this
		// class changes anything.
		defaultDisabledTextColor = getDisabledTextColor();
		enabledBackground = getBackground();
		enabledBorder = getBorder();
		maxLength = -1;
	}
	public EasTextField(int col)
	{
		this(col, -1);
	}
	public EasTextField(int col, int maxLength)
	{
		super(col);
		defaultDisabledTextColor = getDisabledTextColor();
		enabledBackground = getBackground();
		enabledBorder = getBorder();
		this.maxLength = maxLength;
	}
	public void setUseLabelAppearanceWhenDisabled(boolean use)
	{
		useLabelAppearanceWhenDisabled = use;
		if (useLabelAppearanceWhenDisabled)
		{
			setDisabledTextColor(Color.darkGray);
			disabledBackground = UIManager.getColor("Label.background");
		} else
		{
			setDisabledTextColor(defaultDisabledTextColor);
			disabledBackground = enabledBackground;
		}
		// Force recalculation for border and background colors.
		setEnabled(isEnabled());
	}
	public void setEnabled(boolean b)
	{
		if (b)
		{
			setBorder(enabledBorder);
			setBackground(enabledBackground);
		} else
		{
			// With label appearance on, a disabled field has no border and the label background;
			// otherwise it looks the same as when enabled.
			setBorder(useLabelAppearanceWhenDisabled ? null : enabledBorder);
			setBackground(useLabelAppearanceWhenDisabled ? disabledBackground : enabledBackground);
		}
		super.setEnabled(b);
	}
	public boolean useLabelAppearanceWhenDisabled()
	{
		return useLabelAppearanceWhenDisabled;
	}
	public int getMaxLength()
	{
		return maxLength;
	}
	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}
	protected Document createDefaultModel()
	{
		return new FixedSizeDocument(this);
	}
	public void paste()
	{
		// A paste denied by an AccessControlException is ignored and leaves the text unchanged.
		try
		{
			super.paste();
		}
		catch (AccessControlException e)
		{ // should we display some sort of error message?
		}
	}
	private boolean useLabelAppearanceWhenDisabled = false;
	private Color defaultDisabledTextColor = null;
	private Color enabledBackground = null;
	private Border enabledBorder = null;
	private Color disabledBackground = null;
	private int maxLength = -1;
	private static class FixedSizeDocument extends PlainDocument
	{
		private final EasTextField textField;

		private FixedSizeDocument(EasTextField textField)
		{
			this.textField = textField;
		}

		public void insertString(int offs, String text, AttributeSet attributes)
		  throws BadLocationException
		{
			// Null text passes through, and the check uses the whole field's length rather than
			// the offset. For example, with a maximum of 5 and "abc" already entered, inserting
			// "de" (3+2=5) is accepted, but "def" is rejected entirely, not cut short.
			if (text == null || textField.getMaxLength() < 0
			  || (textField.getText().length() + text.length()) <= textField.getMaxLength())
			{
				super.insertString(offs, text, attributes);
			}
		}
	}
}
