/*
 * Builds the database-configuration screen as a tabbed pane with a sites tab and a groups tab,
 * each a tree beside a detail panel, plus create-rate, attach-rate and budget tabs for admins when
 * the license check passes. A card panel holds one toolbar per tab under the same localized title,
 * and a tab change listener switches the card and hides the other toolbars. getApplicationContent
 * must run first, because it creates the trees, panels and tabs that initApplication,
 * startApplication and stopApplication use. Editor events fill activeEditors, and the tabs stay
 * disabled while it holds anything.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.api.StaticGroup;
import com.tridium.eas.cost.ui.CreateARateApplication;
import com.tridium.eas.cost.ui.linking.AttachARateApplication;
import com.tridium.eas.cost.ui.reports.budget.EnterBudgetPanel;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.partitioning.PartitionConfigPanel;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.FilterTreeNode;
import com.tridium.eas.ui.widgets.FilterTreePopupHandler;
import com.tridium.eas.ui.widgets.StaticGroupFilter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as its own editor listener, navigator and resource manager, so the detail panels get this
 * instance for all three roles.
 */
public class DbConfigApplication
    extends EasApplication
    implements EasEditorListener, DbConfigNavigator, ResourceManager
{

    //////////////////////////////////////////////////////////////////////// 
    // Construction
    //////////////////////////////////////////////////////////////////////// 

    public DbConfigApplication()
    {
        // Only the editor list is created here; every other field stays null until
        // getApplicationContent builds the tabs.
        activeEditors = new ArrayList();
    }

    
    //////////////////////////////////////////////////////////////////////// 
    // EasApplication
    //////////////////////////////////////////////////////////////////////// 

    public String getName() { return BEasApplet.lex.getText("dbConfig"); }
    public String getId() { return "dbconfig"; }

    /**
     * Builds the tabs, the per-tab toolbars, the data-listener wiring and the tab change listener,
     * in that order, and returns the tab pane as the main content. Later steps read the panels
     * created by the build methods, so the tabs must be added first.
     */
    protected JComponent getApplicationContent()
    {

        /**********************
         * STEP 1: TAB CREATION
         **********************/
        
        Lexicon lex = BEasApplet.lex; 
        // Tab titles come from the lexicon and double as card names in the toolbar panel, which is
        // how the change listener finds the matching toolbar.
        tabs = new JTabbedPane();
        tabs.add(lex.getText("sites"), buildSiteTabContents());
        tabs.add(lex.getText("groups"), buildGroupTabContents());
        
        // the following block of code first checks the user permissions. If the user is not an admin
        // then these tabs are not added.
        //
        // also check the license and if not licensed for eas cost then do not add either
        boolean isAdmin = getSession().hasAdminWrite();
        // The E2 check runs only when the cost license is missing. For example, cost licensed
        // gives true; no cost license and no E2 license gives true; no cost license with E2 gives
        // false.
        boolean isCostLicensed = Meter.isEasCostLicensed(getSession());
        // without an eas cost license, the tabs are still created when eas e2 is not licensed either
        boolean noE2License = false;
        if (!isCostLicensed)
            noE2License = !Meter.isEasE2Licensed(getSession());
        // create the A-Rate Tab if licensed
        boolean createAratetab = (isCostLicensed || noE2License) ? true : false;
        // the Partitioning tab is never created
        boolean createPartitionTab = false;
        
        // Both conditions must hold, so a non-admin never gets these tabs and the three rate panel
        // fields stay null, which the later null checks rely on.
        if (isAdmin && createAratetab)
        {
        	tabs.add(lex.getText("createArate"), buildCreateARateTabContents());
        	tabs.add(lex.getText("attachArate"), buildAttachARateTabContents());
        	tabs.add(lex.getText("enterBudget"), buildEnterBudgetTabContents());
        }
        // createPartitionTab is fixed false, so partitioningPanel stays null and every later use
        // of it is guarded.
        if (isAdmin && createPartitionTab)
        {
        	tabs.add(lex.getText("partitioning"), buildPartitioningTabContents());
        }
        

        /*****************
         * SETUP MY HANDLERS REAL QUICK, YO
         ****************/
        JButton reload = new EasButton(this, 17, lex.getText("reload"));
        // Reload calls initApplication(true), which rebuilds both trees from the session,
        // re-enables the tabs and empties the active editor list.
        reload.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            { 
                initApplication(true); 
            }
        });
        // A second button is needed because a Swing component can have only one parent, and each
        // of the two toolbars gets its own reload at index 0.
        JButton reload2 = new EasButton(this, 17, lex.getText("reload"));
        reload2.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            { 
                initApplication(true); 
            }
        });

        // The card layout shows one toolbar at a time; getApplicationToolBar hands this panel to
        // the host.
        toolbarCardLayout = new CardLayout();
        // The false argument turns off double buffering for this panel.
        toolbarCardPanel = new JPanel(toolbarCardLayout, false);

        // add the various tab toolbars.
        JToolBar panelBar = siteDetails.getToolBar();
        // Each toolbar is made non-floatable before being added as a card, so it cannot be dragged
        // out of the card panel.
        panelBar.setFloatable(false);
        panelBar.add(reload, 0);
        toolbarCardPanel.add(lex.getText("sites"), panelBar);
        panelBar = groupDetailsPanel.getToolBar();
        panelBar.setFloatable(false);
        panelBar.add(reload2, 0);
        toolbarCardPanel.add(lex.getText("groups"), panelBar);
        // Same guard as the tab creation, so a card exists only for a tab that exists.
        if (isAdmin && createAratetab)
        {
            panelBar = createAratePanel.getToolBar();
            panelBar.setFloatable(false);
            toolbarCardPanel.add(lex.getText("createArate"), panelBar);
            panelBar = attachAratePanel.getToolBar();
            panelBar.setFloatable(false);
            toolbarCardPanel.add(lex.getText("attachArate"), panelBar);
            panelBar = enterBudgetPanel.getToolBar();
            panelBar.setFloatable(false);
            toolbarCardPanel.add(lex.getText("enterBudget"), panelBar);
        }
        if (isAdmin && createPartitionTab)
        {
            panelBar = partitioningPanel.getToolBar();
            panelBar.setFloatable(false);
            toolbarCardPanel.add(lex.getText("partitioning"), panelBar);
        }

        // Data changes from the site detail panel reach the site tree and the group panel, and
        // changes from the group panel reach the site panel and the group tree. Both trees and
        // both panels must already exist, which is why this comes after the build methods.
        siteDetails.addEasDataListener(sites);
        siteDetails.addEasDataListener(groupDetailsPanel);
        groupDetailsPanel.addEasDataListener(siteDetails);
        groupDetailsPanel.addEasDataListener(groupTree);
        
        // switch the toolbar card whenever the selected tab changes
        tabs.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e) 
            {
                Lexicon lex = BEasApplet.lex;

                // indexOfTab returns -1 for a title that was never added, and the selected index
                // is never -1 while tabs exist, so branches for absent tabs never match.
                if (tabs.getSelectedIndex() == tabs.indexOfTab(lex.getText("sites")))
                {
                    // switch to sites card
                    toolbarCardLayout.show(toolbarCardPanel, lex.getText("sites"));
                    
                    // make sure only the current toolbar is shown.
                    siteDetails.getToolBar().setVisible(true);
                    // The sites and groups toolbars always exist, so only the optional panels need
                    // null checks.
                    groupDetailsPanel.getToolBar().setVisible(false);
                    if (createAratePanel != null)
                    	createAratePanel.getToolBar().setVisible(false);
                    if (attachAratePanel != null)
                    	attachAratePanel.getToolBar().setVisible(false);
                    if (enterBudgetPanel != null)
                    	enterBudgetPanel.getToolBar().setVisible(false);
                    if (partitioningPanel != null)
                    	partitioningPanel.getToolBar().setVisible(false);
                }
                else if (tabs.getSelectedIndex() == tabs.indexOfTab(lex.getText("groups")))
                {
                    // switch to groups card.
                    toolbarCardLayout.show(toolbarCardPanel, lex.getText("groups"));

                    // make sure only the current toolbar is shown.
                    siteDetails.getToolBar().setVisible(false);
                    // Each branch sets every toolbar's visibility, not just the selected one, so a
                    // toolbar left visible by the previous tab is hidden.
                    groupDetailsPanel.getToolBar().setVisible(true);
                    if (createAratePanel != null)
                    	createAratePanel.getToolBar().setVisible(false);
                    if (attachAratePanel != null)
                    	attachAratePanel.getToolBar().setVisible(false);
                    if (enterBudgetPanel != null)
                    	enterBudgetPanel.getToolBar().setVisible(false);
                    if (partitioningPanel != null)
                    	partitioningPanel.getToolBar().setVisible(false);
                }
                else if (tabs.getSelectedIndex() == tabs.indexOfTab(lex.getText("createArate")))
                {
                    // switch to create a rate card.
                    toolbarCardLayout.show(toolbarCardPanel, lex.getText("createArate"));

                    // make sure only the current toolbar is shown.
                    siteDetails.getToolBar().setVisible(false);
                    // Only the create-rate toolbar is shown here; unlike the attach branch, no
                    // refresh is done.
                    groupDetailsPanel.getToolBar().setVisible(false);
                    if (createAratePanel != null)
                    	createAratePanel.getToolBar().setVisible(true);
                    if (attachAratePanel != null)
                    	attachAratePanel.getToolBar().setVisible(false);
                    if (enterBudgetPanel != null)
                    	enterBudgetPanel.getToolBar().setVisible(false);
                    if (partitioningPanel != null)
                    	partitioningPanel.getToolBar().setVisible(false);
                }
                else if (tabs.getSelectedIndex() == tabs.indexOfTab(lex.getText("attachArate")))
                {
                    // switch to attach a rate card.
                    toolbarCardLayout.show(toolbarCardPanel, lex.getText("attachArate"));

                    // make sure only the current toolbar is shown.
                    siteDetails.getToolBar().setVisible(false);
                    // The attach-rate branch refreshes the rate list on every switch to this tab,
                    // before showing its toolbar.
                    groupDetailsPanel.getToolBar().setVisible(false);
                    if (createAratePanel != null)
                    	createAratePanel.getToolBar().setVisible(false);
                    if (attachAratePanel != null)
                    {
                    	// Runs each time the tab is selected, so rates created on the create-rate
                    	// tab are picked up without a reload.
                    	attachAratePanel.refreshRates();
                    	attachAratePanel.getToolBar().setVisible(true);
                    }
                    if (enterBudgetPanel != null)
                    	enterBudgetPanel.getToolBar().setVisible(false);
                    if (partitioningPanel != null)
                    	partitioningPanel.getToolBar().setVisible(false);
                }
                else if (tabs.getSelectedIndex() == tabs.indexOfTab(lex.getText("enterBudget")))
                {
                    // switch to enter a budget card.
                    toolbarCardLayout.show(toolbarCardPanel, lex.getText("enterBudget"));

                    // make sure only the current toolbar is shown.
                    siteDetails.getToolBar().setVisible(false);
                    // Shows only the budget toolbar.
                    groupDetailsPanel.getToolBar().setVisible(false);
                    if (createAratePanel != null)
                    	createAratePanel.getToolBar().setVisible(false);
                    if (attachAratePanel != null)
                    	attachAratePanel.getToolBar().setVisible(false);
                    if (enterBudgetPanel != null)
                    	enterBudgetPanel.getToolBar().setVisible(true);
                    if (partitioningPanel != null)
                    	partitioningPanel.getToolBar().setVisible(false);
                }
                else if (tabs.getSelectedIndex() == tabs.indexOfTab(lex.getText("partitioning")))
                {
                    // switch to the partitioning tab card
                    toolbarCardLayout.show(toolbarCardPanel, lex.getText("partitioning"));

                    // make sure only the current toolbar is shown.
                    siteDetails.getToolBar().setVisible(false);
                    // This branch can match only if a partitioning tab was added.
                    groupDetailsPanel.getToolBar().setVisible(false);
                    if (createAratePanel != null)
                    	createAratePanel.getToolBar().setVisible(false);
                    if (attachAratePanel != null)
                    	attachAratePanel.getToolBar().setVisible(false);
                    if (enterBudgetPanel != null)
                    	enterBudgetPanel.getToolBar().setVisible(false);
                    if (partitioningPanel != null)
                    {
                    	// The partitioning panel is refreshed on selection just like the attach
                    	// panel.
                    	partitioningPanel.refreshRates();
                    	partitioningPanel.getToolBar().setVisible(true);
                    }
                }
                else
                {
                    // Fallback for a selected tab whose title matches none of the above: every
                    // toolbar is hidden.
                    siteDetails.getToolBar().setVisible(false);
                    groupDetailsPanel.getToolBar().setVisible(false);
                    if (createAratePanel != null)
                    	createAratePanel.getToolBar().setVisible(false);
                    if (attachAratePanel != null)
                    	attachAratePanel.getToolBar().setVisible(false);
                    if (enterBudgetPanel != null)
                    	enterBudgetPanel.getToolBar().setVisible(false);
                    if (partitioningPanel != null)
                    	partitioningPanel.getToolBar().setVisible(false);
                }
            }
        });

        // Only the tab pane is returned; the toolbar card panel reaches the host through
        // getApplicationToolBar.
        return tabs;
    }

    /**
     * Build up the contents of the site tab.
     */ 
    private JComponent buildSiteTabContents()
    {

        // The tree scroll pane sits in this BorderLayout panel, which becomes the left side of the
        // split.
        JPanel panel = new JPanel(new BorderLayout(), false);
        // The site tab reuses the GroupTree class; it is given a model of sites in
        // initApplication.
        sites = new GroupTree(getResourceManager());
        // With root handles off, the top level shows no expand handles.
        sites.setShowsRootHandles(false);
        // Single selection keeps exactly one site in the detail panel and lets the popup base its
        // delete item on one node.
        sites.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        sites.setPopupHandler(new FilterTreePopupHandler()
        {
            public void openPopup(FilterTree tree, FilterTreeNode
                node, int x, int y)
            {
                // A disabled tree opens no menu.
                if (tree.isEnabled())
                {
                    // The popup is built lazily on the first open and then reused, so its
                    // item-showing flags carry over between opens.
                    if (sitePopup == null)
					{
						Lexicon lex = BEasApplet.lex; 
                        // Created as an inner instance of this application because the popup reads
                        // siteDetails for permissions and commands.
                        sitePopup = DbConfigApplication.this.new SitePopup(lex);                     
					}

                    // node != null tells the popup whether the click was on a node, which decides
                    // whether delete may appear.
                    sitePopup.show(tree, (node != null), x, y);
                }
            }
        });
        // The key listener gets this application so it can reach the site state.
        sites.addKeyListener(new DbConfigApplicationSiteKeyListener(this));

        panel.add(new JScrollPane(sites), BorderLayout.CENTER);
        Lexicon lex = BEasApplet.lex;
        // The application is passed twice, once as navigator and once as resource manager.
        siteDetails = new SiteDetailPanel(this, this, lex);
        // Links the tree to the panel that edits the selected site.
        sites.setSiteEditor(siteDetails);
        // Lets this application see the panel's editing start and stop events, which lock the
        // tabs.
        siteDetails.addEasEditorListener(this);
        
        // Unlike the group tab, the site tab returns the split itself; startApplication later sets
        // its divider from the tree width.
        siteSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panel, siteDetails);

        return siteSplit;
    }

    /**
     * Build up the contents of the group tab.
     */ 
    private JComponent buildGroupTabContents()
    {
        // Here the split is placed inside this panel, the reverse of the site tab layout.
        JPanel panel = new JPanel(new BorderLayout(), false);
        // Unlike the site tree, the group tree keeps its default root handles.
        groupTree = new GroupTree(getResourceManager());
        groupTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        groupTree.setPopupHandler(new FilterTreePopupHandler()
        {
            public void openPopup(FilterTree tree, FilterTreeNode
                node, int x, int y)
            {
                if (tree.isEnabled())
                {
                    // Same lazy, reused popup as the site tab, bound to the group detail panel.
                    if (groupPopup == null)
					{
						Lexicon lex = BEasApplet.lex; 
                        groupPopup = DbConfigApplication.this.new GroupPopup(lex);                    
					}

                    groupPopup.show(tree, (node != null), x, y);
                }
            }
        });
        // The key listener gets this application so it can reach the group state.
        groupTree.addKeyListener(new DbConfigApplicationGroupKeyListener(this));
        
        JScrollPane groupScroll = new JScrollPane(groupTree);
        
        Lexicon lex = BEasApplet.lex;
        // The same application instance serves as navigator and resource manager for the group
        // panel.
        groupDetailsPanel = new StaticGroupDetailPanel(this, this, lex);
        // Links the tree to the panel that edits the selected group.
        groupTree.setStaticGroupEditor(groupDetailsPanel);
        // Group editing events also feed activeEditors, so editing a group locks the tabs too.
        groupDetailsPanel.addEasEditorListener(this);
        
        groupSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, groupScroll, groupDetailsPanel);
        panel.add(groupSplit, BorderLayout.CENTER);
        return panel;
    }    


    /**
     * Build up the contents of the createARate tab
     */
    private JComponent buildCreateARateTabContents()
    {
    	// Each optional builder stores the panel in a field before returning it, so later null
    	// checks show whether the tab exists.
    	createAratePanel = new CreateARateApplication(this);
    	return createAratePanel;
    }
    
    /**
     * Build up the contents of the attachARate tab
     */
    private JComponent buildAttachARateTabContents()
    {
    	attachAratePanel = new AttachARateApplication(this);
    	return attachAratePanel;
    }
    
    /**
     * Build up the contents of the enter a Budget tab
     */
    private JComponent buildEnterBudgetTabContents()
    {
    	enterBudgetPanel = new EnterBudgetPanel(this);
    	return enterBudgetPanel;
    }
    
    /**
     * Build up the contents of the partitioning tab
     */
    private JComponent buildPartitioningTabContents()
    {
    	partitioningPanel = new PartitionConfigPanel(this);
    	return partitioningPanel;
    }

    /**
     * Passes redirect to every optional panel that exists, then, only when redirect is true,
     * rebuilds the site and group trees. It needs getApplicationContent to have run, since sites,
     * siteDetails, groupTree and tabs are dereferenced without checks.
     */
    public void initApplication(boolean redirect)
    {
    	if (createAratePanel != null)
    		createAratePanel.initApplication(redirect);
    	if (attachAratePanel != null)
    		attachAratePanel.initApplication(redirect);
    	if (enterBudgetPanel != null)
    		enterBudgetPanel.initApplication(redirect);
    	if (partitioningPanel != null)
    		partitioningPanel.initApplication(redirect);
    		
        // With redirect false only the optional panels are initialized; trees, tabs and the editor
        // list keep their state.
        if (redirect)
        {
            // Each tree is initialized with the session before its new model is set.
            sites.init(getSession());
            Lexicon lex = BEasApplet.lex;
            // The model's root uses an all-sites filter and is given the Site class, which is
            // looked up once and cached in the static field.
            FilterTreeModel model = new FilterTreeModel(new FilterRootNode(
                new AllSitesFilter(getSession(), lex),
                new Class[]{
                    (siteClass == null
                    ? (siteClass = classForName("com.tridium.eas.api.Site"))
                    : siteClass)
                }));
            sites.setModel(model);
            sites.setEnabled(true);
            siteDetails.init(getSession());
            // The group panel also gets this application, unlike siteDetails.init.
            groupDetailsPanel.init(getSession(), this);
            groupTree.init(getSession());
            // The group model is built the same way, with a static-group filter and the cached
            // StaticGroup class.
            model = new FilterTreeModel(new FilterRootNode(
                new StaticGroupFilter(getSession(), lex),
                new Class[]{
                    (staticGroupClass == null
                    ? (staticGroupClass = classForName("com.tridium.eas.api.StaticGroup"))
                    : staticGroupClass)
                }));
            groupTree.setModel(model);
            groupTree.setEnabled(true);
            // Re-enabled together with clearing the editor list, so tab locking starts fresh after
            // a reload.
            tabs.setEnabled(true);
            // Editors tracked before the reload are dropped without being stopped.
            activeEditors.clear();
        }
    }
    /**
     * Sets the started flag that stopApplication checks, then sizes both splits.
     */
    protected void startApplication()
    {
        dbConfigStarted = true;
        // The divider sits 10 pixels past the tree's preferred width, but never under 100. For
        // example, width 75 gives max(85, 100) = 100; width 180 gives 190.
        siteSplit.setDividerLocation(Math.max(sites.getPreferredSize().width + 10, 100));
        groupSplit.setDividerLocation(Math.max(groupTree.getPreferredSize().width + 10, 100));
        // Only the create-rate panel has a start step here; the other optional panels are only
        // initialized and stopped.
        if (createAratePanel != null)
        	createAratePanel.startApplication();
    }
    /**
     * Ends open group edits, clears the site log cache and stops the optional panels, then clears
     * the flag so a second call does nothing.
     */
    protected void stopApplication()
    {
    	// only stop when the application has been started
    	if (dbConfigStarted)
    	{
            // Only entries that are GroupEditor instances are stopped, each with true; other
            // sources in the list are skipped.
            Iterator itr = activeEditors.iterator();        
            while (itr.hasNext())
            {
                Object editor = itr.next();
                if (editor instanceof GroupEditor)
                {
                    ((GroupEditor)editor).stopGroupEditing(true);
                }
            }
            
            // siteDetails is checked for null here even though the started flag implies the
            // content was built.
            if (siteDetails != null)
            {
                siteDetails.clearLogCache();
            }
        	if (createAratePanel != null)
        		createAratePanel.stopApplication();
        	if (attachAratePanel != null)
        		attachAratePanel.stopApplication();
        	if (enterBudgetPanel != null)
        		enterBudgetPanel.stopApplication();
        	if (partitioningPanel != null)
        		partitioningPanel.stopApplication();

       	
       		// Clearing the flag last means the steps above run at most once per start.
       		dbConfigStarted = false;
    	}
    }

    //////////////////////////////////////////////////////////////////////// 
    // EasEditorListener
    //////////////////////////////////////////////////////////////////////// 

    public void editingCancelled(EventObject event)
    {
        // Each event handler removes or adds its source, so the tabs are enabled only when no
        // editor is left. ArrayList.remove drops one occurrence, so a source started twice needs
        // two end events.
        activeEditors.remove(event.getSource());
        tabs.setEnabled(activeEditors.isEmpty());
    }        

    public void editingStopped(EventObject event)
    {
        activeEditors.remove(event.getSource());
        // Same handling as cancel: once the list is empty, tab switching is allowed again.
        tabs.setEnabled(activeEditors.isEmpty());
    }        

    public void editingStarted(EventObject event)
    {
        // A source is added once per start event, duplicates included.
        activeEditors.add(event.getSource());
        tabs.setEnabled(false); // no tab switching while an editor is active
    }        

    public void editingDeleted(EventObject event)
    {
        // A deleted editor is treated like a stopped one.
        activeEditors.remove(event.getSource());
        tabs.setEnabled(activeEditors.isEmpty());
    }

    //////////////////////////////////////////////////////////////////////// 
    // DbConfigNavigator
    //////////////////////////////////////////////////////////////////////// 

    public void navigateTo(Object val)
    {
        // Sites go to the sites tab and static groups to the groups tab; any other value,
        // including null, is ignored.
        if (val instanceof Site)
        {
            navigateSite(((Site)val).getId());
        }
        else if (val instanceof StaticGroup)
        {
            navigateGroup(((StaticGroup)val).getId());
        }
    }
    /**
     * Selects the groups tab first, which runs the change listener and switches the toolbar, then
     * selects the group in the tree.
     */
    public void navigateGroup(long groupId)
    {
        Lexicon lex = BEasApplet.lex; 
        // While an editor is active the tab pane is disabled, but setSelectedIndex still changes
        // the tab.
        tabs.setSelectedIndex(tabs.indexOfTab(lex.getText("groups")));
        groupTree.setSelectedGroup(groupId);
    }
    /**
     * Same pattern as navigateGroup for the sites tab and site tree.
     */
    public void navigateSite(long siteId)
    {
        Lexicon lex = BEasApplet.lex; 
        tabs.setSelectedIndex(tabs.indexOfTab(lex.getText("sites")));
        sites.setSelectedSite(siteId);
    }

    //////////////////////////////////////////////////////////////////////// 
    // EasApplication
    //////////////////////////////////////////////////////////////////////// 
    protected JComponent getApplicationToolBar()
    {
        // Null until getApplicationContent has run.
        return toolbarCardPanel;
    }

    
    //////////////////////////////////////////////////////////////////////// 
    // Fields
    //////////////////////////////////////////////////////////////////////// 
    private boolean dbConfigStarted = false;
    /**
     * Sources of editors that have started and not yet ended; non-empty means the tabs stay
     * disabled.
     */
    private ArrayList activeEditors = null;
    private JTabbedPane tabs = null;
    private GroupTree sites = null;
    private JSplitPane siteSplit; // the split between the 2 (site tree and site editor)
    private JSplitPane groupSplit; // the spit between the 2 (group tree and group editor)
    /**
     * Package-private, unlike most fields, so other classes in this package can reach the site
     * panel.
     */
    SiteDetailPanel siteDetails = null;
    private GroupTree groupTree = null;
    private CardLayout toolbarCardLayout = null;
    private JPanel toolbarCardPanel = null;
    private SitePopup sitePopup = null;
    private GroupPopup groupPopup = null;
    /**
     * Package-private like siteDetails.
     */
    StaticGroupDetailPanel groupDetailsPanel = null;
    /**
     * The four optional panels stay null when their tab is not created; every use of them is
     * guarded by a null check.
     */
    private CreateARateApplication createAratePanel = null;
    private AttachARateApplication attachAratePanel = null;
    private EnterBudgetPanel enterBudgetPanel = null;
    private PartitionConfigPanel partitioningPanel = null;

    /**
     * Context menu for the site tree, with add and delete items that are added or removed on each
     * open to match the detail panel's permissions.
     */
    private class SitePopup extends EasPopupMenu
    {
        /**
         * Each flag records whether its item is currently attached to the menu, so show only adds
         * or removes on a change.
         */
        private EasPopupMenuItem deleteItem = null;
        private boolean deleteItemShowing = false;
        private EasPopupMenuItem addItem = null;
        private boolean addItemShowing = false;
        private Lexicon lex = null;

        public SitePopup(Lexicon lex)
        {
            this.lex = lex;
            // The ids 0 and 1 given here are the ones processCommand switches on.
            addItem = new EasPopupMenuItem(lex.getText("addSite"),
                0, null);

            deleteItem = new EasPopupMenuItem(lex.getText("deleteSite"),
                1, null);
        }

        /**
         * Maps item ids to detail-panel actions: 0 creates a site and 1 deletes the selected one.
         */
        protected void processCommand(int id, Object cookie)
        {
            switch(id)
            {
                case 0:
                    siteDetails.createNewSite();
                    return;
                case 1:
                    siteDetails.deleteSite();
                    return;
                default:
                    // Any id other than the two items' ids throws.
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Delete needs a clicked node and update permission; add needs only add permission. Items
         * are appended in the order they become visible, so their order in the menu depends on
         * earlier opens.
         */
        public void show(Component component, boolean selection, int x, int y)
        {
            boolean showDelete = (selection && siteDetails.canUpdate());
            boolean showNew = siteDetails.canAdd();
            // For example, a click on a node with canUpdate true and canAdd false adds delete if
            // missing and removes add if it was showing.
            if (showDelete && !deleteItemShowing)
            {
                add(deleteItem);
                revalidate();
                deleteItemShowing = true;
            }
            else if (deleteItemShowing && !showDelete)
            {
                remove(deleteItem);
                revalidate();
                deleteItemShowing = false;
            }
            if(showNew && !addItemShowing)
            {
                add(addItem);
                revalidate();
                addItemShowing = true;
            }
            else if(addItemShowing && !showNew)
            {
                remove(addItem);
                revalidate();
                addItemShowing = false;
            }
            // With neither item allowed the menu is not shown at all.
            if(addItemShowing || deleteItemShowing)
                super.show(component, x, y);
        }
    }

    /**
     * Group-tree counterpart of SitePopup, with the same show logic against the group detail
     * panel's permissions.
     */
    private class GroupPopup extends EasPopupMenu
    {
        private EasPopupMenuItem deleteItem = null;
        private boolean deleteItemShowing = false;
        private EasPopupMenuItem addItem = null;
        private boolean addItemShowing = false;
        private Lexicon lex = null;

        public GroupPopup(Lexicon lex)
        {
            this.lex = lex;
            addItemShowing = false;
            // Ids 0 and 1 again match the cases in processCommand.
            addItem = new EasPopupMenuItem(lex.getText("newGroup"),
                0, null);

            deleteItemShowing = false;
            deleteItem = new EasPopupMenuItem(lex.getText("deleteGroup"),
                1, null);

        }

        /**
         * 0 adds a group and 1 deletes the selected group; other ids throw.
         */
        protected void processCommand(int id, Object cookie)
        {
            switch(id)
            {
                case 0:
                    groupDetailsPanel.addGroup();
                    return;
                case 1:
                    groupDetailsPanel.deleteGroup();
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Delete requires a clicked node and update permission; add requires add permission; the
         * menu opens only if at least one item is attached.
         */
        public void show(Component component, boolean selection, int x, int y)
        {
            boolean showDelete = (selection && groupDetailsPanel.canUpdate());
            boolean showNew = groupDetailsPanel.canAdd();
            if (showDelete && !deleteItemShowing)
            {
                add(deleteItem);
                revalidate();
                deleteItemShowing = true;
            }
            else if (deleteItemShowing && !showDelete)
            {
                remove(deleteItem);
                revalidate();
                deleteItemShowing = false;
            }
            if(showNew && !addItemShowing)
            {
                add(addItem);
                revalidate();
                addItemShowing = true;
            }
            else if(addItemShowing && !showNew)
            {
                remove(addItem);
                revalidate();
                addItemShowing = false;
            }
            if(addItemShowing || deleteItemShowing)
                super.show(component, x, y);
        }
    }

    /**
     * Wraps Class.forName so a missing class surfaces as NoClassDefFoundError, an unchecked error
     * carrying the original message, instead of a checked exception.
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
     * Filled on first use in initApplication and reused on later reloads.
     */
    static Class siteClass;
    static Class staticGroupClass;
}
