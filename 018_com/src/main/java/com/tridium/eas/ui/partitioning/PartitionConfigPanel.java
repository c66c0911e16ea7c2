/*
 * Builds a Swing editor that assigns users, rates, sites and static groups to partitions. The
 * partition list sits on the left, a stack of object cards on the right, and a direction button
 * between them. In one direction a single selected partition is the source and its assigned
 * objects are marked on the current card; in the other a single selected object is the source and
 * its partitions are marked. Selection handlers load these marks from two per-type caches or from
 * EasPartitionClient, and the loadingList flag separates such programmatic selection changes from
 * user edits. A user edit locks the source side through setPartitionSelectionEnabled until Apply
 * or Discard, and initApplication(true) fills the lists and tree models after construction.
 */
package com.tridium.eas.ui.partitioning;

import com.tridium.eas.api.EasPartition;
import com.tridium.eas.api.EasProtected;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.ui.RateList;
import com.tridium.eas.cost.ui.RateListParentPanel;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.dbconfig.EasEditorListener;
import com.tridium.eas.ui.dbconfig.GroupTree;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.ListPopupHandler;
import com.tridium.eas.ui.widgets.StaticGroupFilter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import java.util.Hashtable;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.RowMapper;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 *  The PartitionConfigPanel is the partition configuration view.
 */
