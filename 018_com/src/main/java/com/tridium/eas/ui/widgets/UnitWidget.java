/*
 * Shows one of two unit pickers in a CardLayout. The full unit tree is on the "tree" card while
 * unconstrained, and a flat UnitComboBox is on the "combo" card once setMeasure or setUnits
 * narrows the choice. The constrained flag decides which picker the getters read and whose events
 * are relayed, while the other picker is kept in step by copying the selection across. Listeners
 * registered here get an ActionEvent carrying actionCommand. getPanel wraps the widget in a second
 * CardLayout that swaps in a plain label while disabled.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.ResourceManager;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UnitWidget extends JPanel
        implements ActionListener
{
    public UnitWidget(ResourceManager rsrcMgr)
    {
        super(false);

        cards = new CardLayout();
        setLayout(cards);

        treeCombo = new UnitTreeComboBox(rsrcMgr, false);
        treeCombo.addActionListener(this);
        add("tree", treeCombo);

        unitCombo = new UnitComboBox();
        unitCombo.addActionListener(this);
        add("combo", unitCombo);

        cards.show(this, "tree");

        listeners = new ArrayList();
        // The command defaults to this widget's toString text until setActionCommand replaces it.
        actionCommand = toString();
    }

    public UnitWidget(ResourceManager rsrcMgr, Lexicon lex)
    {
        super(false);

        cards = new CardLayout();
        setLayout(cards);

        treeCombo = new UnitTreeComboBox(rsrcMgr, false, lex);
        treeCombo.addActionListener(this);
        add("tree", treeCombo);

        unitCombo = new UnitComboBox(lex);
        unitCombo.addActionListener(this);
        add("combo", unitCombo);

        cards.show(this, "tree");

        listeners = new ArrayList();
        actionCommand = toString();
    }

    public void setActionCommand(String command)
    {
        this.actionCommand = command;
    }

    public void addActionListener(ActionListener al)
    {
        listeners.add(al);
    }

    public void removeActionListener(ActionListener al)
    {
        listeners.remove(al);
    }

    private void fireActionEvent()
    {
        ActionEvent e = new ActionEvent(this, 0, actionCommand);
        fireActionEvent(e);
    }

    private void fireActionEvent(ActionEvent e)
    {
        ActionListener l;
        for (int i = 0; i < listeners.size(); i++)
        {
            l = (ActionListener) listeners.get(i);
            l.actionPerformed(e);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only events from the picker on show are relayed. An event from the hidden picker, such
        // as one caused by copying the selection into it, is ignored.
        if (!constrained && e.getSource() == treeCombo)
        {
            unitCombo.setSelectedUnit(treeCombo.getSelectedUnit());
            fireActionEvent();
        }
        else if (constrained && e.getSource() == unitCombo)
        {
            treeCombo.setSelectedItem(unitCombo.getSelectedUnit());
            fireActionEvent();
        }

        // label exists only after getPanel. It mirrors the current unit so the disabled view shows
        // it, and is empty when there is none.
        if (label != null)
            label.setText(getSelectedUnit()==null?"":getSelectedUnit().toString());
    }

    public void setMeasure(UnitDatabase.Quantity measure)
    {
        if (measure != null)
        {
            // A null measure is ignored. Otherwise the flag is set so the getters read the combo
            // from now on, and the combo's resulting selection is pushed into the tree so both
            // pickers agree.
            constrained = true;
            getSelectedUnit();
            unitCombo.setMeasure(measure);
            treeCombo.setSelectedItem(unitCombo.getSelectedItem());
            cards.show(this, "combo");
        }
    }

    public UnitDatabase.Quantity getMeasure()
    {
        if (constrained)
            return unitCombo.getMeasure();
        else return null;
    }

    public void setUnits(BUnit[] units)
    {
        if (units != null)
        {
            constrained = true;
            unitCombo.setUnits(units);
            treeCombo.setSelectedItem(unitCombo.getSelectedItem());
            cards.show(this, "combo");
        }
    }

    public void setSelectedUnit(BUnit units)
    {
        // Both pickers are set whatever the mode, so switching cards later keeps the same unit.
        treeCombo.setSelectedItem(units);
        unitCombo.setSelectedUnit(units);
    }

    public UnitDatabase.Quantity getSelectedMeasure()
    {
        if (constrained)
            return unitCombo.getMeasure();
        else return treeCombo.getSelectedMeasure();
    }

    public BUnit getSelectedUnit()
    {
        if (constrained)
            return unitCombo.getSelectedUnit();
        else return treeCombo.getSelectedUnit();
    }

    public void removeConstraints()
    {
        constrained = false;
        cards.show(this, "tree");
        setMeasure(null);
    }

    public JPanel getPanel()
    {
        // Each call builds a new wrapper panel and label. Adding this widget to the new panel
        // moves it out of any earlier wrapper, and setEnabled and actionPerformed use only the
        // latest one.
        panelLayout = new CardLayout();
        panel = new JPanel(panelLayout, false);

        panel.add("enabled", this);

        label = new JLabel();
        if (getSelectedUnit() != null)
            label.setText(getSelectedUnit().toString());
        panel.add("disabled", label);

        return panel;
    }

    public void setEnabled(boolean e)
    {
        super.setEnabled(e);
        // Before getPanel has been called, only the widget's own enabled state changes.
        // Afterwards, disabling shows the label card in place of the pickers.
        if (panel != null)
            panelLayout.show(panel, e?"enabled":"disabled");
    }

    private boolean constrained = false;
    private UnitTreeComboBox treeCombo;
    private UnitComboBox unitCombo;
    private CardLayout cards;

    private JPanel panel;
    private CardLayout panelLayout;
    private JLabel label;

    private ArrayList listeners;
    private String actionCommand;
}
