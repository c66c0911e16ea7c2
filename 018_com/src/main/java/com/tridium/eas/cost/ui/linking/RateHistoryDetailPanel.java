/*
 * Edits one rate history at a time: a rate link list with attach and detach buttons sits at the
 * top of a split pane, a link detail editor sits below it, and apply and discard buttons sit at
 * the bottom. setRateHistoryEditorValue loads a history into the list while change notifications
 * are muted. Later edits go through handleRateChange, which marks changes as unsaved and locks
 * meter selection in the parent application. Applying saves through the parent and unlocks meter
 * selection only on success, while discarding unlocks it and reloads. Attach and paste are
 * delegated to the parent, detach edits the history directly, and init must supply the session
 * before the list and its popup become active.
 */
package com.tridium.eas.cost.ui.linking;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.ListPopupHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

/**
 *
 * The rate history panel that adds, removes, and displays rates in the rate history.
 * 
 */
public class RateHistoryDetailPanel extends JPanel
{  
  private EasSession session = null;
  private ResourceManager resourceManager = null;
  private AttachARateApplication parentApplication = null;

  protected Lexicon lex;

  private JButton attachButton = null;
  private JButton detachButton = null;
  private JButton applyButton = null;
  private JButton discardChangesButton = null;
  private RateLinkList rateLinks = null;
  private RateLinkDetailPanel rateLinkDetails = null;

  /**
   * True while the panel itself is filling in values (during construction and while a history is
   * loaded), so handleRateChange ignores those changes instead of marking them unsaved.
   */
  private boolean initializingRateValues;
  private RateHistory currentSelectedRateHistory = null;
  /**
   * Created on the first popup request and reused after that.
   */
  private RateLinkPopup rateLinkPopup = null;
  private JSplitPane upperPane = null;


