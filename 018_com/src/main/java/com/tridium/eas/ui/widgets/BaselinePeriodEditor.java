/*
 * An editor for a baseline period that follows a separate report period editor. It holds a
 * BaselinePeriod and keeps it in step with three controls: a combo of preset start choices, a
 * start date editor and a duration in days. A change from the report editor, the combo, the date
 * editor or the duration field updates the period and then fires this editor's own action event.
 * The triggerCustomPeriodOnEvent flag lets code fill in the controls without the listeners
 * switching the combo back to its first entry, the custom one.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.BaselinePeriod;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.Period;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.ui.theme.Theme;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.baja.util.Lexicon;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BaselinePeriodEditor extends PeriodEditor
{
  public BaselinePeriodEditor(PeriodEditor selector, Lexicon lex)
  {
    // The preset start choice defaults to index 1.
    this(selector, 1, lex);
  }

  public BaselinePeriodEditor(PeriodEditor selector, int customPeriod, Lexicon lex)
  {
    reportPeriodEditor = selector;
    // The baseline starts from whatever period the report editor currently holds.
    period = new BaselinePeriod(selector.getValue(), lex);
    period.setCustomPeriod(customPeriod);
   
    //
    //  Re-evaluate the baseline period when the report period changes.
    //
    selector.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          // This recomputes the baseline from the new report period and pushes its start and
          // duration into the controls. The flag is cleared around setText so that the duration
          // listener keeps the current preset.
          period.setReportPeriod((ReportPeriod)reportPeriodEditor.getValue(false));
          startEditor.setValue(period.getStartTime());
          triggerCustomPeriodOnEvent = false;
          durationTextField.setText(period.getDurationDays());
          triggerCustomPeriodOnEvent = true;
          fireActionPerformed();
        }
      });

    setLayout(new GridBagLayout());

    //
    //  Use the same font as tables. 
    //
    Font tableFont = UIManager.getFont("Table.font");
    // A 10-point font in the theme's text face, with the table font's style.
    Font font = new Font(Theme.widget().getTextFont().getName(), tableFont.getStyle(), 10);
    
    int gridy = 0;
    
    GridBagConstraints gbc = new GridBagConstraints();  
    gbc.insets = new Insets(2, 2, 2, 2);
    gbc.anchor = gbc.NORTHWEST;
    
    //
    //  "Start:" label
    //
    gbc.gridy = gridy++;
    gbc.gridx = 0;
    gbc.weightx = 0;
    gbc.fill = gbc.NONE;
    JLabel startLabel = new JLabel(lex.getText("start"));
    startLabel.setFont(font);
    add(startLabel, gbc);

    //
    //  Start combo box
    //
    startCombo = new XpComboBox();
    // The five preset names are indices 0 to 4. The selected index goes straight to
    // setCustomPeriod, and setValue selects getCustomPeriod(), so the list order must match
    // BaselinePeriod's numbering.
    for (int i = 0; i <= 4; ++i)
      startCombo.addItem(BaselinePeriod.getCustomPeriodName(i, lex));
    startCombo.setSelectedIndex(customPeriod);
    startCombo.setFont(font);
    startCombo.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          // Set the start time.
          period.setCustomPeriod(startCombo.getSelectedIndex());

          // Show the value in the start calendar unless the period is custom.
          if (startCombo.getSelectedIndex() != 0)
          {
            startEditor.setValue(period.getStartTime());
            
            // Set the duration, but don't trigger a re-evaluation of the start.
            if (startCombo.getSelectedIndex() != 1)
            {
              triggerCustomPeriodOnEvent = false;
              durationTextField.setText(period.getDurationDays());
              triggerCustomPeriodOnEvent = true;
            }
          }
          
          fireActionPerformed();
        }    
      });
    gbc.gridx = 1;
    gbc.gridwidth = 3;
    gbc.weightx = 100.;
    gbc.fill = gbc.HORIZONTAL;
    add(startCombo, gbc);
    
    //
    //  Start calendar
    //
    gbc.gridy = gridy++;
    startEditor = new DateEditor(lex);
    startEditor.setAllowFuture(true);
    startEditor.setFont(font);
    startEditor.setValue(period.getStartTime());
    startEditor.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          // Set the start time.
          period.setStartDay(startEditor.getValue());

          // A user edit of the start date turns the combo to custom and clears the time part. When
          // the flag is off, the change came from code and the preset stays.
          if (triggerCustomPeriodOnEvent)
          {
            startCombo.setSelectedIndex(0);
            startEditor.clearTime();
          }
          
          fireActionPerformed();
        }    
      });
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 100.;
    gbc.fill = gbc.HORIZONTAL;
    add(startEditor, gbc);
    
    //
    //  "Duration:" label
    //
    gbc.gridy = gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.fill = gbc.NONE;
    JLabel durationLabel = new JLabel(lex.getText("duration"));
    durationLabel.setFont(font);
    add(durationLabel, gbc);

    // Duration text field
    durationTextField = new NumberTextField(3, true);
    durationTextField.setAllowNegative(false); // don't allow negative values
    durationTextField.setFont(font);
    // The listener is attached only after this setText, so the period's duration is set to the
    // same 1 day explicitly.
    durationTextField.setText(1);
    period.setDurationDays(1);
    durationTextField.getDocument().addDocumentListener(new DocumentListener()
      {
        // Inserts and removals both go to changedUpdate, so typing, deleting and a programmatic
        // setText all update the duration.
        public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
        public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        public void changedUpdate(DocumentEvent e)
        {
          period.setDurationDays(durationTextField.getIntValue());
          // Changing the duration keeps preset 1 but turns any other preset into custom.
          if (triggerCustomPeriodOnEvent && startCombo.getSelectedIndex() != 1)
          {
            startCombo.setSelectedIndex(0);
            startEditor.clearTime();
          }
          fireActionPerformed();
        }
      });
    gbc.gridx = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0.;
    gbc.fill = gbc.NONE;
    add(durationTextField, gbc);

    //
    //  Days
    //
    gbc.gridx = 2;
    JLabel daysLabel = new JLabel("(" + lex.getText("days") + ")");
    daysLabel.setFont(font);
    add(daysLabel, gbc);

    //
    // Glue
    //
    gbc.gridx = 3;
    gbc.weightx = 100.;
    gbc.fill = gbc.HORIZONTAL;
    // Glue in the last column takes the spare width, so the duration controls stay to the left.
    add(Box.createHorizontalGlue(), gbc);   
  }

  /**
    * Returns the baseline period; when requested, a start time in the
    * future is moved back to the current time first.
    */
  public Period getValue(boolean isStart)
  {
    // The returned object is this editor's own period, so later edits in the controls change it as
    // well. For example, a start of tomorrow with isStart true is moved back to the current time.
    EasLocalTime endTime = EasLocalTime.getCurrentTime();
    EasLocalTime startTime = period.getStartTime();
    if (isStart && startTime.isAfter(endTime))
    {
      startEditor.setValue(endTime);
      period.setStartDay(endTime);
    }
    
    return period;
  }

  public void setValue(Period p)
  {
    // Cleared while all three controls load from the new period, so their listeners do not reset
    // the combo. p must be a BaselinePeriod, or the cast throws ClassCastException.
    triggerCustomPeriodOnEvent = false;
    period = (BaselinePeriod) p;
    startEditor.setValue(period.getStartTime());
    durationTextField.setText(period.getDurationDays());
    startCombo.setSelectedIndex(period.getCustomPeriod());
    triggerCustomPeriodOnEvent = true;
  }

  private PeriodEditor reportPeriodEditor;
  private  XpComboBox startCombo;
  private  DateEditor startEditor;
  private  NumberTextField durationTextField;
  private BaselinePeriod period;
  /**
   * True except while code fills in controls; the listeners read it to tell user edits from
   * programmatic ones.
   */
  private boolean triggerCustomPeriodOnEvent = true;
}
