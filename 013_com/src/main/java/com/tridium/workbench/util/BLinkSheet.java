/*
 * Lists in a table the links into the viewed component and the knobs leading out of it, and offers
 * commands to edit a link, delete links or go to the other component. doLoadValue stores the
 * component and calls refreshModel, which rebuilds the Model's row list; handleComponentEvent
 * rebuilds it again for four event ids. The Selection enables the three commands from the count of
 * selected rows, and each command reads the shared model rows by selected table index. Every Row
 * keeps the link, the component holding it and its property, so DeleteLinks can remove that slot
 * inside a transaction opened on the viewed component.
 */
package com.tridium.workbench.util;

import com.tridium.ui.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BLinkSheet is a basic sheet which shows all links and knobs relating
 * to the displayed component.
 */
public class BLinkSheet extends BWbComponentView implements BWbComponentView.Attachable
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make( "workbench" );

  ///////////////////////////////////////
  // Static constants
  ///////////////////////////////////////

  final static String cols[] = 
  {
    lex.getText( "linkSheet.mySlot" ),
    lex.getText( "linkSheet.direction" ),
    lex.getText( "linkSheet.otherPath" ),
    lex.getText( "linkSheet.otherSlot" ),
    lex.getText( "linkSheet.enabled" ),
    lex.getText( "linkSheet.type" ),
  };

  /**
   * iconIn is drawn for incoming rows and iconOut for outgoing rows, in the direction column only.
   */
  private static BImage
    iconIn = BImage.make( "module://icons/x16/arrowLeft.png" ),
    iconOut = BImage.make( "module://icons/x16/arrowRight.png" );

  /**
   * Icon of the Hyperlink command; it loads the same image as iconOut.
   */
  private static BImage
    goTo = BImage.make( "module://icons/x16/arrowRight.png" );

  ///////////////////////////////////////
  // Instance attributes
  ///////////////////////////////////////

  /** Component viewed */
  private BComponent viewed;

  private BTable table;

  /**
   * Holds the row list that the commands and the controller index with table row numbers, so its
   * order must match what the table shows.
   */
  private Model model;

  /**
   * The three command fields are shared by the toolbar, the view menu and the popup, so enabling
   * one in Selection.updateTable affects every place it appears.
   */
  private DeleteLinks deleteLinks;

  /**
   * Built as a field initializer, before the constructor body runs, which is why the constructor
   * only disables it.
   */
  private EditLink editLink = new EditLink( this, this );

  private Hyperlink hyperlink;
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BLinkSheet()
  {
    // Every command starts disabled because nothing is selected yet; Selection.updateTable turns
    // them on later.
    editLink.setEnabled( false );

    deleteLinks = new DeleteLinks( this, this );
    deleteLinks.setEnabled( false );

    hyperlink = new Hyperlink( this, this );
    hyperlink.setEnabled( false );

    model = new Model( this );
    table = new BTable();
    // The index array lists columns 0 to 3 of the six in cols, leaving out the enabled and type
    // columns (4 and 5).
    table.setModel( new DynamicTableModel( model, new int[] { 0, 1, 2, 3 } ) );
    // Selection, controller and renderer each get the sheet so they can reach its model, table and
    // commands.
    table.setSelection( new Selection( this ) );
    table.setController( new Controller( this ) );
    table.setCellRenderer( new Renderer( this ) );

    BBorderPane pane = new BBorderPane( table,
                                        BBorder.inset,
                                        BInsets.make( 0, 0, 0, 0 ) );
    setContent( pane );
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  public  Type getType()                     { return TYPE; }
  /**
   * A new menu is built on each call, but it holds the same command objects.
   */
  public BMenu[]   getViewMenus()     { return new BMenu[] { buildMenu() }; }

  public BToolBar getViewToolBar()
  {
    BToolBar toolbar = new BToolBar();
    toolbar.add( null, deleteLinks );
    return toolbar;
  }

  /**
   * obj must be a BComponent; any other object fails the cast before the model is touched.
   */
  protected void doLoadValue( BObject obj, Context cx )
    throws Exception
  {
    this.viewed = (BComponent) obj;
    refreshModel();
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  private void refreshModel()
  {
    // Rebuilds every row: one incoming row per link stored on the viewed component, then one
    // outgoing row per knob whose target resolves, then resizes the table.
    BLink[] links;
    BLink link;
    BComponent other = null;

    // Clearing first keeps repeated calls, such as those from component events, from duplicating
    // rows.
    model.rows.clear();

    // assemble model rows from links
    links = viewed.getLinks();
    for( int i = 0; i < links.length; i++ )
    {
      link = links[i];
      other = null;
      try
      {
        // If resolving the source fails, the error is printed and the row is still added with a
        // null other.
        other = (BComponent) link.getSourceOrd().resolve( viewed.getComponentSpace() ).get();
      }
      catch( Throwable t )
      {
        t.printStackTrace();
      }
      Row row = new Row();
      row.link = link;
      row.direction = Row.IN;
      row.mySlot = link.getTargetSlotName();
      // An unresolved source shows as "Unresolved: " followed by the ord text instead of a slot
      // path.
      row.otherPath = other == null ?
                      "Unresolved: " + link.getSourceOrd() : "" + other.getSlotPath();
      row.otherSlot = link.getSourceSlotName();
      row.enabled = String.valueOf( link.isEnabled() );
      row.type = link.getType().toString();
      row.parent = viewed;
      // The link's property in the viewed component is what DeleteLinks later removes from
      // row.parent.
      row.prop = link.getPropertyInParent();

      model.rows.add( row );
    }

    // set up knobs
    Knob[] knobs = viewed.getKnobs();
    // The Array is typed with the BComponent class, looked up once and cached in componentClass,
    // so trim() can yield an array that casts to BComponent[].
    final Array ar = new Array( componentClass == null ? ( componentClass = classForName( "javax.baja.sys.BComponent" ) ) : componentClass );
    final ArrayList arKnobs = new ArrayList();

    for( int i = 0; i < knobs.length; i++ )
    {
      try
      {
        // Both lists grow only when resolve and get both succeed, so a failing knob is skipped in
        // both and their indexes stay matched.
        ar.add( knobs[ i ].getTargetOrd().resolve( viewed.getComponentSpace() ).get() );
        arKnobs.add( knobs[ i ] );
      } catch( final Throwable t ) { t.printStackTrace(); }
    }

    // Leases all resolved targets in one call, before their slot paths and links are read below.
    if( ar.size() > 0 ) BComponent.lease( (BComponent[])( ( (Object[])ar.trim() ) ), 0 );

    // assemble knobs
    for( int i = 0; i < ar.size(); i++ )
    {
      try
      {
        BComponent comp = (BComponent) ar.get( i );
        Row row = new Row();
        row.direction = Row.OUT;
        // arKnobs holds the knob for each resolved target, at the same index as ar.
        Knob knob = (Knob) arKnobs.get( i );
        row.mySlot = knob.getSourceSlotName();
        row.otherPath = comp.getSlotPath().toString();
        row.otherSlot = knob.getTargetSlotName();
        row.parent = comp;
        // try to acquire the link behind the knob
        BLink[] eLinks = comp.getLinks();
        for( int j = 0; j < eLinks.length; j++ )
        {
          // exhaustive search
          if( eLinks[j].getSourceOrd().get( viewed ) == viewed &&
              eLinks[j].getSourceSlotName().equals( row.mySlot ) &&
              eLinks[j].getTargetSlotName().equals( row.otherSlot ) )
          {
            link = eLinks[j];
            row.link = link; // reference
            row.enabled = String.valueOf( link.isEnabled() );
            row.type = link.getType().toString();
            row.prop = link.getPropertyInParent();
            break;
          }
        }
        model.rows.add( row );
      }
      catch( Throwable t )
      {
        t.printStackTrace();
      }
    }
    // Column widths and layout are redone after every rebuild because text lengths change.
    table.sizeColumnsToFit();
    table.relayout();
  }

////////////////////////////////////////////////////////////////
// Menu Functions
////////////////////////////////////////////////////////////////

  private BMenu buildMenu()
  {
    BMenu linkMenu = new BMenu( lex.get( "linkSheet" ) );
    linkMenu.add( null, editLink );
    linkMenu.add( null, deleteLinks );
    linkMenu.add( null, hyperlink );

    return linkMenu;
  }

////////////////////////////////////////////////////////////////
// View Events
////////////////////////////////////////////////////////////////

  public void attached( BWbComponentView wbv )
  {
  }

  public void detached( BWbComponentView wbv )
  {
  }

////////////////////////////////////////////////////////////////
// Component Listener
////////////////////////////////////////////////////////////////

  public void handleComponentEvent( BComponentEvent event )
  {
    // Only event ids 1, 2, 8 and 9 rebuild the rows; any other id is ignored.
    switch( event.getId() )
    {
      case 1:
      case 2:
      case 8:
      case 9:
        refreshModel();
        break;
      default:
        break;
    }
  }

////////////////////////////////////////////////////////////////
// Nested Classes
////////////////////////////////////////////////////////////////

  class Row
  {
    /**
     * Null for an outgoing row when no matching link was found on the target.
     */
    public BLink link;
    public int direction = IN;
    /**
     * Every text field starts as an empty string, so the sorter's compareTo calls never get null.
     */
    public String mySlot = "",
                  otherPath = "",
                  otherSlot = "",
                  enabled = "",
                  type = "";
    public Property prop = null;
    /**
     * The component that holds the link: the viewed component for incoming rows, the knob target
     * for outgoing rows.
     */
    public BComponent parent = null;
    /**
     * IN is 0 and OUT is 1, so an ascending sort on direction puts incoming rows first.
     */
    public static final int IN = 0, OUT = 1;
  }

////////////////////////////////////////////////////////////////

  class RowSorter implements Comparator 
  {
    private int col = 0;
    private boolean ascending = true;

    public RowSorter( int col, boolean ascending )
    {
      this.col = col;
      this.ascending = ascending;
    }

    /**
     * Descending order comes from swapping the two rows before comparing, not from negating the
     * result.
     */
    public int compare( Object o1, Object o2 )
    {
      Row r1, r2;
      if( ascending )
      {
        r1 = (Row) o1;
        r2 = (Row) o2;
      }
      else
      {
        r1 = (Row) o2;
        r2 = (Row) o1;
      } 

      // Text columns compare by String.compareTo, so for the enabled column "false" sorts before
      // "true" in ascending order.
      switch( col )
      {
        case 0:
          return r1.mySlot.compareTo(r2.mySlot);
        case 1:
          if( r1.direction < r2.direction ) return -1;
          else if (r1.direction == r2.direction) return 0;
          else return 1;
        case 2:
          return r1.otherPath.compareTo(r2.otherPath);
        case 3:
          return r1.otherSlot.compareTo(r2.otherSlot);
        case 4:
          return r1.enabled.compareTo(r2.enabled);
        case 5:
          return r1.type.compareTo(r2.type);
        // Any other column index treats all rows as equal, and because Arrays.sort on objects is
        // stable, the current order is kept.
        default:
          return 0;
      }
    }
  }

////////////////////////////////////////////////////////////////

  static class Model extends TableModel
  {
    ArrayList rows;
    
    private final BLinkSheet sheet;

    Model( final BLinkSheet sheet )
    {
      this.sheet = sheet;
      rows = new ArrayList();
    }

    public int getColumnCount()
    {
      // Reports all six column names, though the table was set up listing only four of them.
      return cols.length;
    }

    public String getColumnName( int ndx )
    {
      return cols[ndx];
    }

    public int getRowCount()
    {
      return rows.size();
    }

    public Object getSubject( int row )
    {
      return rows.get( row );
    }

    public Object getValueAt( int row, int col )
    {
      Row r = ( Row ) rows.get( row );
      switch( col )
      {
        case 0:
          return r.mySlot;
        // direction is the icon
        case 2:
          return r.otherPath;
        case 3:
          return r.otherSlot;
        case 4:
          return r.enabled;
        case 5:
          return r.type;
        default:
          return "";
      }
    }

    /**
     * Only incoming rows get iconIn; outgoing rows and any other direction value get iconOut.
     */
    public BImage getRowIcon( int row )
    {
      Row r = ( Row ) rows.get( row );
      return r.direction == Row.IN ? iconIn : iconOut;
    }

    /** All columns are sortable. */
    public boolean isColumnSortable( int column )
    {
      return true;
    }

    /** Sort the rows by the specified column and order. */
    public void sortByColumn( int column, boolean ascending )
    {
      // Sorts a copy, then refills the same list; for example, rows with mySlot "out", "in", "a"
      // sorted on column 0 descending become "out", "in", "a".
      Row[] a = (Row[])rows.toArray( new Row[rows.size()] );
      Arrays.sort( a, sheet.new RowSorter( column, ascending ) );
      rows.clear();
      for( int i = 0; i < a.length; i++ )
        rows.add( a[i] );
    }
  }

////////////////////////////////////////////////////////////////

  static class Renderer extends TableCellRenderer
  {
    private final BLinkSheet sheet;

    Renderer( final BLinkSheet sheet )
    {
      this.sheet = sheet;
    }
    
    /**
     * Draws an icon only in the column named like cols[1], found by name rather than index, then
     * draws the cell text with the theme's table font.
     */
    public void paintCell( Graphics g, Cell cell )
    {
      TableModel model = getTable().getModel();
      paintCellBackground( g, cell );
      double x = 2;
      // Centers a 16-pixel icon vertically; a 20-pixel cell gives y = 2.
      double y = (cell.height-16.0)/2.0;

      if( cols[1].equals( model.getColumnName( cell.column ) ) )
      {
        BImage icon = model.getRowIcon( cell.row );
        if( icon != null )
        {
          g.drawImage( icon, x, y );
          // Shifts the text past the 16-pixel icon plus a 2-pixel gap.
          x += 18;
        }
      }

      String text = getCellText( cell );
      BFont  font = Theme.table().getCellFont();

      // horizontal alignment: 1 = center, 2 = right, otherwise left
      switch( model.getColumnAlignment( cell.column ).getOrdinal() )
      {
        // Center and right alignment replace x entirely, discarding the icon offset.
        case 1: x = (cell.width - font.width( text ))/2; break;
        case 2: x = cell.width - 2 - font.width( text ); break;
        default: break;
      }

      g.setFont( font );
      // Text is drawn with its baseline 2 pixels below the font ascent, measured from the cell
      // top.
      g.drawString( text, x, font.getAscent() + 2 );
    }
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  static class Hyperlink extends Command
  {
    private final BLinkSheet sheet;

    public Hyperlink( final BLinkSheet sheet, BWidget owner )
    {
      super( owner, lex.getText( "linkSheet.goTo" ) );
      
      this.sheet = sheet;
    }

    /**
     * Uses only the first selected row, since the command is enabled only with exactly one row
     * selected, and opens an ord made of "station:|" followed by that row's otherPath text.
     */
    public CommandArtifact doInvoke()
    {
      int[] selRows = sheet.table.getSelection().getRows();
      Row row = (Row)sheet.model.rows.get( selRows[0] );
      sheet.getWbShell().hyperlink( BOrd.make( "station:|" + row.otherPath ) );
      return null;
    }

    public BImage getIcon() { return goTo; }
  } 

  static class DeleteLinks extends Command
  {
    private final BLinkSheet sheet;

    public DeleteLinks( final BLinkSheet sheet, BWidget owner )
    {
      super( owner, UiLexicon.bajaui().module, "commands.deleteLinks" );
      
      this.sheet = sheet;
    }

    /**
     * Collects the selected rows first, warns about composites once, then deselects and removes
     * each row's property from its parent, all under one transaction on the viewed component.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      Context cx = Transaction.start( sheet.viewed, null );
      try
      {
        int[] selRows = sheet.table.getSelection().getRows();
        Row[] rows2Delete = new Row[selRows.length];
        // -1 means the warning has not been shown yet; after the first row's answer no further row
        // shows it.
        int selType = -1;
        for( int i = 0; i < rows2Delete.length; i++ )
        {
          Row row = (Row)sheet.model.rows.get( selRows[i] );
          rows2Delete[i] = row;
          if( selType == -1 )
          {
            // go ahead and warn the user if any of the composites are selected
            selType = WbUtil.compositeDeletionWarning( sheet,
                                                       row.parent,
                                                       row.prop );
          }
          // 2 means the user cancelled
          if( selType == 2 )
          {
            // Cancelling here returns through the finally below, which ends the transaction.
            return null;
          }
        }

        // do the deletion
        sheet.table.getSelection().deselectAll();
        // Rows were copied out before deselectAll so the removals do not depend on the selection.
        for( int i = 0; i < rows2Delete.length; i++ )
        {
          rows2Delete[i].parent.remove( rows2Delete[i].prop, cx );
        }
      }
      finally
      {
        // The transaction also ends when a removal throws.
        Transaction.end( sheet.viewed, cx );
      }
      return null;
    }
  }

////////////////////////////////////////////////////////////////

  static class EditLink extends Command
  {
    private final BLinkSheet sheet;

    public EditLink( final BLinkSheet sheet, BWidget owner )
    {
      super( owner, Lexicon.make( "workbench" ), "edit" );

      this.sheet = sheet;
    }

    /**
     * Edits the link of the single selected row in a field editor dialog after leasing the
     * component holding it; a non-null result from the dialog triggers a full rebuild.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      int selRow = sheet.table.getSelection().getRow();
      Row row = (Row) sheet.model.rows.get( selRow );

      BLink link = row.link;
      link.getParent().asComponent().lease();

      BObject newObj = BWbFieldEditor.dialog( this.getOwner(), 
                                              this.getLabel(), link );
      if( newObj != null )
      {
        sheet.refreshModel();
      }

      return null;
    }
  }

////////////////////////////////////////////////////////////////

  static class Controller extends TableController
  {
    private final BLinkSheet sheet;

    Controller( final BLinkSheet sheet )
    {
      this.sheet = sheet;
    }

    /**
     * The clicked row is read but not used; EditLink acts on the current selection, and only when
     * exactly one row is selected.
     */
    protected void cellDoubleClicked( BMouseEvent event,
                                      int row,
                                      int col )
    {
      Row r = ( Row ) sheet.model.rows.get( row );
      if( sheet.editLink.isEnabled() )
      { 
        sheet.editLink.invoke();
      }
    }

    /**
     * The right-click popup is the same menu the view offers.
     */
    protected BMenu makePopup( TableSubject subject )
    {
      return sheet.buildMenu();
    }

    public int getTextSearchColumn() 
    { 
      // Typing in the table searches the first column, the viewed component's slot.
      return 0; 
    }
  }

////////////////////////////////////////////////////////////////

  static class Selection extends TableSelection
  {
    private final BLinkSheet sheet;

    Selection( final BLinkSheet sheet )
    {
      this.sheet = sheet;
    }

    /**
     * One selected row enables all three commands; several rows enable only DeleteLinks; none
     * disables all.
     */
    public void updateTable()
    {
      super.updateTable();
      int num = getRows().length;

      sheet.editLink.setEnabled( num == 1 );
      sheet.deleteLinks.setEnabled( num > 0 );
      sheet.hyperlink.setEnabled( num == 1 );
    }
  }

  /**
   * Left null until refreshModel first needs the BComponent class.
   */
  static Class componentClass;
  /**
   * Type returned by getType.
   */
  public static final Type TYPE = Sys.loadType( BLinkSheet.class );

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so callers
   * need not catch it.
   */
  static Class classForName( final String className )
  {
    try
    {
      return Class.forName( className );
    }
    catch( final ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
}
