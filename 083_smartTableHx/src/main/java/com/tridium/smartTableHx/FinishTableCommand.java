/*
 * Builds the client script that loads a table's rows in the background and then fills them in. The
 * invoke code marks the table as loading and fires this command's event. On the server, handle
 * finds or starts a FinishTableThread that computes the TableContents for the request, and it
 * polls again in 750 ms while that thread is still running. Once contents exist, they are paged,
 * hashed for auto-refresh and written by writeContents as a finishTable script that rebuilds the
 * rows. Errors travel through the session attribute scoped "finishTableException" to
 * handleException, which shows them as a dialog or as an inline loading message.
 */
package com.tridium.smartTableHx;

import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BInteger;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.util.Lexicon;

/**
 * Fills in the actual table data for the SmartTable view.
 */
public class FinishTableCommand extends Command
{
  /**
   * Wraps the invoke code in a guard, so the event fires only when smartTable.checkLoading, given
   * the scoped loading and records elements, returns true; quote is the inner quote character, so
   * the script can sit inside another quoted string.
   */
  public String getLoadInvokeCode(HxOp op)
  {
    String quote = SmartCommand.getInnerQuote(op);

    StringBuffer sb = new StringBuffer();
    sb.append("if(smartTable.checkLoading($(").append(quote).append(op.scope("loading"));
    sb.append(quote).append("), $(").append(quote).append(op.scope("records"));
    sb.append(quote).append("))){");
    sb.append(getInvokeCode(op));
    sb.append("}");
    return sb.toString();
  }

  public String getInvokeCode(HxOp op)
  {
    return getInvokeCode(op, SmartCommand.getInnerQuote(op));
  }

  /**
   * Marks the loading element as busy before firing this command's event at the op path with
   * getId, so the client shows progress until the response from handle replaces it.
   */
  String getInvokeCode(HxOp op, String quote)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("smartTable.startLoading($(").append(quote).append(op.scope("loading"));
    sb.append(quote).append("));");
    sb.append("hx.fireEvent(");
    sb.append(quote).append(op.getPath()).append(quote);
    sb.append(",");
    sb.append(quote).append(getId()).append(quote);
    sb.append(");");

