/*
 * Edits the rate schedule attached to the selected rate component: a tree of the component's
 * schedules sits above a card panel with one editor form per schedule type, and the form for the
 * selected node writes each edit straight into that schedule object. The parent panel decides
 * editability, reports the selected component, and is told of changes through
 * handleRateScheduleChange. A popup on the tree adds, copies, pastes, wraps in a new parent, or
 * removes schedules, with the clipboard held on CreateARateApplication. init must run before
 * setRateComponentEditorValue, because the filter and tree model are built there. The
 * initializingRateValues flag keeps programmatic loads of the forms from being written back as
 * user edits.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.datatypes.BillPeriodLengthRateSchedule;
import com.tridium.eas.cost.datatypes.CompositeRateSchedule;
import com.tridium.eas.cost.datatypes.DailyRateSchedule;
import com.tridium.eas.cost.datatypes.DayOfWeekRateSchedule;
import com.tridium.eas.cost.datatypes.IntersectionCompositeRateSchedule;
import com.tridium.eas.cost.datatypes.MonthOfYearRateSchedule;
import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.datatypes.TimeRangeRateSchedule;
import com.tridium.eas.cost.datatypes.UnionCompositeRateSchedule;
import com.tridium.eas.cost.rate.components.CustomRateComponent;
import com.tridium.eas.cost.rate.components.FlatFeePerUnit;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.CheckList;
import com.tridium.eas.ui.widgets.DateEditor;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.EasTimeEditor;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.FilterTreeNode;
import com.tridium.eas.ui.widgets.FilterTreePopupHandler;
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
import java.util.Hashtable;
import java.util.TimeZone;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeSelectionModel;

/**
 * The panel is also the focus listener for its own editable text fields, so that their text is
 * fully selected when they gain focus; the outer card layout switches the whole panel between a
 * titled view and an empty one.
 */
