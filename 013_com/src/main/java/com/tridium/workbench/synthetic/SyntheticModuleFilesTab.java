/*
 * Builds a workbench tab that lists a zip file's entries in a tree table and lets the user add
 * files, create folders, open files and remove entries. loadValue stores the zip and refreshes the
 * table. The Model then lazily wraps the zip space's nav children in NavTreeTableNode objects, and
 * each node builds its own children the first time it is asked. The command classes edit that node
 * tree directly and record their effect in two lists, deleted zip entries and AddEntry pairs,
 * which callers read through getDeleted and getAdded. The Selection subclass re-evaluates the Open
 * and Remove buttons on every selection change, and each completed edit calls setModified on the
 * owning plugin.
 */
package com.tridium.workbench.synthetic;

import java.util.ArrayList;
import java.util.zip.ZipEntry;

import javax.baja.file.BDirectory;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.zip.BZipFile;
import javax.baja.file.zip.BZipFileDirectory;
import javax.baja.file.zip.BZipFileEntry;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BLayout;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableController;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.ui.treetable.TreeTableSelection;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.BWbShell;
import javax.baja.xml.XElem;

public class SyntheticModuleFilesTab 
{

	/**
	 * Tree table showing the zip contents; commands read its model and selection to decide where
	 * to act.
	 */
	BTreeTable table;
	
	BAbstractButton removeButton;
	BAbstractButton addButton;
	BAbstractButton newFolderButton;
	BAbstractButton openButton;
	/**
	 * Open command used by the popup menu; the Open button was made with a separate OpenCommand
	 * instance.
	 */
	OpenCommand openCommand;
	/**
	 * BZipFileEntry objects for removed files that were already stored in the zip, in removal
	 * order.
	 */
	ArrayList deleted = new ArrayList();
	/**
	 * AddEntry pairs for files added in this session; a pair is dropped again if its file is
	 * removed before the lists are read.
	 */
	private ArrayList added = new ArrayList();
	
	BWidget content;
	/**
	 * Owning plugin, used as the dialog owner, to find the workbench shell, and to flag unsaved
	 * changes.
	 */
	BWbPlugin parent;
	/**
	 * Set by loadValue; Model.load reads its zip space, so loadValue must run before the table
	 * first asks the model for rows.
	 */
	BZipFile zip;
	
  /**
   * Lays out a padded pane with the tree table in the centre and a four-column row of Add, New
   * Folder, Open and Remove buttons below it.
   */
  public SyntheticModuleFilesTab(BWbPlugin plugin)
  {
  	parent = plugin;
  	BBorderPane p = new BBorderPane();
    p.setPadding(BInsets.make(10,10,10,10));
    
  	BEdgePane cp = new BEdgePane();
    p.setContent(cp);
    
    // Model, controller and selection each keep a back-reference to this tab so they can reach the
    // table, buttons, zip and lists.
    table = new BTreeTable(new Model(this));
  	table.setLayout(BLayout.FILL);
  	table.setController(new Controller(this));
  	table.setSelection(new Selection(this));
    cp.setCenter(table);
  	
    BBorderPane p2 = new BBorderPane();
    p2.setPadding(BInsets.make(10,0,0,0));
    cp.setBottom(p2);
    
    BGridPane buttons = new BGridPane(4);
    buttons.setColumnGap(20);
    buttons.add(null, addButton = BButton.make(new AddCommand(this, plugin)));
    buttons.add(null, newFolderButton = BButton.make(new NewFolderCommand(this, plugin)));
    buttons.add(null, openButton = BButton.make(new OpenCommand(this, plugin)));
    buttons.add(null, removeButton = BButton.make(new RemoveCommand(this, plugin)));
    p2.setContent(buttons);
        
    // Nothing is selected yet, so Open and Remove start disabled; Selection.updateButtons switches
    // them later.
    openButton.setEnabled(false);
    removeButton.setEnabled(false);
    openCommand = new OpenCommand(this, plugin);
    content = p;
  }

  /**
   * Stores the zip, asks the model to refresh, then syncs Open and Remove with whatever is
   * currently selected.
   */
  public void loadValue(XElem context, BZipFile zip, Context cx)
  {
  	this.zip = zip;
  	((Model)table.getModel()).updateTable();
  	removeButton.setEnabled(!table.getSelection().isEmpty());
  	openButton.setEnabled(!table.getSelection().isEmpty());
  }

  public void saveValue(Context cx)
  {
  }

