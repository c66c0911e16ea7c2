/*
 * Edits a ValueColor as a row of three parts laid out by hand: a color button, a value slot and a
 * "default" checkbox. The checkbox's selection is the default flag. The value slot shows a fixed
 * label while the box is ticked and a numeric text field otherwise, and setValueComponent swaps
 * between them. Color choices, value edits and default toggles reach registered listeners as
 * ActionEvents whose command is COLOR_CHANGED, VALUE_CHANGED or DEFAULT_TOGGLED.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.DecimalFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * a combined color preference - value pair
 */
public class ValueColorEditor
        extends JComponent
        implements ActionListener, DocumentListener
{
    public ValueColorEditor(Color defaultColor, Lexicon lex)
    {
        this.lex = lex;
        build(0.0f, defaultColor, true);
    }

    public ValueColorEditor(float value, Color color, Lexicon lex)
    {
        this.lex = lex;
        build(value, color, false);
    }

    public ValueColorEditor(ValueColor valueColor, Lexicon lex)
    {
        this.lex = lex;
        build(valueColor.getValue(), valueColor.getColor(), valueColor.isDefault());
    }

    /**
     * determine whether the value is editable if it is not just a label is used
     *
     * @param isEditable true to show the editable value field
     */
    public void setValueEditable(boolean isEditable)
    {
        // A read-only view always uses the label and hides the checkbox. For a non-default entry,
        // the field's current text is copied into the label first so the number stays visible.
        if (!isEditable)
        {
            if (!isDefault()) //snag previous value
                setDefaultDisplay(valueField.getText());

            setValueComponent(defaultLabel);
            defaultCheck.setVisible(false);
        }
        else
        {
            // When editing is turned back on, the label is reset to "default" if the flag is set,
            // because an earlier read-only call may have left a number in it.
            if (isDefault())
            {
                setDefaultDisplay(DEFAULT);
                setValueComponent(defaultLabel);
            }
            else
                setValueComponent(valueField);

            defaultCheck.setVisible(true);
        }
    }

    /**
     * get the basic color value pair
     *
     * @return the ValueColor object
     */
    public ValueColor getValue()
    {
        // A default entry comes back with value 0 and its default flag set. Otherwise the number
        // is read from the field.
        if (isDefault())
            return new ValueColor(getColor());
        else
            return new ValueColor(getValue(0.0f), getColor());
    }

    /**
     * set the color value pair
     *
     * @param value the ValueColor object
     */
    public void setValue(ValueColor value)
    {
        boolean isDefault = value.isDefault();
        // JCheckBox.setSelected fires no ActionEvent, so actionPerformed does not swap the slot
        // here; updateValueComponent does it below.
        setDefault(isDefault);

        if (!isDefault)
        {
            // The field text is left unchanged for a default entry. Setting it fires document
            // events, which reach listeners as VALUE_CHANGED.
            valueField.setText(DecimalFormatter.format(value.getValue()));
        }
        updateValueComponent();
        setColor(value.getColor());
    }

    public float getValue(float defaultVal)
    {
        // defaultVal is returned while the checkbox is ticked, whatever the field holds.
        if (isDefault())
            return defaultVal;
        else
            return valueField.getFloatValue();
    }

    public void setValue(float value)
    {
        valueField.setText(DecimalFormatter.format(value));
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
        colorButton.setIcon(new ColorIcon(color));
    }

    public boolean isDefault()
    {
        return defaultCheck.isSelected();
    }

    public void setDefault(boolean isDefault)
    {
        defaultCheck.setSelected(isDefault);
    }

    public void setDefaultDisplay(String label)
    {
        if (label == null)
            defaultLabel.setText(DEFAULT);
        else
            defaultLabel.setText(label);

        defaultLabel.repaint();
    }

    // implementation details

    private void build(float value, Color defaultColor, boolean isDefault)
    {
        // Order matters. valueField and defaultLabel must exist before updateValueComponent,
        // colorButton before setColor sets its icon, and defaultCheck before isDefault is read.
        // The document listener is added before the first setValue, but fireAction returns early
        // because no listeners exist yet.
        valuePanel = new JPanel(false);
        valuePanel.setLayout(new BorderLayout());
        add(valuePanel);

        valueField = new NumberTextField(8, 16);
        valueField.setAllowNegative(true);
        valueField.getDocument().addDocumentListener(this);
        setValue(value);

        defaultLabel = new JLabel(DEFAULT);

        colorButton = new EasButton(new ColorIcon(Color.black));
        setColor(defaultColor);
        colorButton.addActionListener(this);
        add(colorButton);

        defaultCheck = new JCheckBox(DEFAULT);
        defaultCheck.setSelected(isDefault);
        defaultCheck.addActionListener(this);
        add(defaultCheck);

        updateValueComponent();
    }

    public Dimension getPreferredSize()
    {
        int width = 0;
        int height = 0;

        Dimension buttonSize = colorButton.getPreferredSize();
        Dimension valueSize = valueField.getPreferredSize();
        Dimension labelSize = defaultLabel.getPreferredSize();
        Dimension checkSize = defaultCheck.getPreferredSize();

        Insets insets = getInsets();

        // The width adds the three parts, with the slot as wide as the wider of field and label.
        // The height is the tallest part plus 4. For example, a 24x22 button, 80x20 field, 40x16
        // label and 70x23 checkbox give 24+80+70=174 by 23+4=27.
        width = buttonSize.width +
                Math.max(valueSize.width,
                        labelSize.width) +
                checkSize.width;

        height = Math.max(buttonSize.height,
                Math.max(valueSize.height,
                        Math.max(labelSize.height, checkSize.height)))
                + 4;
        return new Dimension(width, height);
    }


    public void doLayout()
    {
        int width, height;
        width = getWidth();
        height = getHeight();

        Dimension buttonSize = colorButton.getPreferredSize();
        Dimension valueSize = valueField.getPreferredSize();
        Dimension labelSize = defaultLabel.getPreferredSize();
        Dimension checkSize = defaultCheck.getPreferredSize();

        Insets insets = getInsets();

        // Each part is centred vertically within the insets and placed left to right with MARGIN
        // pixels between parts. With a top inset of 0 and a height of 30, a 22-high button gets
        // y=(30-22)/2=4.
        height -= insets.top + insets.bottom;
        int x = insets.left;
        colorButton.setBounds(x, insets.top + (height - buttonSize.height) / 2,
                buttonSize.width, buttonSize.height);
        x += buttonSize.width + MARGIN;
        int vlWidth = Math.max(valueSize.width, labelSize.width);
        int vlHeight = Math.max(valueSize.height, labelSize.height);
        valuePanel.setBounds(x, insets.top + (height - vlHeight) / 2,
                vlWidth, vlHeight);
        x += vlWidth + MARGIN;

        defaultCheck.setBounds(x, insets.top + (height - checkSize.height) / 2,
                checkSize.width, checkSize.height);
    }


    private void updateValueComponent()
    {
        if (isDefault())
            setValueComponent(defaultLabel);
        else
            setValueComponent(valueField);
    }


    private void setValueComponent(Component component)
    {
        // Skips the rebuild when the component is already the only child, so repeated calls do not
        // remove and revalidate it.
        if (valuePanel.getComponentCount() == 1 &&
                valuePanel.getComponent(0) == component)
            return;

        valuePanel.removeAll();
        valuePanel.add(component, BorderLayout.CENTER);
        valuePanel.invalidate();
        validate();
        repaint();
    }

    // Action, Document Listeners
    // ActionListener interface

    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        if (source == defaultCheck)
        {
            // When the box is unticked, the field gets focus with all its text selected, so typing
            // replaces the old number.
            if (defaultCheck.isSelected())
                setValueComponent(defaultLabel);
            else
            {
                setValueComponent(valueField);
                valueField.requestFocus();
                valueField.setCaretPosition(valueField.getText().length());
                valueField.selectAll();
            }
            // DEFAULT_TOGGLED is sent before VALUE_CHANGED, because toggling also changes what
            // getValue returns.
            fireAction(DEFAULT_TOGGLED);
            fireAction(VALUE_CHANGED);
        }
        else if (source == colorButton)
        {
            // showDialog returns null when cancelled, which leaves the color unchanged and sends
            // no event.
            Color newColor = JColorChooser.showDialog(this, "Select Value Color", color);
            if (newColor != null)
            {
                setColor(newColor);
                fireAction(COLOR_CHANGED);
            }
        }
    }

    // DocumentListener interface

    public void changedUpdate(DocumentEvent de)
    {
        fireAction(VALUE_CHANGED);
    }

    public void insertUpdate(DocumentEvent de)
    {
        fireAction(VALUE_CHANGED);
    }


    public void removeUpdate(DocumentEvent de)
    {
        fireAction(VALUE_CHANGED);
    }

    // ActionListener list processing

    public void addActionListener(ActionListener listener)
    {
        // The list is created on first registration. A listener added twice is called twice.
        if (listeners == null)
            listeners = new ArrayList(1);
        listeners.add(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        if (listeners == null)
            return;
        listeners.remove(listener);
    }

    protected void fireAction(String command)
    {
        if (listeners == null)
            return;

        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_FIRST, command);
        // The count is fixed before the loop, so listeners added during dispatch are not called
        // for this event.
        for (int i = 0, cnt = listeners.size(); i < cnt; ++i)
        {
            ActionListener listener = (ActionListener) listeners.get(i);
            listener.actionPerformed(event);
        }
    }

    private Color color;
    private JButton colorButton;
    private JPanel valuePanel;
    private NumberTextField valueField;
    private JLabel defaultLabel;
    private JCheckBox defaultCheck;

    private ArrayList listeners;


    private static final int MARGIN = 2;
    private static final String DEFAULT = "default";
    public static final String COLOR_CHANGED = "colorChanged";
    public static final String VALUE_CHANGED = "valueChanged";
    public static final String DEFAULT_TOGGLED = "defaultToggled";

    private Lexicon lex;
}
