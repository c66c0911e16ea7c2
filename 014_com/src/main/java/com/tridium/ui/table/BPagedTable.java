/*
 * Shows a table one page at a time instead of scrolling. Every model is viewed through a
 * PagedTableModel. The paging actions (first, previous, goto, next, last) are invoked through the
 * public wrapper methods and land in the matching do methods, which move the model's current page.
 * The model clamps every requested page into range. The table's own tableModified topic is linked
 * into pageChanged, so listeners such as BPageNavigator refresh after any model update.
 */
package com.tridium.ui.table;

import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;

/**
 * BPagedTable provides a table component that uses a paging metaphor instead
 * of the typical scrolled model.  This implementation is an extension to the
 * BTable implementation.
 */

public class BPagedTable
  extends BTable
{
/*+ ------------------------------------------------------------ +*/
/*+          Action and Topic Definitions                        +*/
/*+ ------------------------------------------------------------ +*/

  public static final Action firstPage = newAction(0, null);
  public static final Action nextPage = newAction(0, null);
  /**
   * Takes the target page as a BInteger, defaulting to 1.
   */
  public static final Action gotoPage = newAction(0, BInteger.make(1), null);
  public static final Action previousPage = newAction(0, null);
  public static final Action lastPage = newAction(0, null);
  
  /**
   * Fired directly by firePageChanged and, through the link made in the constructor, whenever
   * tableModified fires.
   */
  public static final Topic pageChanged = newTopic(0, null);

/*+ ------------------------------------------------------------ +*/
/*+          Class Constructors and Types                        +*/
/*+ ------------------------------------------------------------ +*/

  public static final Type TYPE = Sys.loadType(BPagedTable.class);

/*+ ------------------------------------------------------------ +*/
/*+          Method Declarations                                 +*/
/*+ ------------------------------------------------------------ +*/

  public void firstPage() { invoke(firstPage, null,null); }
  public void nextPage() { invoke(nextPage, null,null); }
  public void gotoPage(BInteger page) { invoke(gotoPage,
                                                       page,null); }
  public void previousPage() { invoke(previousPage, null,null); }
  public void lastPage() { invoke(lastPage, null,null); }
  public void firePageChanged(BValue value)
  {
    fire(pageChanged, value, null);
  }

  public Type getType() { return TYPE; }
  
/*+ ------------------------------------------------------------ +*/
/*+          Fields                                              +*/
/*+ ------------------------------------------------------------ +*/

  protected PagedTableModel pageModel;  // the table model being paged

/*+ ------------------------------------------------------------ +*/
/*+          Constructors/Initialization                         +*/
/*+ ------------------------------------------------------------ +*/
  
  public BPagedTable()
  {
    // Starts with an empty model and a PagedController, so Page Up, Page Down, Home and End page
    // the table.
    this( new DefaultTableModel(), new PagedController() );
  }
  
  public BPagedTable( TableModel model )
  {
    this(model, new PagedController());
  }
  
  public BPagedTable( TableModel model, TableController controller )
  {
    super(model, controller);
    // Re-applies the model through the override below, so pageModel is set and a plain model is
    // wrapped.
    setModel(model);

    // link up the source of tableModified with pageChanged
    linkTo(this, BTable.tableModified, BPagedTable.pageChanged);

  }

  /**
   * A model that is already a PagedTableModel is used as is, so a paged view is never wrapped in
   * another one. Any other model gets a new wrapper with no minimum rows per page.
   */
  public void setModel( TableModel model )
  {
    if ( model instanceof PagedTableModel )
      super.setModel(pageModel = (PagedTableModel)model);
    else
      super.setModel(pageModel = new PagedTableModel(model));
  }

  public void doLayout( BWidget[] children )
  {
    super.doLayout(children);
  }
  
  public void doFirstPage()
  {
    pageModel.gotoPage(1);
  }
  
  /**
   * flipPages goes through the model's clamping gotoPage, so previous on page 1 requests page 0
   * and stays on 1, and next on the last page stays put.
   */
  public void doPreviousPage()
  {
    pageModel.flipPages(-1);
  }
  
  public void doGotoPage( BInteger i )
  {
    pageModel.gotoPage(i.getInt());
  }

  public void doNextPage()
  {
    pageModel.flipPages(1);
  }
  
  public void doLastPage()
  {
    // Page count is root rows over rows per page, rounded up. For example, 25 rows with 10 visible
    // gives (24/10)+1 = 3, and an empty root gives 1.
    pageModel.gotoPage(pageModel.getPageCount());
  }
  
}