public class RateScheduleDetailPanel
    extends JPanel
    implements FocusListener
{

///////////////////////////////////////////////////////////////////////////////
//Fields
///////////////////////////////////////////////////////////////////////////////

    private EasSession session = null;
    /**
     * Supplies the icon images used by every time editor and is handed to the schedule tree when
     * it is built.
     */
    private ResourceManager resourceManager = null;
    /**
     * Owner panel that decides whether schedules are editable, reports the selected rate component
     * and is told of each change; its editability is read while the tree and each form are built,
     * so it must be set before buildRateScheduleContents and buildRateScheduleEditor run.
     */
    private RateScheduleParentPanel parentPanel = null;
    
    protected Lexicon lex;
    
    /**
     * Outer card layout with a "show" card holding the tree and editors and an empty "hide" card
     * used when the selected component takes no schedule.
     */
    private CardLayout layout = null;
    
    /**
     * Created only in init; setRateComponentEditorValue calls setRateComponent on it, so that
     * method needs init to have run first.
     */
    private AllRateSchedulesFilter rateSchedulesFilter = null;
    /**
     * Tree of the selected component's schedules; built in the constructor and given a model only
     * in init.
     */
    private RateScheduleTree rateSchedules = null;
    /**
     * True while the panel is being built or a form is being filled from a schedule; every editor
     * listener returns early while it is set, so loading values neither writes them back into the
     * schedule nor marks the component changed.
     */
    private boolean initializingRateValues;
    /**
     * Root schedule of the selected rate component; it is the start point when searching for a
     * node's parent and the node replaced when a new root is set.
     */
    private RateSchedule originalRateSchedule = null;
    /**
     * Schedule whose form is showing; every editor listener modifies this object through
     * getSelectedRateSchedule.
     */
    private RateSchedule currentSelectedRateSchedule = null;
    /**
     * Built on the first popup request and then reused, so its menu items and their showing flags
     * persist between openings.
     */
    private RateSchedulePopup rateSchedulePopup = null;
    
    /**
     * Inner card layout whose cards are keyed by each schedule type's TYPE string, plus a blank
     * "hide" card for no selection.
     */
    private CardLayout rateScheduleLayout;
    private JPanel rateSchedulePanel;
    /**
     * Name field of each editor card, keyed by schedule type, so the shared name listener and
     * setRateScheduleEditorValue can find the field of whichever card is showing; the initial
     * capacity of 7 matches the seven cards built.
     */
    private Hashtable nameTextFields = new Hashtable(7);
    /**
     * Exclusive check box of each editor card, keyed by schedule type in the same way as the name
     * fields.
     */
    private Hashtable exclusiveCheckBoxes = new Hashtable(7);
    /**
     * The start and end date editors and their paired time editors all belong to the time-range
     * card; each field is assigned once when that card is built.
     */
    private DateEditor startEditor;
    private EasTimeEditor startRangeTimeEditor;
    private DateEditor endEditor;
    private EasTimeEditor endRangeTimeEditor;
    /**
     * Seven-row list of the day-of-week card; row 0 is Sunday and row 6 is Saturday, and both
     * directions of the mapping rely on that order.
     */
    private CheckList includedDaysEditor;
    /**
     * Twelve-row list of the month-of-year card; row 0 is January and row 11 is December.
     */
    private CheckList includedMonthsEditor;

    /**
     * One listener instance is shared by the name fields of all cards; it is created while
     * building the first card and reused for the rest.
     */
    private DocumentListener nameDocumentListener = null;
    /**
     * Shared in the same way by the exclusive boxes of all cards.
     */
    private ActionListener exclusiveActionListener = null;
    /**
     * Start and end time-of-day editors of the daily card.
     */
    private EasTimeEditor startTimeEditor = null;
    private EasTimeEditor endTimeEditor = null;
    /**
     * Bill-period editors: each number field holds a count and the combo beside it its unit, with
     * the combo index plus one stored as the unit code.
     */
    private NumberTextField minPeriodTextField = null;
    private EasComboBox minPeriodComboBox = null;
    private NumberTextField maxPeriodTextField = null;
    private EasComboBox maxPeriodComboBox = null;
    /**
     * When selected the maximum period has no upper limit, and the maximum number field and unit
     * combo are hidden.
     */
    private JCheckBox maxPeriodCheckBox = null;
    
///////////////////////////////////////////////////////////////////////////////
//Constructor
///////////////////////////////////////////////////////////////////////////////

    public RateScheduleDetailPanel(final ResourceManager resourceManager,
        RateScheduleParentPanel parentPanel, final Lexicon lex)
    {
        super();
        
        this.lex = lex;
        this.resourceManager = resourceManager;
        this.parentPanel = parentPanel;

        // Raised before any editor is built so events fired while building and loading the forms
        // are ignored by the listeners.
        this.initializingRateValues = true;
        
        layout = new CardLayout(); 
        setLayout(layout);
        
        // The "show" card puts a titled border around a vertical split with the schedule tree on
        // top and the editor cards below.
        JPanel show = new JPanel(new BorderLayout(), false);
        show.setBorder(BorderFactory.createTitledBorder(lex.getText("rateSchedule")));
        this.add("show", show);
        
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        show.add(splitPane, BorderLayout.CENTER);
        
        // Empty card shown when the selected component cannot carry a schedule.
        JPanel hide = new JPanel(new BorderLayout(), false);
        this.add("hide", hide);
        
        // Builds the tree, which must exist before any later call selects, refreshes or reads it.
        splitPane.setTopComponent(buildRateScheduleContents());

        // Each card is built from a throwaway schedule of its type, used only for its display name
        // and type key; the TYPE constant names the card so value.getType() can show it later.
        this.rateScheduleLayout = new CardLayout();
        this.rateSchedulePanel = new JPanel(this.rateScheduleLayout, false);
        // Blank card shown while no schedule is selected.
        this.rateSchedulePanel.add(new JPanel(), "hide");
        this.rateSchedulePanel.add(buildRateScheduleEditor(
            new DailyRateSchedule(lex.getText("dailyRateSchedule"))),
            DailyRateSchedule.TYPE);
        this.rateSchedulePanel.add(buildRateScheduleEditor(
            new DayOfWeekRateSchedule(lex.getText("dayOfWeekRateSchedule"))),
            DayOfWeekRateSchedule.TYPE);
        this.rateSchedulePanel.add(buildRateScheduleEditor(
            new MonthOfYearRateSchedule(lex.getText("monthOfYearRateSchedule"))),
            MonthOfYearRateSchedule.TYPE);
        this.rateSchedulePanel.add(buildRateScheduleEditor(
            new TimeRangeRateSchedule(lex.getText("timeRangeRateSchedule"))),
            TimeRangeRateSchedule.TYPE);
        this.rateSchedulePanel.add(buildRateScheduleEditor(
            new IntersectionCompositeRateSchedule(lex.getText("intersectionRateSchedule"))),
            IntersectionCompositeRateSchedule.TYPE);
        this.rateSchedulePanel.add(buildRateScheduleEditor(
            new UnionCompositeRateSchedule(lex.getText("unionRateSchedule"))),
            UnionCompositeRateSchedule.TYPE);
        this.rateSchedulePanel.add(buildRateScheduleEditor(
            new BillPeriodLengthRateSchedule(lex.getText("billPeriodRateSchedule"))),
            BillPeriodLengthRateSchedule.TYPE);
        
        this.rateScheduleLayout.show(this.rateSchedulePanel, "hide");
        splitPane.setBottomComponent(this.rateSchedulePanel);
        
        // originalRateSchedule is still null, so this sets it to null and leaves the blank card
        // showing.
        setRateScheduleEditorValue(null);
        
        // Events from now on come from the user and are written into the selected schedule.
        this.initializingRateValues = false;
    }

    protected JComponent buildRateScheduleContents()
    {
        // The tree is given this panel as its editor; single selection matches the single
        // currentSelectedRateSchedule that the forms edit.
        this.rateSchedules = new RateScheduleTree(getResourceManager());
        this.rateSchedules.setRateScheduleEditor(this);
        this.rateSchedules.setVisibleRowCount(5);
        this.rateSchedules.setShowsRootHandles(false);
        this.rateSchedules.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        // The popup menu and key handling are attached only when schedules are editable; otherwise
        // the tree is view-only.
        if (this.parentPanel.rateSchedulesEditable())
        {
            this.rateSchedules.setPopupHandler(new FilterTreePopupHandler()
            {
                public void openPopup(FilterTree tree, FilterTreeNode leaf, int x, int y)
                {
                    // A disabled tree gets no menu; leaf is null when the click was not on a node,
                    // and that value turns off remove, copy and insert parent.
                    if (tree.isEnabled())
                    {
                        if (rateSchedulePopup == null)
                        {
                            // Created lazily on the first request and kept for later popups.
                            rateSchedulePopup = new RateSchedulePopup(RateScheduleDetailPanel.this, lex);
                        }
                        rateSchedulePopup.show(tree, leaf != null, x, y);
                    }
                }
            });
            
            // Keyboard handling for the tree, attached only in editable mode.
            this.rateSchedules.addKeyListener(new RateScheduleDetailPanelRateScheduleKeyListener(this));
        }

        JPanel top = new JPanel(new BorderLayout(), false);        
        // The tree scrolls inside the top half of the split.
        top.add(new JScrollPane(this.rateSchedules), BorderLayout.CENTER);
        
        return top;
    }

    /**
     * Builds one grid-bag form for the given schedule's type: type label, name and exclusive rows
     * for every type, then rows specific to the type, then a glue column and a filler row.
     * Type-specific editors are stored in panel fields here, so each type must be built only once
     * or those fields would refer to the last card built.
     */
    protected JComponent buildRateScheduleEditor(RateSchedule type)
    {
        JPanel editor = new JPanel(new GridBagLayout(), false);
        GridBagConstraints gbc = new GridBagConstraints();
        
        // rowCount hands out gridy values; each row block takes the next one.
        int rowCount = 0;
        gbc.gridy = rowCount++;
        gbc.weighty = 0;
        // These insets stay in force for every later component, since the same constraints object
        // is reused throughout the form.
        gbc.insets = new Insets(3, 3, 0, 0);
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        editor.add(new JLabel(this.lex.getText("type")), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        // The type label text comes from the sample schedule passed in, so it is fixed for the
        // life of the card.
        editor.add(new JLabel(type.getName()), gbc);
        
        gbc.gridy = rowCount++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        editor.add(new JLabel(this.lex.getText("name")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        EasTextField nameTextField = new EasTextField(20, 50);
        // When not editable the field takes a label-like look rather than an editable one.
        nameTextField.setUseLabelAppearanceWhenDisabled(true);
        if (this.parentPanel.rateSchedulesEditable())
        {
            // The name listener is created once and shared by every card's name field.
            if (this.nameDocumentListener == null)
            {
                this.nameDocumentListener = new DocumentListener()
                {
                    public void insertUpdate(DocumentEvent e)
                    {
                        changedUpdate(e);
                    }
        
                    public void removeUpdate(DocumentEvent e)
                    {
                        changedUpdate(e);
                    }

                    // Each document change copies the whole field text into the selected
                    // schedule's name; the field is found by the selected schedule's type, which
                    // is also the key of the card being shown.
                    public void changedUpdate(DocumentEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
                        getSelectedRateSchedule().setName(((EasTextField)
                            nameTextFields.get(getSelectedRateSchedule().getType())).getText());
                        // true asks for the tree node to be refreshed, since the tree displays the
                        // schedule name.
                        handleRateScheduleChange(true);
                    }
                };
            }
            nameTextField.getDocument().addDocumentListener(this.nameDocumentListener);
            // Focus handling selects the whole name when the field gains focus.
            nameTextField.addFocusListener(this);
        }
        else
        {
            nameTextField.setEditable(false);
        }
        editor.add(nameTextField, gbc);
        // Keyed by type so setRateScheduleEditorValue and the shared listener find this card's
        // field.
        this.nameTextFields.put(type.getType(), nameTextField);
        
        gbc.gridy = rowCount++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        editor.add(new JLabel(this.lex.getText("exclusive")), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 3;
        // Empty text; the "exclusive" label in the first column names the box.
        JCheckBox exclusiveCheckBox = new JCheckBox("");
        if (this.parentPanel.rateSchedulesEditable())
        {
            if (this.exclusiveActionListener == null)
            {
                this.exclusiveActionListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
                        // Reads the box of the showing card, stores its state on the selected
                        // schedule, and reports a change without a name refresh.
                        getSelectedRateSchedule().setExclusive(((JCheckBox)
                            exclusiveCheckBoxes.get(getSelectedRateSchedule().getType())).isSelected());
                        handleRateScheduleChange(true);
                    }
                };
            }
            exclusiveCheckBox.addActionListener(this.exclusiveActionListener);
            exclusiveCheckBox.addFocusListener(this);
        }
        else
        {
            exclusiveCheckBox.setEnabled(false);
        }
        editor.add(exclusiveCheckBox, gbc);
        this.exclusiveCheckBoxes.put(type.getType(), exclusiveCheckBox);

        // Daily schedules get a start and an end time of day, each edited by its own time editor.
        if (type instanceof DailyRateSchedule)
        {
            gbc.gridy = rowCount++;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            editor.add(new JLabel(this.lex.getText("startTime")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            // The two icons are loaded from the resource manager by number; the same pair is used
            // by all four time editors in this panel.
            this.startTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0,
                new ImageIcon(getResourceManager().getIconImage(312)),
                new ImageIcon(getResourceManager().getIconImage(313)));
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.startTimeEditor.addActionListener(new ActionListener()
                {
                    // Copies hour, minute, second and millisecond into the daily schedule on each
                    // change; the cast relies on the selected schedule being daily, which holds
                    // while this card is the one showing.
                    public void actionPerformed(ActionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }

                        ((DailyRateSchedule) getSelectedRateSchedule()).setStartHour(
                            startTimeEditor.getHour());
                        ((DailyRateSchedule) getSelectedRateSchedule()).setStartMinute(
                            startTimeEditor.getMinute());
                        ((DailyRateSchedule) getSelectedRateSchedule()).setStartSecond(
                            startTimeEditor.getSecond());
                        ((DailyRateSchedule) getSelectedRateSchedule()).setStartMillisecond(
                            startTimeEditor.getMillisecond());

                        // false because the name did not change, so the tree node needs no
                        // refresh.
                        handleRateScheduleChange(false);
                    }
                });                
            }
            else
            {
                // Read-only mode keeps the value visible but blocks editing.
                this.startTimeEditor.setEditable(false);
            }
            editor.add(this.startTimeEditor, gbc);

            gbc.gridy = rowCount++;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            editor.add(new JLabel(this.lex.getText("endTime")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            this.endTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0,
                new ImageIcon(getResourceManager().getIconImage(312)),
                new ImageIcon(getResourceManager().getIconImage(313)));
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.endTimeEditor.addActionListener(new ActionListener()
                {
                    // Mirrors the start listener for the end time of day.
                    public void actionPerformed(ActionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
        
                        ((DailyRateSchedule) getSelectedRateSchedule()).setEndHour(
                            endTimeEditor.getHour());
                        ((DailyRateSchedule) getSelectedRateSchedule()).setEndMinute(
                            endTimeEditor.getMinute());
                        ((DailyRateSchedule) getSelectedRateSchedule()).setEndSecond(
                            endTimeEditor.getSecond());
                        ((DailyRateSchedule) getSelectedRateSchedule()).setEndMillisecond(
                            endTimeEditor.getMillisecond());
        
                        handleRateScheduleChange(false);
                    }
                });
            }
            else
            {
                this.endTimeEditor.setEditable(false);
            }
            editor.add(this.endTimeEditor, gbc);
        }

        // Day-of-week schedules get a check list of the seven days.
        if (type instanceof DayOfWeekRateSchedule)
        {
            gbc.gridy = rowCount++;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            editor.add(new JLabel(this.lex.getText("includedDays")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            // The order of these labels fixes the index mapping used by the listener and by
            // setRateScheduleEditorValue: 0 is Sunday through 6 is Saturday.
            this.includedDaysEditor = new CheckList(
                new String[] {
                    this.lex.getText("sunday"),
                    this.lex.getText("monday"),
                    this.lex.getText("tuesday"),
                    this.lex.getText("wednesday"),
                    this.lex.getText("thursday"),
                    this.lex.getText("friday"),
                    this.lex.getText("saturday")
                });
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.includedDaysEditor.addListSelectionListener(new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
                        
                        // The schedule's days are rebuilt from scratch: all seven are cleared,
                        // then each selected index sets its day. For example selecting Monday and
                        // Friday gives indices {1, 5}, leaving the other five days false.
                        int[] selectedIndices = includedDaysEditor.getSelectedIndices();
                        // With no selection array the days are left as they were, but the change
                        // is still reported below.
                        if (selectedIndices != null)
                        {
                            ((DayOfWeekRateSchedule) getSelectedRateSchedule()).setValidSunday(false);
                            ((DayOfWeekRateSchedule) getSelectedRateSchedule()).setValidMonday(false);
                            ((DayOfWeekRateSchedule) getSelectedRateSchedule()).setValidTuesday(false);
                            ((DayOfWeekRateSchedule) getSelectedRateSchedule()).setValidWednesday(false);
                            ((DayOfWeekRateSchedule) getSelectedRateSchedule()).setValidThursday(false);
                            ((DayOfWeekRateSchedule) getSelectedRateSchedule()).setValidFriday(false);
                            ((DayOfWeekRateSchedule) getSelectedRateSchedule()).setValidSaturday(false);
                            
                            for (int i = 0; i < selectedIndices.length; i++)
                            {
                                // Indices outside 0 to 6 match no case and are skipped.
                                switch (selectedIndices[i])
                                {
                                    case 0:
                                        ((DayOfWeekRateSchedule)
                                            getSelectedRateSchedule()).setValidSunday(true);
                                        break;
                                    case 1:
                                        ((DayOfWeekRateSchedule)
                                            getSelectedRateSchedule()).setValidMonday(true);
                                        break;
                                    case 2:
                                        ((DayOfWeekRateSchedule)
                                            getSelectedRateSchedule()).setValidTuesday(true);
                                        break;
                                    case 3:
                                        ((DayOfWeekRateSchedule)
                                            getSelectedRateSchedule()).setValidWednesday(true);
                                        break;
                                    case 4:
                                        ((DayOfWeekRateSchedule)
                                            getSelectedRateSchedule()).setValidThursday(true);
                                        break;
                                    case 5:
                                        ((DayOfWeekRateSchedule)
                                            getSelectedRateSchedule()).setValidFriday(true);
                                        break;
                                    case 6:
                                        ((DayOfWeekRateSchedule)
                                            getSelectedRateSchedule()).setValidSaturday(true);
                                        break;
                                }
                            }                        
                        }
                        
                        // Reported as a non-name change, so only the parent is notified.
                        handleRateScheduleChange(false);
                    }
                });
            }
            else
            {
                this.includedDaysEditor.setEnabled(false);
            }
            editor.add(this.includedDaysEditor, gbc);
        }

        // Month-of-year schedules get a check list of the twelve months.
        if (type instanceof MonthOfYearRateSchedule)
        {
            gbc.gridy = rowCount++;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            editor.add(new JLabel(this.lex.getText("includedMonths")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            // Label order fixes the mapping from 0 for January to 11 for December; the "may.short"
            // key supplies May's label.
            this.includedMonthsEditor = new CheckList(
                new String[] {
                    this.lex.getText("january"),
                    this.lex.getText("february"),
                    this.lex.getText("march"),
                    this.lex.getText("april"),
                    this.lex.getText("may.short"),
                    this.lex.getText("june"),
                    this.lex.getText("july"),
                    this.lex.getText("august"),
                    this.lex.getText("september"),
                    this.lex.getText("october"),
                    this.lex.getText("november"),
                    this.lex.getText("december")
                });
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.includedMonthsEditor.addListSelectionListener(new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
                        
                        // Same rebuild as the day list: all twelve months are cleared, then each
                        // selected index sets one month, so {0, 11} leaves only January and
                        // December included.
                        int[] selectedIndices = includedMonthsEditor.getSelectedIndices();
                        if (selectedIndices != null)
                        {
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setJanuary(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setFebruary(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setMarch(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setApril(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setMay(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setJune(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setJuly(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setAugust(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setSeptember(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setOctober(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setNovember(false);
                            ((MonthOfYearRateSchedule) getSelectedRateSchedule()).setDecember(false);
                            
                            for (int i = 0; i < selectedIndices.length; i++)
                            {
                                switch (selectedIndices[i])
                                {
                                    case 0:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setJanuary(true);
                                        break;
                                    case 1:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setFebruary(true);
                                        break;
                                    case 2:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setMarch(true);
                                        break;
                                    case 3:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setApril(true);
                                        break;
                                    case 4:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setMay(true);
                                        break;
                                    case 5:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setJune(true);
                                        break;
                                    case 6:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setJuly(true);
                                        break;
                                    case 7:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setAugust(true);
                                        break;
                                    case 8:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setSeptember(true);
                                        break;
                                    case 9:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setOctober(true);
                                        break;
                                    case 10:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setNovember(true);
                                        break;
                                    case 11:
                                        ((MonthOfYearRateSchedule)
                                            getSelectedRateSchedule()).setDecember(true);
                                        break;
                                }
                            }                        
                        }
                        
                        handleRateScheduleChange(false);
                    }
                });
            }
            else
            {
                this.includedMonthsEditor.setEnabled(false);
            }
            editor.add(this.includedMonthsEditor, gbc);
        }
        
        // Time-range schedules get a start and an end, each a date editor paired with a
        // time-of-day editor.
        if (type instanceof TimeRangeRateSchedule)
        {
            gbc.gridy = rowCount++;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            editor.add(new JLabel(this.lex.getText("start")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            // Start date and time share a nested panel; the reused constraints are set for that
            // panel here, and the outer rows below reset gridy from rowCount so the nested values
            // do not carry into the form.
            JPanel startPanel = new JPanel(new GridBagLayout(), false);
            editor.add(startPanel, gbc);
            gbc.gridy = 1;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.WEST;
            this.startEditor = new DateEditor(this.lex);
            // Shows the current time until a schedule is loaded, and allows future dates to be
            // picked.
            this.startEditor.setValue(EasLocalTime.getCurrentTime());
            this.startEditor.setAllowFuture(true);
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.startEditor.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
        
                        // Combines the picked date with the start time editor's time of day in
                        // CostTimeUtil.DEFAULT_TZ: the calendar is set to the date's timestamp and
                        // its hour, minute, second and millisecond are overwritten. A date editor
                        // value on some day with the time editor at 13:30:00.000 yields that day
                        // at 13:30 in that zone, stored as epoch milliseconds.
                        Calendar calendar =
                            Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                        calendar.setTime(
                            new Date((startEditor.getValue().
                                getTimestamp(CostTimeUtil.DEFAULT_TZ))));
                        calendar.set(Calendar.HOUR_OF_DAY,
                            startRangeTimeEditor.getHour());
                        calendar.set(Calendar.MINUTE,
                            startRangeTimeEditor.getMinute());
                        calendar.set(Calendar.SECOND,
                            startRangeTimeEditor.getSecond());
                        calendar.set(Calendar.MILLISECOND,
                            startRangeTimeEditor.getMillisecond());
                        ((TimeRangeRateSchedule) getSelectedRateSchedule()).setStartTime(
                            calendar.getTime().getTime());
                        handleRateScheduleChange(false);
                    }
                });                
            }
            else
            {
                this.startEditor.setEditable(false);
            }
            startPanel.add(this.startEditor, gbc);
            gbc.gridx = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            // Time-of-day editor placed in the second column of the nested start panel.
            this.startRangeTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0,
                new ImageIcon(getResourceManager().getIconImage(312)),
                new ImageIcon(getResourceManager().getIconImage(313)));
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.startRangeTimeEditor.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
        
                        // Same computation as the date listener, so whichever of the two changes,
                        // the whole start instant is rebuilt from both editors.
                        Calendar calendar =
                            Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                        calendar.setTime(
                            new Date((startEditor.getValue().
                                getTimestamp(CostTimeUtil.DEFAULT_TZ))));
                        calendar.set(Calendar.HOUR_OF_DAY,
                            startRangeTimeEditor.getHour());
                        calendar.set(Calendar.MINUTE,
                            startRangeTimeEditor.getMinute());
                        calendar.set(Calendar.SECOND,
                            startRangeTimeEditor.getSecond());
                        calendar.set(Calendar.MILLISECOND,
                            startRangeTimeEditor.getMillisecond());
                        ((TimeRangeRateSchedule) getSelectedRateSchedule()).setStartTime(
                            calendar.getTime().getTime());
                        handleRateScheduleChange(false);
                    }
                });                
            }
            else
            {
                this.startRangeTimeEditor.setEditable(false);
            }
            startPanel.add(this.startRangeTimeEditor, gbc);

            gbc.gridy = rowCount++;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            editor.add(new JLabel(this.lex.getText("end")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            JPanel endPanel = new JPanel(new GridBagLayout(), false);
            editor.add(endPanel, gbc);
            gbc.gridy = 1;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.WEST;
            // The end mirrors the start: endEditor supplies the day and endRangeTimeEditor the
            // time of day.
            this.endEditor = new DateEditor(this.lex);
            this.endEditor.setValue(EasLocalTime.getCurrentTime());
            this.endEditor.setAllowFuture(true);
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.endEditor.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
        
                        // Builds the end instant from the end date and end time of day in the same
                        // zone and stores it with setEndTime.
                        Calendar calendar =
                            Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                        calendar.setTime(
                            new Date((endEditor.getValue().
                                getTimestamp(CostTimeUtil.DEFAULT_TZ))));
                        calendar.set(Calendar.HOUR_OF_DAY,
                            endRangeTimeEditor.getHour());
                        calendar.set(Calendar.MINUTE,
                            endRangeTimeEditor.getMinute());
                        calendar.set(Calendar.SECOND,
                            endRangeTimeEditor.getSecond());
                        calendar.set(Calendar.MILLISECOND,
                            endRangeTimeEditor.getMillisecond());
                        ((TimeRangeRateSchedule) getSelectedRateSchedule()).setEndTime(
                            calendar.getTime().getTime());
                        handleRateScheduleChange(false);
                    }
                });                
            }
            else
            {
                this.endEditor.setEditable(false);
            }
            endPanel.add(this.endEditor, gbc);
            gbc.gridx = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            this.endRangeTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0,
                new ImageIcon(getResourceManager().getIconImage(312)),
                new ImageIcon(getResourceManager().getIconImage(313)));
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.endRangeTimeEditor.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
        
                        // Same computation as the end date listener, run when the end time of day
                        // changes.
                        Calendar calendar =
                            Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
                        calendar.setTime(
                            new Date((endEditor.getValue().
                                getTimestamp(CostTimeUtil.DEFAULT_TZ))));
                        calendar.set(Calendar.HOUR_OF_DAY,
                            endRangeTimeEditor.getHour());
                        calendar.set(Calendar.MINUTE,
                            endRangeTimeEditor.getMinute());
                        calendar.set(Calendar.SECOND,
                            endRangeTimeEditor.getSecond());
                        calendar.set(Calendar.MILLISECOND,
                            endRangeTimeEditor.getMillisecond());
                        ((TimeRangeRateSchedule) getSelectedRateSchedule()).setEndTime(
                            calendar.getTime().getTime());
                        handleRateScheduleChange(false);
                    }
                });                
            }
            else
            {
                this.endRangeTimeEditor.setEditable(false);
            }
            endPanel.add(this.endRangeTimeEditor, gbc);
        }
        
        // Bill-period schedules get a minimum length and a maximum length, each a count plus a
        // unit.
        if (type instanceof BillPeriodLengthRateSchedule)
        {
            gbc.gridy = rowCount++;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            editor.add(new JLabel(this.lex.getText("minBillPeriod")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            this.minPeriodTextField = new NumberTextField(3, true);
            // Negative counts cannot be entered.
            this.minPeriodTextField.setAllowNegative(false);
            this.minPeriodTextField.setUseLabelAppearanceWhenDisabled(true);
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.minPeriodTextField.getDocument().addDocumentListener(new DocumentListener()
                {
                    public void insertUpdate(DocumentEvent e)
                    {
                        changedUpdate(e);
                    }
        
                    public void removeUpdate(DocumentEvent e)
                    {
                        changedUpdate(e);
                    }

                    // Each edit stores the field's integer value as the minimum length's count.
                    public void changedUpdate(DocumentEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
                        ((BillPeriodLengthRateSchedule) getSelectedRateSchedule()).getMinLength().setNumber(
                            minPeriodTextField.getIntValue());
                        handleRateScheduleChange(false);
                    }
                });
                this.minPeriodTextField.addFocusListener(this);
            }
            else
            {
                this.minPeriodTextField.setEditable(false);
            }
            editor.add(this.minPeriodTextField, gbc);
            gbc.gridx = 2;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            // Unit labels in index order minutes, hours, days, weeks; the listener and the load
            // both depend on that order.
            this.minPeriodComboBox = new EasComboBox(
                new String[] {
                    this.lex.getText("numMinutes"),
                    this.lex.getText("numHours"),
                    this.lex.getText("numDays"),
                    this.lex.getText("numWeeks")
                });
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.minPeriodComboBox.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
        
                        ((BillPeriodLengthRateSchedule) getSelectedRateSchedule()).getMinLength().setTimeUnits(
                            minPeriodComboBox.getSelectedIndex() + 1);
                        handleRateScheduleChange(false);
                    }
                });                
            }
            else
            {
                this.minPeriodComboBox.setEnabled(false);
            }
            editor.add(this.minPeriodComboBox, gbc);

            gbc.gridy = rowCount++;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            editor.add(new JLabel(this.lex.getText("maxBillPeriod")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            // Checking this box means the schedule has no maximum length.
            this.maxPeriodCheckBox = new JCheckBox(this.lex.getText("noUpperLimit"));
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.maxPeriodCheckBox.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Visibility is updated before the initializing check so the layout
                        // follows the box whenever the listener runs; only after the check is the
                        // flag stored on the schedule.
                        boolean noUpperLimit = maxPeriodCheckBox.isSelected();
                        
                        maxPeriodTextField.setVisible(!noUpperLimit);
                        maxPeriodComboBox.setVisible(!noUpperLimit);
                        
                        // revalidate and repaint lay the form out again after the two components
                        // appear or vanish.
                        revalidate();
                        repaint();
                        
                        if (initializingRateValues)
                        {
                            return;
                        }        
                        
                        ((BillPeriodLengthRateSchedule) getSelectedRateSchedule()).setNoUpperLimit(noUpperLimit);
                        handleRateScheduleChange(false);
                    }
                });                
            }
            else
            {
                this.maxPeriodCheckBox.setEnabled(false);
            }
            editor.add(this.maxPeriodCheckBox, gbc);
            gbc.gridx = 2;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = 1;
            // Assigned after the check box listener above is registered but before any click can
            // reach that listener.
            this.maxPeriodTextField = new NumberTextField(3, true);
            this.maxPeriodTextField.setAllowNegative(false);
            this.maxPeriodTextField.setUseLabelAppearanceWhenDisabled(true);
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.maxPeriodTextField.getDocument().addDocumentListener(new DocumentListener()
                {
                    public void insertUpdate(DocumentEvent e)
                    {
                        changedUpdate(e);
                    }
        
                    public void removeUpdate(DocumentEvent e)
                    {
                        changedUpdate(e);
                    }

                    // Each edit stores the field's integer value as the maximum length's count.
                    public void changedUpdate(DocumentEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
                        ((BillPeriodLengthRateSchedule) getSelectedRateSchedule()).getMaxLength().setNumber(
                            maxPeriodTextField.getIntValue());
                        handleRateScheduleChange(false);
                    }
                });
                this.maxPeriodTextField.addFocusListener(this);
            }
            else
            {
                this.maxPeriodTextField.setEditable(false);
            }
            editor.add(this.maxPeriodTextField, gbc);
            gbc.gridx = 3;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 1;
            gbc.anchor = GridBagConstraints.WEST;
            // Maximum unit combo in column 3, with the same label order and index-plus-one mapping
            // as the minimum one.
            this.maxPeriodComboBox = new EasComboBox(
                new String[] {
                    this.lex.getText("numMinutes"),
                    this.lex.getText("numHours"),
                    this.lex.getText("numDays"),
                    this.lex.getText("numWeeks")
                });
            if (this.parentPanel.rateSchedulesEditable())
            {
                this.maxPeriodComboBox.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (initializingRateValues)
                        {
                            return;
                        }
        
                        ((BillPeriodLengthRateSchedule) getSelectedRateSchedule()).getMaxLength().setTimeUnits(
                            maxPeriodComboBox.getSelectedIndex() + 1);
                        handleRateScheduleChange(false);
                    }
                });                
            }
            else
            {
                this.maxPeriodComboBox.setEnabled(false);
            }
            editor.add(this.maxPeriodComboBox, gbc);
        }

        // Glue in column 4 with weight 100 takes nearly all spare width, keeping the labelled
        // editors packed to the left; it sits on the last row used by the form.
        gbc.gridx = 4;
        gbc.gridwidth = 1;
        gbc.weightx = 100;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        editor.add(Box.createHorizontalGlue(), gbc);

        // An empty label in a final row with weighty 100 absorbs spare height so the rows stay at
        // the top of the card.
        gbc.gridy = rowCount++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.weighty = 100;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        editor.add(new JLabel(""), gbc);
        
        return editor;
    }

    
