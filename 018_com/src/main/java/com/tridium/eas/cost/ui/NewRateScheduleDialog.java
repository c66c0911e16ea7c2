/*
 * Shows a modal dialog for choosing the type of a new rate schedule and returns a schedule of that
 * type. The combo box holds one prototype schedule per type, labelled from the lexicon. On OK the
 * result of the selected prototype's newCopy() is kept and the dialog hides; on cancel the result
 * is set to null. getNewRateSchedule builds the dialog, blocks in show(), then returns the stored
 * schedule.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.datatypes.BillPeriodLengthRateSchedule;
import com.tridium.eas.cost.datatypes.DailyRateSchedule;
import com.tridium.eas.cost.datatypes.DayOfWeekRateSchedule;
import com.tridium.eas.cost.datatypes.IntersectionCompositeRateSchedule;
import com.tridium.eas.cost.datatypes.MonthOfYearRateSchedule;
import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.datatypes.TimeRangeRateSchedule;
import com.tridium.eas.cost.datatypes.UnionCompositeRateSchedule;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class NewRateScheduleDialog extends EasDialog implements ActionListener
{
    private JButton okButton = null;
    private JButton cancelButton = null;
    EasComboBox scheduleTypeComboBox = null;

    /**
     * Null until OK is acted on, and set back to null on cancel.
     */
    private RateSchedule schedule = null;
    private EasSession session = null;
    private Lexicon lex;

    private NewRateScheduleDialog(EasSession session, java.awt.Frame parent, Component c, boolean composite, Lexicon lex)
    {
        super(parent, c);

        this.lex = lex;
        setModal(true);
        this.session = session;
        setTitle(lex.getText("addSchedule"));
        JComponent contentPanel = (JComponent)getContentPane();
        contentPanel.setLayout(new BorderLayout());

        JPanel lowerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
        okButton = new JButton(lex.getText("ok"));
        okButton.addActionListener(this);
        okButton.setActionCommand("ok");
        okButton.setEnabled(true);
        lowerPanel.add(okButton);
        cancelButton = new JButton(lex.getText("cancel"));
        cancelButton.addActionListener(this);
        cancelButton.setActionCommand("cancel");
        lowerPanel.add(cancelButton);

        contentPanel.add(lowerPanel, BorderLayout.SOUTH);

        JPanel selectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT), false);
        selectPanel.add(new JLabel(lex.getText("type")));
        // With composite set, only the two composite schedule types are offered; otherwise seven
        // types are listed, and the same two composite types are among them.
        if (composite)
        {
            scheduleTypeComboBox = new EasComboBox(
                new RateSchedule[]{
                    new IntersectionCompositeRateSchedule(lex.getText("intersectionRateSchedule")),
                    new UnionCompositeRateSchedule(lex.getText("unionRateSchedule"))});
        }
        else
        {
            scheduleTypeComboBox = new EasComboBox(
                new RateSchedule[]{
                    new DailyRateSchedule(lex.getText("dailyRateSchedule")),
                    new DayOfWeekRateSchedule(lex.getText("dayOfWeekRateSchedule")),
                    new MonthOfYearRateSchedule(lex.getText("monthOfYearRateSchedule")),
                    new TimeRangeRateSchedule(lex.getText("timeRangeRateSchedule")),
                    new BillPeriodLengthRateSchedule(lex.getText("billPeriodRateSchedule")),
                    new IntersectionCompositeRateSchedule(lex.getText("intersectionRateSchedule")),
                    new UnionCompositeRateSchedule(lex.getText("unionRateSchedule"))});
        }
        // The renderer takes its resources from c, so c must be a RateScheduleDetailPanel; any
        // other component makes this cast throw ClassCastException while the dialog is being
        // built.
        scheduleTypeComboBox.setRenderer(new RateListCellRenderer(((RateScheduleDetailPanel)c).getResourceManager()));
        selectPanel.add(scheduleTypeComboBox);

        contentPanel.add(selectPanel, BorderLayout.CENTER);

        // Enter and Escape are registered on the content pane and the combo box with
        // WHEN_IN_FOCUSED_WINDOW, so either key reaches actionPerformed from anywhere in the
        // window.
        registerKeyboardActions(contentPanel);
        registerKeyboardActions(scheduleTypeComboBox);

        // Focus starts on the combo box, so the arrow keys pick a type and Enter accepts it at
        // once.
        addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                scheduleTypeComboBox.requestFocus();
            }
        });

    }

    private void registerKeyboardActions(JComponent c)
    {
        c.registerKeyboardAction(this, "ok", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        c.registerKeyboardAction(this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == okButton || (e.getActionCommand().equals("ok") && okButton.isEnabled()))
        {
            // The caller receives the value returned by newCopy() on the selected prototype, not
            // the combo item itself. The cast relies on every item being a RateSchedule, which
            // holds for both lists built in the constructor.
            schedule = (RateSchedule)((RateSchedule)scheduleTypeComboBox.getSelectedItem()).newCopy();
            hide();
        }
        else if (e.getSource() == cancelButton || e.getActionCommand().equals("cancel"))
        {
            schedule = null;
            hide();
        }
    }

    private RateSchedule getRateSchedule()
    {
        return schedule;
    }

    public static RateSchedule getNewRateSchedule(EasSession session, Component c, boolean composite, Lexicon lex)
    {
        // The parent frame is taken from c. Because the dialog is modal, show() returns only once
        // the dialog is hidden, and the schedule is read after that.
        NewRateScheduleDialog nrsd = new NewRateScheduleDialog(session, getParentFrame(c), c, composite, lex);
        nrsd.show();

        return nrsd.getRateSchedule();
    }
}
