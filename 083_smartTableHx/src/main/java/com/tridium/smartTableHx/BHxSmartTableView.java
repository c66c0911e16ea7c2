/*
 * Renders an Hx web view whose HTML table of records is filled in by a FinishTableThread on the
 * server, with an optional command bar, auto-refresh toggle and pagination controls. write or
 * dialogWrite emits the resources, the commands and the table header, and then loadTable registers
 * and starts a thread and adds the finish command's invoke code to the page's onload script, which
 * later draws the rows. Page, page size, page count, record count, auto-refresh and paused state
 * live in the HTTP session under keys built by SmartCommand.scopeWithOrd, so they last across
 * requests for the same ord and scope. The nested commands read and change that state and emit
 * JavaScript that updates form fields and button classes, then re-invoke the finish command.
 * Subclasses supply writeTableHeader and writeContents and override the support flags to turn
 * features on.
 */
package com.tridium.smartTableHx;

import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.smartTableHx.export.ExportCommand;
import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.sys.Nre;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;

/**
 * Abstract HxView that displays a selectable
 * table of records which update on a background
 * thread.
 */
public abstract class BHxSmartTableView
  extends BHxView
  implements IFinishableTable
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }


////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  protected BHxSmartTableView()
  {
    // Each command is registered so that requests naming it reach this view. The fields set here
    // are read later by writeCommands, update and the nested command classes.
    registerEvent(finishTableCommand    = new FinishTableCommand(this));
    registerEvent(autoRefreshCommand    = new AutoRefreshCommand(this));
    registerEvent(pageCommand           = new PageCommand(this));
    registerEvent(nextPageCommand       = new NextPageCommand(this));
    registerEvent(prevPageCommand       = new PrevPageCommand(this));
    registerEvent(exportCommand         = new ExportCommand(this));
    registerEvent(stopTableCommand      = new StopTableCommand(this));
    registerEvent(pageCountCommand      = new PageCountCommand(this));
  }

////////////////////////////////////////////////////////////////
// BHxView
////////////////////////////////////////////////////////////////

  /**
   * Optionally add style and script page resources used
   * when this view is displayed.
   */
  public void writeResources(HxOp op)
  {
    // dialogWrite adds these same two resources itself rather than calling this method, so an
    // override here only affects the layout from write.
    op.addStyleSheet("module://smartTableHx/rc/smartTable.css");
    op.addJavaScript("module://smartTableHx/rc/smartTable.js");
  }

  /**
   * Call writeResources(), writeCommands(), and then
   * writeTableHeader().  Then load the table.
   */
  public void write(HxOp op)
    throws Exception
  {
    // A height facet selects the scrolling dialog layout. dialogWrite writes everything and calls
    // loadTable itself, so returning here keeps the table from being written twice.
    if (op.getFacets().get(HEIGHT) != null) { dialogWrite(op); return; }

    // Only views that offer auto-refresh or pagination mark the op dynamic; plain tables skip it.
    if (supportsAutoRefresh(op) || supportsPagination(op))
      op.setDynamic();

    HtmlWriter out = op.getHtmlWriter();

    writeResources(op);

    // Command Bar
    writeCommands(op);

    // Table element
    out.w("<table ");
    // The id is scoped by the op so several views on one page get distinct ids. writeRows tags its
    // TableContents with the same op.scope("records") value.
    out.attr("id", op.scope("records"));
    out.attr("name", op.scope("records"));
    out.attr("width", "100%");
    out.attr("cellspacing", "0");
    out.w(">");
    // Only the header row is written now; the body rows arrive later through the finish command
    // once the background thread has produced them.
    writeTableHeader(op);
    out.w("</table>");

    // loadTable may return without starting anything, when the view is disabled or FINISH_LATER is
    // set.
    loadTable(op);
  }

  /**
   * Defaults to true.
   */
  public boolean isEnabled(HxOp op)
  {
    // When a subclass returns false, makeTableThread returns null so no load happens, and
    // writeCommands leaves out the "Loading." text.
    return true;
  }

  public boolean requiresFinishing(HxOp op)
  {
    // A true FINISH_LATER facet makes makeTableThread(false, op) drop the thread and return null,
    // so nothing loads until a later call with start set to true, such as reloadTable. It also
    // hides the loading text.
    return op.getFacets().getb(FINISH_LATER, false);
  }

  public boolean supportsPagination(HxOp op)
  {
    // Off by default. When true, writeCommands adds the pagination bar and update keeps page and
    // record counts current.
    return false;
  }

  public boolean supportsPaginatedQuery(HxOp op)
  {
    // True means the subclass fetches one page per query. The page count then stays MANY until
    // PageCountCommand computes it, and the thread's contents are not split into pages in memory.
    return false;
  }

  public int minimumPageSize(HxOp op)
  {
    // setRecordCount uses the smaller of this and the page size to decide whether the pagination
    // bar is worth showing.
    return 20;
  }

  public int defaultPageSize(HxOp op)
  {
    // Used when the session holds no page size, and by PageCommand when the page size field can't
    // be parsed.
    return 20;
  }

  public boolean supportsAutoRefresh(HxOp op)
  {
    return false;
  }

  public boolean defaultAutoRefresh(HxOp op)
  {
    return false;
  }

  public boolean getAutoRefresh(HxOp op)
  {
    // AutoRefreshCommand.handle stores this attribute. Once it is set, it overrides
    // defaultAutoRefresh for this ord and scope for the rest of the session.
    Boolean on = (Boolean)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("lastAutoRefreshState", op));
    if (on != null)
      return on.booleanValue();

    return defaultAutoRefresh(op);
  }

  /**
   * Same output as write, except the table is wrapped in a fixed-height scrolling div and the
   * resources are added directly instead of through writeResources.
   */
  public void dialogWrite(HxOp op)
    throws Exception
  {
    if (supportsAutoRefresh(op) || supportsPagination(op))
      op.setDynamic();

    HtmlWriter out = op.getHtmlWriter();

    // Include resources
    op.addStyleSheet("module://smartTableHx/rc/smartTable.css");
    op.addJavaScript("module://smartTableHx/rc/smartTable.js");

    // Command Bar
    writeCommands(op);

    // Div set up to scroll table
    int defaultHeight = 365;
    // For example, makeHeightFacets(200) gives a 200px tall div; when the facet is absent the
    // height is 365.
    int height = op.getFacets().geti(HEIGHT, defaultHeight);
    out.w("<div style='overflow: auto; height: ").w(height).w("px;'>");

    // Table element
    out.w("<table ");
    out.attr("id", op.scope("records"));
    out.attr("name", op.scope("records"));
    out.attr("width", "100%");
    out.attr("cellspacing", "0");
    out.w(">");
    writeTableHeader(op);
    out.w("</table>");

    // End of div scrolling
    out.w("</div>");
    
    loadTable(op);
  }

  /**
   * Load table in a new background thread.
   */
  public void loadTable(HxOp op)
    throws Exception
  {
    // Passing false marks an initial load: any existing thread is killed first and FINISH_LATER is
    // honoured.
    FinishTableThread thread = makeTableThread(false, op);
    if (thread == null) return;

    // The thread is already registered with FinishTableThread. The onload script runs the finish
    // command in the browser, which collects the rows.
    op.addOnload(finishTableCommand.getInvokeCode(op));

    // start thread
    thread.start();
  }

  /**
   * Script that finishes loading this table.
   */
  public String getFinishInvokeCode(HxOp op)
  {
    return finishTableCommand.getLoadInvokeCode(op);
  }

  /**
   * Kill background thread, reset to the first page, then call
   *   makeTableThread(true, op);
   * and start the new thread if one was made.
   */
  public void reloadTable(HxOp op)
    throws Exception
  {
    // The old thread is stopped before any state changes. The page is reset to 1 both in the
    // session, since getPage falls back to DEFAULT_PAGE_START without the attribute, and in the
    // page form field, so a later page request does not send back the old page.
    killThread(op);
    if (supportsPaginatedQuery(op)) { resetPageCountForQuery(op); }
    op.getRequest().getSession().removeAttribute(SmartCommand.scopeWithOrd("tableContentPage", op));
    SmartCommand.setFormValue(op.scope("smartTablePage"), "1", op);

    // start thread
    FinishTableThread thread = makeTableThread(true, op);
    if (thread == null) return;

    // The finish call is written straight into the response as script, the way this class's
    // command handlers reply, rather than queued as onload code as loadTable does.
    op.getHtmlWriter().w(finishTableCommand.getInvokeCode(op));

    thread.start();
  }

  /**
   * Set up a FinishTableThread to asynchronously load this table.
   */
  public FinishTableThread makeTableThread(boolean start, HxOp op)
  {
    // Clearing the paused flag lets update resume polling after StopTableCommand paused the load.
    op.getRequest().getSession().removeAttribute(SmartCommand.scopeWithOrd("paused", op));

    // kill any existing thread
    if (!start) killThread(op);

    // check if I'm enabled
    if (!isEnabled(op)) return null;

    // check if I require finishing
    if (!start && requiresFinishing(op))
    {
      // Dropping the registered thread means update and killThread find no stale thread for this
      // op until a later call with start set to true.
      FinishTableThread.remove(op);
      return null;
    }

    // True when the whole result is loaded and split into pages in memory. With auto-refresh this
    // is always the case. Otherwise it needs pagination without a paginated query: pagination on
    // and paginated query on gives false.
    boolean paginateContents = (supportsAutoRefresh(op) || (supportsPagination(op) && !supportsPaginatedQuery(op)));

    // start thread
    FinishTableThread thread = new FinishTableThread(this, op, paginateContents);

    // The thread is registered before the caller starts it, so FinishTableThread.get(op) in
    // update, killThread and StopTableCommand can find it.
    FinishTableThread.add(thread, op);

    return thread;
  }