  public BWidget getContent()
  {
    return content;
  }
  
  /**
   * Copies the deleted list into a typed array, which is empty when nothing was removed.
   */
  public BZipFileEntry[] getDeleted()
  {
  	BZipFileEntry[] zips = new BZipFileEntry[deleted.size()];
  	for (int i = 0 ; i < deleted.size() ; i++)
  	{
  		zips[i] = (BZipFileEntry) deleted.get(i);
  	}
  	return zips;
  }
  
  /**
   * Copies the pending additions into a typed array in the order they were added.
   */
  public AddEntry[] getAdded()
  {
  	AddEntry[] added2 = new AddEntry[added.size()];
  	for (int i = 0 ; i < added.size() ; i++)
  	{
  		added2[i] = (AddEntry) added.get(i);
  	}
  	return added2;
  }
  
  /**
   * Three-column tree model whose top-level rows are the zip space's nav children, minus any
   * META-INF folder.
   */
  protected static class Model extends TreeTableModel
  {

  	NavTreeTableNode[] roots;
  	private final SyntheticModuleFilesTab tab;
  	
    protected Model(SyntheticModuleFilesTab tab)
    {
    	this.tab = tab;
    	roots = null;
    }

    /**
     * @return the number of columns (3).
     */
    public int getColumnCount()
    {
      return 3;
    }

    /**
     * @return title for Name (0), Size (1) and Last Modified (2) columns.
     */
    public String getColumnName(int column)
    {
      switch(column)
      {
        case 0: return "Name";
        case 1: return "Size";
        case 2: return "Last Modified";
      }
      return null;
    }

    /**
     * @return false
     */
    public boolean isColumnSortable(int column)
    {
      return false;
    }

    /**
     * Builds the root list on first use, so the zip must already be set.
     */
    public TreeTableNode getRoot(int index)
    { 
    	if (roots == null) load();
    	
    	return roots[index];
    }

    public int getRootCount()
    {
    	if (roots == null) load();
    	
    	return roots.length;
    }

    /**
     * load guarantees roots is non-null before it is wrapped; the array is rebuilt one element
     * longer and the table refreshed.
     */
    public void addRoot(NavTreeTableNode node)
    {
    	load();
    	Array a = new Array(roots);
    	a.add(node);
    	roots = (NavTreeTableNode[]) a.trim();
    	tab.table.getModel().updateTable();
    }

		/**
		 * Rebuilds the root array without the given node, then refreshes the table.
		 */
		public void removeRoot(NavTreeTableNode node)
		{
			load();
			Array a = new Array(roots);
			a.remove(node);
			roots = (NavTreeTableNode[])a.trim();
    	tab.table.getModel().updateTable();
		}
		
		/**
		 * Runs only while roots is null; once set, roots changes only through addRoot and
		 * removeRoot.
		 */
		private void load()
		{
			if (roots == null)
			{
				// The Array is typed with the NavTreeTableNode class, cached in
				// navTreeTableNodeClass after the first lookup, so trim yields an array the cast
				// below accepts.
				Array list = new Array(navTreeTableNodeClass == null ? (navTreeTableNodeClass = loadClass("com.tridium.workbench.synthetic.SyntheticModuleFilesTab$Model$NavTreeTableNode")) : navTreeTableNodeClass);
				BINavNode[] navs = tab.zip.getZipSpace().getNavChildren();
				for (int i = 0 ; i < navs.length ; i++)
				{
					// The comparison ignores case, so "META-INF" and "Meta-Inf" are both hidden.
					if (!navs[i].getNavName().equalsIgnoreCase("meta-inf"))
					{
						list.add(new NavTreeTableNode(this, navs[i], (TreeTableModel)getModel()));
					}
				}
				roots = (NavTreeTableNode[]) list.trim();
			}			
		}
		
  	static Class navTreeTableNodeClass;
  	
  	/**
  	 * Wraps one nav node; parent and depth are fixed at construction and children are built on
  	 * first access.
  	 */
  	static class NavTreeTableNode extends TreeTableNode
  	{
  		NavTreeTableNode[] children;
  		NavTreeTableNode parent;
  		BINavNode navNode;
  		int depth;
  		private final Model model;
  		
			public NavTreeTableNode(Model model, BINavNode node, TreeTableModel treeTableModel)
			{
				super(treeTableModel);
				this.model = model;
				children = null;
				navNode = node;
				parent = null;
				depth = 0;
			}
			