///////////////////////////////////////////////////////////////////////////////
//Accessors
///////////////////////////////////////////////////////////////////////////////
    
    public void setRateComponentEditorValue(RateComponent value)
    {
        // A FlatFeePerUnit or a CustomRateComponent is shown, unless it is a CustomRateComponent
        // that does not support rate schedules.
        if (value == null ||
            !((value instanceof FlatFeePerUnit) || (value instanceof CustomRateComponent)) ||
            ((value instanceof CustomRateComponent) &&
                !((CustomRateComponent) value).supportsRateSchedule()))
        {
            // Any other component hides the whole panel and leaves the tree and the selection as
            // they were.
            this.layout.show(this, "hide");
            return;
        }
        
        this.layout.show(this, "show");
        
        // rateSchedulesFilter exists only after init; the filter is pointed at the component and
        // the tree reloaded before the root is selected.
        this.rateSchedulesFilter.setRateComponent(value);
        this.rateSchedules.refresh();
        
        if (value instanceof FlatFeePerUnit)
        {
            // The component's own schedule becomes the root used for parent searches, replacing
            // any earlier root, even when it is null.
            this.originalRateSchedule =
                ((FlatFeePerUnit) value).getRateSchedule();
        }
        else
        {
            this.originalRateSchedule =
                ((CustomRateComponent) value).getRateSchedule();
        }
        // Selection is made through the tree rather than by filling the forms directly.
        setSelectedRateSchedule(this.originalRateSchedule);
    }

    public void setRateScheduleEditorValue(RateSchedule value)
    {
        // Records the node to edit; null shows the blank card and leaves the forms as they were.
        this.currentSelectedRateSchedule = value;
        // The root is filled in here only when none is known yet, so selecting a child node never
        // replaces it.
        if (this.originalRateSchedule == null)
        {
            this.originalRateSchedule = value;
        }
        if (value == null)
        {
            this.rateScheduleLayout.show(this.rateSchedulePanel, "hide");
            return;
        }
        // Raised before any editor is set so that their listeners ignore the programmatic changes;
        // it is lowered at the end of the method.
        this.initializingRateValues = true;
        // value.getType() must be one of the seven card keys; the same key finds the name field
        // and exclusive box below.
        this.rateScheduleLayout.show(this.rateSchedulePanel, value.getType());
        ((EasTextField)
            this.nameTextFields.get(value.getType())).setText(value.getName());
        ((JCheckBox)
            this.exclusiveCheckBoxes.get(value.getType())).setSelected(value.getExclusive());
        if (value instanceof DailyRateSchedule)
        {
            this.startTimeEditor.setValues(
                ((DailyRateSchedule) value).getStartHour(),
                ((DailyRateSchedule) value).getStartMinute(),
                ((DailyRateSchedule) value).getStartSecond(),
                ((DailyRateSchedule) value).getStartMillisecond());
            this.endTimeEditor.setValues(
                ((DailyRateSchedule) value).getEndHour(),
                ((DailyRateSchedule) value).getEndMinute(),
                ((DailyRateSchedule) value).getEndSecond(),
                ((DailyRateSchedule) value).getEndMillisecond());
        }
        if (value instanceof DayOfWeekRateSchedule)
        {
            // Builds a compact array of the included days: slots are filled in day order, then
            // copied to an array of the used length. Monday and Friday fill {1, 5, 0, 0, 0, 0, 0}
            // with selectedIndex 2, giving {1, 5}.
            int[] selectedIndices = new int[7]; //max # of selected is 7
            int selectedIndex = 0;
            for (int i = 0; i < 7; i++)
            {
                switch (i)
                {
                    case 0:
                        if (((DayOfWeekRateSchedule)
                            value).getValidSunday())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 1:
                        if (((DayOfWeekRateSchedule)
                            value).getValidMonday())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 2:
                        if (((DayOfWeekRateSchedule)
                            value).getValidTuesday())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 3:
                        if (((DayOfWeekRateSchedule)
                            value).getValidWednesday())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 4:
                        if (((DayOfWeekRateSchedule)
                            value).getValidThursday())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 5:
                        if (((DayOfWeekRateSchedule)
                            value).getValidFriday())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 6:
                        if (((DayOfWeekRateSchedule)
                            value).getValidSaturday())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                }
            }
            // Trimming drops the unused slots, whose zeros would otherwise select Sunday.
            int[] finalSelectedIndices = new int[selectedIndex];
            System.arraycopy(selectedIndices, 0, finalSelectedIndices, 0, selectedIndex);
            this.includedDaysEditor.setSelectedIndices(finalSelectedIndices);
        }
        if (value instanceof MonthOfYearRateSchedule)
        {
            // Same compaction for months: January and December give {0, 11}.
            int[] selectedIndices = new int[12]; //max # of selected is 12
            int selectedIndex = 0;
            for (int i = 0; i < 12; i++)
            {
                switch (i)
                {
                    case 0:
                        if (((MonthOfYearRateSchedule)
                            value).getJanuary())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 1:
                        if (((MonthOfYearRateSchedule)
                            value).getFebruary())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 2:
                        if (((MonthOfYearRateSchedule)
                            value).getMarch())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 3:
                        if (((MonthOfYearRateSchedule)
                            value).getApril())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 4:
                        if (((MonthOfYearRateSchedule)
                            value).getMay())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 5:
                        if (((MonthOfYearRateSchedule)
                            value).getJune())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 6:
                        if (((MonthOfYearRateSchedule)
                            value).getJuly())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 7:
                        if (((MonthOfYearRateSchedule)
                            value).getAugust())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 8:
                        if (((MonthOfYearRateSchedule)
                            value).getSeptember())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 9:
                        if (((MonthOfYearRateSchedule)
                            value).getOctober())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 10:
                        if (((MonthOfYearRateSchedule)
                            value).getNovember())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                    case 11:
                        if (((MonthOfYearRateSchedule)
                            value).getDecember())
                        {
                            selectedIndices[selectedIndex] = i;
                            selectedIndex++;
                        }
                        break;
                }
            }
            // Trimming drops the unused slots, whose zeros would otherwise select January.
            int[] finalSelectedIndices = new int[selectedIndex];
            System.arraycopy(selectedIndices, 0, finalSelectedIndices, 0, selectedIndex);
            this.includedMonthsEditor.setSelectedIndices(finalSelectedIndices);
        }
        if (value instanceof TimeRangeRateSchedule)
        {
            // The date editor receives the whole start instant, and the time editor receives the
            // time of day read from a calendar in the same zone, so together they show the parts
            // the listeners recombine.
            this.startEditor.setValue(
                new EasLocalTime(
                    ((TimeRangeRateSchedule) value).getStartTime(),
                    CostTimeUtil.DEFAULT_TZ));
            Calendar startCal = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
            startCal.setTime(new Date((((TimeRangeRateSchedule) value).getStartTime())));
            this.startRangeTimeEditor.setValues(
                startCal.get(Calendar.HOUR_OF_DAY),
                startCal.get(Calendar.MINUTE),
                startCal.get(Calendar.SECOND),
                startCal.get(Calendar.MILLISECOND)
            );
            // End is loaded the same way as the start.
            this.endEditor.setValue(
                new EasLocalTime(
                    ((TimeRangeRateSchedule) value).getEndTime(),
                    CostTimeUtil.DEFAULT_TZ));
            Calendar endCal = Calendar.getInstance((TimeZone) CostTimeUtil.DEFAULT_TZ.tzSupport());
            endCal.setTime(new Date((((TimeRangeRateSchedule) value).getEndTime())));
            this.endRangeTimeEditor.setValues(
                endCal.get(Calendar.HOUR_OF_DAY),
                endCal.get(Calendar.MINUTE),
                endCal.get(Calendar.SECOND),
                endCal.get(Calendar.MILLISECOND)
            );
        }
        if (value instanceof BillPeriodLengthRateSchedule)
        {
            this.minPeriodTextField.setText(
                ((BillPeriodLengthRateSchedule) value).getMinLength().getNumber());
            // Unit code minus one gives the combo index, the inverse of the listener's plus one.
            this.minPeriodComboBox.setSelectedIndex(
                ((BillPeriodLengthRateSchedule) value).getMinLength().getTimeUnits() - 1);
            this.maxPeriodTextField.setText(
                ((BillPeriodLengthRateSchedule) value).getMaxLength().getNumber());
            this.maxPeriodComboBox.setSelectedIndex(
                ((BillPeriodLengthRateSchedule) value).getMaxLength().getTimeUnits() - 1);
            boolean noUpperLimit =
                ((BillPeriodLengthRateSchedule) value).getNoUpperLimit();
            // setSelected fires no action event, so the visibility is set here as well rather than
            // left to the check box listener.
            this.maxPeriodCheckBox.setSelected(noUpperLimit);
            
            this.maxPeriodTextField.setVisible(!noUpperLimit);
            this.maxPeriodComboBox.setVisible(!noUpperLimit);
            
            revalidate();
            repaint();
        }
        this.initializingRateValues = false;
    }
    
    /**
     * Node currently being edited; it may be null.
     */
    private RateSchedule getSelectedRateSchedule()
    {
        return this.currentSelectedRateSchedule;
    }
    
    /**
     * The selected component comes from the parent panel, not from a field here.
     */
    private RateComponent getSelectedRateComponent()
    {
        return this.parentPanel.getSelectedRateComponentBase();
    }
    
    public void handleRateScheduleChange(boolean nameChanged)
    {
        // Ignored while loading; otherwise the parent is told the component changed, and when the
        // name changed the selected tree node is refreshed so its label follows.
        if (this.initializingRateValues)
        {
            return;
        }
        
        this.parentPanel.handleRateComponentChange(false);
        
        if (nameChanged)
        {
            this.rateSchedules.refreshUserObject(
                this.rateSchedules.getSelectedUserObject());
        }
    }

    /**
     * Asks the dialog for a new schedule and places it inside the selected node when that node is
     * composite, otherwise as the component's root schedule. From the popup, add is offered only
     * when canAddSchedule holds, that is an empty tree or a composite selection, so the root
     * branch is reached there with an empty tree.
     */
    final void createRateSchedule()
    {
        RateSchedule schedule =
            NewRateScheduleDialog.getNewRateSchedule(getSession(), this, false, this.lex);
        // A null result means the dialog produced no schedule, and nothing changes.
        if (schedule == null)
        {
            return;
        }
        
        boolean scheduleAdded = false;
        
        if (this.currentSelectedRateSchedule != null &&
            (this.currentSelectedRateSchedule instanceof CompositeRateSchedule))
        {
            ((CompositeRateSchedule)
                this.currentSelectedRateSchedule).addRateSchedule(schedule);
            scheduleAdded = true;
        }
        else
        {
            // A component that is neither kind, or a custom one without schedule support, takes
            // nothing and the method ends with no change.
            if (getSelectedRateComponent() instanceof FlatFeePerUnit)
            {
                ((FlatFeePerUnit)
                    getSelectedRateComponent()).setRateSchedule(schedule);
                this.originalRateSchedule = schedule;
                scheduleAdded = true;
            }
            else if (getSelectedRateComponent() instanceof CustomRateComponent &&
                ((CustomRateComponent) getSelectedRateComponent()).supportsRateSchedule())
            {
                ((CustomRateComponent)
                    getSelectedRateComponent()).setRateSchedule(schedule);
                this.originalRateSchedule = schedule;
                scheduleAdded = true;
            }
        }
        
        // After a placement the parent is notified, the tree is reloaded to show the new node, and
        // the new schedule is selected.
        if (scheduleAdded)
        {
            handleRateScheduleChange(false);
            this.rateSchedules.refresh();
            setSelectedRateSchedule(schedule);
        }
    }

    /**
     * Removes the selected node from the component's schedule tree after a yes/no confirmation.
     */
    final void deleteRateSchedule()
    {
        final RateSchedule rateSchedule = getSelectedRateSchedule();
        final RateComponent rateComponent = getSelectedRateComponent();
        
        // Only a selected node on a component that can carry a schedule can be removed.
        if (rateSchedule == null ||
            rateComponent == null ||
            (!(rateComponent instanceof FlatFeePerUnit) &&
                !((rateComponent instanceof CustomRateComponent) &&
                ((CustomRateComponent) rateComponent).supportsRateSchedule())))
        {
            return;
        }
        
        // The message joins the deleteWarning text with the schedule name in quotes on a new line.
        int deleteChoice = JOptionPane.showConfirmDialog(
            this,
            this.lex.getText("deleteWarning") + "\n\"" +
                rateSchedule.getName() +
                "\"?",
                this.lex.getText("confirmDelete"),
                JOptionPane.YES_NO_OPTION);

        if (!(deleteChoice == JOptionPane.YES_OPTION))
        {
            return;
        }

        RateSchedule origRateSchedule = null;
        
        if (rateComponent instanceof FlatFeePerUnit)
        {
            origRateSchedule =
                ((FlatFeePerUnit)
                    rateComponent).getRateSchedule();
        }
        else
        {
            origRateSchedule =
                ((CustomRateComponent)
                    rateComponent).getRateSchedule();
        }
        
        // Identity test: when the selected node is the root, the component's schedule is cleared
        // and originalRateSchedule reset, so the next schedule set or selected becomes the new
        // root.
        if (origRateSchedule == rateSchedule)
        {
            if (rateComponent instanceof FlatFeePerUnit)
            {
                ((FlatFeePerUnit) rateComponent).setRateSchedule(null);
            }
            else
            {
                ((CustomRateComponent) rateComponent).setRateSchedule(null);
            }
            this.originalRateSchedule = null;
            this.rateSchedules.removeSelectedNode();
        }
        else
        {
            // Otherwise the node lies below the root; the root, if composite, is asked to remove
            // it, and only then is the tree node removed.
            RateSchedule curRateSchedule = origRateSchedule;
            
            if (curRateSchedule instanceof CompositeRateSchedule)
            {
                ((CompositeRateSchedule)
                    curRateSchedule).removeRateSchedule(rateSchedule);
                this.rateSchedules.removeSelectedNode();
            }
        }
        
        // The parent is notified even when nothing was removed.
        handleRateScheduleChange(false);
    }

    final void pasteRateSchedule()
    {
        // Pastes a fresh copy of the clipboard, so one copied schedule can be pasted several times
        // as distinct objects; placement follows the same rules as createRateSchedule.
        final RateSchedule origRateSchedule =
            (RateSchedule) CreateARateApplication.clipboard.newCopy();
        if (origRateSchedule == null)
        {
            return;
        }
        
        boolean scheduleAdded = false;
        
        if (this.currentSelectedRateSchedule != null &&
            (this.currentSelectedRateSchedule instanceof CompositeRateSchedule))
        {
            ((CompositeRateSchedule)
                this.currentSelectedRateSchedule).addRateSchedule(origRateSchedule);
            scheduleAdded = true;
        }
        else
        {
            if (getSelectedRateComponent() instanceof FlatFeePerUnit)
            {
                ((FlatFeePerUnit)
                    getSelectedRateComponent()).setRateSchedule(origRateSchedule);
                this.originalRateSchedule = origRateSchedule;
                scheduleAdded = true;
            }
            else if (getSelectedRateComponent() instanceof CustomRateComponent &&
                ((CustomRateComponent) getSelectedRateComponent()).supportsRateSchedule())
            {
                ((CustomRateComponent)
                    getSelectedRateComponent()).setRateSchedule(origRateSchedule);
                this.originalRateSchedule = origRateSchedule;
                scheduleAdded = true;
            }
        }
        
        if (scheduleAdded)
        {
            handleRateScheduleChange(false);
            this.rateSchedules.refresh();
            // The pasted copy becomes the selected node.
            setSelectedRateSchedule(origRateSchedule);
        }
    }
    
    final void copyRateSchedule()
    {
        final RateSchedule rateSchedule = getSelectedRateSchedule();
        
        if (rateSchedule == null)
        {
            return;
        }
        
        // A copy is stored, so later edits to the selected node do not change what is pasted.
        CreateARateApplication.clipboard = (RateSchedule) rateSchedule.newCopy();
    }
    
    private void insertParentRateSchedule()
    {
        RateSchedule schedule =
            NewRateScheduleDialog.getNewRateSchedule(getSession(), this, true, this.lex);
        if (schedule == null)
        {
            return;
        }
        
        // The dialog is called with true here; its result is treated as a composite.
        CompositeRateSchedule parentRateSchedule =
            (CompositeRateSchedule) schedule;

        // Nothing is wrapped without both a selected node and a known root.
        if (this.currentSelectedRateSchedule == null ||
            this.originalRateSchedule == null)
        {
            return;
        }
        
        boolean scheduleAdded = false;
        
        // The parent is found before the node is moved into the new composite, searching down from
        // the root by identity.
        RateSchedule parentSchedule = getParentSchedule(
            this.originalRateSchedule, this.currentSelectedRateSchedule);
        
        // The selected node becomes a child of the new composite before the composite is attached
        // to the tree.
        parentRateSchedule.addRateSchedule(this.currentSelectedRateSchedule);
        
        if (parentSchedule == null)
        {
            //currentSelectedRateSchedule is the top node in the tree
            
            if (getSelectedRateComponent() instanceof FlatFeePerUnit)
            {
                ((FlatFeePerUnit)
                    getSelectedRateComponent()).setRateSchedule(parentRateSchedule);
                this.originalRateSchedule = parentRateSchedule;
                scheduleAdded = true;
            }
            else if (getSelectedRateComponent() instanceof CustomRateComponent &&
                ((CustomRateComponent) getSelectedRateComponent()).supportsRateSchedule())
            {
                ((CustomRateComponent)
                    getSelectedRateComponent()).setRateSchedule(parentRateSchedule);
                this.originalRateSchedule = parentRateSchedule;
                scheduleAdded = true;
            }
        }
        else if (parentSchedule instanceof CompositeRateSchedule)
        {
            ((CompositeRateSchedule)
                parentSchedule).replaceRateSchedule(
                    this.currentSelectedRateSchedule, parentRateSchedule);
            // The parent swaps the selected node for the new composite.
            scheduleAdded = true;
        }
        
        if (scheduleAdded)
        {
            handleRateScheduleChange(false);
            this.rateSchedules.refresh();
            setSelectedRateSchedule(parentRateSchedule);
        }
    }

    private RateSchedule getParentSchedule(RateSchedule parentSchedule,
        RateSchedule schedule)
    {
        if (parentSchedule == schedule)
        {
            //didn't find a parent
            return null;
        }
        if (parentSchedule instanceof CompositeRateSchedule)
        {
            RateSchedule[] schedules =
                ((CompositeRateSchedule) parentSchedule).getRateSchedules();
            // A composite with no child array has no match.
            if (schedules == null)
            {
                return null;
            }
            for (int i = 0; i < schedules.length; i++)
            {
                if (schedules[i] == schedule)
                {
                    return parentSchedule;
                }
                else if (schedules[i] instanceof CompositeRateSchedule)
                {
                    // Only composite children are searched further; a leaf child that is not the
                    // target ends that branch.
                    RateSchedule tempSchedule =
                        getParentSchedule(schedules[i], schedule);
                    if (tempSchedule != null)
                    {
                        return tempSchedule;
                    }
                }
            }
        }
        //went through everything and didn't find it
        return null;
    }
    
    public void setSelectedRateSchedule(RateSchedule in)
    {
        // The tree is built in the constructor; the check only covers calls made before then.
        if (this.rateSchedules != null)
        {
            this.rateSchedules.setSelectedUserObject(in);
        }
    }
    
    public void init(EasSession session)
    {
        // Stores the session, hides the panel until a component is given, and builds the filter
        // and a tree model rooted at a filter node limited to RateSchedule objects. Must run
        // before setRateComponentEditorValue, and before createRateSchedule or
        // insertParentRateSchedule pass getSession to the dialog.
        this.session = session;
        this.layout.show(this, "hide");
        this.rateSchedules.init(session);
        this.rateSchedulesFilter =
            new AllRateSchedulesFilter(session, this.lex);
        this.rateSchedules.setModel(new FilterTreeModel(
            new RateFilterRootNode(
                this.rateSchedulesFilter,
                new Class[]
                    {
                        RateSchedule.class
                    })));
        // The tree accepts input once its model is set.
        this.rateSchedules.setEnabled(true);
    }
    
