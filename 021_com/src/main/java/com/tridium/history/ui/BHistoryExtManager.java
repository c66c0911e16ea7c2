/*
 * Shows every history extension in the active station as table rows built from a BQL query, and
 * lets the user enable or disable collection, rename a history, edit system tags, or jump to a
 * row's point or history. Loading runs the query into a CollectionTableModel and wraps it in a
 * column-naming model and then a display model. It then restores the scroll position saved for the
 * same ORD when the view was last deactivated. Enable and disable pass the selected extension ORDs
 * to the HistoryService, which returns a job; the job bar shows that job, and its completion event
 * refreshes the table. Rows are mapped back to components through the hidden toPathString column,
 * and a link from table selection to the updateCommands action keeps command enablement current.
 */
package com.tridium.history.ui;

import com.tridium.history.BHistoryExtStatusJob;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.bql.filter.ColumnNameTableModel;
import com.tridium.workbench.job.BJobBar;
import com.tridium.workbench.util.CollectionTableModel;

import java.util.HashMap;

import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.data.BIDataTable;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.IntHashMap;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.BFormat;
import javax.baja.util.BNameList;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.NavMenuUtil;
import javax.baja.workbench.view.BWbComponentView;

/**
 * The HistoryExt Manager is a view designed to make
 * bulk updating of HistoryExt objects easy.
 */