////////////////////////////////////////////////////////////////
// Rendering
////////////////////////////////////////////////////////////////

  public static void writeFormValue(String name, String value, HxOp op)
    throws Exception
  {
    // Writes a hidden text input whose id and name are scoped to this op. It holds client-side
    // state such as the selection and the working flag.
    HtmlWriter out = op.getHtmlWriter();
    out.w("<input ");
    out.attr("style", "display: none");
    out.attr("type", "text");
    out.attr("id", op.scope(name));
    out.attr("name", op.scope(name));
    out.attr("value", value);
    out.w("/>");
  }

  public static void writeUnscopedFormValue(String name, String value, HxOp op)
    throws Exception
  {
    // Same as writeFormValue, but the name is used as given, for fields shared outside this op's
    // scope.
    HtmlWriter out = op.getHtmlWriter();
    out.w("<input ");
    out.attr("style", "display: none");
    out.attr("type", "text");
    out.attr("id", name);
    out.attr("name", name);
    out.attr("value", value);
    out.w("/>");
  }

  public static void writePagination(BHxSmartTableView view, HxOp op,
                                     SmartCommand pageCommand,
                                     SmartCommand nextPageCommand,
                                     SmartCommand prevPageCommand,
                                     SmartCommand pageSizeCommand)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // The lexicon belongs to this view's module. classForName strips the array type to reach the
    // view class, and the text is localized for the op.
    Lexicon lexicon = Lexicon.make(Sys.getModuleForClass(classForName("[Lcom.tridium.smartTableHx.BHxSmartTableView;", false)), op);

    out.w("<table><tr>");

    // prev page button
    out.w("<td>");
    HxTabUtil.writeCommand(prevPageCommand, false, op);
    out.w("</td>");

    // next page button
    out.w("<td>");
    HxTabUtil.writeCommand(nextPageCommand, false, op);
    out.w("</td>");

    // page
    out.w("<td ");
    out.w(" style='cursor: n-resize';");
    // Hovering registers mouse-wheel paging with the script, passing the op path. The quotes are
    // written as entities because they sit inside a single-quoted attribute.
    out.w(" onmouseover ='smartTable.registerMouseWheel(this, &quot;").w(op.getPath()).w("&quot;);'");
    out.w(">");
    out.safe(lexicon.getText("pagination.page.label"));
    out.w("</td>");

    out.w("<td>");
    // writePageInput also resets the session page to DEFAULT_PAGE_START each time the bar is
    // rendered.
    view.writePageInput(op, pageCommand);
    out.w("</td>");

    // page count
    out.w("<td>");
    out.safe(lexicon.getText("pagination.of"));
    out.w("</td>");
    out.w("<td>");
    // Under a paginated query this also clears any page count computed earlier.
    view.writePageCountInput(op);
    out.w("</td>");

    // page size
    out.w("<td>&nbsp;&nbsp;&nbsp;&nbsp;").w("</td>");
    out.w("<td>");
    out.safe(lexicon.getText("pagination.pageSize"));
    out.w("</td>");
    out.w("<td>");
    view.writePageSizeInput(op, pageSizeCommand);
    out.w("</td>");

    out.w("</tr></table>");
  }

  /**
   * Build and render this table's commands, as
   * returned by getButtonCommands().
   */
  public void writeCommands(HxOp op)
    throws Exception
  {
    // Passes this view's own commands to the static writer. pageCommand is passed again as the
    // page-size command, so the page-size field also runs PageCommand, which reads both fields
    // together.
    String title                    = getPageTitle(op);
    SmartCommand[] commandButtons   = getButtonCommands(op);

    // The loading text shows only when the content will actually load now.
    boolean showLoading = (!requiresFinishing(op) && isEnabled(op));

    this.writeCommands(title, commandButtons, showLoading, op,
                       this, supportsAutoRefresh(op), autoRefreshCommand,
                       supportsPagination(op), pageCommand, nextPageCommand, prevPageCommand, pageCommand, stopTableCommand);
  }

  public static void writeCommands(SmartCommand[] commandButtons,
                                   HxOp op)
    throws Exception
  {
    // This and the next overload write buttons only, with no view, pagination, auto-refresh or
    // stop command, so the loading span is not clickable.
    writeCommands(null, commandButtons, false, op, null, false, null, false, null, null, null, null, null);
  }

  /**
   * Write the command buttons.
   */
  public static void writeCommands(String title, SmartCommand[] commandButtons, boolean showLoading, HxOp op)
    throws Exception
  {
    writeCommands(title, commandButtons, showLoading, op, null, false, null, false, null, null, null, null, null);
  }

  /**
   * Write the command buttons.
   */
  public static void writeCommands(String title, SmartCommand[] commandButtons, boolean showLoading, HxOp op, BHxSmartTableView view, boolean supportsAutoRefresh, Command autoRefreshCommand, boolean supportsPagination, SmartCommand pageCommand, SmartCommand nextPageCommand, SmartCommand prevPageCommand, SmartCommand pageSizeCommand, SmartCommand stopTableCommand)
    throws Exception
  {
    // commandButtons must not be null because its length is read. title may be null.
    HtmlWriter out = op.getHtmlWriter();

    String width = "222px";
    // The setup panel is written when there is a non-empty title, any button, pagination or
    // auto-refresh; otherwise the else branch writes only a spacer. Both branches write the
    // loading span and the three hidden fields, so scripts find them in either layout.
    if (((title != null) && (title.length() != 0))
      || (commandButtons.length != 0) || supportsPagination || supportsAutoRefresh)
    {
      out.w("<div ");
      out.attr("class","smartTable-setup-panel").w(">");

      out.w("<table><tr>");

      // Dialog's title
      if (title != null)
      {
        out.w("<td style='white-space: nowrap'>");
        // The op path decides whether the title is drawn in page-title form or header form.
        if (op.getPath().equals(""))
          HxTabUtil.writeTitle(title, op);
        else
          HxTabUtil.writeHeader(title, op);
        out.w("</td>");
      }
      // Spacer
      out.w("<td style='width: " + width + "'>");
      out.w("<span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>");

      // Loading indicator 
      out.w("<span ");
      // StopTableCommand passes this scoped id to smartTable.pause to mark the indicator paused.
      out.attr(" id", op.scope("loading"));
      out.attr(" name", op.scope("loading"));
      if (stopTableCommand != null)
      {
        out.attr("class", "smartTable-loading");
        // Pressing the indicator runs StopTableCommand, which pauses a running load or reloads the
        // table.
        out.w(" onmousedown='").w(stopTableCommand.getEnabledInvokeCode(op)).w("'");
      }
      out.w(">");
      if (showLoading)
        out.w("Loading.");
      out.w("</span>");
      out.w("</td>");

      // Generate objects to hold commands
      Array tableCommands      = new Array(classForName("[Lcom.tridium.smartTableHx.SmartCommand;", false));
      Array nonTableCommands   = new Array(classForName("[Lcom.tridium.smartTableHx.SmartCommand;", false));

      // The auto-refresh toggle is placed first among the table commands, ahead of any button that
      // reports isTableCommand.
      if (supportsAutoRefresh)
          tableCommands.add(autoRefreshCommand);

      for (int i=0; i < commandButtons.length; i++)
      {
        // isTableCommand sorts each button into one of two cells: non-table commands on the left,
        // table commands on the right.
        if (commandButtons[i].isTableCommand(op))
          tableCommands.add(commandButtons[i]);
        else
          nonTableCommands.add(commandButtons[i]);
      }

      // Pagination (hide this panel when not needed)
      if (supportsPagination)
      {
        // The pagination cell starts hidden. setRecordCount shows it by script once the record
        // count is known.
        out.w("<td align='left' style='white-space: nowrap; display: none' ");
        out.attr("id", op.scope("paginationBar"));
        out.attr("name", op.scope("paginationBar"));
        out.w(">");
        writePagination(view, op, pageCommand, nextPageCommand, prevPageCommand, pageSizeCommand);
        out.w("</td>");
        out.w("<td style='width: auto'> ");
        out.w("</td>");
      }

      out.w("</tr></table>");

      // Selection state
      writeFormValue("selectionCount", "0", op);
      // The selection starts empty: the count is 0 and the list is blank.
      writeFormValue("selectionList", "", op);

      writeFormValue("working", "", op);

      out.w("<table><tr><td>");
      HxTabUtil.writeCommands((SmartCommand[])nonTableCommands.trim(), false, op);
      out.w("</td><td>");
      HxTabUtil.writeCommands((SmartCommand[])tableCommands.trim(), false, op);
      out.w("</td></tr></table>");
      out.w("</div>");
    }
    else // Spacer
    {
      out.w("<table><tr>");
      out.w("<td style='width: " + width + "'>");
      out.w("<span ");
      out.attr(" id", op.scope("loading"));
      out.attr(" name", op.scope("loading"));
      if (stopTableCommand != null)
      {
        out.attr("class", "smartTable-loading");
        out.w(" onmousedown='").w(stopTableCommand.getEnabledInvokeCode(op)).w("'");
      }
      out.w(">");
      if (showLoading)
        out.w("Loading.");
      out.w("</span>");
      out.w("</td>");
      out.w("</tr>");
      out.w("</table>");

      // Selection state
      writeFormValue("selectionCount", "0", op);
      writeFormValue("selectionList", "", op);

      writeFormValue("working", "", op);
    }
  }

  /**
   * None by default. writeCommands, process and update each call this anew to get the buttons they
   * render, dispatch to or refresh.
   */
  public SmartCommand[] getButtonCommands(HxOp op)
  {
    return new SmartCommand[0];
  }

  public boolean process(HxOp op)
    throws Exception
  {
    // The base view gets the first chance at the request. After that each button is offered the op
    // in order, and the first one that claims it ends the search.
    if (super.process(op)) return true;
    
    SmartCommand[] commandButtons = getButtonCommands(op);
    for (int i = 0; i < commandButtons.length; i++)
    {
      if (commandButtons[i].process(op)) return true;        
    }        
    return false;
  }

  public void update(HxOp op)
    throws Exception
  {
    super.update(op);

    // Update the buttons
    SmartCommand[] buttons = getButtonCommands(op);
    for(int i = 0; i < buttons.length; ++i)
      buttons[i].update(op);

    // While StopTableCommand's paused flag is in the session, no reload or redraw happens.
    // makeTableThread clears the flag.
    if (op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("paused", op)) != null) return;

    if (!getAutoRefresh(op))
    {
      if (supportsPagination(op))
        FinishTableThread.get(op);
      return;  
    }
 
    FinishTableThread thread = FinishTableThread.get(op);
    // With no thread registered, a fresh one is started. start=true keeps FINISH_LATER from
    // blocking it.
    if (thread == null)
    {
      FinishTableThread newThd = makeTableThread(true, op);
      if (newThd != null)
      newThd.start();
    }
    else if (thread.paused)
    {
      return;
    }
    else if (!thread.running)
    {
      // The thread has finished. With pagination, the page count and record count are refreshed
      // first, and contents is narrowed to the current page; pages are 1-based, so page 2 reads
      // index 1.
      TableContents contents = thread.contents;
      if (contents != null)
      {
        if (supportsPagination(op))
        {
          int pageSize = getPageSize(op);
          int pageCount = contents.getPageCount(pageSize);
          setPageCount(op, pageCount);
          setRecordCount(op, contents.getRecordCount());
          contents = contents.getPage(getPage(op) - 1, pageSize);
        }
        
        // The hash of the visible contents is compared with the one stored under tableContentHash.
        // If it differs or is missing, the finish command redraws the table and no new thread
        // starts on this pass.
        Integer lastHash = (Integer)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentHash", op));
        int currHash = contents.hashCode();
        if ((lastHash == null) || (lastHash.intValue() != currHash))
        {
          op.getHtmlWriter().w(finishTableCommand.getInvokeCode(op));
          return;
        }
      }
      // Reached when the contents are unchanged or absent: a new thread fetches fresh data for the
      // next poll.
      FinishTableThread newThd = makeTableThread(true, op);
      if (newThd != null)
      newThd.start();
    }
  }