  protected RateHistoryDetailPanel(ResourceManager rm,
                                   AttachARateApplication parentApplication, 
                                   Lexicon lex) 
  {
    this.lex = lex;
    this.resourceManager = rm;
    this.parentApplication = parentApplication;
    initializingRateValues = true;

    this.setLayout(new BorderLayout());
    JPanel mainPanel = new JPanel(new BorderLayout(), false);
    this.add(mainPanel, BorderLayout.CENTER);

    upperPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    upperPane.setDividerSize(4);

    // Rate link list with the attach/detach buttons, in the top of the split pane.
    JPanel leftPanel = new JPanel(new GridBagLayout(), false);
    // The list sits in column 0, spanning rows 1 to 4, and takes all the extra space. Column 1
    // stacks a spacer, attach, detach and a second spacer, and the two spacers each take weighty
    // 50, which keeps the buttons vertically centred.
    GridBagConstraints mainGBC = new GridBagConstraints();
    mainGBC.insets = new Insets(3, 0, 0, 0);
    mainGBC.gridx = 0;
    mainGBC.gridy = 1;
    mainGBC.weightx = 100;
    mainGBC.weighty = 100;
    mainGBC.gridwidth = 1;
    mainGBC.fill = GridBagConstraints.BOTH;
    mainGBC.anchor = GridBagConstraints.CENTER;
    mainGBC.gridheight = 4;
    leftPanel.add(buildRateLinksPanel(), mainGBC);

    mainGBC.gridx = 1;
    mainGBC.weightx = 0;
    mainGBC.fill = GridBagConstraints.HORIZONTAL;
    mainGBC.gridheight = 1;
    mainGBC.weighty = 50;
    leftPanel.add(new JLabel(""), mainGBC);

    mainGBC.gridy = 2;
    mainGBC.weighty = 0;
    attachButton = new JButton("<< " + lex.getText("attachRate"));
    // Attach and detach stay disabled until a non-null history is set.
    attachButton.setEnabled(false);
    attachButton.addActionListener
    (
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          addRateLink();
        }
      }
    );

    leftPanel.add(attachButton, mainGBC);
    mainGBC.gridy = 3;
    detachButton = new JButton(lex.getText("detachRate") +" >>");
    detachButton.setEnabled(false);
    detachButton.addActionListener
    (
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          deleteRateLink();
        }
      }
    );

    leftPanel.add(detachButton, mainGBC);
    mainGBC.gridy = 4;
    mainGBC.weighty = 50;
    leftPanel.add(new JLabel(""), mainGBC);
    upperPane.setTopComponent(leftPanel);
    
    upperPane.setBottomComponent(buildRateLinkEditorPanel());

    mainPanel.add(new JScrollPane(upperPane), BorderLayout.CENTER);

    JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
    applyButton = new JButton(lex.getText("applyChanges"));
    applyButton.setEnabled(false);
    applyButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent ae)
        {
          // The buttons are cleared only when the save succeeds, so after a failed save both stay
          // enabled and the user can retry or discard.
          if (applyChanges())
          {
            discardChangesButton.setEnabled(false);
            applyButton.setEnabled(false);
          }
        }
      }
    );

    navPanel.add(applyButton);
    discardChangesButton = new JButton(lex.getText("discardChanges"));
    discardChangesButton.setEnabled(false);
    discardChangesButton.addActionListener
    (
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          applyButton.setEnabled(false);
          discardChangesButton.setEnabled(false);
          discardChanges();
        }
      }
    );

    navPanel.add(discardChangesButton);
    mainPanel.add(navPanel, BorderLayout.SOUTH);
    // Construction is done, so from here on, changes reported to handleRateChange count as user
    // edits.
    initializingRateValues = false;
  }

  /**
   * Create rate link list panel.
   */
  protected JComponent buildRateLinksPanel() {
    rateLinks = new RateLinkList(getResourceManager());
    // Single selection matters because deleteRateLink acts only on getSelectedValue.
    rateLinks.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    rateLinks.setPopupHandler(new ListPopupHandler() {
        public void openPopup(Object obj, int mouseIndex, int popupX, int popupY) {        
          // The popup stays closed until init has enabled the list. The mouseIndex >= 0 test is
          // passed as the flag that decides whether the detach item is offered.
          if (rateLinks.isEnabled()) {
            if (rateLinkPopup == null)
              rateLinkPopup = new RateLinkPopup(RateHistoryDetailPanel.this, lex);
            rateLinkPopup.show(rateLinks, mouseIndex >= 0, popupX, popupY);
          }
        }
    });

    rateLinks.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent ke) {
        // Delete or Backspace detaches the selected link. Ctrl+V pastes only when the shared
        // static clipboard holds a Rate, and the instanceof test is already false for null.
        if (ke.getKeyCode() == KeyEvent.VK_DELETE ||
            ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
          deleteRateLink();
        }
        else if (ke.getKeyCode() == KeyEvent.VK_V && ke.isControlDown())
          if (AttachARateApplication.clipboard != null && 
              AttachARateApplication.clipboard instanceof Rate) {
            pasteRateLink();            
          }
      }
    });

    JPanel linkPanel = new JPanel(new BorderLayout(), false);
    linkPanel.setBorder(BorderFactory.createTitledBorder(lex.getText
                                                         ("rateHistory")));
    linkPanel.add(new JScrollPane(rateLinks), BorderLayout.CENTER);

    return linkPanel;
  }


  protected JComponent buildRateLinkEditorPanel() {
    rateLinkDetails = new RateLinkDetailPanel(this, lex);
    // This must run after buildRateLinksPanel has created rateLinks, which the constructor does by
    // calling that method first.
    rateLinks.setRateLinkEditor(rateLinkDetails);
    return rateLinkDetails;
  }


  /**
   * Set the rate history to edit.
   *
   * @param history rate history, or null to disable attaching and detaching
   */
  public void setRateHistoryEditorValue(RateHistory history) {
    // A null history disables both attach and detach, and any non-null history enables both, even
    // an empty one.
    if (history == null)
    {
      attachButton.setEnabled(false);
      detachButton.setEnabled(false);
    }
    else
    {
      attachButton.setEnabled(true);
      detachButton.setEnabled(true);
    }
    // The flag is raised around the list reload so that refreshing the list isn't reported as an
    // unsaved edit.
    this.initializingRateValues = true;
    this.currentSelectedRateHistory = history;
    this.rateLinks.setRateHistory(history);
    rateLinks.refreshData();

    this.initializingRateValues = false;
  }


  /**
   * Get the currently selected rateHistory object
   *
   * @return    RateHistory object
   */
  private RateHistory getSelectedRateHistory()
  {
    return currentSelectedRateHistory;
  }


  /**
   * One of the data entry fields has been changed.
   */
  public void handleRateChange() {
    if (initializingRateValues)
      return;

    // Meter selection in the parent stays disabled until applyChanges succeeds or the changes are
    // discarded.
    parentApplication.setMeterSelectionEnabled(false);

    discardChangesButton.setEnabled(true);
    applyButton.setEnabled(true);
  }


  /**
   * Disable the apply/discard and attach/detach buttons.
   */
  public void doRefresh() 
  {
    // Attach and detach come back only at the next setRateHistoryEditorValue with a non-null
    // history.
    discardChangesButton.setEnabled(false);
    applyButton.setEnabled(false);
    attachButton.setEnabled(false);
    detachButton.setEnabled(false);
  }


  /**
   * Return true if there are unsaved changes.
   */
  public boolean unsavedChangesExist() {
    // Unsaved state is read from the apply button itself, which is enabled exactly while edits are
    // pending. The null guard covers calls made before the constructor has created the button.
    if (applyButton != null) 
      return applyButton.isEnabled();
    return false;
  }


  /**
   * Save the changes to the selected rate history.
   */
  public boolean applyChanges() {
    RateHistory history = getSelectedRateHistory();

    // The selected history is passed on as it is, and the parent's result decides whether meter
    // selection is unlocked.
    boolean status = parentApplication.saveRateHistory(history);

    if (status)
      parentApplication.setMeterSelectionEnabled(true);
    return status;
  }
 
  
  private void discardChanges() 
  { 
    parentApplication.setMeterSelectionEnabled(true);
    parentApplication.reloadRateHistory();
  }

  
  private void addRateLink()
  {
    parentApplication.addRate();
  }


  final void deleteRateLink() {
    // Nothing happens unless a history is set and a link is selected.
    RateHistory selectedHistory = getSelectedRateHistory();
    if (selectedHistory != null &&
        rateLinks != null &&
        rateLinks.getSelectedValue() != null)
    {
      // The link is removed from the in-memory history only; nothing is saved until apply.
      selectedHistory.removeRateLink((RateLink )rateLinks.getSelectedValue());

      // Reloading the same history refreshes the list, but it also mutes notifications, so the
      // change is reported explicitly on the next line.
      setRateHistoryEditorValue(selectedHistory);

      // Enables apply and discard and locks meter selection, just as an edit in the detail panel
      // does.
      handleRateChange();
    }
  }


  /**
   * Paste a clipboard rate to the rate history.
   */
  final void pasteRateLink()
  {
    // Callers reach this only after confirming that the clipboard holds a Rate (the key listener
    // and the popup both check), so the cast holds. The null test covers a clipboard that has been
    // emptied.
    Rate rate = (Rate )AttachARateApplication.clipboard;

    if (rate != null)
      parentApplication.addRate(rate);
  }
  
  public void setSelectedRateLink(RateLink link)
  {
    if (rateLinks != null)
    {
      // Passing true also scrolls the list so that the selected link is visible.
      rateLinks.setSelectedValue(link, true);
    }
  }

  protected void init(EasSession session)
  {
    this.session = session;
    // The list needs the session before it can load links, and enabling it also unlocks the popup
    // menu.
    rateLinks.init(session);
    rateLinks.setEnabled(true);
  }


  /**
   * Initialize the application to its original startup state.
   */
  protected void initApplication()
  {
    parentApplication.initApplication(true);
  }


  /**
   * Return session
   */
  protected EasSession getSession()
  {
    return session;
  }


  public ResourceManager getResourceManager()
  {
    return resourceManager;
  }


  /**
   * A popup menu for deleting or pasting rate links.
   */
  private static class RateLinkPopup extends EasPopupMenu 
  {
    /**
     * Each flag records whether its item is currently in the menu, so show adds or removes an item
     * only when its state changes.
     */
    private EasPopupMenuItem deleteItem = null;
    private boolean deleteItemShowing = false;
    private EasPopupMenuItem pasteItem = null;
    private boolean pasteItemShowing = false;
    private Lexicon lex;
    private final RateHistoryDetailPanel panel;

    public RateLinkPopup(RateHistoryDetailPanel panel, Lexicon lex) 
    {
      this.panel = panel;
      this.lex = lex;
      deleteItem = new EasPopupMenuItem
        (lex.getText("detachRate"), DELETE_ITEM_ID, null);
      pasteItem = new EasPopupMenuItem
        (lex.getText("Paste"), PASTE_ITEM_ID, null);
    }


    /**
     * Handle menu item selection action.
     */
    protected void processCommand(int commandId, Object commandData) {

      // Only the two item ids are handled; any other id throws IllegalArgumentException.
      switch(commandId) {
 
        case DELETE_ITEM_ID:
          panel.deleteRateLink();
          break;
          
        case PASTE_ITEM_ID:
          panel.pasteRateLink();
          break;
          
        default:
          throw new IllegalArgumentException();
      }
    }


    /**
     * Add/Remove the delete and paste menu items, then show the menu if
     * any item is present.
     */
    public void show(Component c, boolean show, int x, int y) 
    {
      // For example, a right-click on a link while a Rate is on the clipboard shows delete at the
      // top and paste below it. A later right-click on empty space with an empty clipboard removes
      // both items and the menu isn't shown at all.
      boolean showDelete  = show;
      boolean showPaste   = AttachARateApplication.clipboard != null &&
                            AttachARateApplication.clipboard instanceof Rate;
      
      if (showDelete && !deleteItemShowing) 
      {
        // insert does not register the item as add does; the remove below unregisters it again,
        // so it is registered once while shown.
        deleteItem.addActionListener(this);      
        // Inserting at index 0 keeps detach above paste, whichever of them was added first.
        insert(deleteItem, 0);
        this.revalidate();
        deleteItemShowing = true;
      }
      else if (deleteItemShowing && !showDelete) {
        remove(deleteItem);
        this.revalidate();
        deleteItemShowing = false;
      }
      
      if (showPaste && !pasteItemShowing)
      {
        add(pasteItem);
        this.revalidate();
        pasteItemShowing = true;
      }
      else if (pasteItemShowing && !showPaste)
      {
        remove(pasteItem);
        this.revalidate();
        pasteItemShowing = false;
      }
      
      // The menu is shown only when at least one item is present, so an empty popup never opens.
      if (deleteItemShowing || pasteItemShowing)
        super.show(c, x, y);
    }


    // Constants
    private final static int DELETE_ITEM_ID = 0;
    private final static int PASTE_ITEM_ID = 1;
  }
}