			/**
			 * depth is one more than the parent's, so an entry inside a top-level folder gets
			 * depth 1; a null parent gives 0.
			 */
			public NavTreeTableNode(Model model, BINavNode node, NavTreeTableNode parent, TreeTableModel treeTableModel)
			{
				super(treeTableModel);
				this.model = model;
				children = null;
				navNode = node;
				this.parent = parent;
				if (this.parent != null) depth = parent.getDepth()+1;
				else depth = 0;
			}
  		
			/**
			 * Only directories can be expanded.
			 */
			public boolean isGroup()
			{
				if (navNode instanceof BIDirectory) return true;
				else return false;
			}
			
	    public Object getValueAt(int column)
	    {
	      switch(column)
	      {
	        case 0: return navNode.getNavDisplayName(null);
	        // Size in whole kilobytes by integer division: 2047 bytes shows "1 kb" and anything
	        // under 1024 bytes shows "0 kb"; directories show an empty string.
	        case 1: return navNode instanceof BIFile ? ((BIFile)navNode).getSize()/1024 + " kb" : "";
	        case 2: return navNode instanceof BIFile ? ((BIFile)navNode).getLastModified().toString(null) : "";
	      }
	      return null;
	    }
			
			public int getChildCount()
			{
				if (children == null) load();
				
				return children.length;
			}

			public TreeTableNode getChild(int i)
			{
				if (children == null) load();
				
				return children[i];
			}
			
			/**
			 * Non-directories get an empty array so getChildCount returns 0 for them.
			 */
			private void load()
			{
				if (children == null)
				{
					if (navNode instanceof BIDirectory)
					{
						BINavNode[] navs = navNode.getNavChildren();
						children = new NavTreeTableNode[navs.length];
						for (int i = 0 ; i < navs.length ; i++)
						{
							// Each child gets this node as parent, so removing it later goes
							// through removeChild rather than removeRoot.
							children[i] = new NavTreeTableNode(model, navs[i], this, getModel());
						}
					}
					else children = new NavTreeTableNode[0];
				}
			}
			
			/**
			 * Loads existing children first so the new node is appended to them, then refreshes
			 * the table.
			 */
			public void addChild(NavTreeTableNode node)
			{
				load();
				Array a = new Array(children);
				a.add(node);
				children = (NavTreeTableNode[]) a.trim();
	    	model.tab.table.getModel().updateTable();
			}
			
			/**
			 * Rebuilds the child array without the given node and refreshes the table.
			 */
			public void removeChild(NavTreeTableNode node)
			{
				load();
				Array a = new Array(children);
				a.remove(node);
				children = (NavTreeTableNode[])a.trim();
	    	model.tab.table.getModel().updateTable();
			}
			
			public TreeTableNode getParent()
			{
				return parent;
			}

			public int getDepth()
			{
				return depth;
			}
      
  		public Object getSubject()
  		{
  			return (Object)navNode;
  		}
			
			public BImage getIcon()
			{
				return BImage.make(navNode.getNavIcon());
			}
  		
  	}
    
  }
  
  /**
   * Builds the right-click menu from the tab's commands.
   */
  protected static class Controller extends TreeTableController
  {
  		private final SyntheticModuleFilesTab tab;
  		protected Controller(SyntheticModuleFilesTab tab)
  		{
  			this.tab = tab;
  		}
  		
      protected BMenu makePopup(TreeTableSubject subject) 
      {
	       BMenu menu = new BMenu();
	       // Open is offered only for exactly one selected row that is not a directory; the row's
	       // nav node is cast to BIFile for the check.
	       if ((subject.getRows().length == 1) && !((BIFile)(((Model.NavTreeTableNode)((Model)tab.table.getModel()).rowToNode(subject.getRows()[0])).navNode)).isDirectory())
	       {
	       	menu.add("open", tab.openCommand);
	       }
     		 // Add and New Folder are always offered; Remove needs at least one selected row.
     		 menu.add("add", tab.addButton.getCommand());
	       menu.add("newFolder", tab.newFolderButton.getCommand());
	       if (subject.getRows().length > 0)
	       {
	       	menu.add("remove", tab.removeButton.getCommand());
	       }
	       return menu;
      }

  }
  
  /**
   * Overrides every select and deselect variant so the button states follow the selection however
   * it changes.
   */
  private static class Selection extends TreeTableSelection
  {
  	private final SyntheticModuleFilesTab tab;
  	
  	private Selection(SyntheticModuleFilesTab tab)
  	{
  		this.tab = tab;
  	}
  	
