package com.tridium.eas.ui.widgets;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * GUI Field for entering numbers only.
 */
public class NumberTextField extends EasTextField
{
   /**
    * Constructs a number field with the default
    * settings.
    */
   public NumberTextField()
   {
      this(false);
   }

   /**
    * Constructs an empty <code>NumberTextField</code>.
    *
    * @param integerOnly Restrict values to integers
    */
   public NumberTextField(boolean integerOnly)
   {
      this.integerOnly = integerOnly;
      // A DecimalFormat uses the default locale, which sets the decimal separator and minus sign
      // accepted while typing.
      this.formatter = new DecimalFormat();
   }

   /**
    * Constructs a <code>NumberTextField</code> with a default model and a number matching the supplied columns.
    *
    * @param columns the number of columns to use to calculate the preferred width;
    *                if columns is set to zero, the preferred width will be determined by the superclass
    * @param maxLength the maximum allowable length of the string in the text box
    */
   public NumberTextField(int columns, int maxLength)
   {
      this(columns, maxLength, false);
   }

   /**
    * Constructs a <code>NumberTextField</code> with a default model and a number matching the supplied columns.
    * Restricts the field to the specified number of columns and maximum length.
    *
    * @param columns the number of columns to use to calculate the preferred width;
    *                if columns is set to zero, the preferred width will be determined by the superclass
    * @param maxLength the maximum allowable length of the string in the text box
    * @param integerOnly Restrict values to integers
    */
   public NumberTextField(int columns, int maxLength, boolean integerOnly)
   {
      super(columns, maxLength);
      this.formatter = new DecimalFormat();
      this.integerOnly = integerOnly;
   }

   /**
    * Constructs a number field with the specified number of columns.  The user will
    * be able to enter floating point numbers.
    *
    * @param columns the number of columns to use to calculate the preferred width
    */
   public NumberTextField(int columns)
   {
      this(columns, false);
   }

   /**
    * Constructs a number field with the specified number of columns and
    * specifies whether the field will be integer only or not.
    *
    * @param columns the number of columns to use to calculate the preferred width
    * @param integerOnly Restricts the field to integer values if true
    */
   public NumberTextField(int columns, boolean integerOnly)
   {
      super(columns);
      this.formatter = new DecimalFormat();
      this.integerOnly = integerOnly;
   }

   public void setMaximumFractionDigits(int digits)
   {
      formatter.setMaximumFractionDigits(digits);
   }

   public int getMaximumFractionDigits()
   {
      return formatter.getMaximumFractionDigits();
   }

   /**
    * Sets the formatter used to format the text displayed in the field.
    *
    * @param formatter the formatter to use
    */
   public void setFormatter(DecimalFormat formatter)
   {
      this.formatter = formatter;
   }

   /**
    * Returns the format used to format the text displayed in
    * the field.
    *
    * @return the current formatter for this field
    */
   public DecimalFormat getFormatter()
   {
      return formatter;
   }

   /**
    * Returns whether negative numbers are allowed.
    */
   public boolean getAllowNegative()
   {
      return allowNegative;
   }

   /**
    * Sets whether negative numbers are allowed to be typed in the text field.
    *
    * @param newVal true to allow negative numbers, false to disallow them.
    */
   public void setAllowNegative(boolean newVal)
   {
      allowNegative = newVal;
   }

   /**
    * Returns the value of the text field as a float.
    */
   public float getFloatValue()
   {
      String text = getText().replace(formatter.getDecimalFormatSymbols().getDecimalSeparator(), '.');
      if (text.length() == 0)
         return 0;
      // An empty field reads as 0. Any other text that is not a number throws
      // NumberFormatException.
      return Float.parseFloat(text);
   }

   /**
    * Returns the value of the text field as a double.
    */
   public double getDoubleValue()
   {
      String text = getText().replace(formatter.getDecimalFormatSymbols().getDecimalSeparator(), '.');
      if (text.length() == 0)
         return 0;
      return Double.parseDouble(text);
   }

