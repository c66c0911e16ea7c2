/*
 * Builds a paging bar for a BPagedTable and keeps it in step with the table's paged model. The bar
 * has first, previous, next and last buttons, an editable page number, a total-page label and a
 * row-range label. The buttons call the table's paging actions. The table's pageChanged topic and
 * every layout pass run updateState, which reads the model and refreshes button enablement and the
 * label texts. Pressing Enter in the page field runs navigate, which parses the text and asks the
 * table to go to that page; cancelling the edit restores the shown page.
 */
package com.tridium.ui.table;

import javax.baja.gx.Graphics;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;

/**
 * A navigator widget specific to the use with a BPagedTable.
 */

public class BPageNavigator extends BWidget
{
/*+------------------------------------------------------------------------+*
 *       Action Definitions                                                 *
 *+------------------------------------------------------------------------+*/
 
  public static final Action updateState = newAction(4, null);

  /**
   * Takes the triggering widget event as its argument; invoking the action runs doNavigate.
   */
  public static final Action navigate = 
            newAction(4, new BWidgetEvent(), null);

/*+------------------------------------------------------------------------+*
 *       Class Constructor and Type                                         *
 *+------------------------------------------------------------------------+*/
  
  public static final Type TYPE = Sys.loadType(BPageNavigator.class);

  private static final Lexicon lex = UiLexicon.bajaui();

  /**
   * The table being driven; it must be set before buildNavigator runs, because the commands built
   * there capture it.
   */
  protected BPagedTable table;
    
  private BBorderPane border;

  private FirstPageCommand firstPageCmd;
  private PrevPageCommand prevPageCmd;
  private NextPageCommand nextPageCmd;
  private LastPageCommand lastPageCmd;
  private BTextField currentPage;
  private BLabel totalPages;
  private BLabel rowInfo;

/*+------------------------------------------------------------------------+*
 *       Command definitions                                                *
 *+------------------------------------------------------------------------+*/

  private class FirstPageCommand
    extends Command
  {
    /**
     * The same table as the outer navigator's, handed in when buildNavigator creates the command.
     */
    private BPagedTable table;

    public FirstPageCommand( BWidget owner, BPagedTable table )
    { 
      super( owner, lex, "pageNav.firstPage" ); 
      this.table = table;
    }
  
    /**
     * Asks the table to jump to page 1 and returns no artifact; the other three commands follow
     * the same pattern with their own paging call.
     */
    public CommandArtifact doInvoke()
    {
      table.firstPage();
      return null;
    }    
  }

  private class PrevPageCommand
    extends Command
  {
    private BPagedTable table;

    public PrevPageCommand( BWidget owner, BPagedTable table )
    { 
      super( owner, lex, "pageNav.prevPage" ); 
      this.table = table;
    }
  
    public CommandArtifact doInvoke()
    {
      table.previousPage();
      return null;
    }
  }

  private class NextPageCommand
    extends Command
  {
    private BPagedTable table;

    public NextPageCommand( BWidget owner, BPagedTable table )
    { 
      super( owner, lex, "pageNav.nextPage" ); 
      this.table = table;
    }
  
    public CommandArtifact doInvoke()
    {
      table.nextPage();
      return null;
    }
  }

  private class LastPageCommand
    extends Command
  {
    private BPagedTable table;

    public LastPageCommand( BWidget owner, BPagedTable table )
    { 
      super( owner, lex, "pageNav.lastPage" ); 
      this.table = table;
    }
  
    public CommandArtifact doInvoke()
    {
      table.lastPage();
      return null;
    }

  }
  
/*+------------------------------------------------------------------------+*
 *       Methods                                                            *
 *+------------------------------------------------------------------------+*/

  public void updateState() { invoke(updateState, null, null); } 

  public void navigate(BWidgetEvent navigate) 
                                        { invoke(BPageNavigator.navigate, navigate, null); } 

  public Type getType() { return TYPE; }

