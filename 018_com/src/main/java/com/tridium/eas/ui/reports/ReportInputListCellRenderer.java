/*
 * Renders list entries as labels. A ReportInput gets a color icon, with a second color from its
 * aggregate parent when it has one, plus its name; any other value shows its string form. Text
 * longer than the limit is cut short and ends with an ellipsis.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.widgets.ColorIcon;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Enterprise Report System
 *
 */
public class ReportInputListCellRenderer extends DefaultListCellRenderer
{

/*-------------------------------------------------------------------------*/

  public ReportInputListCellRenderer()
  {
    // The default limit is 60 characters.
    this(60);
  }

  public ReportInputListCellRenderer(int maxChars)
  {
    super();
    this.maxChars = maxChars;
  }

/*-------------------------------------------------------------------------*/

  public Component getListCellRendererComponent(JList list,
                                                Object value,
                                                int index,
                                                boolean isSelected,
                                                boolean cellHasFocus)
  {
    // Starting from the default rendering keeps the selection and focus colors; only the icon and
    // text are replaced.
    JLabel comp = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    if ( value != null && value instanceof ReportInput )
    {
      ReportInput input = (ReportInput)value;
      if ( input.getAggregateParent() == null )
      {
        comp.setIcon( new ColorIcon( input.getColor() ) );
      }
      else
      {
        comp.setIcon( new ColorIcon( input.getColor(), input.getAggregateParent().getColor() ) );
      }

      // Truncated text stays within maxChars; for example, with a limit of 60, a 75-character name
      // shows its first 57 characters followed by "...".
      if (input.getName().length() > maxChars)
        comp.setText(input.getName().substring(0, maxChars-3) + "...");
      else
        comp.setText(input.getName());
    }
    else if ( value != null )
    {
      if (value.toString().length() > maxChars)
        comp.setText(value.toString().substring(0, maxChars-3) + "...");
      else
        comp.setText(value.toString());
    }

    return comp;
  }

/*-------------------------------------------------------------------------*/

  private int maxChars;

}