   /**
    * Returns the value of the text field as an int.
    */
      public int getIntValue()
   {
      // Truncates toward zero through float, so 2.9 gives 2. Large values can lose precision
      // before the int conversion.
      return (int)getFloatValue();
   }

   /**
    * Sets the number value of the field.  The value is formatted using this class' formatter.
    */
   public void setText(int number)
   {
      super.setText(formatter.format(number));
   }

   /**
    * Sets the number value of the field.  The value is formatted using this class' formatter.
    */
   public void setText(float number)
   {
      super.setText(formatter.format(number));
   }

   /**
    * Sets the number value of the field.  The value is formatted using this class' formatter.
    */
   public void setText(double number)
   {
      super.setText(formatter.format(number));
   }

   /**
    * Sets the number value of the field.  The value is formatted using this class' formatter.
    */
   public void setText(long number)
   {
      super.setText(formatter.format(number));
   }

   /**
    * Sets the String text of the field.  The string will be converted to a number and then formatted
    * using this class' formatter.  If the text cannot be parsed as a number, this method has no effect.
    */
   public void setText(String text)
   {
      try
      {
         // Text is parsed with the formatter and then formatted again, so the field always holds
         // formatter output. Unparseable text leaves the field unchanged.
         setText(formatter.parse(text).doubleValue());
      } catch (Exception e) {
         // bad string
      }
   }


   ////////////////////////////////////////////////////////////////
   // Implementation
   ////////////////////////////////////////////////////////////////

   /**
    * Overrides default implementation to return our own document.
    *
    * @return the model to be used
    */
   protected Document createDefaultModel()
   {
      return new NumberDocument(this);
   }

   private DecimalFormat formatter;
   private boolean integerOnly = false;
   private boolean allowNegative = true;

   /**
    * Number Document to properly handle what characters the user can type.
    */
   private static class NumberDocument extends PlainDocument
   {
      /**
       * Create a new NumberDocument.
       *
       * @param numberField the number field associated with this Document.
       */
      private NumberDocument(NumberTextField numberField)
      {
         this.numberField = numberField;
      }

      /**
       * Adds any number characters to the number field.
       */
      public void insertString(int offset, String str, AttributeSet a)
           throws BadLocationException
      {
         // An insert is dropped entirely if the unfiltered text would already be too long. A
         // negative maximum length means there is no limit.
         if (str == null || numberField.getMaxLength() >= 0 && numberField.getText().length() + str.length() > numberField.getMaxLength())
         {
            return;
         }

         char[] source = str.toCharArray();
         char[] result = new char[source.length];
         int j = 0;

         String orig = numberField.getText();
         // The separator and minus sign are found in the existing text, so a second one is
         // rejected anywhere in the field.
         boolean hasDecimal = orig.indexOf(numberField.formatter.getDecimalFormatSymbols().getDecimalSeparator()) != -1;
         boolean hasNegative = orig.indexOf(numberField.formatter.getDecimalFormatSymbols().getMinusSign()) != -1;
           DecimalFormatSymbols dfs = numberField.formatter.getDecimalFormatSymbols();

         for (int i = 0; i < result.length; i++)
         {
            // Digits are always allowed. A decimal separator is allowed once, not in the first
            // position, and only for non-integer fields. A minus sign is allowed only at position
            // 0, when negatives are allowed and none exists yet. Other characters are dropped
            // without notice.
            if (Character.isDigit(source[i])
                || (offset + j > 0 && !numberField.integerOnly && !hasDecimal && source[i] == dfs.getDecimalSeparator())
                || (offset + j == 0 && source[i] == dfs.getMinusSign() && numberField.allowNegative && !hasNegative))
            {
                 result[j++] = source[i];
               if (source[i] == dfs.getDecimalSeparator())
               {
                  hasDecimal = true;
               }
               if (source[i] == dfs.getMinusSign())
               {
                    hasNegative = true;
                }
            }
         }

         // The length is checked again after filtering, against the filtered count.
         if (numberField.getMaxLength() < 0 || numberField.getText().length() + j <= numberField.getMaxLength())
         {
            super.insertString(offset, new String(result, 0, j), a);
         }
      }

      private final NumberTextField numberField;
   }
}
