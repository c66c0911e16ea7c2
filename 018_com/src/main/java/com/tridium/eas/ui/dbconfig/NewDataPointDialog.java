/*
 * Builds a dialog that turns station logs not yet used by a site into owned data points of that
 * site, each optionally tied to an existing meter or to a new meter named in place. The static
 * getNewDataPoints constructs the dialog, shows it, and then returns an iterator over every point
 * gathered in dataPoints. When logs are offered, the constructor lays out a form of source tree,
 * meter combo, type widget, description, floor area and main check box, and each listener
 * recomputes the buttons through dataIsValid and areMultipleLogChoicesAvailable. A save in
 * actionPerformed copies the form into the dp fields, drops the used log through removeLogChoice,
 * and has getDataPoint create and register the point and reset the form for the next round. The dp
 * fields, meterNameEditing and usesRcSubtypeDescription are state shared by these handlers and
 * listeners.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Property;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.Site;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasDialog;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.RcSubtypeWidget;
import com.tridium.eas.ui.widgets.TreeComboBox;
import com.tridium.eas.ui.widgets.UnitComboBox;
import com.tridium.eas.ui.widgets.XpComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.baja.history.BHistoryId;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

////////////////////////////////////////////////////////////////
//
//        CLASS: NewDataPointDialog
//  DESCRIPTION: Dialog for creating new datapoints
//
////////////////////////////////////////////////////////////////

public class NewDataPointDialog extends EasDialog implements ActionListener {

////////////////////////////////////////////////////////////////
//                    P R I V A T E   D A T A
////////////////////////////////////////////////////////////////

    private String dpName = null;
    /**
     * Station that owns the selected log, looked up from availableLogNames at save time.
     */
    private String dpStationName = null;
    private String dpDescr = null;
    /**
     * Set to 1 on every save and on every reset; no control in the form changes it.
     */
    private int dpFlags = 1;
    private BUnit dpFAUnit = null;
    /**
     * Parsed floor area; 0.0 when the field is blank or does not parse.
     */
    private double dpFAValue = 0.0;
    /**
     * Meter for the point being saved; null means none yet, and getDataPoint then creates one from
     * a typed name unless the no-meter label is selected.
     */
    private Meter dpMeter = null;
    private RcType dpType = null;
    private RcSubtype dpSubtype = null;

    /**
     * Default-locale DecimalFormat used only to parse the floor area text.
     */
    private DecimalFormat formatter = null;
    private EasSession session = null;
    /**
     * Holds the no-meter label, the type-new-meter label and then the site's Meter objects; a name
     * typed for a new meter shows up as a String selection.
     */
    XpComboBox meterComboBox = null;
    private TreeComboBox sourceTreeComboBox = null;
    private RcSubtypeWidget typeWidget = null;
    private Site site = null;
    private UnitComboBox floorAreaUnitComboBox = null;
    JTextField descrTextField = null;
    private NumberTextField floorAreaValueTextField = null;

    private JButton okButton = null;
    private JButton continueButton = null;
    private JButton cancelButton = null;

    /**
     * Set on a save when the dialog should close, and set on cancel.
     */
    private boolean done = false;
    private ResourceManager rm = null;
    /**
     * Collects each point created over save-and-continue rounds; the static entry point returns an
     * iterator over it.
     */
    private ArrayList dataPoints = null;
    /**
     * Maps log name to station name. This is the caller's own map object, and used logs are
     * removed from it.
     */
    private HashMap availableLogNames = null;
    /**
     * True while the meter combo is editable because the user is typing a new meter name;
     * dataIsValid then reads the editor text.
     */
    private boolean meterNameEditing = false;
    private JCheckBox mainCheckBox = null;
    private boolean dpMain = false;
    /**
     * True while the description holds text from getDefaultDescription, so a type change may
     * replace it. Any document event clears it, so code that sets the text must set this flag
     * afterwards.
     */
    private boolean usesRcSubtypeDescription = false;
    
    Lexicon lex;