///////////////////////////////////////////////////////////////////////////////
//Non-Public Functions
///////////////////////////////////////////////////////////////////////////////
    
    protected EasSession getSession()
    {
        return this.session;
    }
    
    protected ResourceManager getResourceManager()
    {
        return this.resourceManager;
    }

    final boolean canAddSchedule()
    {
        // Add is allowed on an empty tree, to set a root, or when the selected node is composite,
        // to add a child; a selected leaf, or no selection in a non-empty tree, refuses.
        if (this.rateSchedules.getRowCount() <= 0)
        {
            return true;
        }
        
        RateSchedule node = getSelectedRateSchedule();
        if (node != null)
        {
            return (node instanceof CompositeRateSchedule);
        }

        return false;
    }

///////////////////////////////////////////////////////////////////////////////
//FocusListener Functions
///////////////////////////////////////////////////////////////////////////////

    public void focusGained(FocusEvent e)
    {
        final Component c = e.getComponent();

        // Only editable text fields have their text selected; read-only ones keep their caret.
        if ((c instanceof JTextField) && (((JTextField) c).isEditable()))
        {
            selectItLater(c);
        }
    }

    public void focusLost(FocusEvent e)
    {
        //intentional: must implement FocusListener
    }

///////////////////////////////////////////////////////////////////////////////
//Utility Functions
///////////////////////////////////////////////////////////////////////////////

    private void selectItLater(Component c)
    {
        if (c instanceof JTextField)
        {
            final JTextField ftf = (JTextField) c;

            // Deferred with invokeLater so selectAll runs after the current focus event has been
            // handled.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ftf.selectAll();
                }
            });
        }
    }
    