		private void updateButtons()
		{
			boolean empty = isEmpty();
			tab.removeButton.setEnabled(!empty);
			// Remove needs only a non-empty selection; Open also needs the row returned by getRow
			// to be a file, not a directory.
			tab.openButton.setEnabled(!empty && !((BIFile)((Model.NavTreeTableNode)getTreeTableModel().rowToNode(getRow())).navNode).isDirectory());
		}
		
		public void deselect(int row)
		{
			super.deselect(row);
			updateButtons();
		}

		public void deselectAll()
		{
			super.deselectAll();
			updateButtons();
		}

		public void select(int row, boolean hc)
		{
			super.select(row, hc);
			updateButtons();
		}

		public void select(int row1, int row2, boolean hc)
		{
			super.select(row1, row2, hc);
			updateButtons();
		}

		public void select(int row1, int row2)
		{
			super.select(row1, row2);
			updateButtons();
		}

		public void select(int row)
		{
			super.select(row);
			updateButtons();
		}

		public void select(int[] row)
		{
			super.select(row);
			updateButtons();
		}

		public void selectAll()
		{
			super.selectAll();
			updateButtons();
		}
  	
  }
  
  private static class RemoveCommand extends Command
  {
  	private final SyntheticModuleFilesTab tab;
  	
  	public RemoveCommand(SyntheticModuleFilesTab tab, BWidget widget)
  	{
  		super(widget, "Remove");
  		this.tab = tab;
  	}
  	
		public BImage getIcon()
		{
			return BImage.make(BIcon.std("delete.png"));
		}
  	
		public synchronized boolean isEnabled()
		{
			return !tab.table.getSelection().isEmpty();
		}

		/**
		 * All selected nodes are resolved before any removal, because each removal shifts the row
		 * numbers of the rows below it.
		 */
		public CommandArtifact doInvoke() throws Exception
		{
			int[] rows = tab.table.getSelection().getRows();
			if (rows.length == 0) return null;
  		Model model = (Model)tab.table.getModel();
  		Model.NavTreeTableNode[] nodes = new Model.NavTreeTableNode[rows.length];
  		for (int i = 0 ; i < rows.length ; i++)
  		{
  			nodes[i] = (Model.NavTreeTableNode)model.rowToNode(rows[i]);
  		}
  		for (int i = 0 ; i < nodes.length ; i++)
  		{
  			deleteRow((BIFile)nodes[i].navNode, nodes[i]);
  		}
  		// The table is refreshed once after the whole batch, then the plugin is marked modified.
  		model.updateTreeTable(false);
  		tab.parent.setModified();
			return null;
		}
  	
		/**
		 * Removes a node from the tree and, for a directory, its whole subtree depth-first.
		 */
		private void deleteRow(BIFile file, Model.NavTreeTableNode node)
		{
			if (file.isDirectory())
			{
				// Always takes the first child: each recursive call removes that child from this
				// node, so the count drops by one each pass until the folder is empty.
				while (node.getChildCount() > 0)
				{
					deleteRow((BIFile)node.children[0].navNode, node.children[0]);
				}
				// A directory node is only taken out of the tree; only its files reach the deleted
				// or added lists.
				if (node.getParent() != null)
				{
					((Model.NavTreeTableNode)node.getParent()).removeChild(node);
				}
				else
				{
					((Model)tab.table.getModel()).removeRoot(node);
				}
			}
			else
			{
				if (node.getParent() != null)
				{
					((Model.NavTreeTableNode)node.getParent()).removeChild(node);
				}
				else
				{
					((Model)tab.table.getModel()).removeRoot(node);
				}
				// Only files already stored in the zip are recorded as deleted; a file added in
				// this session and then removed is dropped from the tree and from the added
				// list.
				if (file.getStore() instanceof BZipFileEntry)
				{
					BZipFileEntry entry = (BZipFileEntry)file.getStore();
					tab.deleted.add(entry);
				}
				else
				{
					// Walks backwards so removing an element does not skip the one after it; pairs
					// match the file by identity.
					for (int i = tab.added.size() - 1 ; i >= 0 ; i--)
					{
						if (((AddEntry)tab.added.get(i)).file == file) tab.added.remove(i);
					}
				}
	  		// Clears the selection after each removed file, since the rows it pointed at are gone.
	  		tab.table.getSelection().deselectAll();
			}
		}
  	
  }
  
  private static class OpenCommand extends Command
  {
  	private final SyntheticModuleFilesTab tab;
  	
