/*
 * Edits a single RateLink in a titled Swing form and pushes each user edit straight into that
 * link. setRateLinkEditorValue loads a link into the widgets, or switches to an empty card when
 * given null. Every widget listener writes its value back into the link from getSelectedRateLink
 * and then calls handleRateLinkChange, which forwards to the parent panel's handleRateChange.
 * Timestamps are split into a date editor plus a time-of-day editor, and rejoined through a
 * Calendar in CostTimeUtil.DEFAULT_TZ in both directions. The initializingRateLinkValues flag is
 * raised whenever the code itself fills the widgets, so the listeners ignore those programmatic
 * changes.
 */
package com.tridium.eas.cost.ui.linking;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.ui.widgets.DateEditor;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.EasTimeEditor;
import com.tridium.eas.ui.widgets.NumberTextField;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Card-switched panel that is also the shared FocusListener for its text fields, selecting their
 * contents when they gain focus.
 */
public class RateLinkDetailPanel 
    extends JPanel
    implements FocusListener 
{

    /**
     * Builds the form under the "show" card and an empty "hide" card, then starts with no link so
     * the empty card is displayed. The parent panel must already be able to supply a resource
     * manager, because the time editors fetch their icons from it during construction.
     */
    protected RateLinkDetailPanel(RateHistoryDetailPanel parentPanel, Lexicon lex)
    {
        this.lex = lex;
        this.parentPanel = parentPanel;
        
        // Kept raised for the whole build so that any listener fired while the widgets are created
        // and first filled returns early instead of writing into a link, since none is selected
        // yet.
        initializingRateLinkValues = true;
        layout = new CardLayout();
        setLayout(layout);
        JPanel main = new JPanel(new BorderLayout(), false);
        add("show", main );
        // The "hide" card is an empty panel, shown while no rate link is selected.
        add("hide", new JPanel(new BorderLayout(), false) );
        main.add( buildRateLinkEditor(), BorderLayout.CENTER );
        // With null this only clears the selected link and shows the "hide" card; that branch does
        // not touch the flag, which is why the constructor brackets the call itself.
        setRateLinkEditorValue(null);
        initializingRateLinkValues = false;
    }

    /**
     * Lays out one GridBagLayout row per property: column 0 holds the label, columns 1 to 3 the
     * editors, and column 4 a glue that takes spare width. A single GridBagConstraints is reused
     * for every cell, so each cell resets only the settings it needs and inherits the rest.
     * Returns the form wrapped in a titled border; the constructor places it in the "show" card.
     */
    protected JComponent buildRateLinkEditor()
    {
        JPanel panel = new JPanel(new BorderLayout(), false);
        panel.setBorder(BorderFactory.createTitledBorder(lex.getText("rateLinkDetails")));
        JPanel editorPanel = new JPanel(new GridBagLayout(), false);
        GridBagConstraints gbc = new GridBagConstraints();

        // Row counter; each gbc.gridy = gridy++ starts a new row, giving rows 0 to 11 from name
        // through sales rep e-mail.
        int gridy = 0;
            
        gbc.gridy = gridy++;
        gbc.weighty = 0;

        // name row
        gbc.insets = new Insets(3, 3, 0, 0);
        // The insets set just above are never reassigned, so every cell in the grid gets the same
        // 3-pixel top and left padding.
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("name")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        // Spans columns 1 to 3 so the name is not confined to the date editor's column; every
        // later cell sets gridwidth back to what it needs.
        gbc.gridwidth = 3;
        // Placeholder text until setRateLinkEditorValue writes the link's name.
        nameLabel = new JLabel("-");
        editorPanel.add( nameLabel, gbc );
        
        // startTime row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("startTime")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.EAST;
        startEditor = new DateEditor(lex);
        // Initial value only; setRateLinkEditorValue overwrites it with the link's start date
        // whenever a link is loaded.
        startEditor.setValue(EasLocalTime.getCurrentTime());
        startEditor.setAllowFuture(true);
        // Fired when the date part changes. Rebuilds the start timestamp from this editor's date
        // and the time editor's hour, minute, second and millisecond, so changing the date keeps
        // the time of day. For example, a date on some day plus a time editor reading 14, 5, 0, 0
        // gives that day at 14:05:00.000 in DEFAULT_TZ, stored as epoch milliseconds.
        startEditor.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                if ( initializingRateLinkValues )
                    return;
                
                //
                // "merge" the startTimeEditor values into the startEditor value
                //
                Calendar start = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                // Resolving the calendar in DEFAULT_TZ, the same zone setRateLinkEditorValue uses
                // to split the timestamp, keeps a load-then-save round trip from shifting the
                // hour.
                start.setTime( new Date(startEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
                // Setting HOUR_OF_DAY, the 24-hour field, and the three fields after it overwrites
                // all of the date editor's own time of day, so only its date survives.
                start.set(Calendar.HOUR_OF_DAY, startTimeEditor.getHour());
                start.set(Calendar.MINUTE, startTimeEditor.getMinute());
                start.set(Calendar.SECOND, startTimeEditor.getSecond());
                start.set(Calendar.MILLISECOND, startTimeEditor.getMillisecond());
                
                // Writes straight into the shared RateLink object; there is no separate apply
                // step, so the link changes with every edit and the parent is told right after.
                getSelectedRateLink().setStartTime( start.getTime().getTime());
                handleRateLinkChange();
                
            }
        });
        editorPanel.add( startEditor, gbc );
        
        gbc.gridx = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        // The two icons are fetched from the parent panel's resource manager, the same pair used
        // by the other two time editors.
        startTimeEditor = new EasTimeEditor( true, 0, 0, 0, 0,
            new ImageIcon( parentPanel.getResourceManager().getIconImage( 312 )),
            new ImageIcon( parentPanel.getResourceManager().getIconImage( 313 ))
            );
        // Fired when the time of day changes; performs the same merge as the date editor's
        // listener, so either half can change without losing the other.
        startTimeEditor.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                if (initializingRateLinkValues)
                    return;
                
                //
                // "merge" the startTimeEditor values into the startEditor value
                //
                Calendar start = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                start.setTime( new Date(startEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
                start.set(Calendar.HOUR_OF_DAY, startTimeEditor.getHour());
                start.set(Calendar.MINUTE, startTimeEditor.getMinute());
                start.set(Calendar.SECOND, startTimeEditor.getSecond());
                start.set(Calendar.MILLISECOND, startTimeEditor.getMillisecond());
                
                // Because both start listeners compute the value from both editors, the stored
                // start time reflects the current contents of the pair, whichever one fired.
                getSelectedRateLink().setStartTime( start.getTime().getTime());
                handleRateLinkChange();
            }
        });
        editorPanel.add( startTimeEditor, gbc );


        // endTime row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("endTime")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        // Checked means the link is open-ended: its end time is stored as -1 and the end date and
        // time editors are hidden. setRateLinkEditorValue treats any negative end time the same
        // way.
        presentTimeCheckBox = new JCheckBox(lex.getText("presentTime"));
        // Starts checked to match the end editors, which begin hidden and read-only.
        presentTimeCheckBox.setSelected(true);
        presentTimeCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                if ( initializingRateLinkValues )
                    return;

                if ( presentTimeCheckBox.isSelected() )
                {
                    // the rate link is set to the present, so we don't need the endTime value anymore
                    getSelectedRateLink().setEndTime(-1);
                    // While the box stays checked the end editors are out of reach, so only
                    // unchecking can give the link a concrete end again.
                    endEditor.setEditable(false);
                    endEditor.setVisible(false);
                    endTimeEditor.setVisible(false);
                    endTimeEditor.setEditable(false);
                }
                else
                {
                    //
                    // "merge" the endTimeEditor values into the endEditor value
                    //
                    Calendar start = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                    // Unchecking turns the values already in the end editors into a concrete end
                    // time. If the link was loaded as open-ended, those editors hold the current
                    // date and 0, 0, 0, 0, so the new end becomes that date at 00:00:00.000 in
                    // DEFAULT_TZ.
                    start.setTime( new Date(endEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
                    start.set(Calendar.HOUR_OF_DAY, endTimeEditor.getHour());
                    start.set(Calendar.MINUTE, endTimeEditor.getMinute());
                    start.set(Calendar.SECOND, endTimeEditor.getSecond());
                    start.set(Calendar.MILLISECOND, endTimeEditor.getMillisecond());
                    getSelectedRateLink().setEndTime( start.getTime().getTime());

                    endEditor.setEditable(true);
                    endEditor.setVisible(true);
                    endTimeEditor.setVisible(true);
                    endTimeEditor.setEditable(true);
                }
                // Runs in both branches, so checking and unchecking each notify the parent once.
                handleRateLinkChange();
            }
        });
        editorPanel.add( presentTimeCheckBox, gbc );
        
        gbc.gridx = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.EAST;
        endEditor = new DateEditor(lex);
        endEditor.setValue(EasLocalTime.getCurrentTime());
        // Starts hidden and read-only because the checkbox starts checked; the checkbox listener
        // and setRateLinkEditorValue toggle these together with endTimeEditor.
        endEditor.setEditable(false);
        endEditor.setVisible(false);
        endEditor.setAllowFuture(true);
        // Same merge as for the start pair, writing the end time. It reads endTimeEditor, which is
        // created further down; this works because the listener can only run after construction
        // has finished assigning the field.
        endEditor.addActionListener( new ActionListener()
            {

                public void actionPerformed( ActionEvent ae )
                {
                    if (initializingRateLinkValues)
                        return;

                    //
                    // "merge" the endTimeEditor values into the endEditor value
                    //
                    Calendar start = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                    start.setTime( new Date(endEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
                    start.set(Calendar.HOUR_OF_DAY, endTimeEditor.getHour());
                    start.set(Calendar.MINUTE, endTimeEditor.getMinute());
                    start.set(Calendar.SECOND, endTimeEditor.getSecond());
                    start.set(Calendar.MILLISECOND, endTimeEditor.getMillisecond());

                    getSelectedRateLink().setEndTime( start.getTime().getTime());
                    handleRateLinkChange();

                }
            });
        editorPanel.add( endEditor, gbc );
        
        gbc.gridx = 3;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        endTimeEditor = new EasTimeEditor( true, 0, 0, 0, 0,
            new ImageIcon( parentPanel.getResourceManager().getIconImage( 312 )),
            new ImageIcon( parentPanel.getResourceManager().getIconImage( 313 ))
            );
        // Hidden and read-only to start, in step with endEditor and the checked present-time box.
        endTimeEditor.setVisible(false);
        endTimeEditor.setEditable(false);
        // Only reachable while the present-time box is unchecked, since the editor is hidden
        // otherwise; rejoins the date and time exactly as the endEditor listener does.
        endTimeEditor.addActionListener( new ActionListener()
            {

                public void actionPerformed( ActionEvent ae )
                {
                    if (initializingRateLinkValues)
                        return;

                    //
                    // "merge" the endTimeEditor values into the endEditor value
                    //
                    Calendar start = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                    start.setTime( new Date(endEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
                    start.set(Calendar.HOUR_OF_DAY, endTimeEditor.getHour());
                    start.set(Calendar.MINUTE, endTimeEditor.getMinute());
                    start.set(Calendar.SECOND, endTimeEditor.getSecond());
                    start.set(Calendar.MILLISECOND, endTimeEditor.getMillisecond());

                    getSelectedRateLink().setEndTime( start.getTime().getTime());
                    handleRateLinkChange();

                }
            });
        editorPanel.add( endTimeEditor, gbc );

        // billing cycle row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("billingCycle")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        // Number of time units in one billing cycle; the field itself is set to refuse negative
        // values.
        billingCycleTextField = new NumberTextField(3, true);
        billingCycleTextField.setAllowNegative(false);
        billingCycleTextField.setUseLabelAppearanceWhenDisabled(true);
        // Document events fire on every inserted or removed character, so each keystroke stores
        // the parsed number and notifies the parent. insertUpdate and removeUpdate route to
        // changedUpdate so all three event kinds share one path, and setText during a load also
        // raises them, which is why the flag is checked first.
        billingCycleTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void removeUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void changedUpdate(DocumentEvent de)
            {
                if ( initializingRateLinkValues )
                    return;

                // The whole current text is reparsed on each event; for example typing 1 then 2
                // stores 1 and then 12, with a parent notification for each.
                getSelectedRateLink().getBillingCycle().setNumber( billingCycleTextField.getIntValue() );
                handleRateLinkChange();
            }
        });
        // Registers this panel's focusGained so moving into the field selects its text.
        billingCycleTextField.addFocusListener( RateLinkDetailPanel.this );
        editorPanel.add( billingCycleTextField, gbc );

        // -1 is GridBagConstraints.RELATIVE, placing the combo in the cell just after the number
        // field, column 2 of this row.
        gbc.gridx = -1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        // Six unit choices in a fixed order; the listener below and setRateLinkEditorValue both
        // rely on this order to map between list index and the link's time-unit code.
        billingCycleComboBox = new EasComboBox(new String[]{
            lex.getText("numMinutes"),
            lex.getText("numHours"),
            lex.getText("numDays"),
            lex.getText("numWeeks"),
            lex.getText("numMonths"),
            lex.getText("numYears")
            });
        billingCycleComboBox.addActionListener(new ActionListener()
        {

            public void actionPerformed( ActionEvent ae )
            {
                if ( initializingRateLinkValues )
                    return;
                
                // The list index is shifted by one to form the unit code: index 0 (minutes) stores
                // 1 and index 5 (years) stores 6. setRateLinkEditorValue subtracts the one back
                // when loading.
                getSelectedRateLink().getBillingCycle().setTimeUnits(billingCycleComboBox.getSelectedIndex() + 1);
                handleRateLinkChange();
            }
        });
        // The combo is added through getPanel(), so that component rather than the combo object
        // itself occupies the grid cell.
        editorPanel.add( billingCycleComboBox.getPanel(), gbc );


        // billing cycle start time row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("billingCycleStart")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.EAST;
        billingStartEditor = new DateEditor(lex);
        billingStartEditor.setValue(EasLocalTime.getCurrentTime());
        billingStartEditor.setAllowFuture(true);
        // Same date-plus-time merge as the start pair, here producing the billing cycle start.
        billingStartEditor.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                if ( initializingRateLinkValues )
                    return;
                
                //
                // "merge" the billingStartTimeEditor values into the billingStartEditor value
                //
                Calendar start = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                start.setTime( new Date(billingStartEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
                start.set(Calendar.HOUR_OF_DAY, billingStartTimeEditor.getHour());
                start.set(Calendar.MINUTE, billingStartTimeEditor.getMinute());
                start.set(Calendar.SECOND, billingStartTimeEditor.getSecond());
                start.set(Calendar.MILLISECOND, billingStartTimeEditor.getMillisecond());
                getSelectedRateLink().setBillingCycleStart( start.getTime().getTime());
                handleRateLinkChange();
            }
        });
        editorPanel.add( billingStartEditor, gbc );

        gbc.gridx = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        billingStartTimeEditor = new EasTimeEditor( true, 0, 0, 0, 0,
            new ImageIcon( parentPanel.getResourceManager().getIconImage( 312 )),
            new ImageIcon( parentPanel.getResourceManager().getIconImage( 313 ))
            );
        // Mirror of the billingStartEditor listener, for changes to the time of day.
        billingStartTimeEditor.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                if (initializingRateLinkValues)
                    return;
                
                //
                // "merge" the billingStartTimeEditor values into the billingStartEditor value
                //
                Calendar start = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                start.setTime( new Date(billingStartEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
                start.set(Calendar.HOUR_OF_DAY, billingStartTimeEditor.getHour());
                start.set(Calendar.MINUTE, billingStartTimeEditor.getMinute());
                start.set(Calendar.SECOND, billingStartTimeEditor.getSecond());
                start.set(Calendar.MILLISECOND, billingStartTimeEditor.getMillisecond());
                
                getSelectedRateLink().setBillingCycleStart( start.getTime().getTime());
                handleRateLinkChange();
            }
        });
        editorPanel.add( billingStartTimeEditor, gbc );


        // account row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("account")), gbc );

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        // Account and the six contact fields below share one pattern: every document change copies
        // the full text into the link and notifies the parent, and each field gets this panel's
        // select-all-on-focus behaviour.
        accountTextField = new EasTextField(20, 50);
        accountTextField.setUseLabelAppearanceWhenDisabled(true);
        accountTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void removeUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void changedUpdate(DocumentEvent de)
            {
                if ( initializingRateLinkValues )
                    return;

                // Text is stored as it stands, including an empty string when the field is
                // cleared.
                getSelectedRateLink().setAccount( accountTextField.getText() );
                handleRateLinkChange();
            }
        });
        accountTextField.addFocusListener( RateLinkDetailPanel.this );
        editorPanel.add( accountTextField, gbc );

        // custServRep row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("custServRep")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;  
        custServRepTextField = new EasTextField(20, 50);
        custServRepTextField.setUseLabelAppearanceWhenDisabled(true);
        custServRepTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void removeUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void changedUpdate(DocumentEvent de)
            {
                if ( initializingRateLinkValues )
                    return;

                // As with account, each character typed or removed triggers a separate store and
                // parent notification.
                getSelectedRateLink().setCustServRep( custServRepTextField.getText() );
                handleRateLinkChange();

            }
        });
        custServRepTextField.addFocusListener( RateLinkDetailPanel.this );
        editorPanel.add( custServRepTextField, gbc );

        // custServRepPhone row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("custServRepPhone")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;  
        custServRepPhoneTextField = new EasTextField(20, 50);
        custServRepPhoneTextField.setUseLabelAppearanceWhenDisabled(true);
        custServRepPhoneTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void removeUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void changedUpdate(DocumentEvent de)
            {
                if ( initializingRateLinkValues )
                    return;

                getSelectedRateLink().setCustServRepPhone( custServRepPhoneTextField.getText() );
                handleRateLinkChange();

            }
        });
        custServRepPhoneTextField.addFocusListener( RateLinkDetailPanel.this );
        editorPanel.add( custServRepPhoneTextField, gbc );

        // custServRepEmail row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("custServRepEmail")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;  
        custServRepEmailTextField = new EasTextField(20, 250);
        custServRepEmailTextField.setUseLabelAppearanceWhenDisabled(true);
        custServRepEmailTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void removeUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void changedUpdate(DocumentEvent de)
            {
                if ( initializingRateLinkValues )
                    return;
                
                // The e-mail fields are built with 250 as the second constructor argument where
                // the other contact fields use 50; otherwise their handling is identical.
                getSelectedRateLink().setCustServRepEmail( custServRepEmailTextField.getText() );
                handleRateLinkChange();
            }
        });
        custServRepEmailTextField.addFocusListener( RateLinkDetailPanel.this );
        editorPanel.add( custServRepEmailTextField, gbc );
        
        // salesRep row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("salesRep")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;  
        salesRepTextField = new EasTextField(20, 50);
        salesRepTextField.setUseLabelAppearanceWhenDisabled(true);
        salesRepTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void removeUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void changedUpdate(DocumentEvent de)
            {
                if ( initializingRateLinkValues )
                    return;

                getSelectedRateLink().setSalesRep( salesRepTextField.getText() );
                handleRateLinkChange();

            }
        });
        salesRepTextField.addFocusListener( RateLinkDetailPanel.this );
        editorPanel.add( salesRepTextField, gbc );

        // salesRepPhone row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("salesRepPhone")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;  
        salesRepPhoneTextField = new EasTextField(20, 50);
        salesRepPhoneTextField.setUseLabelAppearanceWhenDisabled(true);
        salesRepPhoneTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void removeUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void changedUpdate(DocumentEvent de)
            {
                if ( initializingRateLinkValues )
                    return;

                getSelectedRateLink().setSalesRepPhone( salesRepPhoneTextField.getText() );
                handleRateLinkChange();

            }
        });
        salesRepPhoneTextField.addFocusListener( RateLinkDetailPanel.this );
        editorPanel.add( salesRepPhoneTextField, gbc );

        // salesRepEmail row
        gbc.gridy = gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1; 
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add( new JLabel(lex.getText("salesRepEmail")), gbc );
        
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;  
        salesRepEmailTextField = new EasTextField(20, 250);
        salesRepEmailTextField.setUseLabelAppearanceWhenDisabled(true);
        salesRepEmailTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void removeUpdate(DocumentEvent de)
            {
                changedUpdate(de);
            }

            public void changedUpdate(DocumentEvent de)
            {
                if ( initializingRateLinkValues )
                    return;
                
                // Last of the text fields; its focus link below leads back to account to close the
                // Tab cycle.
                getSelectedRateLink().setSalesRepEmail( salesRepEmailTextField.getText() );
                handleRateLinkChange();

            }
        });
        salesRepEmailTextField.addFocusListener( RateLinkDetailPanel.this );
        editorPanel.add( salesRepEmailTextField, gbc );

        // Glue in column 4 with weightx 100 takes nearly all extra width, because GridBagLayout
        // shares spare space by column weight and the editor columns carry at most 1.0; this keeps
        // the editors packed to the left.
        gbc.gridx = 4;
        gbc.gridwidth = 1; 
        gbc.weightx = 100.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        editorPanel.add(Box.createHorizontalGlue(), gbc);
        // NORTH keeps the grid at its preferred height at the top of the titled panel instead of
        // spreading rows vertically.
        panel.add( editorPanel, BorderLayout.NORTH );

        // Chains the seven text fields into a Tab cycle from account through sales rep e-mail and
        // back to account; the chain leads only to these text fields.
        accountTextField.setNextFocusableComponent(custServRepTextField);
        custServRepTextField.setNextFocusableComponent(custServRepPhoneTextField);
        custServRepPhoneTextField.setNextFocusableComponent(custServRepEmailTextField);
        custServRepEmailTextField.setNextFocusableComponent(salesRepTextField);
        salesRepTextField.setNextFocusableComponent(salesRepPhoneTextField);
        salesRepPhoneTextField.setNextFocusableComponent(salesRepEmailTextField);
        salesRepEmailTextField.setNextFocusableComponent(accountTextField);
        
        return panel;
    }    

    /**
     * Loads a link into every widget, or shows the empty card for null. The link is kept by
     * reference, so later edits change this same object. Values are written while the flag is
     * raised, which stops the listeners, including the document listeners fired by setText, from
     * writing partial values back into the link or notifying the parent during the load.
     */
    public void setRateLinkEditorValue( RateLink link )
    {

        // Stored before the null check, so null also clears the selection that getSelectedRateLink
        // returns.
        currentSelectedRateLink = link;

        if ( link == null )
        {
            layout.show(this, "hide");
        }
        else
        {
            layout.show(this, "show");
            initializingRateLinkValues = true;
            
            nameLabel.setText(link.getName());
            
            // Start is split into a date for startEditor and the hour, minute, second and
            // millisecond of that same instant in DEFAULT_TZ for startTimeEditor, the inverse of
            // the listener merge.
            startEditor.setValue(new EasLocalTime( link.getStartTime(), CostTimeUtil.DEFAULT_TZ));
            Calendar start = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
            start.setTime( new Date( link.getStartTime() ));
            startTimeEditor.setValues( start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE),
                                        start.get(Calendar.SECOND), start.get(Calendar.MILLISECOND));

            // Any negative end time, not just -1, counts as open-ended.
            if ( link.getEndTime() < 0 )
            {
                presentTimeCheckBox.setSelected(true);
                endEditor.setEditable(false);
                endEditor.setVisible(false);
                endTimeEditor.setVisible(false);
                endTimeEditor.setEditable(false);
                // Open-ended links leave the end editors on the current date with a zero time,
                // which is what unchecking the box would then store.
                endEditor.setValue(EasLocalTime.getCurrentTime());
                endTimeEditor.setValues(0, 0, 0, 0);
            }
            else
            {
                presentTimeCheckBox.setSelected(false);
                endEditor.setEditable(true);
                endEditor.setVisible(true);
                endEditor.setValue(new EasLocalTime( link.getEndTime(), CostTimeUtil.DEFAULT_TZ));
                endTimeEditor.setVisible(true);
                endTimeEditor.setEditable(true);
                Calendar end = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                end.setTime( new Date( link.getEndTime() ));
                endTimeEditor.setValues( end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE),
                                            end.get(Calendar.SECOND), end.get(Calendar.MILLISECOND));
            }
            
            // Billing cycle start goes through the same date and time split as the start time.
            billingStartEditor.setValue(new EasLocalTime( link.getBillingCycleStart(), CostTimeUtil.DEFAULT_TZ));
            Calendar billingStart = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
            billingStart.setTime( new Date( link.getBillingCycleStart()) );
            billingStartTimeEditor.setValues( billingStart.get(Calendar.HOUR_OF_DAY), billingStart.get(Calendar.MINUTE),
                                        billingStart.get(Calendar.SECOND), billingStart.get(Calendar.MILLISECOND) );
            billingCycleTextField.setText( link.getBillingCycle().getNumber() );
            // Inverse of the combo listener: a stored unit code of 1 selects index 0, and 6
            // selects index 5.
            billingCycleComboBox.setSelectedIndex( link.getBillingCycle().getTimeUnits()-1);
            
            accountTextField.setText(link.getAccount());
            custServRepTextField.setText(link.getCustServRep());
            custServRepPhoneTextField.setText(link.getCustServRepPhone());
            custServRepEmailTextField.setText(link.getCustServRepEmail());
            salesRepTextField.setText(link.getSalesRep());
            salesRepPhoneTextField.setText(link.getSalesRepPhone());
            salesRepEmailTextField.setText(link.getSalesRepEmail());
            
            // Lowered only after every widget is filled, so edits from here on reach the link
            // again.
            initializingRateLinkValues = false;
        }
    }
    
    /**
     * Single notification point used by every listener after it has changed the link.
     */
    public void handleRateLinkChange()
    {
        parentPanel.handleRateChange();
    }
    
    /**
     * Returns the link last passed to setRateLinkEditorValue, or null after null was passed; the
     * listeners write through this, so they rely on a link being loaded.
     */
    public RateLink getSelectedRateLink()
    {
        return currentSelectedRateLink;
    }

    /**
     * Shared by the number field and all seven text fields; fields that are not editable are left
     * alone, so their text is not highlighted.
     */
    public void focusGained(FocusEvent fe)
    {
        Component c = fe.getComponent();
        if ((c instanceof JTextField) && ((JTextField)c).isEditable())
            selectItLater(c);
    }

    public void focusLost(FocusEvent fe)
    {
    }
    
    /**
     * Defers selectAll through invokeLater so it runs on a later turn of the event queue, after
     * the current focus event has been fully handled rather than inside it.
     */
    private void selectItLater(Component c)
    {
        if (c instanceof JTextField)
        {
            final JTextField ftf = (JTextField)c;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ftf.selectAll();
                }
            });
        }
    }

    /**
     * Receives handleRateChange calls and supplies the icon resources for the three time editors.
     */
    private RateHistoryDetailPanel parentPanel = null;
    protected Lexicon lex;
    
    /**
     * Switches between the "show" form and the empty "hide" card.
     */
    private CardLayout layout = null;
    private JLabel nameLabel;
    /**
     * True while code, not the user, fills the widgets; every listener returns at once while it is
     * set.
     */
    private boolean initializingRateLinkValues;

    /**
     * The link being edited, shared by reference with the caller; null while nothing is selected.
     */
    private RateLink currentSelectedRateLink = null;
    
    // start time fields
    private DateEditor startEditor = null;
    /**
     * Each DateEditor is paired with an EasTimeEditor: the first holds the date, the second the
     * time of day, and the listeners join them into one timestamp.
     */
    private EasTimeEditor startTimeEditor = null;
    
    // end time fields
    private DateEditor endEditor = null;
    private EasTimeEditor endTimeEditor = null;

    /**
     * Checked means the end time is stored as -1 and the end editors are hidden.
     */
    private JCheckBox presentTimeCheckBox = null;
    
    // billing cycle fields
    private DateEditor billingStartEditor = null;
    private EasTimeEditor billingStartTimeEditor = null;
    private NumberTextField billingCycleTextField = null;
    /**
     * Its selected index plus one is the link's time-unit code.
     */
    private EasComboBox billingCycleComboBox = null;
    
    private EasTextField accountTextField = null;
    private EasTextField custServRepTextField = null;
    private EasTextField custServRepPhoneTextField = null;
    private EasTextField custServRepEmailTextField = null;
    private EasTextField salesRepTextField = null;
    private EasTextField salesRepPhoneTextField = null;
    private EasTextField salesRepEmailTextField = null;
}