////////////////////////////////////////////////////////////////
//                    C O N S T R U C T O R
////////////////////////////////////////////////////////////////

    private NewDataPointDialog(final Site aSite, final HashMap logNames, final Meter meter,
                               final EasSession session, final ResourceManager rm,
                               final Component parentComponent, Lexicon lex) {
        // Resolves the owning frame from the given component before any content is built.
        super(getParentFrame(parentComponent), parentComponent);
        this.lex = lex;
        setTitle(this.lex.getText("newDataPoint"));
        this.rm = rm;
        site = aSite;
        this.session = session;
        done = false;

        // Built once and reused for every floor-area parse in actionPerformed.
        formatter = new DecimalFormat();

        dataPoints = new ArrayList();
        // Must be assigned before the tree combo is built, because LogNameRootNode reads this
        // field while it is constructed.
        availableLogNames = logNames;

        usesRcSubtypeDescription = false;

        final JComponent contentPane = (JComponent) getContentPane();
        contentPane.setLayout(new BorderLayout());

        final JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
        final JPanel panel1 = new JPanel(false);

        // With no logs to offer, the dialog shows only a message and a single button labelled ok
        // that carries the cancel command, so closing it returns an empty iterator.
        if (logNames.isEmpty()) {

            cancelButton = new JButton(this.lex.getText("ok"));
            cancelButton.setActionCommand("cancel");
            panel2.add(cancelButton);

            panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
            panel1.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

            try {
                // Picks the message by whether the site already owns points: with none, the
                // station has no logs at all; otherwise every log is already assigned.
                if (aSite.getOwnedDataPoints().length == 0) {
                    panel1.add(new JLabel(this.lex.getText("stationNoLogs")));
                    panel1.add(new JLabel(this.lex.getText("toCreatePoints")));
                } else {
                    panel1.add(new JLabel(this.lex.getText("logsAlreadyAssigned1")));
                    panel1.add(new JLabel(this.lex.getText("logsAlreadyAssigned2")));
                    panel1.add(Box.createRigidArea(new Dimension(0, 3)));
                    panel1.add(new JLabel(this.lex.getText("addStationsSite1")));
                    panel1.add(new JLabel(this.lex.getText("addStationsSite2")));
                }
            } catch (EasException e) {
                panel1.add(new JLabel(this.lex.getText("errorOccurred")));
                e.printStackTrace();
            }

        } else {

            // Save-and-done and save-and-continue both go through actionPerformed; they differ
            // only in whether the dialog closes afterwards.
            okButton = new JButton(this.lex.getText("saveDone"));
            okButton.setActionCommand("ok");
            panel2.add(okButton);

            continueButton = new JButton(this.lex.getText("saveContinue"));
            okButton.setActionCommand("continue");
            panel2.add(continueButton);

            cancelButton = new JButton(this.lex.getText("cancel"));
            cancelButton.setActionCommand("cancel");
            panel2.add(cancelButton);

            panel1.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5, 5, 0, 0);

            int row = 0;


            // Data point source

            gbc.gridy = row++;
            gbc.gridx = 0;
            gbc.weightx = 0.0;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            panel1.add(new JLabel(this.lex.getText("source")), gbc);

            gbc.gridx = 1;
            gbc.weightx = 1.0;
            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            // The tree has one node per station, and under each the log names that are still free.
            sourceTreeComboBox = new NewDataPointDialogSourceTreeComboBox(this, rm, new LogNameRootNode(lex));

            // Select an item, but not until the combo box is full
            sourceTreeComboBox.setSelectedItem(logNames.keySet().iterator().next());

            // Changing the source re-checks validity; continue also needs another log left to pick
            // after this one.
            sourceTreeComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent ae) {
                    okButton.setEnabled(dataIsValid());
                    continueButton.setEnabled(dataIsValid() && areMultipleLogChoicesAvailable());
                }
            });

            panel1.add(sourceTreeComboBox, gbc);

            // Escape inside the tree combo cancels even when its popup has focus.
            registerKeyboardActions(sourceTreeComboBox, "cancel", KeyEvent.VK_ESCAPE);


            // Meter

            gbc.gridy = row++;
            gbc.weighty = 1.0;
            gbc.gridx = 0;
            gbc.weightx = 0.0;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            panel1.add(new JLabel(this.lex.getText("meter")), gbc);

            gbc.gridx = 1;
            gbc.weightx = 1.0;
            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            // The two label strings come first, so any Meter sits at index 2 or later.
            meterComboBox = new XpComboBox();
            meterComboBox.addItem(this.lex.getText("noMeter"));
            meterComboBox.addItem(this.lex.getText("typeNewMeter"));
            try {
                // If the meters cannot be read, the combo offers only the two labels, which still
                // lets a user create a new meter.
                final Meter meterArray[] = aSite.getMeters();
                for (int b = 0; b < meterArray.length; ++b) {
                    meterComboBox.addItem(meterArray[b]);
                }
            } catch (EasException ex) {
                ex.printStackTrace();
            }

            // Switches the combo between the none, existing-meter and new-meter modes (see
            // MeterComboBoxActionListener).
            meterComboBox.addActionListener(new MeterComboBoxActionListener());

            ((JTextComponent) meterComboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(final DocumentEvent e) {
                    changedUpdate(e);
                }

                public void removeUpdate(final DocumentEvent e) {
                    changedUpdate(e);
                }

                // Each keystroke in the meter editor re-runs validation, so a duplicate or empty
                // new meter name disables saving at once.
                public void changedUpdate(final DocumentEvent e) {
                    okButton.setEnabled(dataIsValid());
                    continueButton.setEnabled(dataIsValid() && areMultipleLogChoicesAvailable());
                }
            });

            ((JComponent) meterComboBox.getEditor().getEditorComponent()).setInputVerifier(new NewDataPointDialogMeterNameVerifier(this));

            // Focus order runs source, meter, type, description, floor area, unit, main, then back
            // to source.
            sourceTreeComboBox.setNextFocusableComponent(meterComboBox);
            panel1.add(meterComboBox, gbc);


             // RcType and Subtype

             gbc.gridy = row++;
             gbc.gridx = 0;
             gbc.weightx = 0.0;
             gbc.gridwidth = 1;
             gbc.anchor = GridBagConstraints.NORTHWEST;
             gbc.fill = GridBagConstraints.NONE;
             panel1.add(new JLabel(this.lex.getText("type")), gbc);

             gbc.gridx = 1;
             gbc.weightx = 1.0;
             gbc.gridwidth = 3;
             gbc.anchor = GridBagConstraints.NORTHWEST;
             gbc.fill = GridBagConstraints.NONE;

             // The type widget reports changes to SubtypeWidgetActionListener, which may auto-fill
             // the description and gate the main check box.
             typeWidget = new RcSubtypeWidget(rm, this.lex);
             typeWidget.addActionListener(new SubtypeWidgetActionListener());

             panel1.add(typeWidget.getPanel(), gbc);
             meterComboBox.setNextFocusableComponent(typeWidget);


            gbc.gridy = row++;
            gbc.weighty = 1.0;
            gbc.gridx = 0;
            gbc.weightx = 0.0;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            panel1.add(new JLabel(this.lex.getText("description")), gbc);

            gbc.gridx = 1;
            gbc.weightx = 1.0;
            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            descrTextField = new EasTextField(15, 100);

            descrTextField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(final DocumentEvent e) {
                    changedUpdate(e);
                }

                public void removeUpdate(final DocumentEvent e) {
                    changedUpdate(e);
                }

                public void changedUpdate(final DocumentEvent e) {
                    // Any edit marks the description as user text, so a later type change will not
                    // overwrite it; this also fires on programmatic setText.
                    usesRcSubtypeDescription = false;
                    okButton.setEnabled(dataIsValid());
                    continueButton.setEnabled(dataIsValid() && areMultipleLogChoicesAvailable());
                }
            });

            panel1.add(descrTextField, gbc);
    
            typeWidget.setNextFocusableComponent(descrTextField);

            registerKeyboardActions(descrTextField, "cancel", KeyEvent.VK_ESCAPE);
            // Enter in the description sends the continue command, and actionPerformed accepts it
            // only while okButton is enabled, that is, while the form is valid.
            registerKeyboardActions(descrTextField, "continue", KeyEvent.VK_ENTER);
            

            // Floor area

            gbc.gridy = row++;
            gbc.gridx = 0;
            gbc.weightx = 0.0;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            panel1.add(new JLabel(this.lex.getText("floorArea")), gbc);

            gbc.gridx = 1;
            gbc.weightx = 0.0;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            // Rejects negative input; a blank field is later read as 0.0.
            floorAreaValueTextField = new NumberTextField(6);
            floorAreaValueTextField.setAllowNegative(false);
            // Starts from the site's floorarea property, or 0.0 when the site has none.
            floorAreaValueTextField.setText(getSiteFloorAreaValue());
            floorAreaValueTextField.setUseLabelAppearanceWhenDisabled(true);
            panel1.add(floorAreaValueTextField, gbc);

            descrTextField.setNextFocusableComponent(floorAreaValueTextField);

            gbc.gridx = 2;
            gbc.weightx = 0.0;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            // Only square feet and square meters are offered as floor-area units.
            floorAreaUnitComboBox = new UnitComboBox(new BUnit[]{BUnit.getUnit("square foot"), BUnit.getUnit("square meter")}, this.lex);
            floorAreaUnitComboBox.setSelectedUnit(getSiteFloorAreaUnit());
            panel1.add(floorAreaUnitComboBox.getPanel(), gbc);

            floorAreaValueTextField.setNextFocusableComponent(floorAreaUnitComboBox);

            gbc.gridx = 3;
            gbc.weightx = 1.0;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            // Glue in the last column takes the spare width, so the value field and unit combo
            // keep their natural size.
            panel1.add(Box.createHorizontalGlue(), gbc);

            // Main datapoint check box

            gbc.gridy = row++;
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            mainCheckBox = new JCheckBox(this.lex.getText("mainDataPoint"));
            panel1.add(mainCheckBox, gbc);

            floorAreaUnitComboBox.setNextFocusableComponent(mainCheckBox);


            gbc.gridy = row++;
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            mainCheckBox.setNextFocusableComponent(sourceTreeComboBox);

            // A main point uses the site floor area, so selecting main copies the site value and
            // unit in and locks both controls; clearing it unlocks them but keeps the values.
            mainCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent ae) {
                    if (mainCheckBox.isSelected()) {
                        floorAreaValueTextField.setText(getSiteFloorAreaValue());
                        floorAreaUnitComboBox.setSelectedUnit(getSiteFloorAreaUnit());
                    }
                    floorAreaValueTextField.setEnabled(!mainCheckBox.isSelected());
                    floorAreaUnitComboBox.setEnabled(!mainCheckBox.isSelected());
                }
            });

            // Blank strip at the bottom

            gbc.gridy = row++;
            gbc.gridx = 0;
            gbc.weightx = 0.0;
            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.NONE;
            // Empty last row that adds space above the buttons.
            panel1.add(Box.createRigidArea(new Dimension(0, 10)), gbc);


            // Initial values

            if (meter == null) {
                meterComboBox.setSelectedItem(this.lex.getText("noMeter"));
                typeWidget.setSelection(RcType.OTHER, RcSubtype.OTHER);
            } else {
                meterComboBox.setSelectedItem(meter);

                try {
                    typeWidget.setSelection(meter.getRcTypeObj(), RcSubtype.OTHER);
                } catch (EasException e) {
                    e.printStackTrace();
                }
            }

            // Both save buttons stay disabled until a listener finds the form valid, since the
            // description starts empty and dataIsValid rejects that.
            okButton.setEnabled(false);
            okButton.addActionListener(this);
            continueButton.setEnabled(false);
            continueButton.addActionListener(this);
        }

        contentPane.add(panel2, BorderLayout.SOUTH);
        contentPane.add(panel1, BorderLayout.CENTER);

        // The cancel button exists in both layouts, so its listener and the Escape binding are
        // added after the branch.
        cancelButton.addActionListener(this);
        registerKeyboardActions(contentPane, "cancel", KeyEvent.VK_ESCAPE);

        // Attaches the dialog's window-opened handler, which receives this dialog.
        addWindowListener(new NewDataPointDialogWindowOpenedListener(this));
    }


