/*
 * Edits one static group in the database configuration screen: its name, its public or private
 * flag, and its members (sites, static subgroups and data points). The constructor builds a
 * top-level card layout with a "show" card for the editor and a "hide" card for when no group is
 * loaded, and setGroupEditorValue loads a group and switches between them. Member edits change the
 * in-memory group at once through addChild, remChild and linkDataPoint. New and removed static
 * subgroups are also recorded in a Tracker, so saveGroup can persist them and discardChanges can
 * undo them. Button states are recomputed from canUpdate and canAdd whenever the dirty flag or a
 * selection changes, and data events from elsewhere are passed on to the candidate tree and the
 * member list.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Site;
import com.tridium.eas.api.StaticGroup;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.EasUiUtil;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.DbObjectValidator;
import com.tridium.eas.ui.widgets.DynamicGroupFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasCheckBox;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.ListPopupHandler;
import com.tridium.eas.ui.widgets.SortedListModel;
import com.tridium.eas.ui.widgets.StaticGroupFilter;
import com.tridium.eas.ui.widgets.XpComboBox;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A panel with all of the components needed to edit the details of a StaticGroup.
 */
public class StaticGroupDetailPanel extends GroupDetailPanel
  implements GroupEditor
{
  /**
   * These three layouts switch, in order, the chooser area between blank and the candidate tree,
   * the button column between members mode and details mode, and the right side between the
   * chooser and a summary of the selected member.
   */
  private CardLayout memberDetailLayout = null;
  private CardLayout memberButtonLayout = null;
  private CardLayout rightPanelLayout = null;

  private JPanel memberDetailPanel = null;
  private JPanel memberButtonPanel = null;
  private JPanel rightPanel = null;

  private EasTextField nameTextField = null;

  private JButton applyButton = null;
  private JButton discardButton = null;
  private JButton deleteGroupButton = null;
  private JButton addGroupButton = null;

  /**
   * Lists the edited group's current members. Its selection drives the summary shown on the right
   * and the remove button, and it is pointed at the edited group by setGroupEditorValue.
   */
  GroupMembersList currentMembersList = null;

  private JButton addMemberButton = null;
  private JButton removeMemberButton = null;
  private JButton newSubgroupButton = null;

  private XpComboBox memberTypeComboBox = null;
  /**
   * A single tree serves as the candidate chooser for every member type; showMemberDetailPanel
   * replaces its model each time the member-type combo changes.
   */
  private GroupTree candidates = null;
  private SiteSummaryPanel siteSummaryPanel = null;
  private StaticGroupSummaryPanel groupSummaryPanel = null;
  private DataPointSummaryPanel dataPointSummaryPanel = null;

  /**
   * Name of the card last passed to showMemberButtonPanel, which setRightPanelDetails reads to
   * choose between the chooser and a summary. It is null until the first call.
   */
  private String memberButtonTopCard = null;
  /**
   * Replaced with a fresh Tracker each time a non-null group is loaded, and null before that.
   * saveGroup and discardChanges dereference it, so both need a group to have been loaded first.
   */
  private Tracker subgroupTracker = null;

  DbConfigNavigator navigator = null;
  private JButton changeMembersButton = null;

  /**
   * True only from addGroup until the next save or load. It makes saveGroup fire an insert event
   * instead of a change event, and it makes groupDataIsValid check the name for duplicates even
   * when the name is unchanged.
   */
  private boolean newFlag = false;

  private MemberPopup memberPopup = null;

  /**
   * Top-level card layout of this panel. Its two cards are registered under the translated "show"
   * and "hide" texts.
   */
  private CardLayout layout = null;

  private EasCheckBox publicCheckBox = null;

  /**
   * Each validator decides which classes a candidate tree loads, and hides objects that are
   * already members or that equal the edited group.
   */
  private DbObjectValidator groupValidator = null;
  private DbObjectValidator dynGroupValidator = null;
  private DbObjectValidator siteValidator = null;
  
  /**
   * Except BLANK_CARD, these constants are used as lexicon keys, and cards are registered under
   * the translated text. DYN_GROUPS_CARD names the single card that holds the candidate tree for
   * every kind of chooser.
   */
  private static final String BLANK_CARD = "";
  private static final String SITES_CARD = "allSites";
  private static final String DATA_POINTS_CARD = "allDataPoints";
  private static final String GROUPS_CARD = "byGroup";

  private static final String DYN_GROUPS_CARD = "groupNameHere";

  private static final String MEMBERS_CARD = "members";
  private static final String DETAILS_BUTTON_CARD = "detail";

  /**
   * Constructs a StaticGroupDetailPanel
   */
  public StaticGroupDetailPanel(ResourceManager resources, EasApplication application,
    Lexicon lexicon)
  {
    // Edit-started events are switched off while the widgets are built and
    // setGroupEditorValue(null) runs, and they are switched back on at the end. buildToolBar must
    // come first because setGroupEditorValue(null) enables or disables the toolbar's add and
    // delete buttons.
    super(resources, application, lexicon);
    setAllowFireEditStarted(false);
    buildToolBar();

    layout = new CardLayout();
    setLayout(layout);
    JPanel groupEditorPanel = new JPanel(new GridBagLayout(), false);
    add(lexicon.getText("show"), groupEditorPanel);
    JPanel noGroupMessagePanel = new JPanel(new BorderLayout(), false);
    add(lexicon.getText("hide"), noGroupMessagePanel);

    // Four rows are stacked in one column. The details and button rows take no extra height, while
    // the members and properties rows split the spare height equally because both have a weighty
    // of 2.0.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 0, 0, 0);

    //using GridBagLayout inside of groupEditorPanel
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    groupEditorPanel.add(buildDetailsPanel(), gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 2.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    JPanel groupMembersPanel = new JPanel(new BorderLayout(), false);
    groupMembersPanel.setBorder(BorderFactory.createTitledBorder(lexicon.getText("groupMembers")));
    groupMembersPanel.add(buildGroupMembersPanel(), "Center");
    groupEditorPanel.add(groupMembersPanel, gbc);

    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.weightx = 1.0;
    gbc.weighty = 2.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    JPanel groupPropertiesPanel = new JPanel(new BorderLayout(), false);
    groupPropertiesPanel.setBorder(BorderFactory.createTitledBorder(lexicon.getText("groupProperties")));
    groupPropertiesPanel.add(buildGroupPropertiesPanel(new String[] {}), "Center");
    groupEditorPanel.add(groupPropertiesPanel, gbc);

    gbc.gridx = 0;
    gbc.gridy = 3;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.SOUTH;
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);

    applyButton = new JButton(lexicon.getText("applyChanges"));
    applyButton.setEnabled(false);
    applyButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        applyChanges();
      }
    });
    buttonPanel.add(applyButton);

    discardButton = new JButton(lexicon.getText("discardChanges"));
    discardButton.setEnabled(false);
    discardButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        discardChanges();
      }
    });
    buttonPanel.add(discardButton);

    groupEditorPanel.add(buttonPanel, gbc);

    // Starts with no group loaded, so the "hide" card shows and delete is disabled. All of the
    // buttons used by that call must already exist at this point.
    setGroupEditorValue(null);
    setAllowFireEditStarted(true);
    return;
  }

  // MEMBERS PANEL

  /** Builds the JComponent containing the Group Membership GUI elements.  */
  protected JComponent buildGroupMembersPanel()
  {
    // Three columns: the current members list, the member button column, and a right panel that
    // flips between the candidate chooser and a summary of the selected member. The members list
    // and the right panel share the spare width in the ratio 1:2.
    JPanel panel = new JPanel(new GridBagLayout(), false);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 0, 0);

    //list of members can be resized horizontally
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHWEST;

    // The list is registered as a data listener and also receives the events that the dataChanged
    // and dataInserted overrides pass on.
    currentMembersList = new GroupMembersList(getResourceManager());
    addEasDataListener(currentMembersList);
    currentMembersList.addMouseListener(new StaticGroupDetailPanelMemberDoubleClickListener(this));
    currentMembersList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Selecting a member refreshes the summary and the button states, and clears the candidate
        // selection. This way only one side holds a selection, and add or remove acts on that side
        // alone.
        setRightPanelDetails();
        setMemberButtonStates();
        if (! currentMembersList.isSelectionEmpty())
        {
          candidates.clearSelection();
        }
      }
    });

    currentMembersList.setPopupHandler(new ListPopupHandler()
    {
      public void openPopup(Object source, int index, int x, int y)
      {
        // The popup appears only while a group is loaded and editable. A negative index means the
        // click fell outside every item, so the popup hides its remove entry.
        if (getGroupEditorValue() == null || !canUpdate())
        {
          return;
        }

        if (memberPopup == null)
        {
          memberPopup = new MemberPopup(StaticGroupDetailPanel.this);
        }

        if (index < 0)
        {
          memberPopup.show(currentMembersList, false, x, y);
        }
        else
        {
          memberPopup.show(currentMembersList, true, x, y);
        }
      }
    });

    currentMembersList.addKeyListener(new StaticGroupDetailPanelDeleteKeyListener(this));

    JScrollPane scrollPane = new JScrollPane(currentMembersList);
    scrollPane.getViewport().setBackground(Color.white);
    scrollPane.getViewport().setMinimumSize(new Dimension(150, 0));
    panel.add(scrollPane, gbc);

    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTH;

    panel.add(buildMemberButtonPanel(), gbc);

    rightPanelLayout = new CardLayout();
    rightPanel = new JPanel(rightPanelLayout, false);
    JPanel leftPanel = new JPanel(new BorderLayout(), false);

    // Starts with two fixed entries, the translated sites text and the translated groups text;
    // init appends one DynGroupListItem for each dynamic group that is not hidden.
    // showMemberDetailPanel tells them apart by comparing against the same lexicon texts.
    memberTypeComboBox = new XpComboBox(new String[] {lex.getText(SITES_CARD), lex.getText(GROUPS_CARD)});
    leftPanel.add(memberTypeComboBox, "North");

    memberDetailLayout = new CardLayout();
    memberDetailPanel = new JPanel(memberDetailLayout, false);

    ListSelectionListener candidatesSelectionListener = new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {

        setMemberButtonStates();
        if (!((JList) e.getSource()).isSelectionEmpty())
        {
          currentMembersList.clearSelection();
        }
      }
    };

    TreeSelectionListener treeSelectionListener = new TreeSelectionListener()
    {
      public void valueChanged(TreeSelectionEvent e)
      {

        // Mirrors the member list listener: a candidate selection refreshes the buttons and clears
        // the member list selection.
        setMemberButtonStates();
        if (!((JTree) e.getSource()).isSelectionEmpty())
        {
          currentMembersList.clearSelection();
        }
      }
    };

    // The blank card is shown while no member type is chosen.
    memberDetailPanel.add(BLANK_CARD, new JPanel());

    /**
     * Validator for static groups, sites, data points and meters.
     */
    groupValidator = new DbObjectValidator()
    {
      /**
       * Defines what Classes can be Loaded.
       * @param clazz Class of object to be accepted/loaded.
       * @return true if object can be Loaded
       */
      public boolean allowLoadUserObject(Class clazz)
      {
        // Each Class is resolved through loadClass on first use and cached in a static field
        // shared by all validators and panels, then tested with isAssignableFrom, so subclasses
        // also pass. A class that cannot be found surfaces as a NoClassDefFoundError.
        return ((staticGroupClass == null
          ? (staticGroupClass = loadClass("com.tridium.eas.api.StaticGroup")) : staticGroupClass).
          isAssignableFrom(clazz) || (siteClass
            == null ? (siteClass = loadClass("com.tridium.eas.api.Site")) : siteClass).isAssignableFrom(
            clazz)
          || (dataPointClass == null ? (dataPointClass = loadClass("com.tridium.eas.api.DataPoint"))
            : dataPointClass).isAssignableFrom(clazz)
          || (meterClass == null ? (meterClass = loadClass("com.tridium.eas.api.Meter"))
            : meterClass).isAssignableFrom(clazz));
      }

      /**
       * Validates if object can currently be added.
       * @param value Object to be accepted/added.
       * @return value has not been added and is not equal to the edited Group.
       */
      public boolean allowShowUserObject(Object value)
      {
        // Calls equals on value, so it expects a non-null object. Excluding the edited group keeps
        // a group from being offered as a member of itself.
        return !currentMembersList.contains(value) && !value.equals(getGroupEditorValue());
      }
    };

    /**
     * Validator for static groups, sites, data points, meters and dynamic groups.
     */
    dynGroupValidator = new DbObjectValidator()
    {
      /**
       * Defines what Classes can be Loaded.
       * @param clazz Class of object to be accepted/loaded.
       * @return true if object can be Loaded
       */
      public boolean allowLoadUserObject(Class clazz)
      {
        // Same test as groupValidator plus DynGroup, so a dynamic group's own node can load in the
        // tree built for that group.
        return ((staticGroupClass == null
          ? (staticGroupClass = loadClass("com.tridium.eas.api.StaticGroup")) : staticGroupClass).
          isAssignableFrom(clazz) || (siteClass
            == null ? (siteClass = loadClass("com.tridium.eas.api.Site")) : siteClass).isAssignableFrom(
            clazz)
          || (dataPointClass == null ? (dataPointClass = loadClass("com.tridium.eas.api.DataPoint"))
            : dataPointClass).isAssignableFrom(clazz)
          || (meterClass == null ? (meterClass = loadClass("com.tridium.eas.api.Meter"))
            : meterClass).isAssignableFrom(clazz)
          || (dynGroupClass == null ? (dynGroupClass = loadClass("com.tridium.eas.api.DynGroup"))
            : dynGroupClass).isAssignableFrom(clazz));
      }

      /**
       * Validates if object can currently be added.
       * @param value Object to be accepted/added.
       * @return value has not been added and is not equal to the edited Group.
       */
      public boolean allowShowUserObject(Object value)
      {
        return !currentMembersList.contains(value) && !value.equals(getGroupEditorValue());
      }
    };

    /**
     * Validator for sites, data points and meters.
     */
    siteValidator = new DbObjectValidator()
    {
      /**
       * Defines what Classes can be Loaded.
       * @param clazz Class of object to be accepted/loaded.
       * @return true if object can be Loaded
       */
      public boolean allowLoadUserObject(Class clazz)
      {
        // Leaves StaticGroup out, so the sites chooser lists only sites, data points and meters.
        return ((siteClass
          == null ? (siteClass = loadClass("com.tridium.eas.api.Site")) : siteClass).isAssignableFrom(
          clazz)
          || (dataPointClass == null ? (dataPointClass = loadClass("com.tridium.eas.api.DataPoint"))
            : dataPointClass).isAssignableFrom(clazz)
          || (meterClass == null ? (meterClass = loadClass("com.tridium.eas.api.Meter"))
            : meterClass).isAssignableFrom(clazz));
      }

      /**
       * Validates if object can currently be added.
       * @param value Object to be accepted/added.
       * @return value has not been added and is not equal to the edited Group.
       */
      public boolean allowShowUserObject(Object value)
      {
        return !currentMembersList.contains(value) && !value.equals(getGroupEditorValue());
      }
    };


    // The tree gets its own selection model and is registered as a data listener. Its model is set
    // later by showMemberDetailPanel, and it is re-initialised with the session in init, saveGroup
    // and setGroupEditorValue.
    candidates = new GroupTree(getResourceManager());
    candidates.addTreeSelectionListener(treeSelectionListener);
    candidates.setSelectionModel(new GroupMembersTreeSelectionModel());
    addEasDataListener(candidates);

    JScrollPane candidatescrollPane = new JScrollPane(candidates);
    candidatescrollPane.getViewport().setBackground(Color.white);

    // The candidate scroll pane is the only non-blank chooser card. Every non-null combo choice
    // except unknown values shows it.
    memberDetailPanel.add(lex.getText(DYN_GROUPS_CARD), candidatescrollPane);

    leftPanel.add(memberDetailPanel, "Center");

    siteSummaryPanel = new SiteSummaryPanel(getResourceManager(), lex);
    groupSummaryPanel = new StaticGroupSummaryPanel(getResourceManager(), lex);
    dataPointSummaryPanel = new DataPointSummaryPanel(lex);

    // Right-side cards: the chooser column (members card), blank, and one summary panel each for
    // sites, data points and static groups.
    rightPanel.add(lex.getText(MEMBERS_CARD), leftPanel);
    rightPanel.add(BLANK_CARD, new JPanel());
    rightPanel.add(lex.getText(SITES_CARD), siteSummaryPanel);
    rightPanel.add(lex.getText(DATA_POINTS_CARD), dataPointSummaryPanel);
    rightPanel.add(lex.getText(GROUPS_CARD), groupSummaryPanel);

    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.weightx = 2.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHEAST;

    // memberButtonTopCard is still null here, so this takes the summary branch and, with nothing
    // selected, shows the blank card.
    setRightPanelDetails();
    panel.add(rightPanel, gbc);

    memberTypeComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Rebuilds the candidate tree for the chosen type and drops any selection made in the
        // previous model.
        showMemberDetailPanel(memberTypeComboBox.getSelectedItem());
        candidates.clearSelection();
      }
    });
    // Leaves no member type chosen; setGroupEditorValue selects the groups entry once a group is
    // loaded.
    memberTypeComboBox.setSelectedItem(null);

    return panel;
  }

  public void setMemberButtonStates()
  {
    // Add needs a selected candidate and remove needs a selected member, and both need write
    // access to the edited group. With no group loaded, canUpdate is false, so both buttons stay
    // disabled.
    addMemberButton.setEnabled(canUpdate() && (!candidates.isSelectionEmpty()));
    removeMemberButton.setEnabled(canUpdate() && (!currentMembersList.isSelectionEmpty()));
  }

  /** Builds the JComponent containing the buttons to edit group membership.  */
  protected JComponent buildMemberButtonPanel()
  {
    // Two cards: "members" (details, add, remove, new subgroup) for editing membership, and
    // "detail" (update) for read-only viewing. The column starts on the detail card.
    memberButtonLayout = new CardLayout();
    memberButtonPanel = new JPanel(memberButtonLayout, false);

    // Members Card
    JPanel buttonPanel = new JPanel(false);
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

    JButton detailsButton = new JButton(lex.getText("details"));
    detailsButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
    detailsButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Leaves editing mode, so the right side goes back to summarising the selected member.
        showMemberButtonPanel(lex.getText(DETAILS_BUTTON_CARD));
        setRightPanelDetails();
      }
    });

    buttonPanel.add(detailsButton);
    buttonPanel.add(Box.createRigidArea(new Dimension(0, 15)));

    addMemberButton = new JButton(lex.getText("add"));
    addMemberButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
    addMemberButton.setEnabled(false);
    addMemberButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        addMembers();
      }
    });

    buttonPanel.add(addMemberButton);
    buttonPanel.add(Box.createRigidArea(new Dimension(0, 5)));

    removeMemberButton = new JButton(lex.getText("removeWithDirection"));
    removeMemberButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
    removeMemberButton.setEnabled(false);
    removeMemberButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        removeMembers();
      }
    });
    buttonPanel.add(removeMemberButton);

    buttonPanel.add(Box.createRigidArea(new Dimension(0, 15)));

    newSubgroupButton = new JButton(lex.getText("newSubgroup"));
    newSubgroupButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
    newSubgroupButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        createSubgroup();
      }
    });
    buttonPanel.add(newSubgroupButton);

    memberButtonPanel.add(lex.getText(MEMBERS_CARD), buttonPanel);
    // Setting the maximum size to the column's maximum lets these buttons stretch to the same
    // width in the vertical BoxLayout.
    addMemberButton.setMaximumSize(buttonPanel.getMaximumSize());
    detailsButton.setMaximumSize(buttonPanel.getMaximumSize());
    removeMemberButton.setMaximumSize(buttonPanel.getMaximumSize());

    // Details Card
    JPanel buttonPanel2 = new JPanel(false);
    buttonPanel2.setLayout(new BoxLayout(buttonPanel2, BoxLayout.Y_AXIS));
    changeMembersButton = new JButton(lex.getText("update"));
    changeMembersButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
    changeMembersButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Enters editing mode, where the right side shows the candidate chooser in place of a
        // summary.
        showMemberButtonPanel(lex.getText(MEMBERS_CARD));
        setRightPanelDetails();
      }
    });

    buttonPanel2.add(changeMembersButton);

    memberButtonPanel.add(lex.getText(DETAILS_BUTTON_CARD), buttonPanel2);

    memberButtonLayout.show(memberButtonPanel, lex.getText(DETAILS_BUTTON_CARD));

    return memberButtonPanel;
  }

  protected void showMemberButtonPanel(String cardName)
  {
    // The name is recorded because CardLayout offers no way to ask which card is on top.
    memberButtonTopCard = cardName;
    memberButtonLayout.show(memberButtonPanel, cardName);
  }

  //  ///////////////
  // RIGHT PANEL //
  // ///////////////
  protected void setRightPanelDetails()
  {
    // In members mode the chooser is shown. Otherwise the summary is picked by the type of the
    // selected member: a Site shows the site summary, a StaticGroup shows the group summary, a
    // DataPoint shows the data point summary, and no selection or any other non-Group object shows
    // blank.
    if (memberButtonTopCard == lex.getText(MEMBERS_CARD))
    {
      rightPanelLayout.show(rightPanel, lex.getText(MEMBERS_CARD));
    }
    else
    {
      // With several items selected, getSelectedValue returns the first one, so only that member
      // is summarised.
      Object targetObj = currentMembersList.getSelectedValue();
      if (targetObj == null)
      {
        rightPanelLayout.show(rightPanel, BLANK_CARD);
      }
      else if (targetObj instanceof Group)
      {
        Group target = (Group) targetObj;
        if (target instanceof Site)
        {
          siteSummaryPanel.setSite(target);
          rightPanelLayout.show(rightPanel, lex.getText(SITES_CARD));
        }
        else if (target instanceof StaticGroup)
        {
          groupSummaryPanel.setGroup(target);
          rightPanelLayout.show(rightPanel, lex.getText(GROUPS_CARD));
        }
      }
      else if (targetObj instanceof DataPoint)
      {
        dataPointSummaryPanel.setDataPoint((DataPoint) targetObj);
        rightPanelLayout.show(rightPanel, lex.getText(DATA_POINTS_CARD));
      }
      else
      {
        rightPanelLayout.show(rightPanel, BLANK_CARD);
      }
    }
  }

  protected void showMemberDetailPanel(Object typeName)
  {
    // A DynGroupListItem builds a tree of that dynamic group filtered by dynGroupValidator, and
    // the sites and groups entries build the matching filter trees. A null value shows blank, and
    // any other value shows the card named by its toString.
    if (typeName == null)
    {
      memberDetailLayout.show(memberDetailPanel, BLANK_CARD);
    }
    else if (typeName instanceof DynGroupListItem)
    {
      candidates.setShowsRootHandles(true);
      candidates.setModel(
        new FilterTreeModel(new FilterRootNode(new DynamicGroupFilter(getSession(),
          ((DynGroupListItem) typeName).getDynGroup(), lex), dynGroupValidator)));
      
      memberDetailLayout.show(memberDetailPanel, lex.getText(DYN_GROUPS_CARD));
    }
    else if (typeName == lex.getText(SITES_CARD))
    {
      candidates.setShowsRootHandles(true);
      candidates.setModel(
        new FilterTreeModel(new FilterRootNode(new AllSitesFilter(getSession(), lex), siteValidator)));
      memberDetailLayout.show(memberDetailPanel, lex.getText(DYN_GROUPS_CARD));
    }
    else if (typeName == lex.getText(GROUPS_CARD))
    {
      candidates.setShowsRootHandles(true);
      candidates.setModel(new FilterTreeModel(
        new FilterRootNode(new StaticGroupFilter(getSession(), lex), groupValidator)));
      memberDetailLayout.show(memberDetailPanel, lex.getText(DYN_GROUPS_CARD));
    }
    else
    {
      memberDetailLayout.show(memberDetailPanel, typeName.toString());
    }
  }

  // ////////////////////////
  // Details Panel Methods //
  // ////////////////////////

  /**
   * Builds the JComponent containing the GUI elements for core staticGroup info.
   */
  protected JComponent buildDetailsPanel()
  {
    // One row: label, name field and public/private checkbox. Any edit to the field or the box
    // marks the group dirty.
    JPanel panel = new JPanel(new GridBagLayout(), false);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridy = 0;
    gbc.weighty = 0.0;
    gbc.insets = new Insets(5, 5, 0, 5);
    gbc.gridx = 0;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add(new JLabel(lex.getText("groupName")), gbc);

    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    nameTextField = new EasTextField(30, 32);
    nameTextField.setUseLabelAppearanceWhenDisabled(true);
    // Every document change marks the group dirty, including the setText made while loading a
    // group. That is why setGroupEditorValue resets the dirty flag afterward.
    nameTextField.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        setGroupIsDirty(true);
      }

      public void removeUpdate(DocumentEvent e)
      {
        setGroupIsDirty(true);
      }

      public void changedUpdate(DocumentEvent e)
      {
        setGroupIsDirty(true);
      }
    });
    panel.add(nameTextField, gbc);

    gbc.gridx = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    publicCheckBox = new EasCheckBox(lex.getText("public"));
    publicCheckBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setGroupIsDirty(true);
      }
    });
    panel.add(publicCheckBox.getPanel(lex.getText("public"), lex.getText("private")), gbc);

    return panel;
  }

  protected java.util.Set getCurrentMembers()
  {
    // Collects the edited group, its linked data points and its children that are Sites; static
    // subgroups are not included. With no group loaded the set is empty.
    Group candidate = getGroupEditorValue();

    HashSet set = new HashSet();

    if (candidate == null)
    {
      return set;
    }

    set.add(candidate);

    DataPoint[] dataPoints = candidate.getLinkedDataPoints();
    for (int i = 0; i < dataPoints.length; i++)
    {
      set.add(dataPoints[i]);
    }

    Group[] children = candidate.getChildren();
    for (int i = 0; i < children.length; i++)
    {
      if (children[i] instanceof Site)
      {
        set.add(children[i]);
      }
    }

    return set;
  }

  public boolean canAdd()
  {
    // Creating groups needs operator write on a live session, and there is no session before init.
    if (getSession() == null)
    {
      return false;
    }

    return getSession().hasOperatorWrite();
  }

  public boolean canUpdate()
  {
    // A public group needs admin write. A private group is editable by an admin, or by the user
    // whose name equals the group's user id. For example, a private group owned by "ops" is
    // editable by the session user "ops" without admin rights. An EasException here is printed and
    // treated as no access.
    if (getSession() == null || getGroupEditorValue() == null)
    {
      return false;
    }

    try
    {
      if (getGroupEditorValue().isPublic())
      {
        return getSession().hasAdminWrite();
      }
      else if (getSession().hasAdminWrite())
      {
        return true;
      }
      else
      {
        return getGroupEditorValue().getUserId().equals(getSession().getUserName());
      }
    }
    catch (EasException e)
    {
      e.printStackTrace();
    }

    return false;
  }

  public void init(EasSession session, DbConfigNavigator navigator)
  {
    // Hides the editor until a group is loaded.
    layout.show(this, lex.getText("hide"));

    // keep the server debug tag across super.init()
    String serverDebugTag = session.getServerDebugTag();
    super.init(session);

    this.navigator = navigator;
    java.util.Set initStuff = getCurrentMembers();
    candidates.init(session);
    // Each dynamic group that is not hidden becomes a combo entry. A group whose isHidden check
    // throws is printed and left out, and the loop goes on with the rest.
    Group[] dynGroups = DynGroup.getGroups(getSession());
    for (int i = 0; i < dynGroups.length; i++)
    {
      try
      {
        if (dynGroups[i].isHidden())
        {
          continue;
        }
        memberTypeComboBox.addItem(new DynGroupListItem((DynGroup)dynGroups[i], lex));
      }
      catch (EasException e)
      {
        e.printStackTrace();
      }
    }

    addGroupButton.setEnabled(canAdd());

    session.setServerDebugTag(serverDebugTag);
  }

  protected void setGroupIsDirty(boolean isDirty)
  {
    // Apply and discard are offered only for unsaved edits the user may write. New group is
    // offered only while there are no unsaved edits, so starting a new group cannot silently drop
    // pending changes.
    super.setGroupIsDirty(isDirty);
    applyButton.setEnabled(canUpdate() && isDirty);
    discardButton.setEnabled(canUpdate() && isDirty);
    addGroupButton.setEnabled(canAdd() && !isDirty);
  }

  protected void saveGroup() throws EasException
  {
    // Order matters: the name and owner are set first, then new subgroups are saved, then removed
    // subgroups are saved and detached, the tracker is cleared, and finally the edited group is
    // saved along with its child and data point links. A public group is stored with an empty user
    // id, and a private one with the current user's name.
    Group targetStaticGroup = getGroupEditorValue();

    targetStaticGroup.changeName(nameTextField.getText());
    if (publicCheckBox.isSelected())
    {
      targetStaticGroup.setUserId("");
    }
    else
    {
      targetStaticGroup.setUserId(getSession().getUserName());
    }

    // One insert event carries all the newly saved subgroups at once.
    if (!subgroupTracker.getAddedData().isEmpty())
    {
      for (Iterator i = subgroupTracker.getAddedData().iterator(); i.hasNext();)
      {
        // Save any new children
        ((Group) i.next()).save();
      }

      fireDataInserted(new DataEditedEvent(this, subgroupTracker.getAddedData().toArray()));
    }
    // One removal event carries all the detached subgroups at once.
    if (!subgroupTracker.getRemovedData().isEmpty())
    {
      for (Iterator i = subgroupTracker.getRemovedData().iterator(); i.hasNext();)
      {
        // Remove any existing children that need to be removed
        Group removeGroup = (Group) i.next();
        // Each tracked group is saved and then detached from the edited group. The removed set is
        // built by removeMembers for static subgroups.
        removeGroup.save();
        targetStaticGroup.remChild(removeGroup);
      }

      fireDataRemoved(new DataEditedEvent(this, (subgroupTracker.getRemovedData().toArray())));
    }
    subgroupTracker.clear();

    targetStaticGroup.save();

    // A group created through addGroup is announced as inserted, and an existing one as changed.
    if (newFlag)
    {
      fireDataInserted(new DataEditedEvent(this, targetStaticGroup));
    }
    else
    {
      fireDataChanged(new DataEditedEvent(this, targetStaticGroup));
    }

    // The candidate tree is rebuilt so that it reflects the saved names and memberships.
    candidates.init(getSession());
    newFlag = false;

    setGroupIsDirty(false);
  }

  public void setGroupEditorValue(Group group)
  {
    setGroupEditorValue(group, true);
  }

  public void setGroupEditorValue(Group group, boolean loadFromServer)
  {
    // The wait cursor is reset at the end whether or not a group was given, and edit-started
    // events are held off throughout because loading sets the text field and checkbox.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    newFlag = false;

    setAllowFireEditStarted(false);

    // The member list is pointed at the new group, or at null, before anything else refreshes from
    // it.
    currentMembersList.setParent(group);

    if (group == null)
    {
      // re-paint the detailsPanel to an empty state
      super.setGroupEditorValue(group);
      layout.show(this, lex.getText("hide"));
      addGroupButton.setEnabled(canAdd());
      deleteGroupButton.setEnabled(false);
    }
    else
    {
      // Reloading properties, data points, children and parents from the server drops any unsaved
      // in-memory edits. addGroup passes false because its group does not exist on the server yet.
      if (loadFromServer)
      {
        // Load from the server
        group.loadProperties(true);
        group.loadLinkedDataPoints(true);
        group.restoreChildren();
        group.restoreParents();
      }

      super.setGroupEditorValue(group);

      nameTextField.setText(group.getName());
      nameTextField.setEnabled(canUpdate());
      // Preselects the static-groups chooser for when the user switches to editing, and always
      // opens in read-only details mode.
      memberTypeComboBox.setSelectedItem(lex.getText(GROUPS_CARD));
      showMemberButtonPanel(lex.getText(DETAILS_BUTTON_CARD));
      setRightPanelDetails();

      // A fresh tracker per loaded group means tracked subgroup changes never carry over from one
      // group to the next.
      subgroupTracker = new Tracker();
      candidates.init(getSession());

      deleteGroupButton.setEnabled(canUpdate());
      changeMembersButton.setEnabled(canUpdate());

      layout.show(this, lex.getText("show"));

      // Clears the dirty flag raised by the setText call above.
      setGroupIsDirty(false);

      setRightPanelDetails();

      try
      {
        publicCheckBox.setSelected(group.isPublic());
      }
      catch (EasException e)
      {
        e.printStackTrace();
      }
    }

    // These run for null and non-null groups alike. The public checkbox always ends up disabled
    // here, and only addGroup enables it, and only for admins.
    nameTextField.setEnabled(canUpdate());
    changeMembersButton.setEnabled(canUpdate());
    publicCheckBox.setEnabled(false);
    setAllowFireEditStarted(true);

    setCursor(Cursor.getDefaultCursor());

  }

  public void deleteGroup()
  {
    if (getGroupEditorValue() == null)
    {
      return;
    }

    // Asks for confirmation with the group name quoted in the message; nothing happens unless the
    // user picks OK.
    if (JOptionPane.showConfirmDialog(this,
      (new StringBuffer()).append(lex.getText("deleteGroupWarning1")).append(" ").append("'").append(
        getGroupEditorValue().getName()).append("' ").append(lex.getText("deleteGroupWarning2")).
        append("\n").append(lex.getText("deleteGroupWarning3")).append("\n").append(lex.getText(
          "deleteGroupWarning4")).toString(), lex.getText("deletingGroup"),
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION)
    {
      Group toDeleteGroup = getGroupEditorValue();
      // The event is built before the removal, while the group is still intact. On success the
      // editor is cleared, and if any step throws, the error is printed and the editor keeps the
      // group.
      DataEditedEvent eventObj = new DataEditedEvent(this, toDeleteGroup);
      try
      {
        toDeleteGroup.remove();
        toDeleteGroup.save();
        fireEditingDeleted();
        fireDataRemoved(eventObj);
        setGroupEditorValue(null);
      }
      catch (EasException e)
      {
        e.printStackTrace();
      }
    }
  }

  // ////////////////////////////
  // GroupEditor Action Methods
  // /////////////////////////////

  public void applyChanges()
  {
    // Invalid data stops here after the validator has already shown its message. Any failure while
    // saving shows a generic error and re-initialises the application.
    if (!groupDataIsValid())
    {
      return;
    }

    try
    {
      saveGroup();
      fireEditingStopped();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, lex.getText("unrecoverableError"), lex.getText("error"),
        JOptionPane.ERROR_MESSAGE);
      initApplication();
    }
  }

  public void discardChanges()
  {
    // Subgroups created during this edit are deleted. The group's children, parents and data
    // points are then reloaded from the server to undo the in-memory edits before editing is
    // cancelled. This expects a loaded group, since it dereferences both the tracker and the
    // edited group.
    for (Iterator i = subgroupTracker.getAddedData().iterator(); i.hasNext();)
    {
      try
      {
        ((Group) i.next()).remove();
      }
      catch (EasException e)
      {
        e.printStackTrace();
      }
    }
    subgroupTracker.clear();

    getGroupEditorValue().restoreChildren();
    getGroupEditorValue().restoreParents();
    getGroupEditorValue().loadLinkedDataPoints(true);
    cancelGroupEditing();
  }

  public void createSubgroup()
  {
    // A null result means the dialog was cancelled. Otherwise the new group is appended after the
    // current children, shown in the list, and tracked, so that saveGroup saves it and
    // discardChanges deletes it.
    Group newGroup = NewGroupDialog.getNewGroup('S', getSession(), this, lex);
    if (newGroup == null)
    {
      return;
    }

    try
    {
      getGroupEditorValue().addChild(newGroup, getGroupEditorValue().getChildren().length);
      ((SortedListModel) (currentMembersList.getModel())).addElement(newGroup);

      subgroupTracker.trackAdd(newGroup);
      setGroupIsDirty(true);

    }
    catch (EasException e)
    {
      e.printStackTrace();
    }
  }

  public void addMembers()
  {
    // Groups are appended as children and data points are linked; each item is then revalidated so
    // its validator hides it from the candidates now that it is a member. A failure on one item is
    // printed and the rest are still added. The group is marked dirty even if every item failed.
    Object[] newMembers = candidates.getSelectedUserObjects();

    for (int i = 0; i < newMembers.length; i++)
    {
      try
      {
        if (newMembers[i] instanceof Group)
        {
          Group newChild = (Group) newMembers[i];
          getGroupEditorValue().addChild(newChild, getGroupEditorValue().getChildren().length);
          ((SortedListModel) (currentMembersList.getModel())).addElement(newChild);

          if (newChild instanceof StaticGroup)
          {
            // An existing static group is not tracked as added, so discardChanges does not remove
            // it. A removal of it earlier in this edit is dropped, so saveGroup does not detach it
            // again; the edited group's save writes the link.
            subgroupTracker.getRemovedData().remove(newChild);
          }
        }
        else if (newMembers[i] instanceof DataPoint)
        {
          DataPoint newChild = (DataPoint) newMembers[i];
          getGroupEditorValue().linkDataPoint(newChild);
          ((SortedListModel) (currentMembersList.getModel())).addElement(newChild);
        }

        candidates.revalidateUserObject(newMembers[i]);
      }
      catch (EasException ee)
      {
        ee.printStackTrace();
      }
    }
    setGroupIsDirty(true);
    setMemberButtonStates();
  }

  public void removeMembers()
  {

    // Also reached from the popup and the delete key, so write access is checked here as well as
    // through the button state.
    if (!canUpdate())
    {
      return;
    }

    Object[] exMembers = currentMembersList.getSelectedValues();

    for (int i = 0; i < exMembers.length; i++)
    {
      // Only static subgroups are tracked, so saveGroup can save and detach them. Sites are simply
      // unlinked through remChild, and any non-Group member is cast to DataPoint and unlinked.
      if (exMembers[i] instanceof Group)
      {
        Group child = (Group) exMembers[i];
        if (child instanceof StaticGroup)
        {
          subgroupTracker.trackRemove(child);
        }

        getGroupEditorValue().remChild(child);
      }
      else
      {
        DataPoint dataPoint = (DataPoint) exMembers[i];
        getGroupEditorValue().unlinkDataPoint(dataPoint);
      }

      ((SortedListModel) (currentMembersList.getModel())).removeElement(exMembers[i]);
      // Revalidating makes the removed object eligible to show again in the candidate tree.
      candidates.revalidateUserObject(exMembers[i]);
    }
    setGroupIsDirty(true);
    setMemberButtonStates();
  }

  public void dataToBeRemoved(DataEditedEvent e)
  {
    // If the removed data includes an ancestor of the edited group, editing is cancelled and the
    // event is not passed on. Otherwise the removal goes to the base class, the tree and the list.
    // Removals are handled here, and dataRemoved does nothing.
    boolean allow = isFireEditStartedAllowed();
    setAllowFireEditStarted(false);

    if (getGroupEditorValue() != null)
    {
      Set ancestors = getMyAncestors();

      for (int i = 0; i < e.getEditedData().length; i++)
      {
        Object data = e.getEditedData()[i];
        if (data instanceof Group && ancestors.contains(data))
        {
          cancelGroupEditing();
          return;
        }
      }
    }

    super.dataRemoved(e);
    candidates.dataRemoved(e);
    currentMembersList.dataRemoved(e);

    setAllowFireEditStarted(allow);
  }

  public void dataRemoved(DataEditedEvent e)
  {
  }

  public void dataChanged(DataEditedEvent e)
  {
    // The edit-started setting is saved and restored around the relay, so updates pushed into the
    // widgets are not reported as the user starting an edit.
    boolean allow = isFireEditStartedAllowed();
    setAllowFireEditStarted(false);

    super.dataChanged(e);
    candidates.dataChanged(e);
    currentMembersList.dataChanged(e);

    setAllowFireEditStarted(allow);
  }

  public void dataInserted(DataEditedEvent e)
  {
    // Same pattern as dataChanged: the relay runs with edit-started events off, and the previous
    // setting is restored afterward.
    boolean allow = isFireEditStartedAllowed();
    setAllowFireEditStarted(false);
    super.dataInserted(e);
    candidates.dataInserted(e);
    currentMembersList.dataInserted(e);

    setAllowFireEditStarted(allow);
  }

  private Set getMyAncestors()
  {
    // Follows only the first parent at each level, and the edited group itself is excluded. For
    // example, if G has parents [A, B] and A has parent R, the result is {A, R}, and B is not
    // included. With no group loaded, the result is empty.
    HashSet result = new HashSet();

    if (getGroupEditorValue() == null)
    {
      return result;
    }

    Group[] parents = getGroupEditorValue().getParents();
    if (parents.length > 0)
    {
      return addAncestors(result, parents[0]);
    }
    else
    {
      return result;
    }
  }

  private Set addAncestors(Set set, Group group)
  {
    // Recursion stops at the first group that has no parents.
    set.add(group);
    Group[] parents = group.getParents();
    if (parents.length > 0)
    {
      return addAncestors(set, parents[0]);
    }
    else
    {
      return set;
    }
  }

  public void refreshData()
  {
    super.refreshData();
  }

  // ////////////////////////////////////
  // Toolbar Methods
  // /////////////////////////////////////

  protected void buildToolBar()
  {
    // New group is enabled only when canAdd allows it, which is false before init because there is
    // no session. Delete stays disabled until a group is loaded.
    super.buildToolBar();

    addGroupButton =
      new EasButton(getResourceManager(), new int[] {4, 29}, lex.getText("newGroup"));
    addGroupButton.setEnabled(canUpdate());
    addGroupButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        addGroup();
      }
    });
    addGroupButton.setEnabled(canAdd());
    getToolBar().add(addGroupButton);

    deleteGroupButton =
      new EasButton(getResourceManager(), new int[] {4, 16}, lex.getText("deleteGroup"));
    deleteGroupButton.setEnabled(false);
    deleteGroupButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteGroup();
      }
    });
    getToolBar().add(deleteGroupButton);

    getToolBar().addSeparator();

    addPropertiesToolBarButtons();
  }

  // //////////////////////////////////////
  // Validation Methods
  // ///////////////////////////////////////

  /**
   * Checks that the group name is filled in and not already used by another group.
   *
   * @return true if the data is valid
   */
  protected boolean groupDataIsValid()
  {
    // A name that is empty or only whitespace is rejected before any server lookup.
    if (nameTextField.getText() == null || nameTextField.getText().trim().length() == 0)
    {
      JOptionPane.showMessageDialog(this, lex.getText("groupNotSaved"), lex.getText("errorsInGroup"),
        JOptionPane.ERROR_MESSAGE);
      return false;
    }

    try
    {
      // The lookup runs only for a new group or a changed name, so saving "A" unchanged skips it,
      // while renaming "A" to an existing "B" is rejected. If the lookup itself fails, the data is
      // treated as valid.
      if ((newFlag || !nameTextField.getText().equals(getGroupEditorValue().getName()))
        && Group.get(nameTextField.getText(), getSession()) != null)
      {
        JOptionPane.showMessageDialog(this,
          (new StringBuffer()).append(lex.getText("theName")).append(" ").append("'").append(
            nameTextField.getText()).append("' ").append(lex.getText("alreadyInUse")).toString(),
          lex.getText("errorsInGroup"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    catch (EasException e)
    {
      e.printStackTrace();
      return true;
    }

    return true;
  }

  public void addGroup()
  {
    // The new group is created in memory only, named with the translated "newGroup" text and owned
    // by the current user, and shown without a server load. The panel then opens in editing mode.
    // newFlag is set last because setGroupEditorValue resets it to false.
    setGroupEditorValue(
      StaticGroup.create(lex.getText("newGroup"), getSession().getUserName(),
        getSession()), false);
    if (getSession().hasAdminWrite())
    {
      publicCheckBox.setSelected(false);
      publicCheckBox.setEnabled(true);
    }
    nameTextField.requestFocus();
    nameTextField.selectAll();
    showMemberButtonPanel(lex.getText(MEMBERS_CARD));
    setRightPanelDetails();
    setAllowFireEditStarted(true);
    setGroupIsDirty(true);
    newFlag = true;
  }

  static Class loadClass(String name)
  {
    try
    {
      // A missing class is rethrown as NoClassDefFoundError, so the validators do not have to
      // declare a checked exception.
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Lazily loaded classes used by the validators
  static Class staticGroupClass;
  /**
   * Static, so each class is resolved once and then shared by all three validators of every panel
   * instance.
   */
  static Class siteClass;
  static Class dataPointClass;
  static Class meterClass;
  static Class dynGroupClass;

  /**
   * Command 0 creates a subgroup and command 1 removes the selected members. The remove item
   * exists from the start but is attached only while the popup opens over a list item.
   */
  private static class MemberPopup extends EasPopupMenu
  {
    private EasPopupMenuItem deleteItem;
    private boolean deleteItemShowing;
    private final StaticGroupDetailPanel owner;

    public MemberPopup(StaticGroupDetailPanel owner)
    {
      this.owner = owner;
      deleteItem = null;
      deleteItemShowing = false;

      add(new EasPopupMenuItem(owner.lex.getText("newSubgroup"), 0, null));
      deleteItem = new EasPopupMenuItem(owner.lex.getText("removeMember"), 1, null);
    }

    protected void processCommand(int commandId, Object source)
    {
      switch (commandId)
      {

        case 0:
          owner.createSubgroup();
          break;

        case 1:
          owner.removeMembers();
          break;

        default:
          throw new IllegalArgumentException();
      }
    }

    public void show(Component invoker, boolean onValue, int x, int y)
    {
      // deleteItemShowing records whether the remove item is attached, so it is added or removed
      // only when the click target changes. A right-click on an item followed by one on empty
      // space detaches it again.
      if (onValue && !deleteItemShowing)
      {
        add(deleteItem);
        revalidate();

        deleteItemShowing = true;
      }
      else if (deleteItemShowing && !onValue)
      {
        remove(deleteItem);
        revalidate();

        deleteItemShowing = false;
      }
      super.show(invoker, x, y);
    }
  }

  //this class is used to display translations specialized for the dynGroups of Eas
  private static class DynGroupListItem
  {
    /**
     * Wraps a dynamic group for the member-type combo. showMemberDetailPanel recognises this type
     * to build that group's tree, and toString supplies the label.
     */
    private DynGroup group;
    private Lexicon lex;

    public DynGroupListItem(DynGroup group, Lexicon lex)
    {
      this.group = group;
      this.lex = lex;
    }

    public DynGroup getDynGroup()
    {
      return group;
    }

    public String toString()
    {
      // The label is the lexicon text keyed by the group name with its spaces removed; for
      // example, "Gas Meters" is looked up as "GasMeters".
      return lex.getText(EasUiUtil.replace(group.getName(), " ", ""));
    }
  }
}
