/*
 * Shows a set of alarms from a BAlarmConsole in a dialog built around a table the caller passes
 * in. Its buttons are acknowledge, hyperlink, notes, an optional show video and close. Each
 * command reads the table's current selection and hands the chosen alarm records to the console,
 * which carries out the action. A nested Controller installed on the table refreshes which
 * commands are enabled after every key or mouse release, opens the details dialog on a double
 * click, and builds the popup and options menus from the same command objects. The video button
 * and menu entry appear only when BAlarmConsole reports the video driver available.
 */
package com.tridium.alarm.ui;

import java.lang.reflect.InvocationTargetException;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BString;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;

public class BAlarmReportDialog
	extends BDialog
{

//	////////////////////////////////////////////////////////////////
//	// Fields
//	////////////////////////////////////////////////////////////////

	BAlarmConsole console;
	/**
	 * The table's model must be a DynamicTableModel whose root model is a ConsoleTableModel,
	 * because both the constructor and the Controller cast it that way.
	 */
	BTable table;

	String title;	

	/**
	 * Each command is made once in the constructor and shared by the buttons, the popup menu and
	 * the Controller, which toggles their enabled state.
	 */
	private Command ackCmd;
	private Command closeCmd;
	private Command hyperlinkCmd;
	private Command notesCmd;
	private Command detailsCmd;
	private Command showVideoCmd;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

/**
 * BAlarmReportDialog type.
 */
 public Type getType() { return TYPE; }
 public static final Type TYPE = Sys.loadType(BAlarmReportDialog.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

/**
 * Default constructor, not supported.
 */
public BAlarmReportDialog()
{
  // A dialog needs its console and table, so only the three-argument constructor can build one.
  throw new IllegalStateException();
}

	public BAlarmReportDialog(final BAlarmConsole console, String title, BTable table)
	{
		super( console, title, true );
		this.console = console;
		this.table = table;

		BButton urlButton = new BButton( hyperlinkCmd = new HyperlinkCommand( this ),true, true );
		BButton ackButton = new BButton( ackCmd = new AckCommand( this ), true, true );
		BButton notesButton = new BButton( notesCmd = new NotesCommand( this ), true, true );
		BButton showVideoButton = new BButton( showVideoCmd = new ShowVideoCommand( this ), true, true );
		BButton closeButton = new BButton( closeCmd = new CloseCommand( this ), true, true );
		// Details has no button; it is reached from the popup menu or by double-clicking a cell.
		detailsCmd = new DetailsCommand( this );

		// The grid has five columns when the video button is added, otherwise four.
		BGridPane buttonGrid = new BGridPane( BAlarmConsole.isVideoDriverAvailable() ? 5 : 4 );
		buttonGrid.setColumnAlign( BHalign.fill );
		buttonGrid.setUniformColumnWidth( true );


		// Require operator acknowledge permissions to make
		// the "Ack" dialog button visible
		ConsoleTableModel model = ( ConsoleTableModel )( ( DynamicTableModel )table.getModel() ).getRootModel();
		// Whether the acknowledge button appears depends only on the alarm class of the first row.
		// The button is added only if that class grants operator write under the console's
		// context, and with no rows it is added without a check.
		if( model.getRowCount() > 0 )
		{
			BAlarmRecord alarm = model.getRecord( 0 );
			BAlarmClass ac = console.getAlarmService().lookupAlarmClass( alarm.getAlarmClass() );
			BPermissions permissions = ac.getPermissions( console.ctx );
			if( permissions.hasOperatorWrite() == true ) 
				buttonGrid.add( "ack", ackButton );
		}
		else
			buttonGrid.add( "ack", ackButton );

		buttonGrid.add( "url", urlButton );
		buttonGrid.add( "notes", notesButton );
		if( BAlarmConsole.isVideoDriverAvailable() )
			buttonGrid.add( "showVideo", showVideoButton );
		buttonGrid.add( "close", closeButton );

		BEdgePane pane = new BEdgePane();
		pane.setBottom( new BBorderPane( buttonGrid ) );

		// The controller must be installed before row 0 is selected and enableCommands runs,
		// because enableCommands reads the selection through getTable(), the table the controller
		// is attached to.
		Controller controller = new Controller( this );
		table.setController( controller );

		// The title pane uses the console's title, not the title given to this dialog.
		pane.setCenter( BAlarmTitlePane.makePane( console.getTitle(), table ) );

		table.getSelection().select( 0 );
		controller.enableCommands();

		setContent( pane );
	}

	////////////////////////////////////////////////////////////////
	// Actions
	////////////////////////////////////////////////////////////////

	public void close()
	{
		( ( BEdgePane )getContent() ).setCenter( new BNullWidget() );
		// The table and its title pane have just been swapped out of the content for an empty
		// widget, so they are detached from this dialog before it closes.
		super.close();
	}

	////////////////////////////////////////////////////////////////
	// Events
	////////////////////////////////////////////////////////////////

	public void windowClosing( BWindowEvent event )
	{
		// Closing the window goes through close, so the table is detached in that case too.
		close();
	}

	////////////////////////////////////////////////////////////////
	// Table Commands
	////////////////////////////////////////////////////////////////

	private static class AckCommand
		extends Command
	{
		public AckCommand( BAlarmReportDialog dialog )
		{
			super( dialog, BAlarmConsole.lexicon, "commands.acknowledge" );
			this.dialog = dialog;
		}

		/////////////////////////////////////////////////////////
		// Actions
		/////////////////////////////////////////////////////////

		public CommandArtifact doInvoke()
		{
			BAlarmRecord[] alarms = dialog.console.getSelectedAlarms( dialog.table );
			// The Controller never disables this command, so this check is what stops an
			// acknowledge with nothing selected. Otherwise every selected alarm goes to the
			// console in one call.
			if( alarms.length == 0 )
				return null;

			dialog.console.acknowledgeAlarms( alarms );
			return null;
		}

		private final BAlarmReportDialog dialog;
	}

	private static class HyperlinkCommand
		extends Command
	{
		public HyperlinkCommand( BAlarmReportDialog dialog )
		{
			super( dialog, BAlarmConsole.lexicon, "commands.hyperlink" );
			this.dialog = dialog;
		}

		/////////////////////////////////////////////////////////
		// Actions
		/////////////////////////////////////////////////////////

		public CommandArtifact doInvoke()
		{
			BAlarmRecord[] alarms = dialog.console.getSelectedAlarms( dialog.table );
			if( alarms.length == 0 )
				return null;

			// Only the first selected alarm is followed, even when several are selected.
			dialog.console.hyperlink( alarms[ 0 ] );

			return null;
		}

		private final BAlarmReportDialog dialog;
	}

	private static class NotesCommand
		extends Command
	{
		public NotesCommand( BAlarmReportDialog dialog )
		{
			super( dialog, BAlarmConsole.lexicon, "commands.notes" );
			this.dialog = dialog;
		}

		/////////////////////////////////////////////////////////
		// Actions
		/////////////////////////////////////////////////////////

		public CommandArtifact doInvoke()
		{
			BAlarmRecord[] alarms = dialog.console.getSelectedAlarms( dialog.table );
			if( alarms.length == 0 )
				return null;

			// All selected alarms go to showNotes, together with the table.
			dialog.console.showNotes( dialog.table, alarms );
			return null;
		}

		private final BAlarmReportDialog dialog;
	}

	private static class DetailsCommand
		extends Command
	{
		public DetailsCommand( BAlarmReportDialog dialog )
		{
			super( dialog, BAlarmConsole.lexicon, "commands.details" );
			this.dialog = dialog;
		}

		/////////////////////////////////////////////////////////
		// Actions
		/////////////////////////////////////////////////////////

		public CommandArtifact doInvoke()
		{
			int[] rows = dialog.table.getSelection().getRows();
			// Details opens only when exactly one row is selected.
			if( rows.length != 1 )
				return null;

			dialog.console.showDetailsDialog( dialog.table, rows[ 0 ] );
			return null;
		}

		private final BAlarmReportDialog dialog;
	}

	private static class ShowVideoCommand
		extends Command
	{
		public ShowVideoCommand( BAlarmReportDialog dialog )
		{
			super( dialog, BAlarmConsole.lexicon, "commands.showVideo" );
			this.dialog = dialog;
		}

		/////////////////////////////////////////////////////////
		// Actions
		/////////////////////////////////////////////////////////

		public CommandArtifact doInvoke()
		{
			try
			{
				// the video driver module is optional, so it is reached by reflection
				Class console = Sys.loadClass( "videoDriver", "com.tridium.videoDriver.alarm.AlarmConsoleExt" );
				// The driver class is looked up by module and class name. Its
				// doShowVideo(BAlarmConsole, BAlarmRecord) method is called with the dialog's
				// console and the first selected alarm; with no selected alarm, nothing is shown.
				if( console != null )
				{
					java.lang.reflect.Method method = console.getMethod( "doShowVideo",
							new Class[] { BAlarmConsole.class, BAlarmRecord.class } );
					if( method != null )
					{
						BAlarmRecord[] ar = dialog.console.getSelectedAlarms( dialog.table );
						if( ar != null && ar.length > 0 )
							method.invoke( console, new Object[] { dialog.console, ar[ 0 ] } );
					}
					else
						System.out.println( "The 'doShowVideo' method was not found on class AlarmConsoleExt in videoDriver.jar. Please have my program fixed" );
				}
				else
					throw new LocalizableRuntimeException( "alarm", "VideoDriverModuleNotFound" );
				return null;
			}
			catch( ClassNotFoundException e )
			{
				// Every reflective failure is reported as the same localized
				// VideoDriverModuleNotFound error, with the caught exception kept as its cause.
				throw new LocalizableRuntimeException( "alarm", "VideoDriverModuleNotFound", e );
			}
			catch( NoSuchMethodException e )
			{
				throw new LocalizableRuntimeException( "alarm", "VideoDriverModuleNotFound", e );
			}
			catch( InvocationTargetException e )
			{
				throw new LocalizableRuntimeException( "alarm", "VideoDriverModuleNotFound", e );
			}
			catch( IllegalAccessException e )
			{
				throw new LocalizableRuntimeException( "alarm", "VideoDriverModuleNotFound", e );
			}
		}
		private final BAlarmReportDialog dialog;
	}

	private static class CloseCommand
		extends Command
	{
		public CloseCommand( BAlarmReportDialog dialog )
		{
			super( dialog, UiLexicon.bajaui, "commands.close" );
			this.dialog = dialog;
		}

		/////////////////////////////////////////////////////////
		// Actions
		/////////////////////////////////////////////////////////

		public CommandArtifact doInvoke()
		{
			dialog.close();
			return null;
		}

		private final BAlarmReportDialog dialog;
	}

	////////////////////////////////////////////////////////////////
	// Controller
	////////////////////////////////////////////////////////////////

	static class Controller
		extends TableController
	{
		/**
		 * Holds the dialog so the controller can reach the shared commands and the console.
		 */
		Controller( BAlarmReportDialog dialog )
		{
			this.dialog = dialog;
		}

		/////////////////////////////////////////////////////////
		// Events
		/////////////////////////////////////////////////////////

		public void keyReleased( BKeyEvent event )
		{
			// The base handler runs first; the command states are then recomputed from the
			// selection as it stands.
			super.keyReleased( event );
			enableCommands();
		}

		public void mouseReleased( BMouseEvent event )
		{
			super.mouseReleased( event );
			enableCommands();
		}

		void enableCommands()
		{
			// Enable/Disable buttons based on number of selected items
			TableSelection selection = getTable().getSelection();
			// Hyperlink, notes, details and video are enabled only for a single selected row.
			// Acknowledge is never touched here, so it stays enabled for any selection.
			int[] rows = selection.getRows();
			if( rows.length == 1 )
			{
				ConsoleTableModel model = ( ConsoleTableModel )( ( DynamicTableModel )getTable().getModel() ).getRootModel();
				BAlarmRecord alarm = model.getRecord( selection.getRow() );

				// Enable/Disable "Goto" depending on existence of hyperlink data or alarm class url
				BOrd url = BOrd.NULL;
				// The link comes from the alarm's hyperlinkOrd data when that is set and not null;
				// otherwise it comes from the URL of the alarm class definition in the console
				// options. For example, an alarm without hyperlinkOrd whose class has no URL
				// leaves the hyperlink command disabled.
				BString wsUrl = ( BString )alarm.getAlarmData().get( "hyperlinkOrd" );
				if( wsUrl != null )
					url = BOrd.make( wsUrl.toString() );
				if( url == null || url.isNull() )
					url = dialog.console.options.getAlarmClassMapping().getAlarmClassDefFor( alarm.getAlarmClass() ).getAlarmUrl();
				if( url != null && !url.isNull() )
					dialog.hyperlinkCmd.setEnabled( true );
				else
					dialog.hyperlinkCmd.setEnabled( false );

				// Show video is enabled only when the alarm data has a cameraOrd that does not
				// make BOrd.NULL.
				String camOrd = alarm.getAlarmData().gets( "cameraOrd", null );
				if( camOrd != null )
				{
					if( !BOrd.make( camOrd ).equals( BOrd.NULL ) )
						dialog.showVideoCmd.setEnabled( true );
					else
						dialog.showVideoCmd.setEnabled( false );
				}
				else
					dialog.showVideoCmd.setEnabled( false );

				// Enable "Notes" and "Details" when a single alarm is selected
				dialog.notesCmd.setEnabled( true );
				dialog.detailsCmd.setEnabled( true );
			}
			else      
			{
				dialog.hyperlinkCmd.setEnabled( false );
				dialog.notesCmd.setEnabled( false );
				dialog.detailsCmd.setEnabled( false );
				dialog.showVideoCmd.setEnabled( false );
			}
		}

		protected void cellReleased( BMouseEvent event, int row, int col )
		{
			// After the base handling, a double click opens the details dialog for the clicked
			// row.
			super.cellReleased( event, row, col );

			// Display Details Dialog
			if( event.getClickCount() == 2 )
				dialog.console.showDetailsDialog( dialog.table, row );
		}

		protected void cellPopup( BMouseEvent event, int row, int col )
		{
			// Show the popup menu
			BMenu popup = new BMenu();
			// A fresh menu is built on each popup from the shared commands, so its entries have
			// the same enabled state as the buttons. It also carries the details command, which
			// has no button.
			popup.add( "ack", dialog.ackCmd );
			popup.add( "url", dialog.hyperlinkCmd );
			popup.add( "notes", dialog.notesCmd );
			popup.add( "details", dialog.detailsCmd );
			if( BAlarmConsole.isVideoDriverAvailable() )
				popup.add( "showVideo", dialog.showVideoCmd );
			popup.open( dialog.table, event.getX(), event.getY() );
		}

		public BMenu makeOptionsMenu()
		{
			// The base options menu gains a separator and the console's add column and remove
			// column commands.
			BMenu menu = super.makeOptionsMenu();
			menu.add( "acSep", new BSeparator() );
			menu.add( "addColumn", dialog.console.addColumnCommand );
			menu.add( "removeColumn", dialog.console.removeColumnCommand );
			return menu;
		}

		private final BAlarmReportDialog dialog;
	}
}