  /**
   * Buttons and the page field sit in order in the flow pane, with the row-range label on the edge
   * pane's right. The field starts at "1" with four columns, and the total reads " / ?" until the
   * first doUpdateState overwrites both.
   */
  protected void buildNavigator()
  {
    border = new BBorderPane();
    BEdgePane edgePane = new BEdgePane();    
    BFlowPane flowPane = new BFlowPane();
    flowPane.setAlign(BHalign.fill);

    flowPane.add( "firstPage", new BButton( firstPageCmd = new FirstPageCommand(this, table) ));
    flowPane.add( "prevPage", new BButton( prevPageCmd = new PrevPageCommand(this, table) ));
    flowPane.add( "currentPage", currentPage = new BTextField( "1", 4 ));
    flowPane.add( "totalPages", totalPages = new BLabel( " / ?" ));
    flowPane.add( "nextPage", new BButton( nextPageCmd = new NextPageCommand(this, table) ));
    flowPane.add( "lastPage", new BButton( lastPageCmd = new LastPageCommand(this, table) ));

    edgePane.setRight( rowInfo = new BLabel(""));
    edgePane.setCenter( flowPane );
    border.setContent(edgePane);
    add("pageNav", border);
  }

  /**
   * Unparsable text such as "abc" throws, and the catch runs updateState to rewrite the field with
   * the current page. Out-of-range numbers are not rejected here: the model's gotoPage clamps
   * them, so "99" with 5 pages lands on page 5 and "0" lands on page 1.
   */
  public void doNavigate(BWidgetEvent navigate)
  {
    try
    {
      BInteger newPage = BInteger.make( currentPage.getText() );
      table.gotoPage( newPage );
    }
    catch (Exception e)
    {
      updateState();
    }
  }

  /**
   * Page 1 disables first and previous, and the last page disables next and last, so with a single
   * page all four are off. Row label example: with 25 rows, 10 per page and page 3, the model's
   * range is 21..25, giving "Rows 21 through 25"; an empty table gives "Rows 0 through 0".
   */
  public void doUpdateState()
  {
    PagedTableModel model = (PagedTableModel)(table.getModel());
    int currPage = model.getCurrentPage();
    int pageCount = model.getPageCount();

    firstPageCmd.setEnabled( currPage != 1 );
    prevPageCmd.setEnabled( currPage != 1 );
    nextPageCmd.setEnabled( currPage != pageCount );
    lastPageCmd.setEnabled( currPage != pageCount );

    currentPage.setText( Integer.toString( currPage ));

    totalPages.setText( new StringBuffer(" / ").append( Integer.toString(pageCount) ).toString());

    int[] range = model.getRowRange();
    rowInfo.setText( new StringBuffer("Rows ").append( range[0] ).append(" through ").append( range[1] ).toString() );

    // beware of deletion of rows
    if ( currPage > pageCount )
      table.lastPage();
   
  }
  
  public void computePreferredSize() 
  { 
    border.computePreferredSize();
    setPreferredSize( border.getPreferredWidth(),
                              border.getPreferredHeight() );
  }
  
  /**
   * The border fills the navigator. updateState runs on every layout because the page size follows
   * the table's visible row count, so the page count and row range can change after a resize.
   */
  public void doLayout(BWidget[] kids) 
  { 
    border.setBounds(0, 0, getWidth(), getHeight()); 
    updateState();
  } 

  public void paint(Graphics g) { paintChildren(g); }
  
/*+------------------------------------------------------------------------+*
 *       Constructors and Initialization                                    *
 *+------------------------------------------------------------------------+*/
  
  public BPageNavigator()
  {
    // A navigator needs a table to drive, so this form always throws; use the table constructor.
    throw new IllegalStateException();
  }
  
  /**
   * The links are made after buildNavigator because currentPage is created there.
   */
  public BPageNavigator( BPagedTable table ) 
  {

    this.table = table ;
    buildNavigator();

    // BPagedTable also feeds its tableModified topic into pageChanged, so model refreshes reach
    // updateState as well as explicit page changes.
    linkTo(table, BPagedTable.pageChanged, updateState);

    // Enter in the page field fires actionPerformed and triggers navigation; cancelling the edit
    // re-runs updateState, which puts the real page number back.
    linkTo(currentPage, BTextField.actionPerformed, navigate);
    linkTo(currentPage, BTextField.cancelled, updateState);
    
  }
}