////////////////////////////////////////////////////////////////
//                         B U T T O N S
////////////////////////////////////////////////////////////////

    /**
     * Register a keyboard action on a component.
     *
     * @param c           the component to listen on.
     * @param actionName  the action name that will come back in the
     *                    ActionEvent.
     * @param keyCode     the keycode.
     */
    private void registerKeyboardActions(final JComponent c, final String actionName, final int keyCode) {
        // Binds the key with no modifiers so that it fires while focus is anywhere inside c, and
        // delivers actionName as the command to this dialog's actionPerformed.
        c.registerKeyboardAction(this, actionName, KeyStroke.getKeyStroke(keyCode, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

////////////////////////////////////////////////////////////////
//                        A C T I O N S
////////////////////////////////////////////////////////////////

    public void actionPerformed(final ActionEvent e) {
        // A save comes from either button or from the ok/continue keyboard commands; the commands
        // count only while okButton is enabled, so a key press cannot save an invalid form.
        if (e.getSource() == continueButton ||
                (e.getActionCommand().equals("continue") && okButton.isEnabled()) ||
                e.getSource() == okButton ||
                (e.getActionCommand().equals("ok") && okButton.isEnabled())) {
            if (e.getSource() == okButton ||
                    (e.getActionCommand().equals("ok") && okButton.isEnabled())) {
                done = true;
            } else {
                // Save-and-continue still closes the dialog when continue was disabled, meaning no
                // other log was left to choose.
                done = !continueButton.isEnabled();
            }
            // Reads the selected log name and maps it to its station before removeLogChoice
            // deletes it from availableLogNames.
            dpName = sourceTreeComboBox.getSelectedItem().toString();
            dpStationName = (String)availableLogNames.get(dpName);
            dpDescr = descrTextField.getText();
            dpFlags = 1;
            dpFAUnit = floorAreaUnitComboBox.getSelectedUnit();
			dpType = typeWidget.getSelectedRcType();
			dpSubtype = typeWidget.getSelectedRcSubtype();
			dpMain = mainCheckBox.isSelected();

            // A String selection, either the no-meter label or a typed name, leaves dpMeter null;
            // getDataPoint tells these two apart.
            if (meterComboBox.getSelectedItem() instanceof Meter) {
                dpMeter = (Meter) meterComboBox.getSelectedItem();
            } else {
                dpMeter = null;
            }

            // Done before getDataPoint so the tree already shows the next free log when the form
            // is reset.
            removeLogChoice(dpName);

            if (floorAreaValueTextField.getText().trim().length() == 0) {
                dpFAValue = 0.0;
            } else {
                try {
                    // DecimalFormat reads the longest number at the start, so in an English locale
                    // "1,250.5 sq" gives 1250.5; text that does not start with a number gives 0.0.
                    dpFAValue = formatter.parse(floorAreaValueTextField.getText()).doubleValue();
                } catch (ParseException ex) {
                    dpFAValue = 0.0;
                }
            }

            // A null result means creation failed; nothing is added and, unless done, the dialog
            // stays open.
            final DataPoint newDataPoint = getDataPoint();
            if (newDataPoint != null) {
                dataPoints.add(newDataPoint);
            }

            if (done) {
                setVisible(false);
            }

        } else if (e.getSource() == cancelButton || e.getActionCommand().equals("cancel")) {
            // Cancel keeps every point saved in earlier rounds; only the unsaved form is dropped.
            done = true;
            setVisible(false);
        }
    }


////////////////////////////////////////////////////////////////
//                        V A L I D A T I O N
////////////////////////////////////////////////////////////////

    private boolean dataIsValid() {

        // Data point source

        if (sourceTreeComboBox.getSelectedItem() == null) {
            // Without a selected log there is nothing to save.
            return false;
        }

        // Meter

        if (!meterNameEditing && meterComboBox.getSelectedItem() == this.lex.getText("typeNewMeter")) {
            // The type-new-meter label on its own, before anything is typed, is not a meter
            // choice.
            return false;
        }

        // A String selection is either the no-meter label, which is valid, or a name for a new
        // meter, which must be non-empty, not the label and not an existing meter's name.
        if (meterComboBox.getSelectedItem() instanceof String) {
            if (meterNameEditing || meterComboBox.getSelectedItem().toString() != this.lex.getText("noMeter")) {
                String enteredStr = meterComboBox.getSelectedItem().toString();
                if (meterNameEditing) {
                    // While editing, the editor text is read because the selected item may not yet
                    // hold what was typed.
                    enteredStr = meterComboBox.getEditor().getItem().toString();
                }
                if (enteredStr.length() == 0) {
                    return false;
                }
                if (enteredStr.equals(this.lex.getText("typeNewMeter"))) {
                    return false;
                }
                // Compares the name with every Meter in the combo; for example, typing the name of
                // an existing meter returns false, so no second meter of that name is created.
                for (int b = 0; b < meterComboBox.getItemCount(); ++b) {
                    try {
                        if (meterComboBox.getItemAt(b) instanceof Meter) {
                            if (enteredStr.equals(((Meter)meterComboBox.getItemAt(b)).getName())) {
                                return false;
                            }
                        }
                    } catch (EasException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Description

        if (descrTextField.getText() == null || descrTextField.getText().trim().length() == 0) {
            // A blank or all-whitespace description makes the form invalid.
            return false;
        }

        return true;
    }


////////////////////////////////////////////////////////////////
//                  R E A D    P O I N T
////////////////////////////////////////////////////////////////

    private DataPoint getDataPoint() {
        try {
            // dpName is null only when actionPerformed has not filled the fields for this round.
            if (dpName == null) {
                return null;
            }

            // With an existing meter or no meter there is nothing to create; otherwise the typed
            // name creates a meter that takes the point's type code, main flag and floor area.
            if (dpMeter != null || meterComboBox.getSelectedItem() == this.lex.getText("noMeter")) {

                // Match with existing meter

            } else {

                // Create new meter

                dpMeter = Meter.create(meterComboBox.getSelectedItem().toString(), "", 
				dpType.getCode(), dpMain, site, dpFAUnit.getUnitName(), dpFAValue);

                // Swaps the typed String for the new Meter, so later rounds reuse it and
                // dataIsValid treats its name as taken.
                meterComboBox.removeItem(meterComboBox.getSelectedItem());
                meterComboBox.addItem(dpMeter);
                meterComboBox.setSelectedItem(dpMeter);
            }

            // After a main point is saved the check box is cleared and disabled for the rest of
            // the dialog unless a type change re-enables it, and the floor area controls are
            // unlocked.
            if (dpMain) {
                mainCheckBox.setSelected(false);
                mainCheckBox.setEnabled(false);
                floorAreaValueTextField.setEnabled(true);
                floorAreaUnitComboBox.setEnabled(true);
            }

            // Created with the values captured in actionPerformed. The floor area unit must be set
            // here, because dpFAUnit is dereferenced.
            final DataPoint newDataPoint = site.createOwnedDataPoint(dpName, dpStationName, dpDescr, dpFlags,
                dpType.getCode(), dpSubtype.getCode(), dpMain, null, null, dpFAUnit.getUnitName(), dpFAValue);

            if (dpMeter != null) {
                newDataPoint.setMeter(dpMeter);
            }

            // Registered on the site right away, so later rounds' main checks in
            // SubtypeWidgetActionListener see it.
            site.addOwnedDataPoint(newDataPoint);

            // Refills the description from the type, then sets the flag afterwards, because
            // setText fires the listener that clears it.
            descrTextField.setText(getDefaultDescription());
            usesRcSubtypeDescription = true;
            descrTextField.requestFocus();

            // Clears the per-round fields so a stray call cannot save the same values twice.
            dpName = null;
            dpStationName = null;
            dpDescr = null;
            dpFlags = 1;
            dpMain = false;
            // If the meter still selected is a main meter, its floor area stays locked to the site
            // value; otherwise the value field is emptied and the unit left as chosen.
            if (meterComboBox.getSelectedItem() instanceof Meter && ((Meter) meterComboBox.getSelectedItem()).isMain()) {
                floorAreaValueTextField.setText(getSiteFloorAreaValue());
                floorAreaUnitComboBox.setSelectedUnit(getSiteFloorAreaUnit());
                floorAreaValueTextField.setEnabled(false);
                floorAreaUnitComboBox.setEnabled(false);
            } else {
                floorAreaValueTextField.setText("");
            }
            dpFAUnit = null;
            dpFAValue = 0.0;
            dpMeter = null;

            return newDataPoint;

        } catch (EasException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Site floor area from the floorarea property, or 0.0 when the site lacks it.
     */
    public double getSiteFloorAreaValue() {
        final Property property = site.getProperty("floorarea");
        if (property == null) {
            return 0.0;
        } else {
            return property.getDouble();
        }
    }

    /**
     * Unit of the site floorarea property, defaulting to square foot when the site lacks it.
     */
    public BUnit getSiteFloorAreaUnit() {
        final Property property = site.getProperty("floorarea");
        if (property == null) {
            return BUnit.getUnit("square foot");
        } else {
            return property.getUnitObject();
        }
    }


////////////////////////////////////////////////////////////////
//                  S T A T I C    M E T H O D S
////////////////////////////////////////////////////////////////

    /**
     * Get new datapoints from a new datapoint dialog.
     *
     * @param aSite  the site.
     * @param logNames  log names available.
     * @param meter  the initially selected meter, or null.
     * @param session  the current session.
     * @param rm  resource manager.
     * @param parentComponent  parent component.
     * @param lex  the lexicon.
     */
    public static synchronized Iterator getNewDataPoints(final Site aSite, final HashMap logNames, final Meter meter,
        final EasSession session, final ResourceManager rm, final Component parentComponent, Lexicon lex) {
        // Synchronized on the class, so calls to this method run one at a time; the points are
        // read only after setVisible returns.
        final NewDataPointDialog dpDialog = new NewDataPointDialog(aSite, logNames, meter, session, rm, parentComponent, lex);
        dpDialog.setVisible(true);
        return dpDialog.dataPoints.iterator();
    }


////////////////////////////////////////////////////////////////
//                       H E L P E R   M E T H O D S
////////////////////////////////////////////////////////////////

    protected String getDefaultDescription() {
		// With subtype OTHER or no meter, the type name is used; a subtype other than OTHER is
		// added after it. So no meter with type T and subtype S gives "T S", a meter with S gives
		// "S", and OTHER gives "T".
		StringBuffer buf = new StringBuffer();
		if ((typeWidget.getSelectedRcSubtype() == RcSubtype.OTHER) || (meterComboBox.getSelectedItem() == this.lex.getText("noMeter"))) {
			buf.append(typeWidget.getSelectedRcType().toString());
		}
		if (typeWidget.getSelectedRcSubtype() != RcSubtype.OTHER) {
		      if (buf.length() > 0) {
				buf.append(" ");
			  }
			  buf.append(typeWidget.getSelectedRcSubtype().toString());
		}
		return buf.toString();
	}

    /**
     * The root's children are stations and their children are logs. Two or more stations, or one
     * station with two or more logs, leave a choice after the current one; one station with one
     * log does not.
     */
    private boolean areMultipleLogChoicesAvailable() {
        if (((TreeNode)sourceTreeComboBox.getTree().getModel().getRoot()).getChildCount() == 0) {
            return false;
        } else if (((TreeNode)sourceTreeComboBox.getTree().getModel().getRoot()).getChildCount() > 1) {
            return true;
        } else {
            return (((TreeNode)sourceTreeComboBox.getTree().getModel().getRoot()).getChildAt(0).getChildCount() > 1);
        }
    }

    /**
     * Deletes the log node and, if it was the last one, its station node. It then selects the next
     * free log in tree order, wrapping to the first station, and removes the log from
     * availableLogNames.
     */
    private void removeLogChoice(final String logName) {
        final DefaultTreeModel treeModel = (DefaultTreeModel)sourceTreeComboBox.getTree().getModel();
        final String stationName = (String)availableLogNames.get(logName);

        final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)(sourceTreeComboBox.getTree().getModel().getRoot());
        for (int b = 0; b < rootNode.getChildCount(); ++b) {
            final DefaultMutableTreeNode stationNode = (DefaultMutableTreeNode)rootNode.getChildAt(b);
            // Stations are matched by the station name from the map and logs by their raw name,
            // which the tree nodes keep as user object.
            if (stationNode.getUserObject().equals(stationName)) {
                for (int c = 0; c < stationNode.getChildCount(); ++c) {
                    final DefaultMutableTreeNode logNode = (DefaultMutableTreeNode)stationNode.getChildAt(c);
                    if (logNode.getUserObject().equals(logName)) {
                        treeModel.removeNodeFromParent(logNode);
                        if (stationNode.getChildCount() == 0) {
                            treeModel.removeNodeFromParent(stationNode);
                        }
                        availableLogNames.remove(logName);
                        if (availableLogNames.size() > 0) {
                            if (stationNode.getChildCount() == 0) {
                                /* Station node is empty and has been removed */
                                if (b < rootNode.getChildCount()) {
                                    final DefaultMutableTreeNode nextStationNode = (DefaultMutableTreeNode)rootNode.getChildAt(b);
                                    sourceTreeComboBox.setSelectedItem(((DefaultMutableTreeNode)nextStationNode.getChildAt(0)).getUserObject());
                                } else {
                                    // Must have been last node - loop back around to the top
                                    final DefaultMutableTreeNode firstStationNode = (DefaultMutableTreeNode)rootNode.getChildAt(0);
                                    sourceTreeComboBox.setSelectedItem(((DefaultMutableTreeNode)firstStationNode.getChildAt(0)).getUserObject());
                                }
                            } else {
                                // Removing log c shifts the next log down into index c; for
                                // example, removing log 1 of 3 selects the former log 2, now at
                                // index 1.
                                if (c < stationNode.getChildCount()) {
                                    sourceTreeComboBox.setSelectedItem(((DefaultMutableTreeNode)stationNode.getChildAt(c)).getUserObject());
                                } else {

                                    // Select first log on next node

                                    if (b < rootNode.getChildCount() - 1) {
                                        final DefaultMutableTreeNode nextStationNode = (DefaultMutableTreeNode)rootNode.getChildAt(b + 1);
                                        sourceTreeComboBox.setSelectedItem(((DefaultMutableTreeNode)nextStationNode.getChildAt(0)).getUserObject());
                                    } else {
                                        // Must have been last node - loop back around to the top
                                        final DefaultMutableTreeNode firstStationNode = (DefaultMutableTreeNode)rootNode.getChildAt(0);
                                        sourceTreeComboBox.setSelectedItem(((DefaultMutableTreeNode)firstStationNode.getChildAt(0)).getUserObject());
                                    }
                                }
                            }
                        }
                        // Stops after the first match; each log name is a key in the map, so it
                        // has at most one node.
                        return;
                    }
                }
            }
        }

        // Not found in the tree
        availableLogNames.remove(logName);

        // A log that was not in the tree still leaves the map; the selection falls back to any
        // remaining key.
        if (availableLogNames.size() >0) {
            sourceTreeComboBox.setSelectedItem(availableLogNames.keySet().iterator().next());
        }
    }


////////////////////////////////////////////////////////////////
//                I N N E R   C L A S S E S
////////////////////////////////////////////////////////////////

    private static class HistoryNameDefaultMutableTreeNode extends DefaultMutableTreeNode {
        /**
         * The user object keeps the raw log name for matching and selection, while toString shows
         * this display name in the tree.
         */
        private String historyName;

        public HistoryNameDefaultMutableTreeNode(final String userObject) {
            super(userObject);
            // The log name must parse as a history id, since BHistoryId.make is called on it.
            historyName = BHistoryId.make(userObject).getHistoryDisplayName();
        }

        public String toString() {
            return historyName;
        }
    }

    private class LogNameRootNode extends DefaultMutableTreeNode {
        /**
         * Groups the logs by station in a TreeMap of TreeSets, so stations and logs appear sorted:
         * for instance {a→S2, b→S1, c→S1} gives S1 with b and c, then S2 with a.
         */
        public LogNameRootNode(Lexicon lexicon) {
            super(lexicon.getText("availableLogRoot"));

            final TreeMap rootHashMap = new TreeMap();
            final Iterator logNameIterator = availableLogNames.keySet().iterator();
            while (logNameIterator.hasNext()) {
                final String logName = (String)logNameIterator.next();
                final String stationName = (String)availableLogNames.get(logName);
                TreeSet thisLeaf = (TreeSet)rootHashMap.get(stationName);
                if (thisLeaf == null) {
                    thisLeaf = new TreeSet();
                    rootHashMap.put(stationName, thisLeaf);
                }
                thisLeaf.add(logName);
            }

            final Iterator stationNodeIterator = rootHashMap.keySet().iterator();
            while (stationNodeIterator.hasNext()) {
                final String stationName = (String)stationNodeIterator.next();
                final TreeSet logNameTreeSet = (TreeSet)rootHashMap.get(stationName);

                final DefaultMutableTreeNode thisStationNode = new DefaultMutableTreeNode(stationName);

                final Iterator logNameTreeSetIterator = logNameTreeSet.iterator();
                while (logNameTreeSetIterator.hasNext()) {
                    final String logName = (String)logNameTreeSetIterator.next();
                    thisStationNode.add(new HistoryNameDefaultMutableTreeNode(logName));
                }

                add(thisStationNode);
            }
        }
    }

    private class MeterComboBoxActionListener implements ActionListener {
        /**
         * Handles the three meter choices: an existing Meter fixes the type and may lock the floor
         * area, the no-meter label removes the constraints, and anything else is a new name typed
         * in the editable combo.
         */
        public void actionPerformed(final ActionEvent ae) {
            try {
                if (meterComboBox.getSelectedItem() instanceof Meter) {
                    meterNameEditing = false;
                    dpMeter = (Meter) meterComboBox.getSelectedItem();
                    meterComboBox.setEditable(false);

					RcType meterRcType = dpMeter.getRcTypeObj();

                    // Keep the currently selected subtype if it is valid
					// for the meter's type.
					RcSubtype[] potentialSubTypes = meterRcType.getValidSubtypes();
					// The current subtype is saved before constrainRcType and set again
					// afterwards, so a subtype valid for the meter's type survives the change.
					RcSubtype matchingRcSubtype = null;
					for (int b = 0; b < potentialSubTypes.length; ++b) {
						if (typeWidget.getSelectedRcSubtype() == potentialSubTypes[b]) {
							matchingRcSubtype = potentialSubTypes[b];
							break;
						}
					}
					
					typeWidget.constrainRcType(meterRcType);
					
					if (matchingRcSubtype != null) {
						typeWidget.setSelectedRcSubtype(matchingRcSubtype);
					}

                    // A main meter uses the site floor area, so the value and unit are copied in
                    // and locked.
                    if (dpMeter.isMain()) {
                        floorAreaValueTextField.setText(getSiteFloorAreaValue());
                        floorAreaUnitComboBox.setSelectedUnit(getSiteFloorAreaUnit());
                        floorAreaValueTextField.setEnabled(false);
                        floorAreaUnitComboBox.setEnabled(false);
                    } else {
                        floorAreaValueTextField.setEnabled(true);
                        floorAreaUnitComboBox.setEnabled(true);
                    }

                } else if (meterComboBox.getSelectedItem() == NewDataPointDialog.this.lex.getText("noMeter")) {
                    // Leaves edit mode and drops any meter, so the type is free again and the
                    // floor area can be edited.
                    meterNameEditing = false;
                    meterComboBox.setEditable(false);
                    dpMeter = null;
					typeWidget.removeConstraints();
                    floorAreaValueTextField.setEnabled(true);
                    floorAreaUnitComboBox.setEnabled(true);

                } else {
                    // The combo becomes editable for a new meter name; no meter exists yet, so the
                    // type is unconstrained.
                    meterComboBox.setEditable(true);
                    dpMeter = null;
					typeWidget.removeConstraints();
                    floorAreaValueTextField.setEnabled(true);
                    floorAreaUnitComboBox.setEnabled(true);
                    // Focus and select-all happen only when editing first starts, so later events
                    // while typing do not select the text again.
                    if (!meterNameEditing) {
                        meterComboBox.getEditor().getEditorComponent().requestFocus();
                        ((JTextComponent) meterComboBox.getEditor().getEditorComponent()).selectAll();
                    }
                    meterNameEditing = true;
                }
            } catch (EasException ex) {
                ex.printStackTrace();
            }

            // Re-run after every meter change, since each of the three branches can change whether
            // the form is valid.
            okButton.setEnabled(dataIsValid());
            continueButton.setEnabled(dataIsValid() && areMultipleLogChoicesAvailable());
        }
    }

    private class SubtypeWidgetActionListener implements ActionListener {
        public void actionPerformed(final ActionEvent ae) {
            try {
                // Main is not allowed for type OTHER, or for subtype OTHER when the type has more
                // than one valid subtype.
                if (typeWidget.getSelectedRcType() == RcType.OTHER ||
                        (typeWidget.getSelectedRcSubtype() == RcSubtype.OTHER && 
                        typeWidget.getSelectedRcType().getValidSubtypes().length > 1)) {
                    mainCheckBox.setSelected(false);
                    mainCheckBox.setEnabled(false);
                } else {
                    // The description is filled from the type only if it is empty or was
                    // auto-filled earlier, so text the user typed is kept.
                    if (descrTextField.getText() == null || 
						    descrTextField.getText().trim().length() == 0 ||
							usesRcSubtypeDescription) {
                        descrTextField.setText(getDefaultDescription());
						usesRcSubtypeDescription = true;
                    }
                    final DataPoint ownedDpArray[] = site.getOwnedDataPoints();

                    mainCheckBox.setEnabled(true);
                    // If the site already owns a main point with the same type and subtype, a
                    // second main point is blocked.
                    for (int b = 0; b < ownedDpArray.length; ++b) {
                        if (ownedDpArray[b].isMain() && ownedDpArray[b].getRcTypeObj() == typeWidget.getSelectedRcType() &&
                            ownedDpArray[b].getRcSubTypeObj() == typeWidget.getSelectedRcSubtype()) {
                            mainCheckBox.setSelected(false);
                            mainCheckBox.setEnabled(false);
                        }
                    }

                    final Meter ownedMeterArray[] = site.getMeters();

                    // A main meter of the same type, other than the one selected, also blocks
                    // main, so each type has at most one main meter on the site.
                    for (int b = 0; b < ownedMeterArray.length; ++b) {
                        if (ownedMeterArray[b].isMain() && ownedMeterArray[b] != meterComboBox.getSelectedItem() &&
                            ownedMeterArray[b]. getRcTypeObj() == typeWidget.getSelectedRcType()) {
                            mainCheckBox.setSelected(false);
                            mainCheckBox.setEnabled(false);
                        }
                    }
                }
            } catch (EasException e) {
                e.printStackTrace();
            }
        }
    }

}