///////////////////////////////////////////////////////////////////////////////
//Inner Classes
///////////////////////////////////////////////////////////////////////////////

    private static class RateSchedulePopup
        extends EasPopupMenu
    {

        /**
         * Each menu item is built once; its flag records whether it is currently in the menu, so
         * show inserts or removes it only when its state changes.
         */
        private EasPopupMenuItem deleteItem = null;

        private boolean deleteItemShowing = false;

        private EasPopupMenuItem addItem = null;

        private boolean addItemShowing = false;
        
        private EasPopupMenuItem copyItem = null;

        private boolean copyItemShowing = false;
        
        private EasPopupMenuItem pasteItem = null;

        private boolean pasteItemShowing = false;
        
        private EasPopupMenuItem insertItem = null;

        private boolean insertItemShowing = false;
        
        private Lexicon lex = null;

        private final RateScheduleDetailPanel detailPanel;

        public RateSchedulePopup(RateScheduleDetailPanel detailPanel, Lexicon lex)
        {
            // The null and false assignments repeat the declared values; the items are then built
            // with the command numbers 0 to 4 that processCommand dispatches on.
            super();
            
            this.detailPanel = detailPanel;
 
            this.deleteItem = null;
            this.deleteItemShowing = false;

            this.addItem = null;
            this.addItemShowing = false;

            this.copyItem = null;
            this.copyItemShowing = false;

            this.pasteItem = null;
            this.pasteItemShowing = false;

            this.insertItem = null;
            this.insertItemShowing = false;

            this.lex = lex;
            
            // Numbers 0 to 4 are add, copy, paste, insert parent and remove, matching the cases in
            // processCommand.
            this.addItem = new EasPopupMenuItem(
                lex.getText("addSchedule"), 0, null);
            this.copyItem = new EasPopupMenuItem(
                lex.getText("copy"), 1, null);
            this.pasteItem = new EasPopupMenuItem(
                lex.getText("Paste"), 2, null);
            this.insertItem = new EasPopupMenuItem(
                lex.getText("insertParentSchedule"), 3, null);
            this.deleteItem = new EasPopupMenuItem(
                lex.getText("removeSchedule"), 4, null);
        }

        protected void processCommand(int command, Object arg)
        {
            // Maps each item's command number to the panel operation; any other number throws
            // IllegalArgumentException.
            switch(command)
            {
                case 0:
                    detailPanel.createRateSchedule();
                    break;
                case 1:
                    detailPanel.copyRateSchedule();
                    break;
                case 2:
                    detailPanel.pasteRateSchedule();
                    break;
                case 3:
                    detailPanel.insertParentRateSchedule();
                    break;
                case 4:
                    detailPanel.deleteRateSchedule();
                    break;
                default :
                    throw new IllegalArgumentException();
            }
        }

        public void show(Component invoker, boolean deleteItemVisible,
            int x, int y)
        {
            // Copy, insert parent and remove need a node under the pointer; add needs
            // canAddSchedule; paste needs a RateSchedule on the clipboard and add being allowed,
            // since a paste is placed the same way as an add. Items are inserted at the index
            // given by how many earlier items are showing, keeping the order add, copy, paste,
            // insert parent, remove.
            final boolean useDelete = deleteItemVisible;
            final boolean useAdd = detailPanel.canAddSchedule();
            final boolean useCopy = deleteItemVisible;
            final boolean usePaste =
                (CreateARateApplication.clipboard != null) &&
                (CreateARateApplication.clipboard instanceof RateSchedule) &&
                useAdd;
            final boolean useInsertParent = deleteItemVisible;
            
            // check if should show add item
            if (useAdd && !this.addItemShowing)
            {
                // The listener is added each time the item is inserted again, and removed when
                // the item is taken out.
                this.addItem.addActionListener(this);
                // Add is first whenever it shows.
                insert(this.addItem, 0);
                revalidate();
                this.addItemShowing = true;
            }
            else if (this.addItemShowing && !useAdd)
            {
                remove(this.addItem);
                revalidate();
                this.addItemShowing = false;
            }
            
            // check if should show copy item
            if (useCopy && !this.copyItemShowing)
            {
                this.copyItem.addActionListener(this);
                // Copy goes right after add when add is showing, otherwise first.
                if (this.addItemShowing)
                {
                    insert(this.copyItem, 1);
                }
                else
                {
                    insert(this.copyItem, 0);
                }
                revalidate();
                this.copyItemShowing = true;
            }
            else if (this.copyItemShowing && !useCopy)
            {
                remove(this.copyItem);
                revalidate();
                this.copyItemShowing = false;
            }
            
            // check if should show paste item
            if (usePaste && !this.pasteItemShowing)
            {
                this.pasteItem.addActionListener(this);
                // Paste index equals the number of add and copy items showing: 2, 0 or 1.
                if (this.addItemShowing && this.copyItemShowing)
                {
                    insert(this.pasteItem, 2);
                }
                else if (!this.addItemShowing && !this.copyItemShowing)
                {
                    insert(this.pasteItem, 0);
                }
                else
                {
                    insert(this.pasteItem, 1);
                }
                revalidate();
                this.pasteItemShowing = true;
            }
            else if (this.pasteItemShowing && !usePaste)
            {
                remove(this.pasteItem);
                revalidate();
                this.pasteItemShowing = false;
            }
            
            // check if should show insert parent item
            if (useInsertParent && !this.insertItemShowing)
            {
                this.insertItem.addActionListener(this);
                // The insert index counts the showing add, copy and paste items; with add hidden
                // and copy and paste showing it goes at 2.
                if (this.addItemShowing && this.copyItemShowing &&
                    this.pasteItemShowing)
                {
                    insert(this.insertItem, 3);
                }
                else if ((this.addItemShowing && this.copyItemShowing) ||
                    (this.addItemShowing && this.pasteItemShowing) ||
                    (this.copyItemShowing && this.pasteItemShowing))
                {
                    insert(this.insertItem, 2);
                }
                else if (!this.addItemShowing && !this.copyItemShowing &&
                    !this.pasteItemShowing)
                {
                    insert(this.insertItem, 0);
                }
                else
                {
                    insert(this.insertItem, 1);
                }
                revalidate();
                this.insertItemShowing = true;
            }
            else if (this.insertItemShowing && !useInsertParent)
            {
                remove(this.insertItem);
                revalidate();
                this.insertItemShowing = false;
            }
            
            // check if should show delete item
            if (useDelete && !this.deleteItemShowing)
            {
                // Remove is appended; the other items are inserted at indices counting only
                // earlier items, so it stays last.
                add(this.deleteItem);
                revalidate();
                this.deleteItemShowing = true;
            }
            else if (this.deleteItemShowing && !useDelete)
            {
                remove(this.deleteItem);
                revalidate();
                this.deleteItemShowing = false;
            }
            
            // only putup if there's something to put up
            if (this.addItemShowing || this.deleteItemShowing ||
                this.copyItemShowing || this.pasteItemShowing ||
                this.insertItemShowing)
            {
                super.show(invoker, x, y);
            }
        }

    }
}
