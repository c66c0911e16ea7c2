/*
 * A report period editor for a baseline whose range can follow a reference report period editor. A
 * preset combo, start and end date editors and optional day-of-week choices feed a new
 * BaselineReportPeriod on each getValue call. actionPerformed serves both its own controls and the
 * reference editor. Presets are resolved against the current time and copied into the date
 * editors. When the duration is linked, edits are clamped so that this range is no longer than the
 * reference range. All paths but one end by firing this editor's own action event.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.BaselineReportPeriod;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.Period;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.ui.theme.Theme;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.baja.util.Lexicon;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class BaselineReportPeriodEditor
  extends ReportPeriodEditor
{
  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////

  public BaselineReportPeriodEditor(Lexicon lex)
  {
    // Hands off to the superclass constructor with days enabled. No reference editor is linked, so
    // reference stays null.
    super(true, lex);
  }

  public BaselineReportPeriodEditor(boolean days, Lexicon lex,
                                    ReportPeriodEditor refPeriodEditor, boolean linked)
  {
    // When linked, start and end edits are clamped to the reference range's length.
    persistDuration = linked;
    reference = refPeriodEditor;
    // Listening to the reference editor lets a change there re-apply the preset selected here.
    refPeriodEditor.addActionListener(this);

    this.lex = lex;

    GridBagLayout grid = new GridBagLayout(); 
    gbc = new GridBagConstraints(); 
    gbc.insets = new Insets(2, 2, 2, 2); 
    setLayout(grid);

    //
    //  Use the same font as tables. 
    //
    Font tableFont = UIManager.getFont("Table.font");
    Font font = new Font(Theme.widget().getTextFont().getName(), tableFont.getStyle(), 10);

    periodSelector = new XpComboBox();
    periodSelector.setFont(font);
    for (int i = 0; i <= 4; ++i) 
      periodSelector.addItem(BaselineReportPeriod.getCustomPeriodName(i, lex));
    periodSelector.addActionListener(this);
    add(periodSelector);
    
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    setConstraints(grid, 100, 100, 3, 1, 0, 0, periodSelector);
 
    startEditor = new DateEditor(lex);
    startEditor.setAllowFuture(true);
    startEditor.setFont(font);
    startEditor.addActionListener(this);
    add(startEditor);

    setConstraints(grid, 0, 100, 1, 1, 0, 1, startEditor);
    JLabel toLabel = new JLabel(lex.getText("to"));
    toLabel.setFont(font);
    add(toLabel);   

    setConstraints(grid, 0, 100, 1, 1, 1, 1, toLabel);
    endEditor = new DateEditor(lex);
    endEditor.setAllowFuture(true);
    endEditor.setFont(font);
    endEditor.addActionListener(this);
    add(endEditor);

    setConstraints(grid, 100, 100, 1, 1, 2, 1, endEditor);
    // Without days, daysOfWeek is not created here; setValue checks it for null.
    if (days) 
    {
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.NONE;
      daysOfWeek = new DaysOfWeekEditor(lex);
      add(daysOfWeek);
      setConstraints(grid, 100, 100, 3, 1, 0, 2, daysOfWeek);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // ReportPeriodEditor
  //////////////////////////////////////////////////////////////////////////

  public Period getValue(boolean doValidate)
  {
    Period period;
    int index = periodSelector.getSelectedIndex();
    // Index 0 is a custom range read from the date editors, validated only on request. Presets
    // pass their index so the period can work out its own range. Indices 10 and 9 take the end
    // editor's plain value instead of getEndValue.
    if (index == 0)
    {
      if (doValidate) validateRange();
      period = new BaselineReportPeriod(startEditor.getValue(), 
                                endEditor.getEndValue(),
                                getDaysOfWeek(), lex);
      // Each branch attaches the reference editor's current period, read without validation,
      // whenever a reference exists.
      if (reference != null)
        ((BaselineReportPeriod)period).setReferencePeriod( 
                           (ReportPeriod) reference.getValue(false));
    }
    else if (index == 10 || 
             index == 9)
    {
      period = new BaselineReportPeriod(index, startEditor.getValue(), 
                                endEditor.getValue(),
                                getDaysOfWeek(), lex);
      if (reference != null)
        ((BaselineReportPeriod)period).setReferencePeriod( (ReportPeriod) reference.getValue(false));
    }
    else 
    {
      period = new BaselineReportPeriod(index, startEditor.getValue(), 
                                endEditor.getEndValue(),
                                getDaysOfWeek(), lex);
      if (reference != null) 
        ((BaselineReportPeriod)period).setReferencePeriod( (ReportPeriod) reference.getValue(false));
    }
    return period;
  }

  public void setValue(Period p)
  {
    ((BaselineReportPeriod)p).applyCustomPeriod(System.currentTimeMillis());
    startEditor.setValue(p.getStartTime());
    endEditor.setValue(p.getEndTime());
    if (daysOfWeek != null) daysOfWeek.setValue(p.getDaysOfWeek());
    periodSelector.setSelectedIndex(((BaselineReportPeriod)p).getCustomPeriod());
  }

  private void adjustEnd(ReportPeriodEditor referencePeriodEditor)
  {
    if (referencePeriodEditor == null)
      return;

    // diff is the length of the reference range and diff2 the length of this range, both in
    // serialized-long units. If the range is inverted, the end collapses onto the start; if it is
    // too long, the end is cut to start + diff. For example, with diff 7, start 100 and end 120,
    // the end becomes 107.
    long diff = referencePeriodEditor.endEditor.getValue().toSerializedLong() - 
                referencePeriodEditor.startEditor.getValue().toSerializedLong();
    if (diff < 0) diff *= -1;
    long diff2 = endEditor.getValue().toSerializedLong() - 
                 startEditor.getValue().toSerializedLong();
    if (diff2 < 0) 
      endEditor.setValue(startEditor.getValue());
    else if (diff2 > diff)
      endEditor.setValue(
        EasLocalTime.fromSerializedLong(startEditor.getValue().toSerializedLong() + diff));
  }

  /**
   * The mirror of adjustEnd, used after the end was edited. An inverted range puts the start at
   * the end, and a range that is too long sets the start to end - diff.
   */
  private void adjustStart(ReportPeriodEditor referencePeriodEditor)
  {
    if (referencePeriodEditor == null) return;

    long diff = referencePeriodEditor.endEditor.getValue().toSerializedLong() - 
                referencePeriodEditor.startEditor.getValue().toSerializedLong();
    if (diff < 0) diff *= -1;
    long diff2 = endEditor.getValue().toSerializedLong() - 
                 startEditor.getValue().toSerializedLong();
    if (diff2 < 0) 
      startEditor.setValue(endEditor.getValue());
    else if (diff2 > diff)
      startEditor.setValue(
        EasLocalTime.fromSerializedLong(endEditor.getValue().toSerializedLong() - diff));
  }

  public void actionPerformed(ActionEvent evt)
  {
    Object source = evt.getSource();
    // A date edit clamps against the reference only when linked. It then falls through to the
    // block below, which resets the combo to custom.
    if (source == startEditor && persistDuration) adjustEnd(reference);
    else if (source == endEditor && persistDuration) adjustStart(reference);
    else if (source == periodSelector || (reference != null && source == reference))
    {
      // Handle choosing a custom period
      if (periodSelector.getSelectedIndex() == 0) 
      {
        if (persistDuration) adjustEnd(reference);
        return;
      }
      else 
      {
        // immediately apply custom period before updating editors
        ReportPeriod period = (ReportPeriod) getValue();
        period.applyCustomPeriod(System.currentTimeMillis());

        // update editors 
        startEditor.setValue(period.getStartTime());
        endEditor.setValue(period.getEndTime());

        // A preset chosen in this combo is always clamped to the reference length; one triggered
        // by the reference editor is clamped only when linked.
        if (persistDuration || source == periodSelector) adjustEnd(reference);
      }
    }

    // Clear the selector if you modify a start/end explicitly
    if (source instanceof DateEditor)
    { 
      periodSelector.setSelectedIndex(0);

      // clear times from UI
      startEditor.clearTime();
      endEditor.clearTime();
    }
    // Every path reaches this except choosing custom, which returned early.
    fireActionPerformed();
  }

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////

  private boolean persistDuration = false;
  /**
   * Null when built by the one-argument constructor; each use checks for null first.
   */
  private ReportPeriodEditor reference = null;
}