public class BHistoryExtManager
    extends BWbComponentView
{
	
	/**
	 * Fired by selectionLink each time the table selection changes; invoking it runs
	 * doUpdateCommands.
	 */
	public static final Action updateCommands = newAction( 4, null );
	/**
	 * Invoked at the end of every load to reapply the saved scroll positions through
	 * doRestoreState.
	 */
	public static final Action restoreState = newAction( 20, null );
	
	public void updateCommands() { invoke( updateCommands, null, null ); }
	public void restoreState() { invoke( restoreState, null, null ); }
	
	public Type getType() { return TYPE; }
	
	/**
	 * The menu holds the same command instances as the toolbar and the popup's enable/disable
	 * entries, so one setEnabled call in doUpdateCommands covers every place they appear. The
	 * rename and tag instances here were built with index -1, so they act on the current
	 * selection.
	 */
	public BMenu[] getViewMenus() {
		BMenu hem = new BMenu( lex.getText( "historyExtManager.label" ) );
		hem.add( "enable", enableCollection );
		hem.add( "disable", disableCollection );
		hem.add( "sep1", new BSeparator() );
		hem.add( "rename", renameHistory );
		hem.add( "editSystemTags", editSystemTags );
		return ( new BMenu[] { hem } );
	}
	
	/**
	 * Reuses the command instances created in the constructor rather than new ones, so enablement
	 * set in doUpdateCommands applies here too.
	 */
	public BToolBar getViewToolBar() {
		BToolBar tb = new BToolBar();
		tb.add( "enable", enableCollection );
		tb.add( "disable", disableCollection );
		tb.add( "rename", renameHistory );
		tb.add( "editSystemTags", editSystemTags );
		return tb;
	}
	
	/**
	 * The table is rebuilt before scroll state is restored, so the saved positions are applied to
	 * the new model's rows.
	 */
	protected void doLoadValue( BObject component, Context cx ) throws Exception {
		updateTable();
		restoreState();
	}
	
	/**
	 * Keyed by toKey; when there is no workbench shell the key is null, which HashMap stores as an
	 * ordinary null key.
	 */
	public void deactivated()
	{
		// Save state in static storage associated
		// with the ORD in the active Nav container.

		states.put( toKey(), currentState() );
	}
	
	/**
	 * Rebuilds the whole model chain from a fresh query: rootModel, then ColumnNameTableModel for
	 * lexicon headers from nameMap, then DynamicTableModel restricted to DISPLAY. Called on load,
	 * after a rename, after a tag edit and when a job completes.
	 */
	private final void updateTable()
	{
		BWbShell shell = (BWbShell)getShell();
		BOrd base = shell.getActiveOrd();
		// The absolute BQL query is appended to the active ORD and normalized, so it is resolved
		// against the station the view is showing.
		BOrd ord = BOrd.make( base, query() );
		BOrd resolveOrd = ord.normalize();

		// A result that is not a BICollection throws ClassCastException, which leaves doLoadValue
		// with the exception.
		BITable itable = ( (BICollection)resolveOrd.resolve().get() ).toTable();

		// Kept in a field so other methods can read columns that are never shown, such as
		// toPathString and status.bits, from the underlying BITable by row index.
		rootModel = new CollectionTableModel( itable, getCurrentContext() );
		
		ColumnNameTableModel cnmodel = new ColumnNameTableModel( rootModel, nameMap, lex );
		// DISPLAY picks the columns shown by default; the rest can still be switched on unless
		// marked unshowable below.
		DynamicTableModel model = new DynamicTableModel( cnmodel, DISPLAY );
		
		// 'toPathString' and 'status.bits' are needed internally
		// but are never shown.
		model.setColumnShowable( 1, false ); // toPathString
		// Indices follow ATTRS order: 1 is toPathString and 5 is status.bits.
		model.setColumnShowable( 5, false ); // status.bits

		// Carry over the shown/hidden state of each column,
		// including the hidden ones, from the previous model.
		
		TableModel tmodel = table.getModel();
		// On the first load the table has no DynamicTableModel yet, so nothing is carried over and
		// DISPLAY decides the visible columns.
		if ( tmodel != null && tmodel instanceof DynamicTableModel ) {
			for ( int i = 0; i < ( (DynamicTableModel)tmodel ).getRootColumnCount(); i++ ) {
				// Leave the never-shown columns 1 and 5 alone
				if ( i != 1 && i != 5 ) {
					// Copies the user's show/hide choice for each column, so a refresh after a job
					// or an edit does not reset the column chooser.
					model.setShowColumn( i, ( (DynamicTableModel)tmodel ).showColumn( i ) );
				}
			}
		}

		// If in table sort mode, keep sorting. Otherwise,
		// do not change ordering of rows.
		int col = table.getSortColumn();
		// A sort column of -1 means the table is unsorted, so the query order is kept.
		if ( col != -1 ) {
			boolean asc = table.isSortAscending();
			model.sortByColumn( col, asc );
		}

		// After the model is swapped in, the table is laid out again and the title pane is told
		// its content changed.
		table.setModel( model );
		table.relayout();
		tablePane.tableModified();
	}
	
	private final String query()
	{
		// Produces "station:|slot:/|bql:select parent.toPathString, toPathString, name, ..."
		// ending with " from history:HistoryExt", with the columns in ATTRS order, so column
		// indices elsewhere match ATTRS positions.
		StringBuffer sb = new StringBuffer( 128 );

		sb.append( "station:|slot:/|bql:select " );
		for( int i=0; i < ATTRS.length; i++ )
		{
			if( i != 0 ) sb.append( ", " );
			sb.append( ATTRS[i] );
		}
		sb.append( " from history:HistoryExt" );

		return( sb.toString() );
	}
	
	////////////////////////////////////////////////////////////////
	// Command enablement
	////////////////////////////////////////////////////////////////
	
	public void doUpdateCommands()
	{
		// All commands enabled currently if a row is selected in the table
		boolean hasRowSelected = false;
		// A selection row of -1 means nothing is selected; any selected row enables all four
		// commands.
		if ( table.getSelection().getRow() != -1 ) {
			hasRowSelected = true;
		}
		enableCollection.setEnabled( hasRowSelected );
		disableCollection.setEnabled( hasRowSelected );
		renameHistory.setEnabled( hasRowSelected );
		editSystemTags.setEnabled( hasRowSelected );
	}
	
	////////////////////////////////////////////////////////////////
	// Utility Methods
	////////////////////////////////////////////////////////////////

	public BHistoryExt getExtensionForRow( int row )
	{
		// Reads the row's toPathString from the root table, appends it as a slot ORD to the active
		// ORD and resolves it. A component that is not a BHistoryExt throws ClassCastException,
		// and resolve errors propagate to the caller.
		BITable itable = rootModel.getBITable();
		String pathStr = itable.getString( row, itable.getColumns().get( "toPathString" ) );
		BOrd ord = BOrd.make( ( (BWbShell)getShell() ).getActiveOrd(), "slot:" + pathStr );

		return (BHistoryExt)ord.normalize().resolve().get();
	}
	
	/**
	 * Unlike getSelectedExts, these ORDs are built from "station:|" rather than the active ORD,
	 * because they are sent as plain ORDs to the HistoryService. For example, a toPathString of
	 * "/Drivers/P1/Hist" becomes "station:|slot:/Drivers/P1/Hist" before normalizing.
	 */
	public BOrd[] getSelectedOrds() {
		BITable itable = rootModel.getBITable();
		int[] rows = table.getSelection().getRows();
		int n = rows.length;
		BOrd[] ords = new BOrd[ n ];
		
		for ( int i = 0; i < n; i++ ) {
			String pathStr = itable.getString( rows[i], itable.getColumns().get( "toPathString" ) );
			ords[i] = BOrd.make( "station:|" + "slot:" + pathStr ).normalize();
		}
		
		return ords;
	}
	
	/**
	 * Looks up the path column and the active ORD once, then resolves each selected row to its
	 * extension. An empty selection yields an empty array.
	 */
	private final BHistoryExt[] getSelectedExts() {
		BITable itable = rootModel.getBITable();
		int[] rows = table.getSelection().getRows();
		int n = rows.length;
		Column tcol = itable.getColumns().get( "toPathString" );
		BOrd saveOrd = ( (BWbShell)getShell() ).getActiveOrd();
		BHistoryExt[] exts = new BHistoryExt[ n ];
		
		for ( int i = 0; i < n; i++ ) {
			String pathStr = itable.getString( rows[i], tcol );
			BOrd ord = BOrd.make( saveOrd, "slot:" + pathStr );
			exts[i] = (BHistoryExt)ord.normalize().resolve().get();
		}
		
		return exts;
	}
	
	////////////////////////////////////////////////////////////////
	// Command event methods (do stuff here)
	////////////////////////////////////////////////////////////////
	
	private final void setCollectionEnabled( boolean enabled ) {
		// Get an array of ords for all selected items
		BOrd[] ords = getSelectedOrds();

		// If no ords are selected, do nothing.
		if ( ords.length == 0 ) {
			return;
		}
		
		// Leasing the JobService refreshes its children before they are checked. If any
		// BHistoryExtStatusJob child is still alive, an error dialog is shown and nothing is
		// started, so only one enable/disable job runs at a time.
		BOrd base = ( (BWbShell)getShell() ).getActiveOrd();
		BOrd jobOrd = BOrd.make( base, "service:baja:JobService" );
		BJobService jservice = (BJobService)jobOrd.resolve().get();
		
		jservice.lease();
		
		// getStatusJobClass returns the element class, which filters the children to status jobs.
		BHistoryExtStatusJob[] sjobs = (BHistoryExtStatusJob[])jservice.getChildren( getStatusJobClass() );
		
		if ( sjobs != null ) {
			for ( int i = 0; i < sjobs.length; i++ ) {
				if ( sjobs[i] != null ) {
					sjobs[i].lease();
					// Each job is leased before isAlive is checked, so the state read is current.
					if ( sjobs[i].isAlive() ) {
						BDialog.error( this, lex.getText( "historyExtManager.commandFail" ),
								lex.getText( "historyExtManager.statusJobExists" ) );
						return;
					}
				}
			}
		}
		
		// The job bar pane is hidden from construction until the first job starts and stays
		// visible after that.
		if ( !topPane.isVisible() ) {
			topPane.setVisible( true );
			topPane.getParentWidget().relayout();
		}
		
		BWidgetShell shell = getShell();
		// Busy state is ended in the finally block, so an exception from the service does not
		// leave the shell busy.
		if ( shell != null ) shell.enterBusy();
		
		try {			
			BOrd ord = BOrd.make( base, "service:history:HistoryService" );
			BHistoryService service = (BHistoryService)ord.resolve().get();
			BVector targets = new BVector();
			
			for ( int i = 0; i < ords.length; i++ ) {
				// Slot names "o0", "o1", … only need to be unique inside the vector.
				targets.add( "o" + i, ords[i] );
			}
			
			if ( enabled ) {
				// The service returns an ORD for the new job; setJob resolves it against the
				// service and loads it into the job bar.
				setJob( service.enableExtensions( targets ), service );
			} else {
				setJob( service.disableExtensions( targets ), service );
			}
		} catch ( Exception e ) {
			// Failures are only printed; setJob is not reached, so the job bar keeps showing the
			// previous job.
			e.printStackTrace();
		} finally {
			if ( shell != null ) shell.exitBusy();
		}
	}
	
	/**
	 * An index of -1 means use the selected row, as the toolbar and menu instances do; the popup
	 * passes the clicked row. Only that one extension is renamed, even when several rows are
	 * selected.
	 */
	public void renameHistory( int row ) {
		
		if ( row == -1 ) {
			row = table.getSelection().getRow();
		}
		
		// Still -1 when nothing is selected, so there is nothing to rename.
		if ( row == -1 ) return;
		
		BHistoryExt ext = getExtensionForRow( row );
		if ( ext == null ) return;
		
		// Get defaults from database
		String deviceName = null;
		try {
			// The device name is only a default for the dialog; if the history space cannot be
			// reached it stays null.
			BHistorySpace historyDb = (BHistorySpace)BOrd.make( ( (BWbShell)getShell() ).getActiveOrd(), "history:" ).get();
			deviceName = historyDb.getDeviceName();
		} catch ( Exception e ) {
			// do nothing and don't populate deviceName
		}
		
		// Lease with depth 1 so the extension's history config can be read for the dialog's
		// current name.
		ext.lease( 1 );
		BHistoryNameDialog nd = new BHistoryNameDialog(
			this,
			ext.getHistoryConfig().getId().getHistoryName(),
			deviceName );
		nd.setBoundsCenteredOnOwner();	
		nd.open();

		if ( nd.isCancelled() ) {
			return;
		}
		
		// The entered text is stored as a BFormat pattern, and the table is requeried so the new
		// display name appears.
		ext.setHistoryName( BFormat.make( nd.getHistoryName() ) );
		
		updateTable();
	}
	
	/**
	 * The dialog starts with the tags of one row, either the given row or the selected one. The
	 * chosen tags are then applied to every selected extension, not only to that row.
	 */
	void editSystemTags( int row ) throws Exception {

		if ( row == -1 ) {
			row = table.getSelection().getRow();
		}
		
		if ( row == -1 ) return;

		BHistoryExt ext = getExtensionForRow( row );
		if ( ext == null ) return;
		
		ext.lease( 1 );
		BHistoryConfig cfg = ext.getHistoryConfig();
		BNameList preTags = cfg.getSystemTags();
		BHistorySystemTagsDialog d =
			new BHistorySystemTagsDialog( this, preTags );

		d.setBoundsCenteredOnOwner();
		d.open();
		
		if ( d.isCancelled() ) return;
		
		// Apply the chosen tags to every selected extension in one transaction
		
		boolean replace = d.isReplaceSystemTags();
		// With replace each extension gets exactly the chosen list; otherwise the list is merged
		// into its own. For example, existing {a, b} with chosen {b, c} becomes {b, c} on replace
		// and the union of both on merge.
		BNameList lst = d.getSystemTags();
		BHistoryExt[] exts = getSelectedExts();
		// All selected extensions are leased together before their configs are read.
		BComponent.lease( exts, 1 );
		int len = exts.length;
		BComponentSpace space = (BComponentSpace)getCurrentValueSpace();
		// All the tag changes are collected in one transaction and sent by a single commit. A
		// failure on one extension is printed and skipped, and the others stay in the transaction.
		Transaction ts = space.newTransaction();
		for ( int i = 0; i < len; i++ ) {
			try {
				BHistoryConfig cfg1 = exts[i].getHistoryConfig();
				BNameList existingTags = cfg1.getSystemTags();
				BNameList tags;
			
				if ( replace ) {
					tags = lst;
				} else {
					tags = BNameList.union( existingTags, lst );
				}
				
				cfg1.set( BHistoryConfig.systemTags, tags, ts );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		// Commit first, then requery, so the table shows the updated tags.
		ts.commit();
		updateTable();
	}

	public class EnableCollection
		extends Command
	{
		public EnableCollection()
		{
			// getThisClass locates the module whose lexicon supplies the label for the given key.
			super( BHistoryExtManager.this, Sys.getModuleForClass( getThisClass() ),
				"historyExtManager.enable" );
		}
		
		public CommandArtifact doInvoke()
		{
			setCollectionEnabled( true );
			return null;
		}
	}

	public class DisableCollection
		extends Command
	{
		public DisableCollection()
		{
			super( BHistoryExtManager.this, Sys.getModuleForClass( getThisClass() ),
				"historyExtManager.disable" );
		}
		
		public CommandArtifact doInvoke()
		{
			setCollectionEnabled( false );
			return null;
		}
	}

	public class RenameHistory
	extends Command
	{
	    /**
	     * -1 means act on the selected row; any other value is a fixed row index captured when the
	     * command was built.
	     */
	    int index;
	    
	    public RenameHistory() { this( -1 );  }
	        
	    public RenameHistory( int index )
		{
	        super( BHistoryExtManager.this, Sys.getModuleForClass( getThisClass() ), "history.rename" );
	        this.index = index;
		}
		
		public CommandArtifact doInvoke()
		{
			renameHistory( index );
			return null;
		}

	}	
	
	  class EditSystemTags
	  extends Command
	{
	    /**
	     * Same meaning as RenameHistory.index: -1 means use the current selection.
	     */
	    int index;
	    
	    public EditSystemTags() { this( -1 );  }
	        
	    public EditSystemTags( int index )
		{
	        super( BHistoryExtManager.this, Sys.getModuleForClass( getThisClass() ),
	        	"historyExtManager.editSystemTags" );
	        this.index = index;
		}
		
		/**
		 * Exceptions from the dialog or from resolving the extension pass out to the command
		 * framework.
		 */
		public CommandArtifact doInvoke()
		throws Exception
		{
			editSystemTags( index );
			return null;
		}

	}	

	////////////////////////////////////////////////////////////////////
	// Table Controller
	////////////////////////////////////////////////////////////////////

	private class Controller
		extends TableController
	{
		/**
		 * Builds a context menu for the clicked row: views and actions for that extension, goto
		 * entries, enable/disable and rename/tags. Enable and disable still act on the whole
		 * selection, while rename and tags are bound to the clicked row.
		 */
		protected void cellPopup( BMouseEvent event, int row, int col )
		{
			BITable itable = rootModel.getBITable();
			String pathStr = itable.getString( row, itable.getColumns().get( "toPathString" ) );
			BOrd ord = BOrd.make( ( (BWbShell)getShell() ).getActiveOrd(), "slot:" + pathStr );
			// The extension component for the row, used to build its views and actions submenus.
			BComponent comp = (BComponent)ord.normalize().get();

			BMenu popup = new BMenu();
			/////////////////////////////////////////////////////////////////////////////
			// View and Action menu
			/////////////////////////////////////////////////////////////////////////////
			popup.add( null, new BSubMenuItem( NavMenuUtil.makeViewsMenu( getTable(), comp ) ) );
			popup.add( null, new BSubMenuItem( NavMenuUtil.makeActionsMenu( getTable(), comp ) ) );
			/////////////////////////////////////////////////////////////////////////////
			// Goto components or histories
			/////////////////////////////////////////////////////////////////////////////
			popup.add(null, new BSeparator() );
			popup.add( null, new GotoPoint( row, itable ) );
			popup.add( null, new GotoHistory( row, itable ) );
			/////////////////////////////////////////////////////////////////////////////
			// History enable and disable
			/////////////////////////////////////////////////////////////////////////////
			popup.add(null, new BSeparator() );
			// The shared instances, so these entries are enabled only when rows are selected.
			popup.add( "enable", enableCollection );
			popup.add( "disable", disableCollection );
			/////////////////////////////////////////////////////////////////////////////
			// Rename, Edit System Tags
			/////////////////////////////////////////////////////////////////////////////
			popup.add(null, new BSeparator() );
		    popup.add("rename", new RenameHistory( row ) );
		    popup.add("editSystemTags", new EditSystemTags( row ) );
		    /////////////////////////////////////////////////////////////////////////////
			popup.open( getTable(), event.getX(), event.getY() );
		}

		/**
		 * Double-clicking navigates to the row's extension component itself.
		 */
		protected void cellDoubleClicked( BMouseEvent event, int row, int col )
		{
			BITable itable = rootModel.getBITable();
			String pathStr = itable.getString( row, itable.getColumns().get( "toPathString" ) );			
			BOrd ord = BOrd.make( ( (BWbShell)getShell() ).getActiveOrd(), "slot:" + pathStr );
			ord = ord.normalize();

			( (BWbShell)getShell() ).hyperlink( ord );
		}
	}
	
	/**
	 * Base for the popup navigation commands: each subclass supplies a target ORD from the row,
	 * and a null target makes the command do nothing. The target is appended to the active ORD
	 * before hyperlinking.
	 */
	public abstract class Goto
  extends Command
{
	/**
	 * Table and row are captured when the popup is built, so the command reads that snapshot of
	 * the data.
	 */
	BITable itable;
	int row;
	
	public Goto( String key, int row, BITable itable )
	{
  	super( BHistoryExtManager.this, Sys.getModuleForClass( getThisClass() ), key );
  	this.row = row;
  	this.itable = itable;
	}

	public abstract BOrd getTargetOrd();
	
	public CommandArtifact doInvoke()
	{
		BOrd pointOrd = getTargetOrd();
		if ( pointOrd == null ) {
			return null;
		}
		
		// Targets are relative slot or history ORDs, so they are joined to the active ORD to reach
		// the same station.
		BOrd ord = BOrd.make( ( (BWbShell)getShell() ).getActiveOrd(), pointOrd );
		ord = ord.normalize();

		( (BWbShell)getShell() ).hyperlink( ord );
		
		return null;
	}
}

	public class GotoPoint
  extends Goto
{
  public GotoPoint( int row, BITable itable )
  {
  	super( "historyExtManager.goto.point", row, itable );
  }

	/**
	 * Uses the extension's parent path from the query, so this jumps to the component that owns
	 * the extension.
	 */
	public BOrd getTargetOrd() {
		return BOrd.make( "slot:" + itable.getString( row, itable.getColumns().get( "parent.toPathString" ) ) );
	}
}

	public class GotoHistory
  extends Goto
{
  public GotoHistory( int row, BITable itable )
  {
  	super( "historyExtManager.goto.history", row, itable );
  }

	/**
	 * Resolves the extension again at invoke time. A null history id leaves nothing to open, and
	 * doInvoke then returns without navigating.
	 */
	public BOrd getTargetOrd() {
		BHistoryExt ext = getExtensionForRow( row );
		ext.lease( 1 );
		BHistoryId id = ext.getHistoryConfig().getId();
		if ( !id.isNull() ) {
			return BOrd.make( "history:" + id.toString() );
		} else {
			return null;
		}
	}
}

	////////////////////////////////////////////////////////////////
	// Cell Renderer
	////////////////////////////////////////////////////////////////
	
	private class CellRenderer
		extends TableCellRenderer
	{
		/**
		 * The model changes if the table changes, so check the table
		 * used by the current model, not passed as an argument.
		 */
		BIDataTable lastTable;
		/**
		 * Index of status.bits within the root table's columns, found by name in each renderer
		 * call below.
		 */
		int statusCol;
		
		/**
		 * Cells in a row whose status is not ok take that status's foreground color; ok rows keep
		 * the default brush.
		 */
		public BBrush getForeground( Cell cell ) {
			BITable tbl = rootModel.getBITable();
			ColumnList cols = tbl.getColumns();
			if ( tbl != lastTable || statusCol == -1 )
				statusCol = cols.indexOf( "status.bits" );

			BBrush brush = super.getForeground( cell );
			// Status is read from the root table at the cell's row, through the hidden status.bits
			// column.
			int bits = tbl.getInt( cell.row, cols.get( statusCol ) );
			BStatus status = BStatus.make( bits );
			if ( !status.isOk() ) {
				brush = ( (BColor)status.getForegroundColor( null ) ).toBrush();
			}
			
			return brush;
		}
		
		/**
		 * Background counterpart of getForeground, using the status's background color for rows
		 * that are not ok.
		 */
		public BBrush getBackground( Cell cell ) {
			BITable tbl = rootModel.getBITable();
			ColumnList cols = tbl.getColumns();
			if ( tbl != lastTable || statusCol == -1 )
				statusCol = cols.indexOf( "status.bits" );

			BBrush brush = super.getBackground( cell );
			int bits = tbl.getInt( cell.row, cols.get( statusCol ) );
			BStatus status = BStatus.make( bits );
			if ( !status.isOk() ) {
				brush = ( (BColor)status.getBackgroundColor( null ) ).toBrush();
			}
			
			return brush;
		}
	}
	
	////////////////////////////////////////////////////////////////
	// Query strings
	////////////////////////////////////////////////////////////////
	
	private final static String[] ATTRS = new String[] {
		"parent.toPathString",
		"toPathString",
		"name",
		"historyConfig.id.historyDisplayName",
		"status.toString",
		"status.bits",
		"historyConfig.systemTags"
	};
	
	/**
	 * Indices into ATTRS for the default visible columns: parent path, name, history display name,
	 * status text and system tags. These match the keys put into nameMap.
	 */
	private final static int[] DISPLAY =
	{
		0,
		2,
		3,
		4,
		6
	};
	
	/**
	 * BObject
	 */
	public static final Type TYPE;
	
	static
	{
		// Registers this class with the type system; getType returns it.
		TYPE = Sys.loadType( BHistoryExtManager.class );
	}
	
	////////////////////////////////////////////////////////////////
	// State (static because it is persistent for the runtime)
	////////////////////////////////////////////////////////////////

	private static class State
	{
		/**
		 * Vertical and horizontal scroll bar positions captured when the view is deactivated.
		 */
		public int vscroll;
		public int hscroll;

		public String toString()
		{
			return( "vscroll=" + vscroll + ", hscroll=" + hscroll );
		}

		/**
		 * Defaults of zero put an ORD with no saved state at the top-left.
		 */
		private State() { initDefaults(); }
    private final void initDefaults()
    {
			vscroll = 0;
			hscroll = 0;
    }
	}
  
	/**
	 * Static, so saved scroll state outlives view instances for the whole runtime; entries are
	 * only added or replaced.
	 */
	private static HashMap states;
  
	/**
	 * Uses the active ORD target without its view query, so the same station location maps to the
	 * same entry whichever view query was used. Concatenating with "" turns it into a String key.
	 */
	private final String toKey()
	{
		BWbShell shell = getWbShell();
		if ( shell == null ) return null;
		return( shell.getActiveOrdTarget().getOrdWithoutViewQuery() + "" );
	}
	
	/**
	 * Reads only the two scroll positions from the table.
	 */
	private State currentState()
	{
		State cs = new State();
		cs.vscroll = table.getVscrollBar().getPosition();
		cs.hscroll = table.getHscrollBar().getPosition();
		return( cs );
	}
	
	/**
	 * With no shell there is no key and nothing is restored. A key with no saved entry uses a
	 * default State, which scrolls to the top-left.
	 */
	public void doRestoreState()
	{
		String key = toKey();
		if ( key == null ) return;

		// Restore State in associated with the ORD from the active Nav container
		
		state = (State)states.get( key );
		if ( state == null )
			state = new State();

		table.getVscrollBar().setPosition( state.vscroll );
		table.getHscrollBar().setPosition( state.hscroll );
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Job handling
	/////////////////////////////////////////////////////////////////////////////////
	private BJob job;
	/**
	 * Guards against handling one job's completion twice, since both setJob and
	 * handleComponentEvent can detect it.
	 */
	private boolean jobComplete;
	
	/**
	 * Events from components other than the current job only go to the superclass handler.
	 */
	public void handleComponentEvent( BComponentEvent event )
	{
		super.handleComponentEvent( event );

		if ( getJob() == event.getSourceComponent() )
		{
			BJob job = (BJob)event.getSourceComponent();
			if ( job.getJobState().isComplete() && !jobComplete )
			{
				jobComplete = true;
				jobComplete( job );
			}
		}
	}
	
	private final BJob getJob() { return job; }
	private final void setJob( BJob job )
	{
		this.job = job;
		jobComplete = false;
		// Subscribes to events of the new job so its completion arrives through
		// handleComponentEvent, and shows it in the job bar.
		registerForComponentEvents( job );
		jobBar.load( job );

		// check one time to see if the job is done already
		if ( job != null && job.getJobState().isComplete() && !jobComplete )
		{
			// The job may already be complete before registration, so its state is checked once
			// here.
			jobComplete = true;
			jobComplete( job );
		}
	}
	private final void setJob( BOrd jobOrdBase, BHistoryService base )
		throws Exception
	{
		// Syncs the service's component space so the job just created by the service can be
		// resolved from the returned ORD.
		base.getComponentSpace().sync();
		// Resolve the job from the returned ord against the service
		BJob job = (BJob)jobOrdBase.get( base );
		setJob( job );
	}
	
  /**
   * Every completed job triggers a requery, so changed extension statuses appear.
   */
  private final void jobComplete( BJob job )
  {
		updateTable();
  }
  
	private CollectionTableModel rootModel;
	private Command enableCollection;
	private Command disableCollection;
	private Command renameHistory;
	private Command editSystemTags;
	
	static Class thisClass;
	static Class statusJobClass;
	
	private static Lexicon lex;
	
	/**
	 * Loads a class by name. With keepArray false it returns the component type, so an array name
	 * yields its element class. A non-array name then yields null. ClassNotFoundException is
	 * rethrown as NoClassDefFoundError.
	 */
	static Class classForName( String name, boolean keepArray )
	{
		try
		{
			Class clazz = Class.forName( name );
			return( keepArray ? clazz : clazz.getComponentType() );
		}
		catch( ClassNotFoundException e )
		{
			String msg = e.getMessage();
			throw new NoClassDefFoundError( msg );
		}
	}
	
	/**
	 * Loaded once and cached in a static; used by each Command to look up its module.
	 */
	private static Class getThisClass() {
		if ( thisClass == null ) {
			thisClass = classForName( "[Lcom.tridium.history.ui.BHistoryExtManager;", false );
		}
		return thisClass;
	}
	
	/**
	 * Element class used to filter JobService children in setCollectionEnabled.
	 */
	private static Class getStatusJobClass() {
		if ( statusJobClass == null ) {
			statusJobClass = classForName( "[Lcom.tridium.history.BHistoryExtStatusJob;", false );
		}
		return statusJobClass;
	}
	
  private final void initState()
  {
  	state = new State();
  	
  }
	
	/**
	 * Lays out a hidden job bar pane on top and the titled table in the center. All four commands
	 * start disabled until a selection exists. The selection link and the header map are set up
	 * last.
	 */
	public BHistoryExtManager() {
		initState();
		BEdgePane pane = new BEdgePane();
		jobBar = new BJobBar();
		attach( jobBar );
		BBorderPane innerPane = new BBorderPane( jobBar, BBorder.solid, BInsets.make( 0, 5, 0, 5 ) );
		innerPane.setFill( Theme.widget().getWindowBackground() );
		BBorderPane borderPane = new BBorderPane( innerPane, BBorder.inset, BInsets.DEFAULT );
		topPane = new BBorderPane( borderPane, BInsets.make( 0, 0, 5, 0 ) );
		pane.setTop( topPane );
		topPane.setVisible( false );
		table = new BTable();
		table.setController( new Controller() );
		table.setCellRenderer( new CellRenderer() );

		tablePane = BTitlePane.makePane( "", table );
		pane.setCenter( tablePane );
		this.setContent( pane );
		
		enableCollection = new EnableCollection();
		enableCollection.setEnabled( false );
		disableCollection = new DisableCollection();
		disableCollection.setEnabled( false );
		renameHistory = new RenameHistory();
		renameHistory.setEnabled( false );
		editSystemTags = new EditSystemTags();
		editSystemTags.setEnabled( false );
		
		// Ties the table's selectionModified event to the updateCommands action, which is what
		// enables or disables the commands.
		add( "selectionLink", new BLink( table, BTable.selectionModified, updateCommands ) );
		nameMap = new IntHashMap();
		// Keys are ATTRS indices and values are lexicon keys for the headers of the displayable
		// columns.
		nameMap.put( 0, "historyExtManager.point" );
		nameMap.put( 2, "historyExtManager.extension" );
		nameMap.put( 3, "historyExtManager.historyName" );
		nameMap.put( 4, "historyExtManager.status" );
		nameMap.put( 6, "historyExtManager.systemTags" );
	}
	
	/**
	 * The State most recently created or restored for this view.
	 */
	private State state;
	private BTable table;
	private IntHashMap nameMap;
	private BBorderPane topPane;
	private BJobBar jobBar;
	private BTitlePane tablePane;
	
	static
	{
		// One shared map and one "history" lexicon for all instances of the view.
		states = new HashMap();
		lex = Lexicon.make("history");
	}
	
}