  	public OpenCommand(SyntheticModuleFilesTab tab, BWidget widget)
  	{
  		super(widget, "Open");
  		this.tab = tab;
  	}
  	
		public BImage getIcon()
		{
			return BImage.make(BIcon.std("views/view.png"));
		}
  	
		public synchronized boolean isEnabled()
		{
			return !tab.table.getSelection().isEmpty();
		}

		/**
		 * Opens the selected file's absolute ord in a new workbench tab; nothing happens when no
		 * row is selected or the row is a directory.
		 */
		public CommandArtifact doInvoke() throws Exception
		{
			int row = tab.table.getSelection().getRow();
			if (row == -1) return null;
  		Model model = (Model)tab.table.getModel();
  		if (((BIFile)((Model.NavTreeTableNode)model.rowToNode(row)).navNode).isDirectory()) return null;
  		BIFile subject = (BIFile) model.getSubject(row);
    	BWbShell.getWbShell(tab.parent).hyperlink(new HyperlinkInfo(subject.getAbsoluteOrd(), BHyperlinkMode.newTab));
			return null;
		}
  	
  }
  
  private static class NewFolderCommand extends Command
  {
  	private final SyntheticModuleFilesTab tab;
  	
  	public NewFolderCommand(SyntheticModuleFilesTab tab, BWidget widget)
  	{
  		super(widget, "New Folder");
  		this.tab = tab;
  	}
  	
		public BImage getIcon()
		{
			return BImage.make(BIcon.std("newFolder.png"));
		}

		/**
		 * Picks the folder's place: no selection makes a root folder, a selected directory gets it
		 * as a child, and a selected file puts it beside that file, at root level when the file
		 * has no parent.
		 */
		public CommandArtifact doInvoke() throws Exception
		{
			BIFile folder = null;
  		int row = tab.table.getSelection().getRow();
			String name = BDialog.prompt(tab.parent, "New Folder Name", "Folder", 32);
			// A null name means the prompt was cancelled; an empty or invalid name shows an error
			// and ends the command.
			if (name == null) return null;
			else if ((name.length() == 0) || !FilePath.isValidName(name))
			{
				BDialog.error(tab.parent, "Illegal name.");
				return null;
			}
  		Model model = (Model)tab.table.getModel();
			if (row == -1)
			{
	  		// Duplicate names are checked only among roots and without regard to case, so "docs"
	  		// clashes with an existing "Docs".
	  		for (int i = 0 ; i < model.getRootCount() ; i++)
	  		{
	  			if (((Model.NavTreeTableNode)model.getRoot(i)).navNode.getNavName().equalsIgnoreCase(name))
	  			{
	  				BDialog.error(tab.parent, "Duplicate folder already exists called \"" + name + "\"");
	  				return null;
	  			}
	  		}
				FilePath fp = new FilePath(name);
				folder = new BDirectory(new BZipFileDirectory(tab.zip.getZipSpace(), fp));
				model.addRoot(new Model.NavTreeTableNode(model, folder, null, model));
				model.updateTreeTable(false);
				tab.parent.setModified();
				return null;
			}
  		BIFile file = (BIFile) model.getSubject(row);
  		Model.NavTreeTableNode node = (Model.NavTreeTableNode)model.rowToNode(row);
  		if (!file.isDirectory())
  		{
  			// A selected file inside a folder redirects the new folder into that same parent
  			// folder.
  			if (node.getParent() != null) node = (Model.NavTreeTableNode)node.getParent();
  			else
  			{
  				for (int i = 0 ; i < model.getRootCount() ; i++)
  				{
  					if (((Model.NavTreeTableNode)model.getRoot(i)).navNode.getNavName().equalsIgnoreCase(name))
  					{
  						BDialog.error(tab.parent, "Duplicate folder already exists called \"" + name + "\"");
  						return null;
  					}
  				}
  				FilePath fp = new FilePath(name);
  				folder = new BDirectory(new BZipFileDirectory(tab.zip.getZipSpace(), fp));
  				model.addRoot(new Model.NavTreeTableNode(model, folder, null, model));
  				model.updateTreeTable(false);
  				tab.parent.setModified();
  				return null;
  			}
  		}
			// Among the target folder's children, the name is again compared without regard to
			// case.
			for (int i = 0 ; i < node.getChildCount() ; i++)
			{
				if (((Model.NavTreeTableNode)node.getChild(i)).navNode.getNavName().equalsIgnoreCase(name))
				{
					BDialog.error(tab.parent, "Duplicate folder already exists called \"" + name + "\"");
					return null;
				}
			}
			// The new folder's path is the target folder's path merged with the entered name.
			FilePath fp = ((BIFile)node.navNode).getFilePath().merge(name);
			folder = new BDirectory(new BZipFileDirectory(tab.zip.getZipSpace(), fp));
			Model.NavTreeTableNode child = new Model.NavTreeTableNode(model, folder, node, model);
			// Expanding the target keeps the new folder visible.
			node.setExpanded(true);
			node.addChild(child);
			model.updateTreeTable(false);
			tab.parent.setModified();
			return null;
		}
  	
  }
  