    return sb.toString();
  }

  /**
   * Each branch ends by writing only script: it blanks the loading cell, schedules another poll,
   * writes the table, or reports the stored error.
   */
  public void handle(HxOp op)
    throws Exception
  {
    BHxSmartTableView view = null;
    BHxView v = getView();
    if(v instanceof BHxSmartTableView)
    {
      view = (BHxSmartTableView)v;
      if(!view.isEnabled(op))
      {
        op.getHtmlWriter().w("var loading = $('").w(op.scope("loading")).w("'); if(loading != null) loading.innerHTML='&nbsp;';");
        return;
      }
    }

    TableContents pageContents = null;
    // check to see if we have the thread or the info saved.
    FinishTableThread thread;
    // Views that page in memory keep the thread in the shared cache, so later page requests reuse
    // its full result; get drops finished entries over CACHE_ENTRY_MAX_SIZE records. In every
    // other case the thread is taken out, so the contents are used once.
    if (view != null && view.supportsPagination(op) && !view.supportsPaginatedQuery(op))
      thread = FinishTableThread.get(op, FinishTableThread.CACHE_ENTRY_MAX_SIZE);
    else
      thread = FinishTableThread.remove(op);

    TableContents contents = null;
    if (thread == null && view != null)
    {
      try
      {
        // A failure to create or start the thread is stored under the same session key the thread
        // uses, so handleException reports it the same way.
        thread = new FinishTableThread(view, op);
        thread.start();
      }
      catch(Throwable t)
      {
        t.printStackTrace();
        op.getRequest().getSession().setAttribute(op.scope("finishTableException"), t);
        handleException(op);
        return;
      }
    }


    // A retry request hands off to refresh and does not read the thread at all.
    if (op.getFormValue("retry") != null) // last time was an error on loading
      refresh(op);
    else
    {
      // Do we have the table contents yet?
      if (thread != null || contents != null)
      {
        if (thread != null && thread.running)
        {
          // A weak add stores the thread only if its scope has no entry, so an already cached
          // thread is kept; the reply then re-fires this event after 750 ms.
          FinishTableThread.add(thread, op, true);

          StringBuffer sb = new StringBuffer();
          sb.append("setTimeout('hx.fireEvent(\"");
          sb.append(op.getPath());
          sb.append("\",\"");
          sb.append(getId());
          sb.append("\");', 750);");

          HtmlWriter w = op.getHtmlWriter();
          w.w(sb.toString());
          return;
        }

        if (thread != null)
          contents = thread.contents;

        if (contents != null)
        {
          pageContents = contents;

          // maxRecords is taken before paging, so the top-N warning in writeContents compares the
          // full result size and not the page size.
          int maxRecords = pageContents.tr.size();

          if (view != null)
          {
            if (view.supportsPagination(op))
            {
              int pageSize = view.getPageSize(op);
              // The page and record counts come from the full contents, before they are cut down
              // to one page.
              view.setPageCount(op, contents.getPageCount(pageSize));
              view.setRecordCount(op, contents.getRecordCount());

              // subList the contents (tr)
              int page = view.getPage(op);

              // a paginated query already returned just the requested page
              if (view.supportsPaginatedQuery(op))
              {
                page = 1;
              }

              // page - 1 turns the view's one-based page number into the index passed to getPage.
              pageContents = pageContents.getPage(page - 1, pageSize);
            }

            if (view.supportsAutoRefresh(op))
            {
              // store the pre updated contents for comparison later
              int thash = pageContents.hashCode();

              // The hash of the page as written is kept under an ord-scoped session key, for
              // comparison with later refreshed contents.
              op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentHash", op), new Integer(thash));
            }
          }
          writeContents(pageContents, maxRecords, op);
        }
        else
          handleException(op);
      }
    }
  }

  /**
   * Reads the throwable stored by handle or by the thread, and writes nothing when none is stored.
   * Out-of-memory errors whose message starts with "Query too large", and missing services, become
   * localized messages shown in the loading cell; any other error opens an error dialog.
   */
  public void handleException(HxOp op)
    throws Exception
  {
    Throwable t = (Throwable)op.getRequest().getSession().getAttribute(op.scope("finishTableException"));
    if (t != null)
    {
      boolean showErrorDialog = true;
      if (t instanceof java.lang.OutOfMemoryError)
      {
        String msg = t.getMessage();
        if (msg != null && msg.startsWith("Query too large"))
        {
          showErrorDialog = false;
          // print out the localized msg of provided global resource
          t = new LocalizableRuntimeException("smartTableHx", "error.resultTooLarge", t);
        }
      }
      
      if (t instanceof ServiceNotFoundException)
      {
        showErrorDialog = false;
        t = new LocalizableRuntimeException("smartTableHx", "error.serviceNotFound", 
                  new Object[] { t.getMessage() }, t);
      }

      HtmlWriter w = op.getHtmlWriter();
      // Defines and runs a script that deletes every row after the first, so no stale rows stay
      // under the error.
      w.w("function deleteTable(){");
      w.w("var table=document.getElementById('").w(op.scope("records")).w("');");
      w.w("var tableLength = table.rows.length;");
      w.w("for(var i=1; i<tableLength; i++) ").w(SNOOP_PROTECTION);
      w.w("  table.deleteRow(-1);");
      w.w("}deleteTable();");

      ErrorDialog ed = new ErrorDialog("Error", this, t);
      if (showErrorDialog)
      {
        // Only the dialog path clears the stored throwable; the inline message path leaves it in
        // the session.
        op.getRequest().getSession().removeAttribute(op.scope("finishTableException"));
        ed.open(op);
      }
      else
      {
        w.w("smartTable.loadingException($('").w(op.scope("loading"));
        // The message is escaped with HxTabUtil.safe because it lands inside a double-quoted
        // script string.
        w.w(new StringBuffer("'),\"").append(HxTabUtil.safe(ed.getMessage(op))).append("\");").toString());
      }
    }
  }

  /**
   * Lets a smart table view transform the contents first, then emits and at once calls a
   * finishTable function. That function sets the warning state, clears old rows, rebuilds each row
   * and cell from TableContents, restores the selection and runs the contents' onload script.
   */
  public void writeContents(TableContents contentsI, int maxRecordCount, HxOp op)
    throws Exception
  {
    TableContents contents = contentsI;
    if (getView() instanceof BHxSmartTableView)
    {
      BHxSmartTableView tableView = (BHxSmartTableView)getView();
      contents = tableView.updateContents(contents, op);
    }

    boolean selected = false;

    HtmlWriter w = op.getHtmlWriter();
    w.w("function finishTable(){");
    w.w("var table=document.getElementById('").w(op.scope("records")).w("');");
    w.w("if(table == null) return;");

    w.w("var loading=$('").w(op.scope("loading")).w("');");

    int maxResultSize = BHxSmartTableView.MAX_RESULT_SIZE;
    if (getView() instanceof BHxSmartTableView)
    {
      BHxSmartTableView tableView = (BHxSmartTableView)getView();
      maxResultSize = tableView.getMaxResultSize(op);
    }

    // For example, with a limit of 500 and exactly 500 records, the onlyTopWarning text naming 500
    // is shown; a warning carried by the contents replaces that text.
    if (maxRecordCount == maxResultSize || contents.warning != null)
    {
      Lexicon lex = Lexicon.make(FinishTableCommand.class);
      String msg = lex.getText(
                                 "onlyTopWarning",
                                 new Object[] { BInteger.make(maxResultSize) });
                                 
      if (contents.warning != null)
        msg = contents.warning;

      w.w("smartTable.warning(loading, \"").w(HxTabUtil.safe(msg)).w("\");");
    }
    else
    {
      w.w("loading.innerHTML='&nbsp;';");
      w.w("loading.className='';");
    }
    // unloaded is read before the class name is reset below, so click handlers are added only the
    // first time the table is filled.
    w.w("var unloaded = table.className.indexOf('loaded') == -1;");
    w.w("var tableLength = table.rows.length;");
    // The loop starts at 1 and each pass deletes the last row, so the first row stays and all the
    // others go.
    w.w("for(var i=1; i<tableLength; i++) ").w(SNOOP_PROTECTION);
    w.w("  table.deleteRow(-1);");
    w.w("var row;");
    w.w("var cell;");
    String className = "";
    if (contents.className != null) className = contents.className;
    w.w("table.className='").w(className).w(" loaded';");

    w.w("smartTable.unselectScope(table);");
    w.w("if(unloaded){smartTable.addClick(table); }");

    for (int i = 0; i < contents.tr.size(); i++)
    {
      // Cells without their own class get alternating stripes: even row indexes use
      // smartTable-row1 and odd ones smartTable-row2.
      String zebraStripe = "smartTable-row" + ((i%2==0) ? "1" : "2");
      w.w("row=table.insertRow(table.rows.length);");

      TableContents.Tr tr = (TableContents.Tr)contents.tr.get(i);

      w.w("row.id=\"").safe(tr.id).w("\";");

      if (tr.hidden)
        w.w("row.style.display='none';");

      boolean rowSelected = false;
      for (int j = 0; j < tr.td.size(); j++)
      {
        TableContents.Td td = (TableContents.Td)tr.td.get(j);

        w.w("cell=row.insertCell(row.cells.length);");
        if (td.className != null)
        {
          w.w("cell.className='");
          w.w(td.className);
          if (td.additionalClassName != null)
            w.w(" ").w(td.additionalClassName);

          w.w("';");

          // A cell class containing "-selected" marks the whole row as selected, and the row is
          // added back to the client selection after its cells are written.
          if (td.className.indexOf("-selected") > -1)
            rowSelected = true;
        }
        else
        {
          w.w("cell.className='");
          w.w(zebraStripe);
          if (td.additionalClassName != null)
            w.w(" ").w(td.additionalClassName);
          w.w("';");
        }

        w.w("cell.innerHTML=\"");
        // add icons
        if (j == 0 && tr.icons != null)
        {
          // Icons go only in the first cell, and each slot, even a null one, adds a non-breaking
          // space.
          for (int k = 0; k < tr.icons.length; k++)
          {
            if (tr.icons[k] != null)
            {
              // an icon height of -1 means the default image height
              if (contents.iconHeight == -1)
                HxUtil.makeImage(tr.icons[k], op);
              else
                HxUtil.makeImage(tr.icons[k], "height='" + contents.iconHeight + '\'', op);
            }

            w.w("&nbsp;");
          }
        }

        // When writeSafe is false the text is written as raw HTML into a double-quoted script
        // string; safe text has its newlines written as script escapes.
        if (contents.writeSafe)
          w.safe(td.text.replaceAll("\r\n|\r|\n", "\\\\n"));
        else
          w.w(td.text);

        // prevents collapsing table cell
        if (td.text.length() == 0)
          w.w("&nbsp;");

        w.w(" ");

        w.w("\";");
      }
      if (rowSelected)
      {
        selected = true;
        w.w("smartTable.add(document.getElementById(\"").safe(tr.id).w("\"));");
      }
    }

    // setForm is called once, after all rows are added, and only when at least one row was
    // selected.
    if (selected)
      w.w("smartTable.setForm(smartTable.scope(table));");

    w.w("hx.resizeCurrentDialog();");
    // The contents' onload script runs last, after the rows exist and the dialog has been resized.
    w.w(contents.getOnload());
    w.w("}");
    w.w("finishTable();");
  }

  // resolves a class by name; with found == false the component type of the named array class
  static Class class_(final String s, final boolean found)
  {
    try
    {
      Class clazz = Class.forName(s);
      return found ? clazz : clazz.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  public FinishTableCommand(BHxView view)
  {
    super(view);
  }

  /**
   * Written after each generated for-loop header in the row-deleting scripts.
   */
  private static String SNOOP_PROTECTION = "/*>*/";

  public static int WAIT_TIME = 4000;
}