////////////////////////////////////////////////////////////////
// Abstract Members
////////////////////////////////////////////////////////////////

  public abstract void writeTableHeader(HxOp op)
    throws Exception;

  /**
   * Subclasses produce the row data here; writeRows turns a BITable into a TableContents.
   */
  public abstract TableContents writeContents(HxOp op)
    throws Exception;

  /*
   * Optionally update contents before updating the page
   */
  public TableContents updateContents(TableContents contents, HxOp op)
    throws Exception
  {
    // Returns the contents unchanged unless a subclass overrides it.
    return contents;
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public boolean scopeRowIds(HxOp op)
  {
    // When true, writeRows prefixes row ids with the op path and unscopeId strips that prefix
    // again.
    return false;
  }

  public static String scopeId(String id, HxOp op)
  {
    // For example, path "a/b" and id "3" give "a/b~3".
    return op.getPath() + '~' + id;
  }

  public static String unscopeId(String scopedId)
  {
    // Keeps the text after the last '~', so "a/b~3" gives "3". A string with no '~' comes back
    // whole.
    String[] s = TextUtil.split(scopedId, '~');
    return s[s.length-1];
  }

  public String unscopeId(String scopedId, HxOp op)
  {
    // Ids are only unscoped when this view scopes them, so ids that happen to contain '~' are left
    // alone otherwise.
    if (scopeRowIds(op))
      return unscopeId(scopedId);
    else return scopedId;
  }

  public TableContents writeRows(BITable table, HxOp op)
  {
    // The contents carry the same scoped id as the table element written by write and dialogWrite.
    TableContents contState = new TableContents(op.scope("records"));
    TableCursor cursor = (TableCursor)table.cursor();
    Column[] columns = table.getColumns().list();

    for (int i=0; i < columns.length; i++)
      contState.columns.td.add(new TableContents.Td(columns[i].getDisplayName(op)));

    int rowId = 0;
    while (cursor.next())
    {
      TableContents.Tr tr = new TableContents.Tr();
      BObject obj = cursor.get();
      // Rows the user lacks operatorRead on are skipped before rowId is used, so the ids of the
      // shown rows stay contiguous from 0.
      if ((obj instanceof BIProtected) && 
          !((BIProtected)obj).getPermissions(op).has(BPermissions.operatorRead))
        continue;
      if (scopeRowIds(op))
        tr.id  = scopeId("" + rowId, op);
      else
        tr.id  = "" + rowId;
      rowId++;
      for (int i=0; i < columns.length; i++)
        tr.td.add(new TableContents.Td(cursor.getString(columns[i])));

      contState.tr.add(tr);
    }

    return contState;
  }

  public String getPageTitle(HxOp op)
    throws Exception
  {
    // Only the top-level view gets a page title; nested views return an empty title, which
    // writeCommands still draws.
    if (op.getPath().equals(""))
      return super.getPageTitle(op);
    return "";
  }

////////////////////////////////////////////////////////////////
// Static Utils
////////////////////////////////////////////////////////////////

  public static BFacets makeHeightFacets( int height )
  {
    // Gives the facets that make write use the scrolling dialogWrite layout at the given pixel
    // height.
    return BFacets.make( HEIGHT, height );
  }
  ////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public void killThread(HxOp op)
  {
    FinishTableThread thread = FinishTableThread.get(op);
    // Only a thread that has started and is still running is killed; a finished or unstarted
    // thread is left registered.
    if ((thread != null) && (thread.started) && (thread.running))
    {
      thread.kill();      
    }
  }

  public String calculatePageCountForQuery(HxOp op)
    throws Exception
  {
    // Returns MANY by default, so the count stays unknown unless a subclass computes one.
    return MANY;
  }

  public String getPageCountForQuery(HxOp op)
    throws Exception
  {
    // PageCountCommand stores the computed count here. Without it the count reads as MANY.
    String count = (String)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("smartTablePageCount", op));
    if (count == null) { count = MANY; }

    return count;
  }

  public void resetPageCountForQuery(HxOp op)
    throws Exception
  {
    op.getRequest().getSession().removeAttribute(SmartCommand.scopeWithOrd("smartTablePageCount", op));
  }

  public boolean knownPageCount(HxOp op)
    throws Exception
  {
    boolean known = false;
    // The count is known unless a paginated query is in use and its count is still MANY.
    if (!supportsPaginatedQuery(op) || !getPageCountForQuery(op).equals(MANY))
    {
      known = true;
    }
    return known;
  }

  public void writePageInput(HxOp op, Command pageCommand)
    throws Exception
  {
    // The session page is reset to DEFAULT_PAGE_START before the value is written, so the field
    // always renders as page 1.
    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentPage", op), new Integer(DEFAULT_PAGE_START));
    HtmlWriter out = op.getHtmlWriter();
    String name    = op.scope("smartTablePage");
    out.w("<input type='text' size='6' width='6' noSave='true' style='text-align: right'");
    out.w(" name='").w(name).w("'");
    out.w(" id='").w(name).w("'");
    String invStr = pageCommand.getInvokeCode(op);
    out.w(" onchange='").w(invStr).w("'");
    // Pressing Enter runs the page command too, not only a change of the value.
    out.w(" onKeyPress='if(smartTable.onEnter(event) == true){").w(invStr).w("}'");
    out.w(" value='").w(Integer.toString(getPage(op))).w("'");
    out.w("/>");

    // Registers the field with the hx script's form polling under its scoped name.
    op.addGlobal("hx.addFormElementToPoll('" + name + "');");
  }

  public int getPage(HxOp op)
  {
    Integer page = (Integer)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentPage", op));
    if (page != null) { return page.intValue(); }
    return DEFAULT_PAGE_START;
  }

  public void setPage(HxOp op, int page)
    throws Exception
  {
    // Pages below 1 are raised to 1, so going back from page 1 stays on page 1.
    if (page < DEFAULT_PAGE_START) { page = DEFAULT_PAGE_START; }
    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentPage", op), new Integer(page));
    HtmlWriter out = op.getHtmlWriter();
    // The emitted script syncs the page field and then sets the prev and next button classes for
    // the new page.
    out.w("var elem = document.getElementById('").w(op.scope("smartTablePage")).w("');");
    out.w("if(elem != null){");
    out.w("elem.value = '");
    out.w(Integer.toString(page));
    out.w("';}");

    // PrevPage button
    out.w("elem = document.getElementById('").w(op.scope("pagination.prevPage")).w("');");
    out.w("if(elem != null){");
    out.w("elem.firstChild.className = '");
    if (page > DEFAULT_PAGE_START)
      out.w("smartTableButton");
    else
      out.w("smartTableButton-disabled");
    out.w("';}");

    // NextPage button
    out.w("elem = document.getElementById('").w(op.scope("pagination.nextPage")).w("');");
    out.w("if(elem != null){");
    out.w("elem.firstChild.className = '");
    // Next stays enabled under a paginated query, since the total may not be known yet.
    if ((page < getPageCount(op)) || supportsPaginatedQuery(op))
      out.w("smartTableButton");
    else
      out.w("smartTableButton-disabled");
    out.w("';}");
  }
  
  public void writePageSizeInput(HxOp op, Command pageSizeCommand)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    String name    = op.scope("smartTablePageSize");
    out.w("<input type='text' size='2' width='2' noSave='true' style='text-align: right'");
    out.w(" name='").w(name).w("'");
    out.w(" id='").w(name).w("'");
    String invStr = pageSizeCommand.getInvokeCode(op);
    out.w(" onchange='").w(invStr).w("'");
    out.w(" onKeyPress='if(smartTable.onEnter(event) == true){").w(invStr).w("}'");
    // The field shows the session page size, or defaultPageSize when none is stored.
    out.w(" value='").w(Integer.toString(getPageSize(op))).w("'");
    out.w("/>");
  }

  public int getPageSize(HxOp op)
  {
    Integer pageSize = (Integer)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentPageSize", op));
    if (pageSize != null) { return pageSize.intValue(); }
    return defaultPageSize(op);
  }

  public void setPageSize(HxOp op, int pageSize)
    throws Exception
  {
    // A size below 1 is raised to 1, and the field is rewritten by script to show it.
    if (pageSize < 1) { 
      pageSize = 1; 
      HtmlWriter out = op.getHtmlWriter();
      out.w("var elem = document.getElementById('").w(op.scope("smartTablePageSize")).w("');");
      out.w("elem.value = '");
      out.w(Integer.toString(pageSize));
      out.w("';");
    }
    // A size above the limit throws before the session is touched. For example, 6000 with the
    // default limit of 5000 fails and the old size remains.
    if (pageSize > getMaxPageSize(op)) { 
      String msg = "Page Limit is too high: " + pageSize + " > " + getMaxPageSize(op);
      throw new IllegalStateException(msg); 
    }
    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentPageSize", op), new Integer(pageSize));
  }

  public void writePageCountInput(HxOp op)
    throws Exception
  {
    // Rendering the field clears any count computed for the query, so it starts over as MANY.
    if (supportsPaginatedQuery(op))
    {
      resetPageCountForQuery(op);
    }
    HtmlWriter out = op.getHtmlWriter();
    String name    = op.scope("smartTablePageCount");
    out.w("<input type='text' size='6' width='6' style='border-style:none; background-color:transparent; -moz-user-select:none;'");
    out.attr("class","smartTable-pageCount");
    out.w(" name='").w(name).w("' ");
    out.w(" id='").w(name).w("' ");
    out.attr("readonly", "readonly");

    if (supportsPaginatedQuery(op))
    {
      // The field shows MANY. Clicking it greys it out and runs PageCountCommand, which restores
      // the class when it writes the count.
      out.w(" value='").w(MANY).w("'");
      String quote = SmartCommand.getOuterQuote(op);
      out.w(" onClick='" + "this.className=" + quote + "smartTable-pageCount-disabled" + quote + ";").w(pageCountCommand.getEnabledInvokeCode(op)).w("'");
      out.w(" onmousedown='return smartTable.disableSelection(event);'");
      out.w("/>");
    }
    else
    {
      // Starts at DEFAULT_PAGE_COUNT; setPageCount rewrites the value by script once the contents
      // are known.
      out.w(" value='").w(Integer.toString(DEFAULT_PAGE_COUNT)).w("'");
      out.w("/>");
    }

    op.addGlobal("hx.addFormElementToPoll('" + name + "');");
  }

  public int getPageCount(HxOp op)
  {
    Integer pageCount = (Integer)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentPageCount", op));
    // A computed query count wins over the stored count. If the count can't be parsed, the error
    // is printed and the stored count is used.
    if (supportsPaginatedQuery(op))
    {
      try
      {
        String count = getPageCountForQuery(op);
        if (!count.equals(MANY)) { return Integer.parseInt(count); }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    if (pageCount != null) { return pageCount.intValue(); }

    return DEFAULT_PAGE_COUNT;
  }

  public void setPageCount(HxOp op, int pageCount)
    throws Exception
  {
    // With a known count, a paginated query uses its computed count, and the count is raised to at
    // least 1, so empty contents still report one page. With an unknown count, only the count text
    // is updated.
    boolean knownCount = knownPageCount(op);

    if (supportsPaginatedQuery(op) && knownCount) { pageCount = getPageCount(op); }
    if (pageCount < DEFAULT_PAGE_COUNT && knownCount) { pageCount = DEFAULT_PAGE_COUNT; }
    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentPageCount", op), new Integer(pageCount));
    HtmlWriter out = op.getHtmlWriter();
    int currentPage = getPage(op);
    // For example, with page 5 current and 3 pages, setPage moves to page 3 and also sets the
    // button states, so the else branch is skipped.
    if ((currentPage > pageCount) && knownCount)
    {
      setPage(op, pageCount);
    }
    else if (knownCount)
    {
      // Update states of page buttons
      out.w("var elem = document.getElementById('").w(op.scope("pagination.prevPage")).w("');");
      out.w("if(elem != null){");
      out.w("elem.firstChild.className = '");
      if (currentPage > DEFAULT_PAGE_START)
        out.w("smartTableButton");
      else
        out.w("smartTableButton-disabled");
      out.w("';}");
  
      out.w("var elem = document.getElementById('").w(op.scope("pagination.nextPage")).w("');");
      out.w("if(elem != null){");
      out.w("elem.firstChild.className = '");
      if ((currentPage < pageCount) || supportsPaginatedQuery(op))
        out.w("smartTableButton");
      else
        out.w("smartTableButton-disabled");
      out.w("';}");
    }

    // Update count text
    out.w("var elem = document.getElementById('").w(op.scope("smartTablePageCount")).w("');");
    out.w("if(elem != null){");
    out.w("elem.value = '");
    // A paginated query shows its stored count text, which may be MANY; otherwise the number is
    // shown.
    if (supportsPaginatedQuery(op))
      out.w(getPageCountForQuery(op));
    else
      out.w(Integer.toString(pageCount));
    out.w("';}");
  }

  public int getRecordCount(HxOp op)
  {
    Integer recCount = (Integer)op.getRequest().getSession().getAttribute(SmartCommand.scopeWithOrd("tableContentRecCount", op));
    if (recCount != null) { return recCount.intValue(); }

    return 0;
  }

  public void setRecordCount(HxOp op, int recCount)
    throws Exception
  {
    // Negative counts are stored as 0.
    if (recCount < 0) { recCount = 0; }
    op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("tableContentRecCount", op), new Integer(recCount));

    // Don't show pagination controls if there aren't many records
    int displayLimit = Math.min(minimumPageSize(op), getPageSize(op));
    HtmlWriter out = op.getHtmlWriter();
    out.w("var elem = document.getElementById('").w(op.scope("paginationBar")).w("');");
    out.w("if(elem != null){");
    out.w("elem.style.display='");
    if (((recCount < displayLimit) || !isEnabled(op)) && (getPage(op) <= 1))
    {
      out.safe("none").w("';}");
    }
    else
    {
      out.safe("").w("';}");
    }
  }

  public int getMaxResultSize(Context cx)
  {
    // The export facet lifts the limit from MAX_RESULT_SIZE to MAX_EXPORT_RESULT_SIZE.
    if (cx.getFacets().getb(EXPORT_TABLE, false))
      return MAX_EXPORT_RESULT_SIZE;
    else
      return MAX_RESULT_SIZE;
  }

  public int getMaxPageSize(Context cx)
  {
    // Export uses the larger export limit for page size as well; setPageSize checks against this
    // value.
    if (cx.getFacets().getb(EXPORT_TABLE, false))
      return MAX_EXPORT_RESULT_SIZE;
    else
      return MAX_PAGE_SIZE;
  }

  /**
   * Loads the named array class and, when asArray is false, returns its component type.
   */
  static Class classForName(String className, boolean asArray) {
    try
    {
      Class smartTableArrrayType = Class.forName(className);
      
      if (!asArray)
        return smartTableArrrayType.getComponentType();
      else
        return smartTableArrrayType;
    }
    catch(ClassNotFoundException e)
    {
      // The checked exception is rethrown as an unchecked error, so the method can be used in
      // static initializers such as TYPE.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
////////////////////////////////////////////////////////////////
// Public Static Fields
////////////////////////////////////////////////////////////////

  /** Add to a view's facets for the view to indicate that its content load
  *   should be deferred to just after the dialog popup.
  */
  public static final String FINISH_LATER  = "finishLater";
  /** Facet which defines the vertical scroll size in case the contents
  *   defined by a view is too large.  Used by dialogWrite().
  */
  public static final String HEIGHT        = "height";
  public static final String FIX_COMMAND_EVENT = "fixCommandEvent";
  /** Text shown when the page count is not known. */
  public static final String MANY = SmartCommand.smartTableHxLex.getText("many");

////////////////////////////////////////////////////////////////
// Static Fields
////////////////////////////////////////////////////////////////

  public static final String EXPORT_TABLE = "exportTable";
  /**
   * Shared facet sets: finishLater defers the load, and exportTableFacets raises the result and
   * page-size limits.
   */
  public static final BFacets finishLater = BFacets.make(FINISH_LATER, true);
  public static final BFacets exportTableFacets = BFacets.make(EXPORT_TABLE, true);

////////////////////////////////////////////////////////////////
// Static Fields
////////////////////////////////////////////////////////////////

  static int DEFAULT_PAGE_START = 1;
  /**
   * Pages are 1-based and there is always at least one page.
   */
  static int DEFAULT_PAGE_COUNT = 1;

  /**
   * The niagara.query.maxResultSize system property overrides the default of 5000.
   */
  public final static int MAX_RESULT_SIZE = Integer.getInteger("niagara.query.maxResultSize", 5000).intValue();

  /**
   * Set by the niagara.query.maxPageSize system property, with a default of 5000; setPageSize
   * enforces it outside export.
   */
  public final static int MAX_PAGE_SIZE = Integer.getInteger("niagara.query.maxPageSize", 5000).intValue();

  /**
   * The system property overrides the default, which depends on the host model.
   */
  public final static int MAX_EXPORT_RESULT_SIZE =
      Integer.getInteger("niagara.query.maxExportResultSize",
          Nre.getHostModel().equals("Workstation")
          ? 25000    // 25000 for workstation
          : 5000);   //  5000 otherwise

////////////////////////////////////////////////////////////////
// Protected Fields
////////////////////////////////////////////////////////////////

  protected FinishTableCommand finishTableCommand;
  protected StopTableCommand stopTableCommand;
  /**
   * Package-private, unlike the other command fields; writeCommands passes it as the auto-refresh
   * toggle.
   */
  AutoRefreshCommand autoRefreshCommand;
  protected SmartCommand pageCommand;
  protected SmartCommand nextPageCommand;
  protected SmartCommand prevPageCommand;
  protected ExportCommand exportCommand;
  protected SmartCommand pageCountCommand;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(classForName("[Lcom.tridium.smartTableHx.BHxSmartTableView;", false));

  /**
   * Calculates the page count of a paginated query and
   * shows it in the page count field.
   */
  public class PageCountCommand
    extends SmartCommand
  {
    public String getName(HxOp op)
    {
      return "pageCountCommand";
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    public void handle(HxOp op)
      throws Exception
    {
      // Computes the count with the overridable calculatePageCountForQuery and stores it in the
      // session, where getPageCountForQuery and getPageCount pick it up. The script then writes
      // the count into the field and restores the class that the click had greyed out.
      String tfName = op.scope("smartTablePageCount");

      HtmlWriter out = op.getHtmlWriter();
      String newCount = calculatePageCountForQuery(op);

      op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("smartTablePageCount", op), newCount);
      out.w("var elem=$$('").w(tfName).w("'); elem.value='").w(newCount).w("';");
      out.w("elem.className='smartTable-pageCount';");
    }

    public PageCountCommand(BHxView view)
    {
      super(view);
    }
  }
  /**
   * Toggles automatic refresh of the table.
   */
  public class AutoRefreshCommand
    extends ToggleCommand
  {
    public String getName(HxOp op)
    {
      return "autoRefresh";
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    public boolean readonlyEnablePolicy(HxOp op)
    {
      return true;
    }

    public boolean isTableCommand(HxOp op)
    {
      return true;
    }

    public boolean isSelected(HxOp op)
    {
      // The button's state follows the session value, or the view default.
      return outerView.getAutoRefresh(op);
    }

    /**
     * @return The new checked state of the toggle button.
     */
    public boolean handle(boolean selected, HxOp op)
      throws Exception
    {
      // Flips and stores the state. When auto-refresh is switched on, SmartCommand.forceUpdate is
      // called.
      boolean newVal = !selected;
      op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("lastAutoRefreshState", op), new Boolean(newVal));

      if (newVal)
        SmartCommand.forceUpdate(op);

      return newVal;
    }

    final BHxSmartTableView outerView;

    public AutoRefreshCommand(BHxView view)
    {
      super(view);
      // Holds the enclosing view so isSelected can read its auto-refresh state.
      outerView = BHxSmartTableView.this;
    }
  }
  /**
   * Applies the page and page size entered in the pagination fields.
   */
  static class PageCommand
    extends SmartCommand
  {
    public String getName(HxOp op)
    {
      return "pagination.page";
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    public boolean isDefaultAction()
    {
      return false;
    }

    public void handle(HxOp op)
      throws Exception
    {
      // Reads both the page and page size fields, since the page-size input also runs this
      // command.
      BHxSmartTableView view = (BHxSmartTableView) getView();

      // get current page size
      int pageSize = view.defaultPageSize(op);
      try
      {
        // If the field can't be parsed, the size falls back to the default, not to the previous
        // size.
        pageSize = Integer.parseInt(op.getFormValue("smartTablePageSize"));
      }
      catch(Exception e)
      {}

      int oldPageSize = view.getPageSize(op);
      boolean paginatedQuery = view.supportsPaginatedQuery(op);
      boolean clobber = false;
      // A change of page size returns to page 1 and, under a paginated query, discards the
      // computed count.
      if (oldPageSize != pageSize)
      {
        //there should not be a page count for a change in page size
        if (paginatedQuery)
        {
          view.resetPageCountForQuery(op);
        }
        clobber = true;
      }
      // This throws when the size is above the limit, which ends the handler before the page
      // changes.
      view.setPageSize(op, pageSize);

      int page = 1;
      try
      {
        // A page beyond a known count is clamped, so page 7 of 3 becomes 3. An unparseable page
        // stays at 1. Under a paginated query with an unknown count, any page is allowed.
        page = Integer.parseInt(op.getFormValue("smartTablePage"));
        int pageCount = view.getPageCount(op);
        if (page > pageCount && (!paginatedQuery || view.knownPageCount(op)))
        {
          page = pageCount;
        }
      }
      catch(Exception e)
      {
      }

      if (clobber)
      {
        page = 1;
      }
      // setPage raises pages below 1 and updates the buttons; the finish script then redraws the
      // table.
      view.setPage(op, page);
      op.getHtmlWriter().w(view.finishTableCommand.getInvokeCode(op));
    }

    public PageCommand(BHxView view)
    {
      super(view);
    }
  }
  /**
   * Moves to the next page.
   */
  static class NextPageCommand
    extends SmartCommand
  {
    public String getName(HxOp op)
    {
      return "pagination.nextPage";
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    public boolean isDefaultAction()
    {
      return false;
    }

    public boolean readonlyEnablePolicy(HxOp op)
    {
      return true;
    }

    public void handle(HxOp op)
      throws Exception
    {
      BHxSmartTableView view = (BHxSmartTableView) getView();

      // get current page
      int page = view.getPage(op);

      // When the count is known, next stops at the last page. When it is unknown, next keeps
      // going, so page 4 becomes 5.
      int newPage = page + 1;
      int pageCount = view.getPageCount(op);
      if (view.knownPageCount(op) && newPage > pageCount)
      {
        newPage = pageCount;
      }
      view.setPage(op, newPage);
      op.getHtmlWriter().w(view.finishTableCommand.getInvokeCode(op));
    }

    public NextPageCommand(BHxView view)
    {
      super(view);
    }
  }
  /**
   * Moves to the previous page.
   */
  static class PrevPageCommand
    extends SmartCommand
  {
    public String getName(HxOp op)
    {
      return "pagination.prevPage";
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    public boolean readonlyEnablePolicy(HxOp op)
    {
      return true;
    }

    public boolean isDefaultAction()
    {
      return false;
    }

    public void handle(HxOp op)
      throws Exception
    {
      BHxSmartTableView view = (BHxSmartTableView) getView();

      // get and decrement current page
      int page = view.getPage(op);
      // setPage raises 0 to 1, so prev on the first page stays there.
      view.setPage(op, page - 1);

      op.getHtmlWriter().w(view.finishTableCommand.getInvokeCode(op));
    }

    public PrevPageCommand(BHxView view)
    {
      super(view);
    }
  }
  /**
   * Pauses a running load, or reloads the table otherwise.
   */
  public class StopTableCommand
    extends SmartCommand
  {
    public String getName(HxOp op)
    {
      return "stopTable";
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    public void handle(HxOp op)
      throws Exception
    {
      FinishTableThread thread = FinishTableThread.get(op);
      // A running load that was started or killed is paused, and the paused flag stops update from
      // reloading. In every other case, including a finished load, the table is reloaded from page
      // 1.
      if ((thread != null) && ((thread.started) || (thread.killed)) && (thread.running))
      {
        op.getRequest().getSession().setAttribute(SmartCommand.scopeWithOrd("paused", op), "paused");
        thread.pause();

        // alter html
        op.getHtmlWriter().w("smartTable.pause($$('").w(op.scope("loading")).w("'));");
      }
      else
      {
        outerView.reloadTable(op);
      }
    }

    final BHxSmartTableView outerView;

    public StopTableCommand(BHxView view)
    {
      super(view);
      outerView = BHxSmartTableView.this;
    }
  }
}
