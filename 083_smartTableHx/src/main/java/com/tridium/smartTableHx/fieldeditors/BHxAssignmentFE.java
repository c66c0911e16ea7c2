package com.tridium.smartTableHx.fieldeditors;

import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.FinishTableThread;
import com.tridium.smartTableHx.IFinishable;
import com.tridium.smartTableHx.SaveCommand;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.TableContents;
import com.tridium.smartTableHx.ToggleCommand;
import com.tridium.smartTableHx.tab.BHxTabbedView;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;

/**
 * Base field editor that moves entries between an assigned table
 * and an unassigned (potentials) table.
 **/
public abstract class BHxAssignmentFE
  extends BHxTabbedView
  implements IFinishable
{

  ///////////////////////////////////////////////////////////////
  // Reference a Lexicon
  ///////////////////////////////////////////////////////////////

  public static final Lexicon lex = Lexicon.make(BHxAssignmentFE.class);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxAssignmentFE.class);

// Property Keys
  public static final String IS_MOUNTED = "HxAssignmentFE.isMounted";

  /**
   * Command that moves each selected row of a table into or out of the pending selection; the
   * actual direction is decided by the view's current mode in unassign().
   */
  public static class Unassign extends SmartCommand
  {
/*--- Unassign() ------------------------------------------------------------
 * Class constructor
--------------------------------------------------------------------------*/
    public Unassign(BHxView parent, ToggleCommand learnMode)
    {
      super(parent);
      this.learnModeCommand = learnMode;
    }

    public String getName(HxOp op)
    {
      return "unassign";
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.anySelection;
    }

    public void handle(HxOp op)
      throws Exception
    {
      HxOp pageOp = getParentOp(op);
      BHxAssignmentFE view = getHxAssignmentFE(pageOp);
      // Each selection is an ord string; an empty selection list writes no script at all.
      String[] selectionList = getSelectionList(op);

      for (int i = 0; i < selectionList.length; i++)
      {
        BOrd ord = BOrd.make(selectionList[i]);
        view.unassign(ord, pageOp);
      }
    }

    private ToggleCommand learnModeCommand;
  }

  /**
   * Toggle between the assigned table and the potentials table. The session attribute it flips is
   * stored under the scoped key "learnMode".
   */
  public static class AssignmentMode extends ToggleCommand
  {
/*--- AssignmentMode() ------------------------------------------------------------
 * Class constructor
--------------------------------------------------------------------------*/
    public AssignmentMode(BHxView parent)
    {
      super(parent);
    }

    public String getName(HxOp op)
    {
      return "learnMode";
    }

    public boolean isTableCommand(HxOp op)
    {
      return true;
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.always;
    }

    public String getEnabledInvokeCode(HxOp op)
    {
      // The generated script asks for confirmation only when pending selections exist, so
      // switching modes with nothing pending never prompts.
      String quote = getOuterQuote(op);
      HxOp pageOp = getParentOp(op);

      StringBuffer buf = new StringBuffer();
      buf.append("var all = $$(").append(quote).append(pageOp.scope("valueAll")).append(quote).append(");");
      buf.append("if(all == null || all.value.length == 0 || confirm(");
      buf.append("join.getConfirmMessage()");
      buf.append("))");
      buf.append("{");
      // The toggle's own invoke code runs only inside the confirm branch, so cancelling the dialog
      // leaves the mode unchanged.
      buf.append(super.getEnabledInvokeCode(op));
      buf.append("}");

      return buf.toString();
    }

    public boolean isSelected(HxOp op)
    {
      HxOp pageOp = getParentOp(op);
      BHxAssignmentFE view = getHxAssignmentFE(pageOp);
      // The button shows as selected exactly when the session says unassign mode is on.
      return view.isUnassignMode(pageOp);
    }

    public boolean handle(boolean enabled, HxOp op) throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();

      HxOp pageOp = getParentOp(op);
      BHxAssignmentFE view = getHxAssignmentFE(pageOp);
      // Unassign mode is set to the opposite of the incoming state, and the method returns the
      // same negated value so the button and the session stay in step.
      view.setUnassignMode(!enabled, pageOp);

      // Tabs are rebuilt after the mode change, so their height facets already reflect the new
      // mode.
      Tab[] tabs = view.getTabs(pageOp);
      for (int i = 0; i < tabs.length; i++)
      {
        // reload the tables and set the page title to include the count
        if (tabs[i].view instanceof BHxSmartTableView)
        {
          // set the title of the table
          ((BHxSmartTableView)tabs[i].view).reloadTable(tabs[i].op);
          // Tables are reloaded first so the title, which includes the row count, reflects the new
          // contents.
          String title = ((BHxSmartTableView)tabs[i].view).getPageTitle(tabs[i].op);
          out.w("smartTable.setTitle('").w(title).w("','").w(tabs[i].op.getPath()).w("');");


          // update the height
          int h = view.DEFAULT_HEIGHT;
          // check if the table is enabled or not
          boolean tableEnabled = ((BHxSmartTableView)tabs[i].view).isEnabled(tabs[i].op);
          // A disabled table is emptied, its pagination is hidden and its loading text is blanked,
          // so no stale rows remain visible at the reduced height.
          if (tableEnabled == false)
          {
            h = view.DEFAULT_DISABLED_HEIGHT;
            out.w("smartTable.resetTable('").w(tabs[i].op.getPath()).w("');");
            out.w("$('").w(tabs[i].op.scope("paginationBar")).w("').style.display='none';");
            out.w("var loading = $('").w(tabs[i].op.scope("loading")).w("'); ");
            out.w("loading.innerHTML='&nbsp;'; loading.style.color='black';");

          }
          // Heights are in pixels, for example 300px when the table is enabled and 125px when it
          // is disabled.
          out.w("$('").w(tabs[i].op.scope("records")).w(new StringBuffer("').parentNode.style.height='").append(h).append("px';").toString());

        }
      }

      // Pending selections from the previous mode are cleared both in the browser and in the
      // "valueAll" form value, so they are never saved under the wrong mode.
      out.w(new StringBuffer("join.clearAllSelect('")
            .append(pageOp.scope("value"))
            .append("','")
            .append(pageOp.getPath())
            .append("');").toString());

      // The potentials container is shown whichever way the toggle went.
      SmartCommand.setFormValue(pageOp.scope("valueAll"), "", pageOp);
      showDiv(pageOp);

      return !enabled;
    }
  }

  /** Pattern character used as a seperator */
  public static final char SEP = '|';

  /**
   * Sizes are in rows and pixels; the disabled height marks whichever table is inactive in the
   * current mode.
   */
  public static final int DEFAULT_PAGE_SIZE = 10;

  public static final int DEFAULT_HEIGHT = 300;

  public static final int DEFAULT_DISABLED_HEIGHT = 125;

  public static class Assign extends SmartCommand
  {
    /**
     * Return the name of the command.
     */
    public String getName(HxOp op)
    {
      return "assign";
    }

    public BCommandEnablePolicy getEnablePolicy()
    {
      return BCommandEnablePolicy.anySelection;
    }

    /**
     * Handle the command.
     */
    public void handle(HxOp op) throws Exception
    {
      HxOp pageOp = getParentOp(op);
      BHxAssignmentFE view = getHxAssignmentFE(pageOp);
      String[] selectionList = getSelectionList(op);

      for (int i = 0; i < selectionList.length; i++)
      {
        BOrd ord = BOrd.make(selectionList[i]);
        view.assign(ord, pageOp);
      }
    }

    /**
     * Class constructor
     */
    public Assign(BHxView view)
    {
      super(view);
    }
  }

  /**
   * Returns the view of the assigned table.
   */
  public abstract BHxSmartTableView getAssignedView(HxOp op);

  /**
   * Returns the view of the unassigned table.
   */
  public abstract BHxSmartTableView getUnassignedView(HxOp op);

  /**
   * Called once per pending entry with an unscoped ord string, only when the form is saved in
   * unassign mode.
   */
  public abstract void saveNewlyAssigned(String assigned, HxOp op) throws Exception;

  /**
   * Called once per pending entry, only when the form is saved outside unassign mode.
   */
  public abstract void saveNewlyUnassigned(String unassigned, HxOp op) throws Exception;

  /**
   * Get the assigned table to be used for this field editor.
   *
   * @param comp the requested instance.
   * @param op HxOp
   * @return the object of table
   **/
  public abstract BObject getAssignedTable(BComponent comp, HxOp op);

  /**
   * Get the unassigned table to be used for this field editor.
   *
   * @param comp the requested instance.
   * @param op HxOp
   * @return the object of table
   **/
  public abstract BObject getUnassignedTable(BComponent comp, HxOp op);

  /**
   * Determine if the tabs require an onload function
   *
   * @return true if finishTab() should be called on load
   */
  public boolean requiresFinishing(HxOp op)
  {
    boolean r = false;

    // If either table needs finishing, the editor as a whole needs finishing.
    if ((this.getAssignedView(op).requiresFinishing(op)) || (this.getUnassignedView(op).requiresFinishing(op)))
      r = true;

    return r;
  }

  /**
   * Override in subclass to invoke specific finishTab() on load
   *
   * @return the function that should be invoked on load
   */
  public String getFinishInvokeCode(HxOp op)
  {
    // The child op names "assigned" and "potentials" must match those used in getTabs(), or the
    // finish code would target scopes that do not exist.
    return new StringBuffer().append(this.getAssignedView(op).getFinishInvokeCode(op.make("assigned", op.get(), op.getFacets())))
    .append(this.getUnassignedView(op).getFinishInvokeCode(op.make("potentials", op.get(), op.getFacets()))).toString();
  }

  /**
   * Returns an array of Tabs.
   */
  public Tab[] getTabs(HxOp op)
  {
    // Both tables are looked up from the nearest component in the target chain, not from the op's
    // own value.
    BComponent comp = this.getComponent(op);

    HxOp availableOp = op.make("assigned", this.getAssignedTable(comp, op), op.getFacets());
    // The parent's facets are merged again after matchReadonly, and the height facet is merged
    // last so it takes precedence.
    SmartCommand.matchReadonly(availableOp, op);

    // re-apply the facets of the parent
    availableOp.mergeFacets(op.getFacets());

    // in unassign mode the assigned table shrinks to the disabled height
    if (this.isUnassignMode(op))
    {
      availableOp.mergeFacets(BHxSmartTableView.makeHeightFacets(this.DEFAULT_DISABLED_HEIGHT));
    }
    // otherwise the assigned table uses the default height
    else
    {
      availableOp.mergeFacets(BHxSmartTableView.makeHeightFacets(this.DEFAULT_HEIGHT));
    }

    // Potentials tab
    HxOp discoverOp = op.make("potentials", this.getUnassignedTable(comp, op), op.getFacets());
    SmartCommand.matchReadonly(discoverOp, op);

    // re-apply the facets of the parent
    discoverOp.mergeFacets(op.getFacets());

    // in unassign mode the potentials table uses the default height
    if (this.isUnassignMode(op))
    {
      discoverOp.mergeFacets(BHxSmartTableView.makeHeightFacets(this.DEFAULT_HEIGHT));
    }
    // otherwise the potentials table shrinks to the disabled height
    else
    {
      discoverOp.mergeFacets(BHxSmartTableView.makeHeightFacets(this.DEFAULT_DISABLED_HEIGHT));
    }

    // Order matters: index 0 is the assigned tab and index 1 is the potentials tab, as write() and
    // save() expect.
    return new Tab[]{new Tab(this.getAssignedView(op), availableOp), new Tab(this.getUnassignedView(op), discoverOp)};
  }

  /**
   * Intialize objects onto the session for use during save
   *
   * @param op HxOp
   */
  public void init(HxOp op)
  {
    // Both child scopes and the page scope are stored on the session so that commands and
    // callbacks can later find the page op and this view through getParentOp() and
    // getHxAssignmentFE().
    op.getRequest().getSession().setAttribute(op.scope("potentials.parentOp"), op);
    op.getRequest().getSession().setAttribute(op.scope("assigned.parentOp"), op);
    op.getRequest().getSession().setAttribute(op.scope("parentView"), this);
  }

  /**
   * Register the join script and its confirm message lines.
   *
   * @param op HxOp
   */
  public void addOnload(HxOp op)
  {
    // Sets the three confirm lines that the toggle's invoke code reads through
    // join.getConfirmMessage().
    op.addJavaScript("module://smartTableHx/rc/join.js");
    String q  = SmartCommand.getInnerQuote(op);
    op.addOnload(new StringBuffer("join.confirmMessageLine1=").append(q).append(lex.getText("join.confirmMessage.line1")).append(q).append(';').toString());
    op.addOnload(new StringBuffer("join.confirmMessageLine2=").append(q).append(lex.getText("join.confirmMessage.line2")).append(q).append(';').toString());
    op.addOnload(new StringBuffer("join.confirmMessageLine3=").append(q).append(lex.getText("join.confirmMessage.line3")).append(q).append(';').toString());
  }

  /**
   * Write to the HTML.
   */
  public void write(HxOp op) throws Exception
  {
    // Session entries have to exist before any tab renders or any command looks them up.
    this.init(op);
    this.addOnload(op);

    this.setIsMounted(op);
    HtmlWriter out = op.getHtmlWriter();

    this.getComponent(op);

    // Every fresh render starts outside unassign mode, whatever state an earlier request left
    // behind.
    this.setUnassignMode(false, op);

    // render one select element to save the selected values.  This avoids passing multiple input elements
    // of the same name from different tabs.
    out.w("<div ");
    out.attr("style", "display:none");
    out.w(">");

    out.w("<select ");

    out.attr("name", op.scope("value"));
    out.attr("id", op.scope("value"));

    // Only this single hidden select carries the selected values; it is kept out of save
    // registration.
    SaveCommand.exemptInputFromSaveRegistration(out);
    out.w(">");
    out.w("</select>");
    out.w("</div>");

    Tab[] tabs = this.getTabs(op);

    // Write the available tab
    tabs[0].write();

    // Container of the potentials tab
    out.w("<div ");
    out.attr("id", op.scope("discoverDiv"));
    out.attr("class", "smartTable-row1");
    // The potentials container is hidden outside unassign mode, so at this point, right after the
    // mode reset, it always starts hidden.
    if (this.isUnassignMode(op) == false)
    {
      out.attr("style", "display:none");
    }

    out.w("/>");

    // Write the potentials tab
    tabs[1].write();

    out.w("</div>");
  }

  /**
   * Handle post.
   */
  public boolean process(HxOp op) throws Exception
  {
    // Session entries are refreshed on every request path (process, update, save), not only on
    // render.
    this.init(op);
    return super.process(op);
  }

  /**
   * Handle requests for html fragments.
   */
  public void update(HxOp op) throws Exception
  {
    this.init(op);
    super.update(op);
  }

  /**
   * Parse the newly offer slots from the request and save
   */
  public BObject save(HxOp op) throws Exception
  {
    this.init(op);

    // "valueAll" holds the pending ords joined by SEP; a missing value gives an empty array, so
    // nothing is saved.
    String all = op.getFormValue("valueAll");

    // Pointer to all selections
    String[] allSelections = new String[]{};

    if (all != null)
    {
      allSelections = TextUtil.split(all, SEP);
    }

    // Save runs before the tabs are rebuilt, and the tabs are rebuilt under the mode that is still
    // current.
    this.save(allSelections, op);

    Tab[] tabs = this.getTabs(op);

    // cancel any running jobs for either tab of this view for this user
    FinishTableThread.remove(tabs[0].op);
    // Background finishing jobs are stopped for both tabs, so no stale result is applied after the
    // save.
    FinishTableThread.remove(tabs[1].op);

    return op.get();
  }


  /**
   * Overloaded method to save the selections on the submit.
   *
   * @param all Array of selected indexes
   * @param op HxOp
   */
  public void save(String[] all, HxOp op) throws Exception
  {
    // Outside unassign mode the selections are unassigned
    if (isUnassignMode(op) == false)
    {
      for (int i = 0; i < all.length; i++)
      {
        saveNewlyUnassigned(all[i], op);
      }
    }
    // In unassign mode the selections are assigned
    else
    {
      for (int i = 0; i < all.length; i++)
      {
        saveNewlyAssigned(all[i], op);
      }
    }
  }

  /**
   * This is a callback from calling javascript.
   *
   * @param ord the string ord of object to move to other tab.
   * @param op HxOp
   */
  public void unassign(BOrd ord, HxOp op) throws Exception
  {
    // Generate the selection statement for
    // the updated list of entries and mark the form modified.
    HtmlWriter out = op.getHtmlWriter();

    // The ord is unscoped and then escaped, because it is embedded in single-quoted script
    // literals below.
    String unscopeOrdStr = jsString(BHxSmartTableView.unscopeId(ord.toString()));

    // Outside unassign mode a row is added to the pending set; in unassign mode the same call
    // removes it again.
    boolean unassignMode = isUnassignMode(op);

    // Add the row to the selection set
    if (unassignMode == false)
    {
      // adds a new object to the set
      out.w(new StringBuffer("if(join.addToSelect('")
            .append(op.scope("value"))
            .append("','")
            .append(unscopeOrdStr)
            .append("','")
            .append(unscopeOrdStr)
            .append("','")
            .append(op.getPath())
            .append("',")
            .append(unassignMode)
            .append(")){")
            .toString());

      // selects all entries of the select element
      out.w(new StringBuffer("join.allSelect('")
            .append(op.scope("value"))
            .append("');")
            .toString());

      // marks a modify for the form
      SaveCommand.setModified(op);
      // The form is marked modified only when join.addToSelect returns true.
      out.w("}");

      // Turn on the elements necessary for the join/assignment mode
      showDiv(op);
    }
    // Remove the row from the selection set
    else
    {
      // remove the object from the selection set
      out.w(new StringBuffer("join.removeFromSelect('")
            .append(op.scope("value"))
            .append("','")
            .append(unscopeOrdStr)
            .append("','")
            .append(op.getPath())
            .append("',")
            .append(unassignMode)
            .append(");")
            .toString());

      // selects all entries of the select element
      out.w(new StringBuffer("join.allSelect('")
            .append(op.scope("value"))
            .append("');")
            .toString());

      // marks a modify for the form
      SaveCommand.setModified(op);
    }
  }

  /**
   * This is a callback from calling javascript.
   *
   * @param ord the string ord of object to move to other tab.
   * @param op HxOp
   */
  public void assign(BOrd ord, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    String unscopeOrdStr = jsString(BHxSmartTableView.unscopeId(ord.toString()));

    boolean unassignMode = isUnassignMode(op);
    if (unassignMode == true)
    {
      // In single-assignment mode any earlier pending choice is dropped first, so at most one
      // entry stays pending.
      if (isSingleAssignment(op))
      {
        //because only 1 is needed, clear the set of buffered elements
        out.w(new StringBuffer("join.clearSelect('")
              .append(op.scope("value"))
              .append("','")
              .append(op.getPath())
              .append("',")
              .append(unassignMode)
              .append(");")
              .toString());
      }

      // Add the row to the selection set
      out.w(new StringBuffer("if(join.addToSelect('")
            .append(op.scope("value"))
            .append("','")
            .append(unscopeOrdStr)
            .append("','")
            .append(unscopeOrdStr)
            .append("','")
            .append(op.getPath())
            .append("',")
            .append(unassignMode)
            .append(")){")
            .toString());

      // selects all entries of the select element
      out.w(new StringBuffer("join.allSelect('")
            .append(op.scope("value"))
            .append("');")
            .toString());

      // adds an entry to the form value to notify the form to save
      SaveCommand.setModified(op);
      out.w("}");
    }
    // Remove the row from the selection set
    else
    {
      // remove from the selection set
      out.w(new StringBuffer("join.removeFromSelect('")
            .append(op.scope("value"))
            .append("','")
            .append(unscopeOrdStr)
            .append("','")
            .append(op.getPath())
            .append("',")
            .append(unassignMode)
            .append(");")
            .toString());

      // selects all entries of the select element
      out.w(new StringBuffer("join.allSelect('")
            .append(op.scope("value"))
            .append("');")
            .toString());

      // adds an entry to the form value to notify the form to save
      SaveCommand.setModified(op);
    }
  }

  /**
   * Determine whether the editor is in unassign mode.
   *
   * @param op HxOp
   * @return boolean as whether am in the unassign mode.
   */
  public boolean isUnassignMode(HxOp op)
  {
    // The mode is stored as the string "true" or "false"; a missing attribute counts as not in
    // unassign mode.
    String isDiscoverMode = (String)op.getRequest().getSession().getAttribute(op.scope("learnMode"));

    boolean r = false;
    if ((isDiscoverMode != null) && (isDiscoverMode.equals("true")))
    {
      r = true;
    }
    return r;
  }

  /**
   * Determines whether this is a single assignment assigner.
   * Overidde this method to change the behavior of the assignment assigner.
   *
   * @param op HxOp
   * @return boolean as to whether only a single assignment is allowed at one time.
   */
  public boolean isSingleAssignment(HxOp op)
  {
    return false;
  }

  /**
   * Set the mode for whether we are in unassign mode or not.
   *
   * @param isUnassignMode_ boolean as to whether am in unassign mode.
   * @param op HxOp
   */
  public void setUnassignMode(boolean isUnassignMode_, HxOp op)
  {
    // The value is stored as a string to match the comparison made in isUnassignMode().
    op.getRequest().getSession().setAttribute(op.scope("learnMode"), new StringBuffer().append(isUnassignMode_).toString());
  }

  /**
   * Show the div containing the potentials tab.
   *
   * @param op HxOp
   */
  public static void showDiv(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("$('").w(op.scope("discoverDiv")).w("').style.display='';");
  }

  /**
   * Encode a value for use inside a quoted JavaScript string literal.
   */
  private static String jsString(String s)
  {
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c < 0x20 || c > 0x7e || c == '\'' || c == '"' || c == '\\' ||
          c == '<' || c == '>' || c == '&' || c == '/')
      {
        buf.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
      }
      else
      {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Get the nearest component of the op's target chain.
   */
  public BComponent getComponent(HxOp op)
  {
    op.get();

    OrdTarget baseOp = op;

    // Walks the base targets until a component is reached; the loop has no other exit.
    while (baseOp.get() instanceof BComponent == false)
    {
      baseOp.get();
      baseOp = baseOp.getBaseOrdTarget();
    }

    return (BComponent)baseOp.get();
  }

  public boolean getIsMounted(HxOp op)
  {
    BBoolean isMounted = (BBoolean)op.getRequest().getSession().getAttribute(op.scope(IS_MOUNTED));

    if (isMounted == null)
    {
      return false;
    }

    return isMounted.getBoolean();
  }

  public void setIsMounted(HxOp op)
  {
    BComponent comp = this.getComponent(op);

    op.getRequest().getSession().setAttribute(op.scope(IS_MOUNTED), BBoolean.make(comp.isMounted()));
  }

  /**
   * Get parentOp prior to render and save
   *
   * @param op HxOp
   * @return HxOp the parentOp
   */
  public static HxOp getParentOp(HxOp op)
  {
    // The op's own scope is used, so a child op with scope "x" finds the "x.parentOp" entry stored
    // by init().
    return (HxOp)op.getRequest().getSession().getAttribute(op.scope("parentOp"));
  }

  /**
   * Get the parentView
   *
   * @param op HxOp
   */
  public static BHxAssignmentFE getHxAssignmentFE(HxOp op)
  {
    return (BHxAssignmentFE)op.getRequest().getSession().getAttribute(op.scope("parentView"));
  }

  /**
   * Mark the rows already in the pending selection as disabled.
   *
   * @param contents a TableContents object.
   * @param op HxOp
   * @return TableContents table content with the selected rows disabled.
   */
  public static TableContents updateContents(TableContents contents, HxOp op)
      throws Exception
  {
    HxOp pageOp = (HxOp)op.getRequest().getSession().getAttribute(op.scope("parentOp"));

    String[] allSelections = null;

    // if this is a post we need to parse out the ids that were selected
    if (SmartCommand.isPost(op) == true)
    {
      String all = pageOp.getFormValue("valueAll");

      if (all != null)
      {
        allSelections = TextUtil.split(all, SEP);
      }
    }

    // go through each row and apply the disabled style to the selected rows
    for (int i = 0; i < contents.tr.size(); i++)
    {
      TableContents.Tr row = (TableContents.Tr)contents.tr.get(i);

      for (int j = 0; allSelections != null && j < allSelections.length; j++)
      {
        // if this is a matching row
        if (BHxSmartTableView.scopeId(allSelections[j], op).equals(row.id) == true)
        {
          for (int k = 0; k < row.td.size(); k++)
          {
            TableContents.Td cell = (TableContents.Td)row.td.get(k);
            // Every cell of a matching row gets the class, so rows that are already pending show
            // as disabled.
            cell.additionalClassName = "row-disabled";
          }
        }
      }
    }

    return contents;
  }

}
