/*
 * Presents every RcType as a radio button in a grid and keeps the selected type as its character
 * code. A click updates that code and the optional label, then passes a new ActionEvent carrying
 * the code to the registered listeners. getPanel wraps the group in a CardLayout panel whose
 * second card shows only a label with the selected description. Once that panel exists, setEnabled
 * switches between the two cards. setType and setRcType select a button directly and do not pass
 * through actionPerformed.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.RcType;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.util.Lexicon;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

//
// A group of radio buttons for specifying the type of meter.
//
public class MeterTypeRadioGroup extends JComponent implements ActionListener
{
    public MeterTypeRadioGroup(Lexicon lexicon)
    {
        // One column, so the buttons stack vertically.
        this(1, lexicon);
    }

    public MeterTypeRadioGroup(int columns, Lexicon lex)
    {
        this.lex = lex;
        listeners = new ArrayList();
        // Zero rows lets the grid add as many rows as the type count needs for the given column
        // count.
        setLayout(new GridLayout(0, columns));

        RcType[] types = RcType.getAll();
        group = new ButtonGroup();
        buttons = new JRadioButton[types.length];
        for (int i = 0; i < types.length; i++)
        {
            // The OTHER button starts selected, but the type field is not assigned here; getType
            // stays 0 until a click or a setType call.
            buttons[i] = new JRadioButton(types[i].getDescription(lex), types[i] == RcType.OTHER);
            // The action command is a one-character string holding the type's code;
            // actionPerformed, setEnabled(int) and setType read it back with charAt(0), so each
            // code must fit in one char.
            buttons[i].getModel().setActionCommand(new String(new char[] { (char)types[i].getCode() }));
            // Listening on the model rather than the button makes the event source a ButtonModel,
            // which the cast in actionPerformed depends on.
            buttons[i].getModel().addActionListener(this);
            add(buttons[i]);
            group.add(buttons[i]);
        }
    }

    public void actionPerformed(ActionEvent evt)
    {
        ButtonModel model = (ButtonModel)evt.getSource();
        // Matches the firing model to its button so the label can show that button's text.
        for (int i = 0; i < buttons.length; i++)
        {
            if (model == buttons[i].getModel())
            {
                type = model.getActionCommand().charAt(0);
                if (label != null) label.setText(buttons[i].getText());
                break;
            }
        }
        // The forwarded command is the one-character code, so listeners can read the type without
        // calling back into this group.
        this.fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, model.getActionCommand()));
    }

    public void addActionListener(ActionListener listener)
    {
        listeners.add(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        listeners.remove(listener);
    }

    protected void fireActionPerformed(ActionEvent evt)
    {
        // holdEvents drops any event fired while listeners are still being notified, so a listener
        // that triggers this group again does not recurse.
        if (!holdEvents)
        {
            holdEvents = true;
            for (Iterator iter = listeners.iterator(); iter.hasNext(); )
            {
                ((ActionListener)iter.next()).actionPerformed(evt);
            }
            holdEvents = false;
        }
    }

    public RcType getRcType()
    {
        return RcType.getByCode(type);
    }

    public int getType()
    {
        return this.type;
    }

    /**
     * Only buttons whose code equals type change; an unknown code changes nothing.
     */
    public void setEnabled(int type, boolean enabled)
    {
        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i].getModel().getActionCommand().charAt(0) == type)
            {
                buttons[i].setEnabled(enabled);
            }
        }
    }

    public void setRcType(RcType type)
    {
        setType(type.getCode());
    }

    public void setType(int type)
    {
        // If no button has this code, the selection, the type field and the label stay as they
        // were.
        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i].getModel().getActionCommand().charAt(0) == type)
            {
                buttons[i].setSelected(true);
                this.type = type;
                if (label != null) label.setText(buttons[i].getText());
            }
        }
    }

    /**
     * Each call builds a new panel and replaces the panel, layout and label fields; the lexicon's
     * "enabled" and "disabled" texts name the cards, and setEnabled must show them under the same
     * strings.
     */
    public JPanel getPanel()
    {
        layout = new CardLayout();
        panel = new JPanel(layout, false);
        panel.add(lex.getText("enabled"), this);

        JPanel disabledPanel = new JPanel(new GridBagLayout(), false);
        GridBagConstraints gbc = new GridBagConstraints();
        label = new JLabel();
        label.setForeground(Color.darkGray);
        // Row 0 takes all horizontal weight and row 1's glue takes all vertical weight, which pins
        // the label to the top left.
        gbc.gridy = 0;  gbc.weighty = 0;  gbc.gridx = 0;  gbc.weightx = 100;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        disabledPanel.add(label, gbc);
        gbc.gridy = 1;  gbc.weighty = 100;  gbc.gridx = 0;  gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.VERTICAL;
        disabledPanel.add(Box.createVerticalGlue(), gbc);

        panel.add(lex.getText("disabled"), disabledPanel);
        // Applies the current enabled state so the matching card is shown and the label is filled
        // right away.
        setEnabled(isEnabled());
        return panel;
    }

    public void setEnabled(boolean enabled)
    {
        // Besides the component itself, each radio button is enabled or disabled.
        super.setEnabled(enabled);
        for (int i = 0; i < buttons.length; i++)
        {
            buttons[i].setEnabled(enabled);
        }

        if (panel != null)
        {
            // With no selection the label is blanked; otherwise the code is mapped back to its
            // RcType description.
            if (group.getSelection() == null)
                label.setText("");
            else
                label.setText(RcType.getByCode(group.getSelection().getActionCommand().charAt(0)).getDescription(lex));
            layout.show(panel,
                enabled ?
                    lex.getText("enabled") :
                    lex.getText("disabled"));
        }
    }

    private boolean holdEvents = false;
    /**
     * Character code of the selected type, widened to int.
     */
    private int type;
    private JRadioButton[] buttons;
    private ButtonGroup group;
    /**
     * Raw list of ActionListener objects, notified in insertion order.
     */
    private ArrayList listeners;
    /**
     * panel, layout and label stay null until getPanel is called; setEnabled and actionPerformed
     * check this before using them.
     */
    private JPanel panel;
    private CardLayout layout;
    private JLabel label;
    private Lexicon lex;
}