public class PartitionConfigPanel extends JPanel
    implements ResourceManager, ListSelectionListener, TreeSelectionListener, ActionListener, RateListParentPanel, TreeModelListener
{
  /**
   * The object cards. Their card names "0" to "3" match the combo indexes for users, rates, sites
   * and groups, and the same indexes pick the cache slot and the branch of every type switch in
   * this class.
   */
  private UserList                       users      = null;
  private RateList                       rates      = null;
  /**
   * Package-visible so the static nested selection models and the popup can reach the partition
   * list through their owner reference.
   */
  PartitionList                    partitions = null;
  private GroupTree                      sites      = null;
  private JCheckBox                      applySubSitesCheckBox = null;
  private GroupTree                      groups     = null;
  private JCheckBox                      applySubGroupsCheckBox = null;
  /**
   * Created on the first popup request and reused for later ones.
   */
  private PartitionPopup             partitionPopup = null;

  /**
   * Its selected index (0 users, 1 rates, 2 sites, 3 groups) decides which card, cache slot and
   * server call every load and save uses.
   */
  private EasComboBox                   objectChoiceComboBox;
  
  private CardLayout                     objectsLayout;
  private JPanel                         objectsPanel;

  private JButton                        refreshButton;
  private JButton                        newButton;
  private JButton                        deleteButton;
  private JPanel                         mainSplit;
  private JToolBar                       toolbar    = null;

  private EasApplication                     easApplication;
  /**
   * Last value passed to setPartitionSelectionEnabled. It starts true (unlocked), so the first
   * lock sends editingStarted to the host.
   */
  private boolean                        lastChange        = true;
  /**
   * True while this panel changes selections itself (loading marks, clearing, reloading lists).
   * The selection handlers then do not treat the change as a user edit.
   */
  private boolean                        loadingList = false; 

  private JButton selectAllPartitionsButton;
  private JButton deselectAllPartitionsButton;

  private JButton selectAllObjectsButton;
  private JButton deselectAllObjectsButton;

  private JButton applyButton;
  private JButton discardChangesButton;

  private JButton directionButton;
  /**
   * True when the partition is the source and objects are marked; false when an object is the
   * source and partitions are marked. Package-visible because the static nested selection models
   * read it.
   */
  boolean objectsForPartitionDirection = true;

  /**
   * Both arrays are indexed by the combo index 0 to 3, and a null slot means nothing is cached for
   * that type. partitionToObjectsCache maps an EasPartition to its assigned Object[], and
   * objectToPartitionsCache maps a user name or EasProtected to its EasPartition[].
   */
  private Hashtable[] partitionToObjectsCache = new Hashtable[4];  // Stores which objects correspond to which partitions.
  private Hashtable[] objectToPartitionsCache = new Hashtable[4];  // Stores which partitions correspond to which objects.

  /**
   * Resolved lazily through classForName the first time initApplication builds the tree models,
   * then reused on every refresh.
   */
  static Class siteClass;
  static Class meterClass;
  static Class dataPointClass;
  static Class staticGroupClass;

  /**
   * Create a Config Panel UI.
   *
   * @param easApplication  the application hosting this panel.
   */
  public PartitionConfigPanel(EasApplication easApplication)
  {
    this.easApplication = easApplication;

    setLayout(new BorderLayout());

    // getApplicationContent creates every list and tree here, so they exist before initApplication
    // binds them to a session.
    add(getApplicationContent(), BorderLayout.CENTER);
  }

  // These methods are part of the ResourceManager interface and
  // should be used when loading resources to allow re-using
  // this code as both an applet and an application.

  public Image loadImage(String path)
  {
    return easApplication.loadImage(path);
  }

  public Image getIconImage(int iconId)
  {
    return easApplication.getIconImage(iconId);
  }

  /**
   * Acts only when reset is true. It binds each list and tree to the current session, reloads
   * their data and installs fresh filter tree models, all under loadingList so the selection
   * events this causes are not taken as edits. The Refresh button calls it after clearing both
   * caches.
   */
  public final void initApplication(boolean reset)
  {
    // Initialize user and partition lists.
    if (reset)
    {
      loadingList = true;

      try
      {
        partitions.init(easApplication.getSession());
        // Lists are enabled again here because a pending edit may have left one of them disabled.
        partitions.refreshData(true);
        partitions.setEnabled(true);

        users.init(easApplication.getSession());
        users.refreshData(true);
        users.setEnabled(true);

        rates.init(easApplication.getSession());
        rates.refreshData(true);
        rates.setEnabled(true);

        Lexicon lex = BEasApplet.lex;

        sites.init(easApplication.getSession());
        // The sites tree shows Site, Meter and DataPoint nodes under an AllSitesFilter root; the
        // groups tree below shows StaticGroup nodes only.
        sites.setModel(new FilterTreeModel(new FilterRootNode(new AllSitesFilter(easApplication.getSession(), lex),
          new Class[] { (siteClass == null ? (siteClass = classForName("com.tridium.eas.api.Site")) : siteClass), 
                     (meterClass == null ? (meterClass = classForName("com.tridium.eas.api.Meter")) : meterClass), 
                     (dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass) })));

        // Only the sites model gets this panel as a TreeModelListener, and those callbacks only
        // print the event.
        sites.getModel().addTreeModelListener(this);
    
        groups.init(easApplication.getSession());
        groups.setModel(new FilterTreeModel(new FilterRootNode(new StaticGroupFilter(easApplication.getSession(), lex),
          new Class[] { (staticGroupClass == null ? (staticGroupClass = classForName("com.tridium.eas.api.StaticGroup")) : staticGroupClass) })));
      }
      finally
      {
        // Reset in finally so that a failing load does not leave later user selections ignored as
        // edits.
        loadingList = false;
      }
    }
  }

  public JToolBar getToolBar()
  {
    // Icon ids 17, 29 and 16 select the Refresh, New and Delete buttons in getApplicationToolBar,
    // in that order.
    return getApplicationToolBar(new int[] { 17, 29, 16 });
  }

  private JToolBar getApplicationToolBar(int [] buttons)
  {
    // The toolbar is built once; later calls return the same instance whatever ids are passed.
    if(toolbar != null)
      return toolbar;

    JToolBar tb = toolbar = new JToolBar();
    toolbar.setFloatable(false);

    Lexicon lex = BEasApplet.lex;

    // Create buttons in the order provided by the method's input array
    // to ensure that the icons always appear in the same order.
    for(int i=0; i < buttons.length; i++) {
      switch(buttons[i]) {
        case 17 :     // Refresh
          refreshButton = new EasButton(this, 17, lex.getText("refresh"));
          refreshButton.addActionListener(this);
          tb.add(refreshButton);
          tb.addSeparator();
          break;
        case 29:      // New partition
          // The New button is built from two icon ids, the partition image queued as 41 together
          // with 29.
          newButton = new EasButton(this, new int[] { 41, 29 }, lex.getText("newPartition"));
          newButton.addActionListener(this);
          tb.add(newButton);
          break;
        case 16 :     // Delete partition
          deleteButton = new EasButton(this, 16, lex.getText("deletePartition"));
          deleteButton.addActionListener(this);
          tb.add(deleteButton);
          break;
      } // switch
    } // for

    return tb;
  }

  private JComponent getApplicationContent() 
  {

    // Queues the images for icon ids 41, 42 and 306 so that later getIconImage calls for these ids
    // have an image to return.
    easApplication.queueIconImage("/com/tridium/eas/ui/images/partition.png", 41);
    easApplication.queueIconImage("/com/tridium/eas/ui/images/user.png", 42);
    easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/rate.png", 306);

    // Built once and kept in mainSplit; later calls return the existing panel.
    if (mainSplit == null) 
    {
      Lexicon lex = BEasApplet.lex;

      mainSplit = new JPanel(new BorderLayout(), false);
      add(mainSplit, BorderLayout.CENTER);

      JPanel lists = new JPanel(new BorderLayout(), false);
      
      JPanel partitionPanel = new JPanel(new BorderLayout(), false);
      partitionPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("availablePartitions")));
      // Layout: partitions in the WEST, the direction button in the CENTER, the object cards in
      // the EAST, and Apply and Discard at the SOUTH.
      partitionPanel.add(buildAvailablePartitionsContents(lex), BorderLayout.CENTER);
      
      JPanel partitionButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
      selectAllPartitionsButton = new JButton(lex.getText("selectAll"));
      // The Select All and Deselect All buttons start disabled. The selection handlers enable them
      // after a source item has been loaded.
      selectAllPartitionsButton.setEnabled(false);
      selectAllPartitionsButton.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          { 
            PartitionConfigPanel.this.selectAllPartitions();
          } 
        }
      );
      partitionButtonPanel.add(selectAllPartitionsButton);
      deselectAllPartitionsButton = new JButton(lex.getText("deselectAll"));
      deselectAllPartitionsButton.setEnabled(false);
      deselectAllPartitionsButton.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          { 
            PartitionConfigPanel.this.deselectAllPartitions();
          } 
        }
      );
      partitionButtonPanel.add(deselectAllPartitionsButton);

      partitionPanel.add(partitionButtonPanel, BorderLayout.SOUTH);
      lists.add(partitionPanel, BorderLayout.WEST);

      JPanel editPanel = new JPanel(new GridBagLayout(), false);
      GridBagConstraints gbc = new GridBagConstraints();
      
      gbc.gridy = 0;        
      gbc.weighty = 0;
      gbc.insets = new Insets(0,0,0,0);

      gbc.gridx = 0;        
      gbc.weightx = 100;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.CENTER;
      editPanel.add(buildPartitionAssignmentEditorContent(lex), gbc);

      lists.add(editPanel, BorderLayout.CENTER);

      JPanel objectsPanel = new JPanel(new BorderLayout(), false);
      objectsPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("objectsAvailableToPartition")));
      objectsPanel.add(buildAvailableObjectsContents(lex), BorderLayout.CENTER);

      JPanel objectButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
      selectAllObjectsButton = new JButton(lex.getText("selectAll"));
      selectAllObjectsButton.setEnabled(false);
      selectAllObjectsButton.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          { 
            PartitionConfigPanel.this.selectAllObjects();
          } 
        }
      );
      objectButtonPanel.add(selectAllObjectsButton);
      deselectAllObjectsButton = new JButton(lex.getText("deselectAll"));
      deselectAllObjectsButton.setEnabled(false);
      deselectAllObjectsButton.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          { 
            PartitionConfigPanel.this.deselectAllObjects();
          } 
        }
      );
      objectButtonPanel.add(deselectAllObjectsButton);

      objectsPanel.add(objectButtonPanel, BorderLayout.SOUTH);
      lists.add(objectsPanel, BorderLayout.EAST);

      mainSplit.add(lists, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);

      applyButton = new JButton(lex.getText("applyChanges"));
      applyButton.setEnabled(false);
      applyButton.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          { 
            // The source stays locked when saving fails, so the pending marks remain and can be
            // applied again or discarded.
            if (PartitionConfigPanel.this.applyChanges())
            {
              PartitionConfigPanel.this.setPartitionSelectionEnabled(true);
            }
          } 
        }
      );
      buttonPanel.add(applyButton);

      discardChangesButton = new JButton(lex.getText("discardChanges"));
      discardChangesButton.setEnabled(false);
      discardChangesButton.addActionListener
      (
        new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          { 
            // Discard reloads the marks for the current source from the cache or the server, then
            // unlocks the source.
            PartitionConfigPanel.this.discardChanges();
            PartitionConfigPanel.this.setPartitionSelectionEnabled(true);
          } 
        }
      );
      buttonPanel.add(discardChangesButton);

      mainSplit.add(buttonPanel, BorderLayout.SOUTH);
    }

    return mainSplit; 
  }

  private JComponent buildAvailableObjectsContents(Lexicon lex)
  {
    JPanel rolodexPanel = new JPanel(new BorderLayout(), false);

    // The entry order fixes the indexes 0 users, 1 rates, 2 sites and 3 groups used by the cards,
    // the caches and every type switch.
    objectChoiceComboBox = new EasComboBox(new String[]
      {
        lex.getText("users"),
        lex.getText("rates"),
        lex.getText("sites"),
        lex.getText("groups")
      }
    );
    objectChoiceComboBox.addActionListener
    (
      new ActionListener() 
      {
        public void actionPerformed(ActionEvent e) 
        { 
          // Card names are the index strings, so the selected index picks the card. After that the
          // marks are reloaded for the current source in the current direction. In the
          // partitions-for-object direction that means the object selected on the newly shown
          // card.
          objectsLayout.show(objectsPanel, Integer.toString(objectChoiceComboBox.getSelectedIndex()));

          if (objectsForPartitionDirection)
          {
            PartitionConfigPanel.this.loadObjectsForPartition();
          }
          else
          {
            PartitionConfigPanel.this.loadPartitionsForObject();
          }
        } 
      }
    );
    rolodexPanel.add(objectChoiceComboBox.getPanel(), BorderLayout.NORTH);

    objectsLayout = new CardLayout();
    objectsPanel = new JPanel(objectsLayout, false);

    // Entries on the users card are handled as String names by the save and load code; the other
    // cards hold EasProtected objects.
    users = new UserList(this);
    users.addListSelectionListener(this);
    // One object acts as both the selection model and a mouse listener, so it can tell when a
    // button is held down.
    ObjectListSelectionModel mouseClickHandler = new ObjectListSelectionModel(this);
    users.addMouseListener(mouseClickHandler);
    users.setSelectionModel(mouseClickHandler);
    users.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    objectsPanel.add(new JScrollPane(users), Integer.toString(0));

    rates = new RateList(this);
    // The rates list gets no list selection listener. The panel is registered as its rate editor
    // instead, and setRateEditorValue does for rates what valueChanged does for users.
    rates.setCellRenderer(new WrapperCheckListCellRenderer(rates.getCellRenderer(), this));
    rates.setRateEditor(this);
    mouseClickHandler = new ObjectListSelectionModel(this);
    rates.addMouseListener(mouseClickHandler);
    rates.setSelectionModel(mouseClickHandler);
    rates.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    objectsPanel.add(new JScrollPane(rates), Integer.toString(1));

    sites = new PartitionConfigPanelSiteTree(this, this);

    sites.addTreeSelectionListener(this);

    sites.setCellRenderer(new WrapperTreeCellRenderer(sites.getCellRenderer(), this));
    
    // The tree's own selection model is wrapped, not replaced. Reads and removals go straight to
    // it, and ObjectTreeSelectionModel filters the additions.
    TreeSelectionModel defaultModel = sites.getSelectionModel();
    ObjectTreeSelectionModel treeSelectionModel = new ObjectTreeSelectionModel(defaultModel);
    sites.addMouseListener(treeSelectionModel);
    sites.setSelectionModel(treeSelectionModel);
    sites.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

    applySubSitesCheckBox = new JCheckBox(lex.getText("applyToSubObjects"));
    applySubSitesCheckBox.setSelected(true);
    JPanel siteTreePanel = new JPanel(new BorderLayout(), false);
    siteTreePanel.add(new JScrollPane(sites), BorderLayout.CENTER);
    siteTreePanel.add(applySubSitesCheckBox, BorderLayout.SOUTH);
    objectsPanel.add(siteTreePanel, Integer.toString(2));

    groups = new PartitionConfigPanelGroupTree(this, this);

    groups.addTreeSelectionListener(this);

    groups.setCellRenderer(new WrapperTreeCellRenderer(groups.getCellRenderer(), this));
    
    defaultModel = groups.getSelectionModel();
    treeSelectionModel = new ObjectTreeSelectionModel(defaultModel);
    groups.addMouseListener(treeSelectionModel);
    groups.setSelectionModel(treeSelectionModel);
    groups.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

    applySubGroupsCheckBox = new JCheckBox(lex.getText("applyToSubObjects"));
    applySubGroupsCheckBox.setSelected(true);
    JPanel groupTreePanel = new JPanel(new BorderLayout(), false);
    groupTreePanel.add(new JScrollPane(groups), BorderLayout.CENTER);
    groupTreePanel.add(applySubGroupsCheckBox, BorderLayout.SOUTH);
    objectsPanel.add(groupTreePanel, Integer.toString(3));

    // The users card is shown first, matching the first combo entry.
    objectsLayout.show(objectsPanel, Integer.toString(0));
    rolodexPanel.add(objectsPanel, BorderLayout.CENTER);

    return rolodexPanel;
  }

  private JComponent buildAvailablePartitionsContents(Lexicon lex)
  {
    partitions = new PartitionList(this);
    partitions.addListSelectionListener(this);
    PartitionListSelectionModel mouseClickHandler = new PartitionListSelectionModel(this);
    partitions.addMouseListener(mouseClickHandler);
    partitions.setSelectionModel(mouseClickHandler);
    // Single selection suits the starting direction, where the partition is the source. The
    // direction button swaps this mode.
    partitions.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    partitions.setPopupHandler(new ListPopupHandler()
    { 
      public void openPopup(Object src, int index, int x, int y)
      {
        // No popup appears while setPartitionSelectionEnabled has disabled the list.
        if (partitions.isEnabled())
        {
          if (partitionPopup == null)
          {
            Lexicon lex = BEasApplet.lex;

            partitionPopup = new PartitionPopup(PartitionConfigPanel.this, lex);
          }

          boolean showDelete = false;

          int[] selectedIndices = partitions.getSelectedIndices();
          // Rename and Delete are offered only when the clicked row is the one selected row. For
          // example, with selection [2], a click on row 2 shows them and a click on row 4 does
          // not.
          if (selectedIndices != null && selectedIndices.length == 1 && selectedIndices[0] == index)
          {
            showDelete = true;
          }

          partitionPopup.show(partitions, showDelete, x, y);
        }  
      }
    });  
    partitions.addKeyListener(new PartitionConfigPanelPartitionKeyListener(this));

    return new JScrollPane(partitions);
  }

  private JComponent buildPartitionAssignmentEditorContent(Lexicon lex)
  {
    // The arrow in the label points toward the target side; the text is swapped on each toggle.
    directionButton = new JButton(lex.getText("objectsForPartition") + " -->");
    directionButton.addActionListener
    (
      new ActionListener() 
      {
        public void actionPerformed(ActionEvent e) 
        {
          // Set so that the clears below are not taken as user edits.
          loadingList = true;

          try
          {
            Lexicon lex = BEasApplet.lex;

            objectsForPartitionDirection = !objectsForPartitionDirection;

            // The target side takes multiple marks and the source side takes a single selection;
            // the modes are swapped to match the new direction.
            if (objectsForPartitionDirection)
            {
              directionButton.setText(lex.getText("objectsForPartition") + " -->");
              users.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
              rates.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
              sites.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
              groups.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
              partitions.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
            else
            {
              directionButton.setText("<-- " + lex.getText("partitionsForObject"));
              users.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
              rates.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
              sites.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
              groups.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
              partitions.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            }

            // Clearing every side drops the old source and its marks. Clearing the source list can
            // still run the load handlers, because those branches do not check loadingList.
            partitions.clearSelection();
            users.clearSelection();
            rates.clearSelection();
            sites.clearSelection();
            groups.clearSelection();
            partitions.repaint();
            users.repaint();
            rates.repaint();
            sites.repaint();
            groups.repaint();

            // Disabled after the clears because clearing the source can fire the handlers that
            // enable them. They come back once a new source is picked.
            selectAllPartitionsButton.setEnabled(false);
            deselectAllPartitionsButton.setEnabled(false);

            selectAllObjectsButton.setEnabled(false);
            deselectAllObjectsButton.setEnabled(false);

            revalidate();
          }
          finally
          {
            loadingList = false;
          }
        }
      }
    );

    return directionButton;
  }

  /**
   * Locks or unlocks the source side of the current direction: the partition list plus the combo,
   * or all object cards plus the combo. Apply and Discard are enabled exactly when the source is locked, so a
   * pending edit cannot be lost by picking another source.
   */
  public void setPartitionSelectionEnabled(boolean enabled)
  {
    // editingStarted and editingStopped go to the host only when the state changes, so repeated
    // locks from several marked rows send one event. easApplication must implement
    // EasEditorListener for these casts to succeed.
    if(enabled != lastChange) {
      EventObject ted = new EventObject(this);
      if(enabled) {
        ((EasEditorListener) easApplication).editingStopped(ted);
      } else {
        ((EasEditorListener) easApplication).editingStarted(ted);
      }
    }
    
    lastChange = enabled;

    // Only the source side is locked; the target stays enabled so marks can still be changed. The
    // combo is locked in both directions because changing it would switch the card under a pending
    // edit.
    if (objectsForPartitionDirection)
    {
      partitions.setEnabled(enabled);
      objectChoiceComboBox.setEnabled(enabled);
    }
    else
    {
      users.setEnabled(enabled);
      rates.setEnabled(enabled);
      sites.setEnabled(enabled);
      groups.setEnabled(enabled);
      objectChoiceComboBox.setEnabled(enabled);
    }

    // The direction cannot be toggled while an edit is pending, because toggling clears every
    // selection.
    directionButton.setEnabled(enabled);

    applyButton.setEnabled(!enabled);
    discardChangesButton.setEnabled(!enabled);
  }

  private boolean unsavedChangesExist()
  {
    // Apply is enabled only while edits are pending, so its state serves as the unsaved-changes
    // flag. Before the UI exists there is nothing to save.
    if (applyButton != null)
    {
      return applyButton.isEnabled();
    }
    return false;
  }

  private boolean applyChanges()
  {
    // Dispatches on direction. The result is true only when the store call reported success and
    // threw nothing.
    if (objectsForPartitionDirection)
    {
      return saveObjectsForPartition();
    }
    else
    {
      return savePartitionsForObject();
    }
  }

  private void discardChanges()
  {
    if (objectsForPartitionDirection)
    {
      loadObjectsForPartition();
    }
    else
    {
      loadPartitionsForObject();
    }
  }

  private boolean saveObjectsForPartition()
  {
    EasPartition partition = partitions.getSelectedPartition();

    // Nothing is saved when no partition is selected; Apply then keeps the source locked.
    if (partition == null)
    {
      return false;
    }

    Object[] objects = null;
    // The combo index decides which card's selection is stored and which cache slot is updated.
    // The numeric code passed to storeObjectsForPartition differs from the index: rates (index 1)
    // pass 4, sites pass 0 and groups pass 3.
    int objectType = objectChoiceComboBox.getSelectedIndex();

    try
    {
      boolean success = false;
      switch(objectType)
      {
        case 0:       // Users
          objects = users.getSelectedUsers();
          // Users go through their own store call, which takes their names as a String array.
          success = EasPartitionClient.storeUsersForPartition(easApplication.getSession(), partition, (String[])objects);
        break;
        case 1:       // Rates
          objects = PartitionConfigPanel.convertToEasProtectedArray(rates.getSelectedValues());
          success = EasPartitionClient.storeObjectsForPartition(easApplication.getSession(), partition, (EasProtected[])objects, 4);
        break;
        case 2:       // Sites
          objects = PartitionConfigPanel.convertToEasProtectedArray(sites.getSelectedUserObjects());
          success = EasPartitionClient.storeObjectsForPartition(easApplication.getSession(), partition, (EasProtected[])objects, 0);
        break;
        case 3:       // Static Groups
          objects = PartitionConfigPanel.convertToEasProtectedArray(groups.getSelectedUserObjects());
          success = EasPartitionClient.storeObjectsForPartition(easApplication.getSession(), partition, (EasProtected[])objects, 3);
        break;
      }
      
      // On success the saved array becomes the cached assignment for this partition. The reverse
      // cache for the same type is dropped, because any of its object-to-partitions entries may
      // now be stale. On failure neither cache changes.
      if (success)
      {
        if (partitionToObjectsCache[objectType] == null)
        {
          partitionToObjectsCache[objectType] = new Hashtable();
        }
        partitionToObjectsCache[objectType].put(partition, objects);
        objectToPartitionsCache[objectType] = null;
      }
      return success;
    }
    catch (Exception e)
    {
      // An exception is printed and reported as a failed save, which keeps the source locked.
      e.printStackTrace();
    }
    return false;
  }

  private boolean savePartitionsForObject()
  {
    // Reads the single selected source object from the current card. With no selection nothing is
    // saved and false is returned.
    int objectType = objectChoiceComboBox.getSelectedIndex();
    Object object = null;

    switch(objectType)
    {
      case 0:       // Users
        object = users.getSelectedValue();
      break;
      case 1:       // Rates
        object = rates.getSelectedValue();
      break;
      case 2:       // Sites
        object = sites.getSelectedUserObject();
      break;
      case 3:       // Static Groups
        object = groups.getSelectedUserObject();
      break;
    }

    if (object == null)
    {
      return false;
    }

    // The partitions currently marked in the list are sent as the object's partitions.
    EasPartition[] partitions = this.partitions.getSelectedPartitions();

    try
    {
      boolean success = false;
      // User entries are String names and use the String overload. Rate and tree entries use the
      // EasProtected overload, and any other value leaves success false.
      if (object instanceof String)
      {
        success = EasPartitionClient.storePartitions(easApplication.getSession(), (String)object, partitions);
      }
      else if (object instanceof EasProtected)
      {
        success = EasPartitionClient.storePartitions(easApplication.getSession(), (EasProtected)object, partitions);
      }
      
      // Mirrors saveObjectsForPartition: cache the saved partitions for this object and drop the
      // opposite-direction cache for this type.
      if (success)
      {
        if (objectToPartitionsCache[objectType] == null)
        {
          objectToPartitionsCache[objectType] = new Hashtable();
        }
        objectToPartitionsCache[objectType].put(object, partitions);
        partitionToObjectsCache[objectType] = null;
      }
      return success;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Marks the objects assigned to the selected partition on the current card. It reads the cache
   * first, fetches from the server on a miss and stores the result.
   */
  private void loadObjectsForPartition()
  {
    loadingList = true;

    try
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      EasPartition partition = partitions.getSelectedPartition();
      Object[] objects = null;
      int objectType = objectChoiceComboBox.getSelectedIndex();
      if (partition != null)
      {
        try
        {
          // A missing table is created here so that the fetched result below can be stored in it.
          if (partitionToObjectsCache[objectType] != null)
          {
            objects = (Object[])partitionToObjectsCache[objectType].get(partition);
          }
          else
          {
            partitionToObjectsCache[objectType] = new Hashtable();
          }

          if (objects == null)
          {
            switch(objectType)
            {
              case 0:       // Users
                objects = EasPartitionClient.retrieveUsersForPartition(easApplication.getSession(), partition);
                // A null reply becomes an empty array so that it is cached and the server is not
                // asked again for this partition.
                if (objects == null)
                {
                  objects = new String[0];
                }
              break;
              case 1:       // Rates
                objects = EasPartitionClient.retrieveObjectsForPartition(easApplication.getSession(), partition, 4);
                if (objects == null)
                {
                  objects = new EasProtected[0];
                }
              break;
              case 2:       // Sites
                // The sites card holds three kinds of node, so three retrievals are merged into
                // one array: sites first, then meters, then data points. For example, 2 sites, 3
                // meters and a null data-point reply give totalCount 5, with sites in slots 0 and
                // 1 and meters in slots 2 to 4.
                EasProtected[] sites = EasPartitionClient.retrieveObjectsForPartition(easApplication.getSession(), partition, 0);
                EasProtected[] meters = EasPartitionClient.retrieveObjectsForPartition(easApplication.getSession(), partition, 1);
                EasProtected[] dataPoints = EasPartitionClient.retrieveObjectsForPartition(easApplication.getSession(), partition, 2);

                // Null replies count as zero, so the merged array is never null and is cached like
                // the others.
                int totalCount = 0;
                if (sites != null)
                {
                  totalCount += sites.length;
                }
                if (meters != null)
                {
                  totalCount += meters.length;
                }
                if (dataPoints != null)
                {
                  totalCount += dataPoints.length;
                }

                objects = new EasProtected[totalCount];

                int currentCount = 0;
                if (sites != null)
                {
                  for (int i = 0; i < sites.length; i++)
                  {
                    objects[currentCount] = sites[i];
                    currentCount++;
                  }
                }
  
                if (meters != null)
                {
                  for (int i = 0; i < meters.length; i++)
                  {
                    objects[currentCount] = meters[i];
                    currentCount++;
                  }
                }

                if (dataPoints != null)
                {
                  for (int i = 0; i < dataPoints.length; i++)
                  {
                    objects[currentCount] = dataPoints[i];
                    currentCount++;
                  }
                }
              break;
              case 3:       // Static Groups
                objects = EasPartitionClient.retrieveObjectsForPartition(easApplication.getSession(), partition, 3);
                if (objects == null)
                {
                  objects = new EasProtected[0];
                }
              break;
            }

            // Guards against an index outside 0 to 3, which leaves objects null and skips caching.
            if (objects != null)
            {
              partitionToObjectsCache[objectType].put(partition, objects);
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          // The stored assignment is unknown, so the partition is deselected and nothing can be
          // marked against it.
          partitions.clearSelection();
          // Clearing the partition selection fires valueChanged, which runs this method again with
          // no partition and empties the card. Returning skips the card update below, and finally
          // still restores the flag and cursor.
          return;
        }
      }

      // Runs even when no partition is selected. In that case objects is null
      // and the card is given a null selection.
      switch (objectType)
      {
        case 0:       // Users
          // setSelectedValues replaces the card's selection with the loaded set. loadingList keeps
          // the resulting selection events from counting as edits.
          users.setSelectedValues(objects);
          users.revalidate();
        break;
        case 1:       // Rates
          rates.setSelectedValues(objects);
          rates.revalidate();
        break;
        case 2:       // Sites
          sites.setSelectedUserObjects(objects);
          sites.revalidate();
        break;
        case 3:       // Static Groups
          groups.setSelectedUserObjects(objects);
          groups.revalidate();
        break;
      }
    }
    finally
    {
      loadingList = false;
      setCursor(Cursor.getDefaultCursor());
    }
  }

  /**
   * Reverse of loadObjectsForPartition: reads the single selected object on the current card and
   * marks its partitions in the partition list.
   */
  private void loadPartitionsForObject()
  {
    loadingList = true;

    try
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      int objectType = objectChoiceComboBox.getSelectedIndex();
      Object object = null;
      switch (objectType)
      {
        case 0:       // Users
          object = users.getSelectedValue();
        break;
        case 1:       // Rates
          object = rates.getSelectedValue();
        break;
        case 2:       // Sites
          object = sites.getSelectedUserObject();
        break;
        case 3:       // Static Groups
          object = groups.getSelectedUserObject();
        break;
      }

      // Stays null when no object is selected or the lookup throws; the partition list is then
      // given null.
      EasPartition[] easPartitions = null;
      if (object != null)
      {
        try
        {
          if(objectToPartitionsCache[objectType] != null)
          {
            easPartitions = (EasPartition[])objectToPartitionsCache[objectType].get(object);
          }
          else
          {
            objectToPartitionsCache[objectType] = new Hashtable();
          }

          if (easPartitions == null)
          {
            if (object instanceof String)
            {
              easPartitions = EasPartitionClient.retrievePartitions(easApplication.getSession(), (String)object);
            }
            else if (object instanceof EasProtected)
            {
              easPartitions = EasPartitionClient.retrievePartitions(easApplication.getSession(), (EasProtected)object);
            }
            // A null reply is cached as an empty array so the object is not fetched again.
            if (easPartitions == null)
            {
              easPartitions = new EasPartition[0];
            }
            objectToPartitionsCache[objectType].put(object, easPartitions);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      partitions.setSelectedValues(easPartitions);
      partitions.revalidate();
    }
    finally
    {
      loadingList = false;
      setCursor(Cursor.getDefaultCursor());
    }
  }

  /**
   * null returns null. Each element is cast, so a non-EasProtected element throws
   * ClassCastException; the save methods catch it and report a failed save.
   */
  private static EasProtected[] convertToEasProtectedArray(Object[] objectArray)
  {
    if (objectArray == null)
    {
      return null;
    }

    int arrayLength = objectArray.length;
    EasProtected[] easProtectedArray = new EasProtected[arrayLength];

    for (int i = 0; i < arrayLength; i++)
    {
      easProtectedArray[i] = (EasProtected)objectArray[i];
    }
    return easProtectedArray;
  }

  //  ActionListener interface support ////////////////////////////

  /**
   * Implemented for ActionListener. This is the method called when the user
   * does something that triggers an action event such as a button push.
   * It switches over the sources and performs the appropriate actions.
   *
   * @param e  The triggering event.
   */
  public void actionPerformed(ActionEvent e)
  {
    // Only buttons are handled here. The toolbar buttons register this panel, while the other
    // buttons use their own anonymous listeners.
    Object c = e.getSource();
    
    if (c instanceof JButton) 
    {
      buttonPressed((JButton) c);
    } 
  }

  /**
   * Handles the case when the user pushed a button.
   *
   * @param button  The button pushed.
   */
  private void buttonPressed(JButton button) 
  {
    if (button == refreshButton) 
    {
      // Unlocks first, which drops any pending marks without saving. Then both caches are emptied
      // for every type so that initApplication reloads everything from the server.
      setPartitionSelectionEnabled(true);
      for (int i = 0; i < partitionToObjectsCache.length; i++)
      {
        partitionToObjectsCache[i] = null;
        objectToPartitionsCache[i] = null;
      }
      initApplication(true);
    } 
    else if (button == newButton) 
    {
      createPartition();
    } 
    else if (button == deleteButton) 
    {
      int[] selectedIndices = partitions.getSelectedIndices();
      // Delete needs exactly one selected partition; in the partitions-for-object direction
      // several may be selected.
      if (selectedIndices != null && selectedIndices.length == 1)
      {
        deletePartition();
      }
    } 
  }

  //  ListSelectionListener interface support ////////////////////

  public void valueChanged(ListSelectionEvent e) 
  {
    // Adjusting events are skipped so that one gesture triggers at most one load.
    if(e.getValueIsAdjusting())
      return;
    
    // Call this whenever the selection changes in the list of objects or partitions.
    
    Object B = e.getSource();

    // Source branch: picking a user in the partitions-for-object direction loads its partitions.
    // The partition Select All and Deselect All buttons are enabled even if the load fails.
    if(B == users && !objectsForPartitionDirection)
    {
      if (users == null)
      { 
        return;
      }

      try
      {
        loadPartitionsForObject();
      }
      finally
      {
        selectAllPartitionsButton.setEnabled(true);
        deselectAllPartitionsButton.setEnabled(true);
      }
    }
    else if (B == partitions && objectsForPartitionDirection)
    {
      if (partitions == null)
      {
        return;
      }

      try
      {
        loadObjectsForPartition();
      }
      finally
      {
        selectAllObjectsButton.setEnabled(true);
        deselectAllObjectsButton.setEnabled(true);
      }
    }
    else if (!loadingList && (B == users || B == partitions))
    {
      setPartitionSelectionEnabled(false);
    }
  }

  //  RateListParentPanel interface support ////////////////////////
  public void setRateEditorValue(Rate rate)
  {
    // Rates as the source: load the selected rate's partitions. Rates as the target: a change is a
    // pending edit unless this panel is loading.
    if (!objectsForPartitionDirection)
    {
      if (rates == null)
      {
        return;
      }

      try
      {
        loadPartitionsForObject();
      }
      finally
      {
        selectAllPartitionsButton.setEnabled(true);
        deselectAllPartitionsButton.setEnabled(true);
      }
    }
    else if (!loadingList)
    {
      setPartitionSelectionEnabled(false);
    }
  }

  //  TreeSelectionListener interface support /////////////////////

  public void valueChanged(TreeSelectionEvent e) 
  {
    // Call this whenever the selection changes in the site or group tree.
    
    Object B = e.getSource();

    // Same source and target split as the list handler, for the sites and groups trees. Tree
    // events have no adjusting flag, so every event is handled.
    if((B == sites || B == groups) && !objectsForPartitionDirection)
    {
      try
      {
        loadPartitionsForObject();
      }
      finally
      {
        selectAllPartitionsButton.setEnabled(true);
        deselectAllPartitionsButton.setEnabled(true);
      }
    }
    else if (!loadingList && (B == sites || B == groups))
    {
      setPartitionSelectionEnabled(false);
    }

  }  //  TreeSelectionListener

  // TreeModelListener implementation
  public void treeNodesChanged(TreeModelEvent e)
  {
    // These callbacks only print the event; they do not update the panel or the caches.
    System.out.println("Got to treeNodesChanged: " + e);
  }

  public void treeNodesInserted(TreeModelEvent e)
  {
    System.out.println("Got to treeNodesInserted: " + e);
  }

  public void treeNodesRemoved(TreeModelEvent e)
  {
    System.out.println("Got to treeNodesRemoved: " + e);
  }

  public void treeStructureChanged(TreeModelEvent e)
  {
    System.out.println("Got to treeStructureChanged: " + e);
  }

  public EasSession getSession()
  {
    return easApplication.getSession();
  }

  public EasApplication getEasApplication()
  {
    return easApplication;
  }

  public void stopApplication()
  {
    // Yes saves through the current direction. No and Cancel both return without saving, and the
    // result of the save is not checked.
    if (unsavedChangesExist())
    {
      Lexicon lex = BEasApplet.lex;

      if(JOptionPane.showConfirmDialog
      (
        null, 
        lex.getText("saveChangesTo") + " " + lex.getText("partitioning") + "?", 
        lex.getText("saveChanges") + "?", 
        JOptionPane.YES_NO_CANCEL_OPTION 
      ) == JOptionPane.YES_OPTION)
      {
        applyChanges();
      }
    }
  }

  // Called when partition 'New Partition' option is selected
  final void createPartition()
  {
    // Set so that list updates caused by adding the partition are not taken as edits.
    loadingList = true;
    try
    {
      Lexicon lex = BEasApplet.lex;

      // A null result means the dialog produced no name, and nothing is saved.
      String newPartitionReturn = NewPartitionDialog.getNewPartition(easApplication.getSession(), this, lex);
      if (newPartitionReturn != null)
      {
        partitions.savePartition(newPartitionReturn);
      }
    }
    finally
    {
      loadingList = false;
    }
  }

  // Called when partition 'Delete Partition' option is selected
  final void deletePartition()
  {
    loadingList = true;
    try
    {
      EasPartition selectedPartition = partitions.getSelectedPartition();

      // With no selection there is nothing to delete; finally still resets the flag.
      if (selectedPartition == null)
      {
        return;
      }

      Lexicon lex = BEasApplet.lex;

      // The confirmation message quotes the partition's name.
      if(JOptionPane.showConfirmDialog(
        this, 
        lex.getText("deleteWarning")+"\n\"" + 
        selectedPartition.getName() + "\"?", 
        lex.getText("confirmDelete"), 
        JOptionPane.YES_NO_OPTION)
        == JOptionPane.YES_OPTION)
      {
        partitions.deletePartition(selectedPartition);
      }
    }
    finally
    {
      loadingList = false;
    }
  }

  // Called when partition 'Rename Partition' option is selected
  private void renamePartition()
  {
    loadingList = true;
    try
    {
      EasPartition selectedPartition = partitions.getSelectedPartition();

      if (selectedPartition != null)
      {
        Lexicon lex = BEasApplet.lex;

        // The new-partition dialog is reused with a rename title and the current name as its
        // starting value.
        String newPartitionReturn = NewPartitionDialog.getNewPartition(easApplication.getSession(), this, lex, lex.getText("renamePartition"), selectedPartition.getName());

        if (newPartitionReturn != null)
        {
          partitions.renamePartition(selectedPartition, newPartitionReturn);
        }
      }
    }
    finally
    {
      loadingList = false;
    }
  }

  private void selectAllPartitions()
  {
    // In the partitions-for-object direction this passes through PartitionListSelectionModel, so
    // marks are added only when an object is selected on the current card.
    partitions.selectAll();
  }

  private void deselectAllPartitions()
  {
    partitions.clearSelection();
  }

  private void selectAllObjects()
  {
    switch (objectChoiceComboBox.getSelectedIndex())
    {
      case 0:       // Users
        users.selectAll();
      break;
      case 1:       // Rates
        rates.selectAll();
      break;
      case 2:       // Sites
        // Tree rows cover only the nodes currently visible, so children of collapsed nodes are not
        // selected. The call goes through ObjectTreeSelectionModel.addSelectionPaths, so nothing
        // is added while no partition is selected.
        sites.addSelectionInterval(0, sites.getRowCount());
      break;
      case 3:       // Static Groups
        groups.addSelectionInterval(0, groups.getRowCount());
      break;
    }
  }

  private void deselectAllObjects()
  {
    switch (objectChoiceComboBox.getSelectedIndex())
    {
      case 0:       // Users
        users.clearSelection();
      break;
      case 1:       // Rates
        rates.clearSelection();
      break;
      case 2:       // Sites
        sites.clearSelection();
      break;
      case 3:       // Static Groups
        groups.clearSelection();
      break;
    }
  }

  public void refreshRates()
  {
    // Reloads the rates list under loadingList so that its selection changes are not taken as
    // edits.
    loadingList = true;
    try
    {
      if (rates != null)
      {
        rates.refreshData(true);
      }
      System.out.println("FIXX - Need to refresh sites/groups also!");
    }
    finally
    {
      loadingList = false;
    }
  }

  /**
   * Converts a missing class into NoClassDefFoundError, an unchecked error, so the lazy field
   * initialisers can call it inline.
   */
  static Class classForName(String className)
  {
    try 
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Wraps a tree's original selection model. Reads and removals pass straight through. In the
   * objects-for-partition direction, additions need a selected partition and single-path sets
   * toggle the path. As a mouse listener it records whether a button is held.
   */
  private class ObjectTreeSelectionModel implements TreeSelectionModel, MouseListener
  {
    private boolean mouseDown = false;
    private TreeSelectionModel defaultModel;

    public ObjectTreeSelectionModel(TreeSelectionModel defaultModel)
    {
      this.defaultModel = defaultModel;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
      defaultModel.addPropertyChangeListener(listener);
    }

    public void addSelectionPath(TreePath path)
    {
      // Marks on the target tree are refused while no partition is selected, since Apply would
      // have no partition to save them to.
      if (objectsForPartitionDirection)
      {
        int[] selectedIndices = partitions.getSelectedIndices();
        if (selectedIndices != null && selectedIndices.length > 0)
        {
          defaultModel.addSelectionPath(path);
        }
      }
      else
      {
        defaultModel.addSelectionPath(path);
      }
    }

    public void addSelectionPaths(TreePath[] paths)
    {
      if (objectsForPartitionDirection)
      {
        int[] selectedIndices = partitions.getSelectedIndices();
        if (selectedIndices != null && selectedIndices.length > 0)
        {
          defaultModel.addSelectionPaths(paths);
        }
      }
      else
      {
        defaultModel.addSelectionPaths(paths);
      }
    }

    public void addTreeSelectionListener(TreeSelectionListener listener)
    {
      defaultModel.addTreeSelectionListener(listener);
    }

    public void clearSelection()
    {
      defaultModel.clearSelection();
    }

    public TreePath getLeadSelectionPath()
    {
      return defaultModel.getLeadSelectionPath();
    }

    public int getLeadSelectionRow()
    {
      return defaultModel.getLeadSelectionRow();
    }

    public int getMaxSelectionRow()
    {
      return defaultModel.getMaxSelectionRow();
    }

    public int getMinSelectionRow()
    {
      return defaultModel.getMinSelectionRow();
    }

    public RowMapper getRowMapper()
    {
      return defaultModel.getRowMapper();
    }

    public int getSelectionCount()
    {
      return defaultModel.getSelectionCount();
    }

    public int getSelectionMode()
    {
      return defaultModel.getSelectionMode();
    }

    public TreePath getSelectionPath()
    {
      return defaultModel.getSelectionPath();
    }

    public TreePath[] getSelectionPaths()
    {
      return defaultModel.getSelectionPaths();
    }

    public int[] getSelectionRows()
    {
      return defaultModel.getSelectionRows();
    }

    public boolean isPathSelected(TreePath path)
    {
      return defaultModel.isPathSelected(path);
    }

    public boolean isRowSelected(int i)
    {
      return defaultModel.isRowSelected(i);
    }

    public boolean isSelectionEmpty()
    {
      return defaultModel.isSelectionEmpty();
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
      defaultModel.removePropertyChangeListener(listener);
    }

    public void removeSelectionPath(TreePath path)
    {
      defaultModel.removeSelectionPath(path);
    }

    public void removeSelectionPaths(TreePath[] paths)
    {
      defaultModel.removeSelectionPaths(paths);
    }

    public void removeTreeSelectionListener(TreeSelectionListener listener)
    {
      defaultModel.removeTreeSelectionListener(listener);
    }

    public void resetRowSelection()
    {
      defaultModel.resetRowSelection();
    }

    public void setRowMapper(RowMapper newMapper)
    {
      defaultModel.setRowMapper(newMapper);
    }

    public void setSelectionMode(int mode)
    {
      defaultModel.setSelectionMode(mode);
    }

    public void setSelectionPath(TreePath path)
    {
      // Toggles instead of replacing: setting a marked path unmarks it, setting an unmarked path
      // adds it, and other marks stay. Requests that arrive while a button is held are ignored.
      if (objectsForPartitionDirection)
      {
        if (mouseDown)
        {
          return;
        }

        if (isPathSelected(path))
        {
          removeSelectionPath(path);
        }
        else
        {
          addSelectionPath(path);
        }
      }
      else
      {
        defaultModel.setSelectionPath(path);
      }
    }

    public void setSelectionPaths(TreePath[] paths)
    {
      // Each path is toggled on its own, so a multi-path set flips every listed path instead of
      // replacing the selection. A null array, or the partitions-for-object direction, goes
      // straight to the wrapped model.
      if (paths != null && objectsForPartitionDirection)
      {
        for (int i = 0; i < paths.length; i++)
        {
          setSelectionPath(paths[i]);
        }
      }
      else
      {
        defaultModel.setSelectionPaths(paths);
      }
    }

    public void mousePressed(MouseEvent e) 
    { 
      mouseDown = true; 
    }
    
    public void mouseReleased(MouseEvent e) 
    { 
      mouseDown = false; 
    }
    
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    /**
     * Leaving the component also clears the flag, so a release outside the tree cannot leave later
     * selections ignored.
     */
    public void mouseExited(MouseEvent e) { mouseDown = false; }
    public void mouseMoved(MouseEvent e) {}
  }

  /**
   * List counterpart of ObjectTreeSelectionModel for the users and rates cards. In the
   * objects-for-partition direction it toggles single rows, ignores requests while a button is
   * held and refuses additions without a selected partition. In the other direction it behaves as
   * DefaultListSelectionModel.
   */
  private static class ObjectListSelectionModel extends DefaultListSelectionModel implements MouseListener
  {
    private final PartitionConfigPanel owner;
    private boolean mouseDown;
    
    public ObjectListSelectionModel(PartitionConfigPanel owner)
    {
      super();
      this.owner = owner;
      this.mouseDown = false;
    }
    
    public void addSelectionInterval(int index0, int index1)
    {
      if (owner.objectsForPartitionDirection)
      {
        // Reads the partition list's selection through the owner, so the order of building the
        // partition and object sides does not matter at run time.
        int[] selectedIndices = owner.partitions.getSelectedIndices();
        if (selectedIndices != null && selectedIndices.length > 0)
        {
          super.addSelectionInterval(index0, index1);
        }
      }
      else
      {
        super.addSelectionInterval(index0, index1);
      }
    }
       
    public void setSelectionInterval(int index0, int index1)
    {
      if (owner.objectsForPartitionDirection)
      {
        if (mouseDown)
        {
          return;
        }
        
        // Example: with row 3 selected, setSelectionInterval(3, 3) removes it, while
        // setSelectionInterval(2, 5) adds rows 2 to 5 and keeps the other marks.
        if (index0 == index1 && isSelectedIndex(index0))
        {
          removeSelectionInterval(index0, index0);
        }
        else
        {
          addSelectionInterval(index0, index1);
        }
      }
      else
      {
        super.setSelectionInterval(index0, index1);
      }
    }
    
    /**
     * Anchor and lead are left unchanged while this list is the target.
     */
    public void setAnchorSelectionIndex(int anchorIndex)
    {
      if (!owner.objectsForPartitionDirection)
      {
        super.setAnchorSelectionIndex(anchorIndex);
      }
    }
    
    public void setLeadSelectionIndex(int leadIndex)
    {
      if (!owner.objectsForPartitionDirection)
      { 
        super.setLeadSelectionIndex(leadIndex);
      }
    }
    
    public void mousePressed(MouseEvent e) 
    { 
      mouseDown = true; 
    }
    
    public void mouseReleased(MouseEvent e) 
    { 
      mouseDown = false; 
    }
    
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) { mouseDown = false; }
    public void mouseMoved(MouseEvent e) {}
  }

  /**
   * Mirror image of ObjectListSelectionModel for the partition list: plain selection while
   * partitions are the source, toggled marks while they are the target.
   */
  private static class PartitionListSelectionModel extends DefaultListSelectionModel implements MouseListener
  {
    private final PartitionConfigPanel owner;
    private boolean mouseDown;
    
    public PartitionListSelectionModel(PartitionConfigPanel owner)
    {
      super();
      this.owner = owner;
      this.mouseDown = false;
    }
    
    public void addSelectionInterval(int index0, int index1)
    {
      if (owner.objectsForPartitionDirection)
      {
        super.addSelectionInterval(index0, index1);
      }
      else
      {
        int[] selectedIndices = null;
        // A mark is accepted only when the current card has a selection. The tree cards report
        // theirs as row numbers.
        switch (owner.objectChoiceComboBox.getSelectedIndex())
        {
          case 0:       // Users
            selectedIndices = owner.users.getSelectedIndices();
          break;
          case 1:       // Rates
            selectedIndices = owner.rates.getSelectedIndices();
          break;
          case 2:       // Sites
            selectedIndices = owner.sites.getSelectionRows();
          break;
          case 3:       // Static Groups
            selectedIndices = owner.groups.getSelectionRows();
          break;
        }
        if (selectedIndices != null && selectedIndices.length > 0)
        {
          super.addSelectionInterval(index0, index1);
        }
      }
    }
       
    public void setSelectionInterval(int index0, int index1)
    {
      if (owner.objectsForPartitionDirection)
      {
        super.setSelectionInterval(index0, index1);
      }
      else
      {
        if (mouseDown)
        {
          return;
        }
        
        // Same toggle rule as on the object side: a single already-marked row is unmarked, and
        // anything else is added to the marks.
        if (index0 == index1 && isSelectedIndex(index0))
        {
          removeSelectionInterval(index0, index0);
        }
        else
        {
          addSelectionInterval(index0, index1);
        }
      }
    }
    
    /**
     * As on the object side, anchor and lead are left unchanged while this list is the target.
     */
    public void setAnchorSelectionIndex(int anchorIndex)
    {
      if (owner.objectsForPartitionDirection)
      {
        super.setAnchorSelectionIndex(anchorIndex);
      }
    }
    
    public void setLeadSelectionIndex(int leadIndex)
    {
      if (owner.objectsForPartitionDirection)
      { 
        super.setLeadSelectionIndex(leadIndex);
      }
    }
    
    public void mousePressed(MouseEvent e) 
    { 
      mouseDown = true; 
    }
    
    public void mouseReleased(MouseEvent e) 
    { 
      mouseDown = false; 
    }
    
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) { mouseDown = false; }
    public void mouseMoved(MouseEvent e) {}
  }

  /**
   * Context menu for the partition list. Its items are inserted or removed on each show so that
   * only the allowed ones appear, in the order New, Rename, Delete.
   */
  private static class PartitionPopup extends EasPopupMenu
  {
    private EasPopupMenu.EasPopupMenuItem deleteItem = null;
    private boolean deleteItemShowing = false;

    private EasPopupMenu.EasPopupMenuItem addItem = null;
    private boolean addItemShowing = false;

    private EasPopupMenu.EasPopupMenuItem renameItem = null;
    private boolean renameItemShowing = false;

    private Lexicon lex;
    private final PartitionConfigPanel owner;

    public PartitionPopup(PartitionConfigPanel owner, Lexicon lex)
    {
      super();
      this.owner = owner;

      this.lex = lex;

      addItem = new EasPopupMenu.EasPopupMenuItem(lex.getText("newPartition"), 0, null);
      renameItem = new EasPopupMenu.EasPopupMenuItem(lex.getText("renamePartition"), 1, null);
      deleteItem = new EasPopupMenu.EasPopupMenuItem(lex.getText("deletePartition"), 2, null);
    }

    /**
     * Command ids are the ones given to the items: 0 New, 1 Rename, 2 Delete. Any other id throws
     * IllegalArgumentException.
     */
    protected void processCommand(int cmd, Object arg)
    {
      switch(cmd) 
      {
        case 0 :      // New partition
          owner.createPartition();
          return;
        case 1 :      // Rename partition
          owner.renamePartition();
          return;
        case 2 :      // Delete partition
          owner.deletePartition();
          return;
        default :
          throw new IllegalArgumentException();
      } // switch
    }

    /**
     * Insert positions are worked out from which items are already present, so the order stays
     * New, Rename, Delete. Example: a first call with allowDelete false gives [New]; a later call
     * with true inserts Rename at 1 and Delete at 2; a call with false again removes both.
     */
    public void show(Component component, boolean allowDelete, int x, int y)
    {
      // Will always show in case user chooses "New Partition" menu item
      boolean showAdd = true;

      if (showAdd && !addItemShowing)
      {
        addItem.addActionListener(this);
        insert(addItem, 0);
        revalidate();
        addItemShowing = true;
      }
      else if (addItemShowing && !showAdd)
      {
        remove(addItem);
        revalidate();
        addItemShowing = false;
      }

      // Rename uses the same condition as Delete, so both need the clicked row to be the single
      // selected row.
      if (allowDelete && !renameItemShowing)
      {
        renameItem.addActionListener(this);
        if (addItemShowing)
        {
          insert(renameItem, 1);
        }
        else
        {
          insert(renameItem, 0);
        }
        revalidate(); 
        renameItemShowing = true;
      }
      else if (renameItemShowing && !allowDelete) 
      {
        remove(renameItem);
        revalidate(); 
        renameItemShowing = false;
      }

      if (allowDelete && !deleteItemShowing)
      {
        deleteItem.addActionListener(this);
        // With New and Rename both present, Delete goes third; with neither present it goes first;
        // otherwise it goes second.
        if (renameItemShowing && addItemShowing)
        {
          insert(deleteItem, 2);
        }
        else if (!renameItemShowing && !addItemShowing)
        {
          insert(deleteItem, 0);
        }
        else
        {
          insert(deleteItem, 1);
        }
        revalidate(); 
        deleteItemShowing = true;
      }
      else if (deleteItemShowing && !allowDelete) 
      {
        remove(deleteItem);
        revalidate(); 
        deleteItemShowing = false;
      }

      // The menu opens only when at least one item is present.
      if (addItemShowing || deleteItemShowing || renameItemShowing)
      {
        super.show(component, x, y);
      }
    }
  }
}
