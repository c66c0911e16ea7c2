package com.tridium.eas.cost.ui;

import com.tridium.eas.ui.widgets.NumberTextField;

import java.text.DecimalFormatSymbols;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

//-----------------------------------------------------------------------------
// Class : CostTextField
//-----------------------------------------------------------------------------

  /**
   * A text field that has a document model that only allows characters
   * that form a valid floating point number.
   */

public class CostTextField
    extends NumberTextField
{
  public CostTextField ( int columns, boolean allowNegative )
  {
    super(columns,allowNegative);
  }

  /**
   * Get the value of the textfield as a floating point number.
   * @return 0 if the text field is empty,
   * otherwise returns the float value of what is in the text field.
   */

  public float getFloatValue()
  {
    // Grouping separators are stripped before parsing, so "1,234.5" reads as 1234.5 with a comma
    // separator. Any other text that is not a plain number makes parseFloat throw
    // NumberFormatException.
    String tv = getText();
    if ( getFormatter() != null )
    {
      DecimalFormatSymbols dfs = getFormatter().getDecimalFormatSymbols();
      if ( dfs != null )
      {
        tv = replace(tv,String.valueOf(dfs.getGroupingSeparator()),"");
        tv = replace(tv,String.valueOf(dfs.getDecimalSeparator()),".");
      }
    }
    // Empty text, or text made only of grouping separators, counts as 0.
    if ( tv.length() == 0 )
    {
      return 0;
    }
    return Float.parseFloat(tv);
  }

  public double getDoubleValue()
  {
    String tv = getText();
    if ( getFormatter() != null )
    {
      DecimalFormatSymbols dfs = getFormatter().getDecimalFormatSymbols();
      if ( dfs != null )
      {
        tv = replace(tv,String.valueOf(dfs.getGroupingSeparator()),"");
        tv = replace(tv,String.valueOf(dfs.getDecimalSeparator()),".");
      }
    }

    if ( tv.length() == 0 )
    {
      return 0;
    }
    return Double.parseDouble(tv);
    
  }
  
  /**
   * Replaces every non-overlapping match of find, scanning left to right; a null orig gives "".
   * When find is absent the original string is returned unchanged.
   */
  private final static String replace(String orig, String find, String repl) {
    if (orig == null) return "";

    int nFind = find.length();
    int nOrig = orig.length();

    if (orig.indexOf(find) < 0) return orig;

    int pos = 0;
    StringBuffer sb = new StringBuffer();

    while (pos < nOrig)
    {
      if (orig.regionMatches(pos, find, 0, nFind))
      {
        sb.append(repl);
        pos += nFind;
        continue;
      }
      sb.append(orig.charAt(pos));
      pos++;
    }
    return sb.toString();
  }

  /**
   * create the document for this text field
   */

  protected Document createDefaultModel()
  {
    return new NumberDocument(this);
  }

  private static class NumberDocument
      extends PlainDocument
  {
    private NumberDocument ( CostTextField field )
    {
      textField = field;
    }

    /**
     * insert the characters from the given string into the document
     * if they conform with a valid floating point format.
     * @param i the location in the document at which to start the insert
     * @param s the string to insert
     * @param attributeSet text attributes to apply to the text
     */

    public void insertString(int i, String s, AttributeSet attributeSet)
        throws BadLocationException
    {
      if ( s == null ) return;
      // The length check here is strict (<) and the later one inclusive (<=), so an insert that
      // would fill the field exactly is rejected by this first test.
      if ( (textField.getMaxLength() < 0) ||
           ( (textField.getText().length() + s.length() ) < textField.getMaxLength()) )
      {
        char text[] = s.toCharArray();
        char text2[] = new char[text.length];
        int len = 0;
        String tv = textField.getText();
        // Flags reflect the existing text so a second decimal separator or minus sign is filtered
        // out, whether typed now or pasted later in the same string.
        boolean decimalFound = tv.indexOf( textField.getFormatter().getDecimalFormatSymbols().getDecimalSeparator()) != -1;
        boolean negativeFound = tv.indexOf(textField.getFormatter().getDecimalFormatSymbols().getMinusSign()) != -1;
        DecimalFormatSymbols dfs = textField.getFormatter().getDecimalFormatSymbols();
        for ( int j = 0; j < text2.length; j++ )
        {
          // A character is kept if it is a digit, the first decimal separator, the grouping
          // separator, or a minus sign that lands at offset 0 when negatives are allowed and none
          // is present yet; anything else is silently dropped.
          if ( Character.isDigit(text[j]) ||
               ( (decimalFound == false ) &&
              ( text[j] == dfs.getDecimalSeparator()) ) ||
               ( (i+len) == 0 &&
                 ( text[j] == dfs.getMinusSign() ) &&
                 ( textField.getAllowNegative() ) &&
                 ( negativeFound == false )
               ) ||
             ( text[j] == dfs.getGroupingSeparator()) )
          {
            text2[len++] = text[j];
            if ( text[j] == dfs.getDecimalSeparator() )
            {
              decimalFound = true;
            }
            if ( text[j] == dfs.getMinusSign() )
            {
              negativeFound = true;
            }
          }
        }
        // The length is checked again against the filtered count, since dropped characters may
        // bring the insert within the limit.
        if ( (textField.getMaxLength() < 0  ) ||
             (textField.getText().length() + len <= textField.getMaxLength()))
        {
          super.insertString(i,new String(text2,0,len),attributeSet);
        }
      }
    }

    private final CostTextField textField;
  }
}