  private static class AddCommand extends Command
  {
  	private final SyntheticModuleFilesTab tab;
  	
  	public AddCommand(SyntheticModuleFilesTab tab, BWidget widget)
  	{
  		super(widget, "Add File");
  		this.tab = tab;
  	}
  	
		public BImage getIcon()
		{
			return BImage.make(BIcon.std("add.png"));
		}

		/**
		 * Asks for a file with the file chooser; a cancelled or null ord ends the command.
		 * Placement follows the same rules as New Folder, and each placement records an AddEntry
		 * for the chosen file.
		 */
		public CommandArtifact doInvoke() throws Exception
		{
  		int row = tab.table.getSelection().getRow();
			BOrd ord = BFileChooser.showOpen(tab.parent);
			if ((ord == null) || ord.isNull())
			{
				return null;
			}			
  		// Resolves the chosen ord to the file that will be copied in.
  		BIFile file = (BIFile) ord.resolve().get();
  		Model model = (Model)tab.table.getModel();
  		// An empty table is treated like no selection, so the file becomes a root.
  		if ((row == -1) || (model.getRowCount() <= 0))
  		{
				model.addRoot(new Model.NavTreeTableNode(model, file, null, model));
  			FilePath fp = new FilePath(file.getFileName());
  			tab.added.add(new AddEntry(file, new BZipFileEntry(null, file.getFilePath(), new ZipEntry(fp.toString().substring(5))))); // drop the 5-character path prefix
    		model.updateTreeTable(model.getRowCount() == 1);
    		tab.parent.setModified();
    		return null;  			
  		}
  		BIFile resource = (BIFile) model.getSubject(row);
  		Model.NavTreeTableNode node = (Model.NavTreeTableNode)model.rowToNode(row);
  		if (!resource.isDirectory())
  		{
  			// A selected file inside a folder sends the new file into that same folder.
  			if (node.getParent() != null) node = (Model.NavTreeTableNode)node.getParent();
  			else
  			{
  				model.addRoot(new Model.NavTreeTableNode(model, file, null, model));
  	  		FilePath fp = new FilePath(file.getFileName());
  	  		BZipFileEntry entry = new BZipFileEntry(null, file.getFilePath(), new ZipEntry(fp.toString().substring(5))); // drop the 5-character path prefix
  	  		tab.added.add(new AddEntry(file, entry));
  	  		model.updateTreeTable(model.getRowCount() == 1);
  	  		tab.parent.setModified();
  	  		return null;
  			}
  		}
			Model.NavTreeTableNode child = new Model.NavTreeTableNode(model, file, node, model);
			node.addChild(child);
			node.setExpanded(true);
  		// The zip entry name is the target folder's path merged with the file name, so the file
  		// lands inside that folder in the zip.
  		FilePath fp = ((BIFile)node.navNode).getFilePath().merge(file.getFileName());
  		BZipFileEntry entry = new BZipFileEntry(null, file.getFilePath(), new ZipEntry(fp.toString().substring(5))); // drop the 5-character path prefix
  		tab.added.add(new AddEntry(file, entry));
  		model.updateTreeTable(model.getRowCount() == 1);
			tab.parent.setModified();
			return null;
		}
  	
  }
  
  /**
   * Pairs a file chosen from outside the zip with the zip entry it should become; RemoveCommand
   * finds a pair by comparing file by identity.
   */
  public static final class AddEntry
  {
  	BZipFileEntry entry;
  	BIFile file;
  	public AddEntry(BIFile file, BZipFileEntry entry)
  	{
  		this.entry = entry;
  		this.file = file;
  	}
  }
  
	/**
	 * Looks a class up by name and rethrows a missing class as NoClassDefFoundError, so callers
	 * need not handle a checked exception.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException exc)
		{
			throw new NoClassDefFoundError(exc.getMessage());
		}
	}
  
}
