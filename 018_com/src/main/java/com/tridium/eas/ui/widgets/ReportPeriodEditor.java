/*
 * Lets a user pick a report period either as one of eleven named presets in a combo box or as a
 * manual start and end date, with an optional days-of-week row below. Choosing a preset fills both
 * date editors from that preset applied to the current time, while editing a date switches the
 * combo back to index 0, which the code treats as the manual range. getValue builds a ReportPeriod
 * from the combo index, the two dates and the days mask, and setValue pushes a ReportPeriod back
 * into the controls. Every handled change ends in fireActionPerformed so outer listeners see it.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.Period;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * <p>This is the editor used when customizing a period to be used in a report.
 *
 * <p>It provides a combobox for choosing a predefined period as well as
 * date editors for specifying the actual start and end dates.
 * Optionally also allows you to choose which days of the week you are
 * interested in.</p>
 */
public class ReportPeriodEditor extends PeriodEditor
  implements ActionListener
{
  /**
   * Creates an editor with no components and no lexicon; only the other constructors build the
   * controls.
   */
  public ReportPeriodEditor() {}

  public ReportPeriodEditor(Lexicon lex)
  {
    // Shows the days-of-week row by default.
    this(true,lex);
  }

  public ReportPeriodEditor(boolean includeDaysOfWeek, Lexicon lex)
  {
    super();
    this.lex = lex;
    GridBagLayout gbl = new GridBagLayout();
    gbc = new GridBagConstraints();
    gbc.insets = new Insets(2,2,2,2);
    setLayout(gbl);

    // The style comes from the look and feel's table font and the family from the theme, at a
    // fixed size of 10; the look and feel must define Table.font or getStyle is called on null.
    Font boldFont = UIManager.getFont("Table.font");
    Font theFont = new Font(Theme.widget().getTextFont().getName(),
                            boldFont.getStyle(),
                            10);

    periodSelector = new XpComboBox();
    periodSelector.setFont(theFont);
    // Fills indexes 0 through 10, so a combo index is the same number passed to ReportPeriod as
    // the custom period.
    for (int i = 0; i <= 10; i++)
      periodSelector.addItem(ReportPeriod.getCustomPeriodName(i,this.lex));
    periodSelector.addActionListener(this);
    add(periodSelector);
    // gbc is shared by every setConstraints call, so the anchor and fill set here also hold for
    // the date row until the days row changes them.
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // Row 0 holds the selector across all three columns; row 1 below holds the start editor, the
    // "to" label and the end editor in columns 0 to 2.
    setConstraints(gbl, 100, 100, 3, 1, 0, 0, periodSelector);

    startEditor = new DateEditor(this.lex);
    startEditor.setAllowFuture(true);
    startEditor.setFont(theFont);
    startEditor.addActionListener(this);
    add(startEditor);
    setConstraints(gbl, 0, 100, 1, 1, 0, 1, startEditor);
    JLabel label = new JLabel(this.lex.getText("to"));
    label.setFont(theFont);
    add(label);
    setConstraints(gbl, 0, 100, 1, 1, 1, 1, label);
    endEditor = new DateEditor(this.lex);
    endEditor.setAllowFuture(true);
    endEditor.setFont(theFont);
    endEditor.addActionListener(this);
    add(endEditor);
    setConstraints(gbl, 100, 100, 1, 1, 2, 1, endEditor);

    if (includeDaysOfWeek)
    {
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.NONE;
      daysOfWeek = new DaysOfWeekEditor(this.lex);
      add(daysOfWeek);
      // Row 2, spanning the three columns, centred and not stretched.
      setConstraints(gbl, 100, 100, 3, 1, 0, 2, daysOfWeek);
    }
  }

  public boolean isEditable() { return editable; }

  public void setEditable(boolean editable)
  {
    // Returns early when the state does not change, so the controls are not touched again.
    if (this.editable == editable) return;
    this.editable = editable;

    periodSelector.setEnabled(this.editable);
    // The disabled combo is given a white background.
    if (!this.editable)
      periodSelector.setBackground(Color.white);

    startEditor.setEditable(this.editable);
    endEditor.setEditable(this.editable);

    if (daysOfWeek != null)
      daysOfWeek.setEditable(this.editable);
  }

  /**
   * Index 0 builds a manual period from the two editors and, when validate is true, first clamps
   * and checks the range, which can move the dates and show a dialog. Indexes 9 and 10 read the
   * end editor with getValue, every other preset with getEndValue.
   */
  public Period getValue(boolean validate)
  {
    int whichPeriod = periodSelector.getSelectedIndex();

    if (whichPeriod == 0)
    {
      if (validate) validateRange();
      return new ReportPeriod(startEditor.getValue(),
                              endEditor.getEndValue(),
                              getDaysOfWeek(), lex);
    }
    else if (whichPeriod == 10 ||
             whichPeriod == 9)
      return new ReportPeriod(whichPeriod,
                              startEditor.getValue(),
                              endEditor.getValue(),
                              getDaysOfWeek(), lex);

    else
    return new ReportPeriod(whichPeriod,
                            startEditor.getValue(),
                            endEditor.getEndValue(),
                            getDaysOfWeek(), lex);
  }

  /**
   * Returns -1 when the editor was built without the days-of-week row, otherwise that editor's
   * value.
   */
  public int getDaysOfWeek()
  {
    if (daysOfWeek == null)
      return -1;
    else
      return daysOfWeek.getValue();
  }

  /**
   * Only a ReportPeriod is accepted; any other Period fails the cast. Applying the custom period
   * at the current time refreshes a preset's start and end before they are copied into the
   * editors, and the combo index is set last.
   */
  public void setValue(Period period)
  {
    ((ReportPeriod)period).applyCustomPeriod(System.currentTimeMillis());
    startEditor.setValue(period.getStartTime());
    endEditor.setValue(period.getEndTime());
    if (daysOfWeek != null)
      daysOfWeek.setValue(period.getDaysOfWeek());
    periodSelector.setSelectedIndex(((ReportPeriod)period).getCustomPeriod());
  }

  /**
   * Clamps the end date to now when it lies in the future, but warns only when it is past today's
   * date at hour 24, so an end later today is corrected quietly. A start after the possibly
   * clamped end is moved to that end and always warns; when both problems occur only the
   * start-after-end text is shown. The dialog has no parent component.
   */
  protected void validateRange()
  {
    EasLocalTime st = startEditor.getValue();
    EasLocalTime et = endEditor.getValue();
    EasLocalTime ct = EasLocalTime.getCurrentTime();

    EasLocalTime min = new EasLocalTime(ct.getYear(), ct.getMonth(), ct.getDay(), 24, 0, 0, 0);

    String errorPart = null;
    // Example: now is 10:00 and the end is 18:00 today; it is after now but not after the hour 24
    // bound, so it becomes 10:00 with no message.
    if (et.isAfter(ct))
    {
      if (et.isAfter(min))
        errorPart = lex.getText("futureEndTime");
      endEditor.setValue(ct);
      et = ct;
    }
    if (st.isAfter(et))
    {
      startEditor.setValue(et);
      errorPart = lex.getText("startAfterEnd");
    }

    if (errorPart != null)
    {
      StringBuffer errorMsg = new StringBuffer(128);
      errorMsg.append(lex.getText("dateRangeInvalid"));
      errorMsg.append(errorPart);
      errorMsg.append("\n" + lex.getText("reportWithPeriod") + " ");
      errorMsg.append(lex.getText("validRange"));
      JOptionPane.showMessageDialog(null, errorMsg.toString(),
                                    lex.getText("invalidReportPeriod"),
                                    JOptionPane.WARNING_MESSAGE);
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if (source == periodSelector)   // period changed -- fill in new dates
    {
      // Index 0 returns before fireActionPerformed, so selecting the manual entry itself notifies
      // no listener.
      if (periodSelector.getSelectedIndex() == 0)
        return;
      // Builds the period for the new index from the current editor values, then resolves the
      // preset against now to get fresh dates.
      ReportPeriod p = (ReportPeriod)getValue();
      p.applyCustomPeriod(System.currentTimeMillis());
      startEditor.setValue(p.getStartTime());
      endEditor.setValue(p.getEndTime());
    }
    else if (source instanceof DateEditor) // user made manual changes
    {
      // Any manual date edit marks the period as manual and clears the time part of both editors.
      periodSelector.setSelectedIndex(0);
      startEditor.clearTime();
      endEditor.clearTime();
    }
    fireActionPerformed();
  }

  /**
   * Overwrites the shared gbc fields and registers them for c; GridBagLayout keeps its own copy,
   * so gbc can be reused for the next component.
   */
  public void setConstraints(GridBagLayout gbl, int weightx, int weighty,
                             int gridwidth, int gridheight,
                             int gridx, int gridy, Component c)
  {
    gbc.weightx = weightx;
    gbc.weighty = weighty;
    gbc.gridwidth = gridwidth;
    gbc.gridheight = gridheight;
    gbc.gridx = gridx;
    gbc.gridy = gridy;
    gbl.setConstraints(c, gbc);
  }

  /**
   * Stand-alone demo that shows the editor in a frame and exits the JVM when the window closes.
   */
  public static void main(String argv[])
    {
      JFrame jf = new JFrame();

      ReportPeriodEditor p = new ReportPeriodEditor(Lexicon.make("eas"));
      p.setBorder(BorderFactory.createTitledBorder("Period"));
      JComponent c = (JComponent)jf.getContentPane();
      c.setLayout(new FlowLayout());
      c.add(p);

      jf.addWindowListener(new WindowAdapter()
        { public void windowClosing(WindowEvent evt) { System.exit(0); } } );
      jf.setBounds(300, 300, 300, 300);
      jf.setVisible(true);
    }

  protected boolean editable = true;
  protected XpComboBox periodSelector;
  protected DateEditor startEditor, endEditor;
  protected DaysOfWeekEditor daysOfWeek;
  protected GridBagConstraints gbc;
  protected Lexicon lex;
}
