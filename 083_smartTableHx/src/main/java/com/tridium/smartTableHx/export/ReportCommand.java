/*
 * Runs a multi-step Hx wizard for managing reports that are stored as children of a container
 * component. A report is any child whose type class equals the container's own type class. The
 * management step offers view, add, edit, delete and schedule choices, and each step's handle()
 * returns the name of the next step. Subclasses build the report tab and carry out add, edit and
 * delete. The chosen report travels between steps as the "report" form value, which is re-emitted
 * on each page. Scheduling keeps one BScheduledExport under the report, with a BExportData beneath
 * it, and sending now polls the outgoing email account to catch a discard.
 */
package com.tridium.smartTableHx.export;

import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxFieldSheet;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.DialogWizardCommand;
import com.tridium.smartTableHx.ErrorDialog;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.nre.util.TextUtil;

/**
 * Subclasses provide the report-specific pieces through the abstract methods. This class owns the
 * step graph, the container and report lookup, and the schedule and export field sheets.
 */
public abstract class ReportCommand extends DialogWizardCommand
{
  //   Wizard Command Overrides
  ////////////////////////////////////////////////////////////////////////////

  public Step[] makeSteps()
  {
    // The names given here are the keys that getStep, getFirstStepName and the handle() returns
    // refer to, so renaming one means updating every string that points at it.
    return new Step[] {
      new ManageDialog("manageReports", this), new AddDialog("addReport", this), new DeleteDialog("deleteReport", this),
      new ViewDialog("viewReport", this),
      new EditDialog("editReport", this), new EditDialog2("editReport2", this),
      new ScheduleDialog("scheduleReport", this), new ScheduleDialog2("scheduleReport2", this), new ScheduleDialog3("scheduleReport3", this)
    };
  }

  public String getFirstStepName(HxOp op)
  {
    return "manageReports";
  }

  public String getName(HxOp op)
  {
    return "report";
  }

  public BCommandEnablePolicy getEnablePolicy()
  {
    return BCommandEnablePolicy.always;
  }

  public boolean isTableCommand(HxOp op)
  {
    return true;
  }

  /**
   * Grants access when the user has admin write on the container, or when at least one report
   * exists to look at; an empty container with no admin write gives false.
   */
  public boolean readonlyEnablePolicy(HxOp op)
  {
    BComponent container = getContainer(op);

    if (container.getPermissions(op).hasAdminWrite())
    {
      return true;
    }

    boolean result = false;

    // Reports are found by type rather than by name. For example, a container of type T holding
    // two T children and one child of another type counts two reports.
    if (container.getChildren(container.getType().getTypeClass()).length > 0)
    {
      result = true;
    }

    return result;
  }

  /**
   * The container is the op's component itself, unless that component sits in a slot flagged
   * userDefined4 on its parent; in that case the parent is used and the component becomes one of
   * its sibling reports.
   */
  public BComponent getContainer(HxOp op)
  {
    BComponent component = (BComponent)op.get();

    if (Flags.isUserDefined4(component.getParent(), component.getPropertyInParent()))
    {
      return component.getParent().asComponent();
    }

    return component;
  }

  /**
   * Unlike getContainer, this returns the op's component unchanged, so the two differ exactly when
   * the userDefined4 slot rule applies.
   */
  public BComponent getSubject(HxOp op)
  {
    return op.get().asComponent();
  }

  public abstract BComponent getNewReport(HxOp op) throws Exception;
  public abstract String handleAdd(HxOp op) throws Exception;
  public abstract String handleEdit(HxOp op) throws Exception;
  public abstract String handleDelete(HxOp op) throws Exception;
  public abstract Tab getReportTab(String key, HxOp op);

  /**
   * With a null report, or a report that has no scheduled export child, the result edits a fresh
   * unmounted BScheduledExport. Otherwise it edits the first existing one, so at most one schedule
   * per report is ever shown.
   */
  public Tab getScheduleTab(String report, HxOp op)
  {
    BScheduledExport export = new BScheduledExport();
    
    if (report != null)
    {
      BComponent container = getContainer(op);      
      // A key equal to the container's own name selects the container, which matches the container
      // choice offered by ScheduleDialog.
      BComponent component = report.equals(container.getName())? container : (BComponent)container.get(report);     
      // classFor with load false yields BScheduledExport itself, the element type of the array
      // descriptor; the result is cached in the static field after the first call.
      BScheduledExport[] list = (BScheduledExport[])component.getChildren(scheduledExportClass == null? scheduledExportClass = classFor("[Lcom.tridium.smartTableHx.export.BScheduledExport;", false) : scheduledExportClass);
          
      if (list.length > 0)
      {
        export = list[0];
      }
    }
    
    // A mounted export is live station data, so users without admin write get a readonly sheet. An
    // unmounted one only needs the op attached as its user handle.
    if (export.isMounted())
    {
      if (!export.getPermissions(op).hasAdminWrite())
      {
        op.setReadonly(true);
      }
    }
    else
    {
      export.setUserHandle(op);
    }

    // BExportData types are excluded from this field sheet because the nested export data is
    // edited separately through getExportTab.
    HxOp op2 = op.make("fields", export, BFacets.make(BHxFieldSheet.getTypesExcludedFacets(new String[] {BExportData.TYPE.toString()}), "noTableStart", BBoolean.TRUE));

    return new Tab(BHxFieldSheet.INSTANCE, op2, op);
  }

  /**
   * Builds a default BExportData from the unescaped key, then swaps in the first BExportData child
   * of the report's schedule if one exists, so existing settings are edited in place.
   */
  public Tab getExportTab(String key, HxOp op) throws Exception
  {
    BExportData data = new BExportData(SlotPath.unescape(key));
    
    // flag value 4: hide the export range
    data.setFlags(BExportData.exportRange, 4);
    
    // This goes through getScheduleTab only to reach its export object. For a report with no
    // schedule yet, that export is a new unmounted instance with no children, so the default data
    // is kept.
    BScheduledExport export = (BScheduledExport)getScheduleTab(key, op).op.get();
    BExportData[] datas = (BExportData[])export.getChildren(exportDataClass == null? exportDataClass = classFor("[Lcom.tridium.smartTableHx.export.BExportData;", false) : exportDataClass);
    
    if (datas.length > 0)
    {
      data = datas[0];
    }
    
    HxOp op2 = op.make("exportData", data, BFacets.make("noTableStart", true));
    
    return new Tab(BHxFieldSheet.INSTANCE, op2, op);
  }
  
  /**
   * Returns null for a null set. Otherwise flags are set on the object returned by newCopy, not on
   * the argument, and only entries whose getActive() is true are flagged.
   */
  public BFilterSet hardenFilterSet(BFilterSet set)
  {
    if (set == null)
    {
      return null;
    }

    set = (BFilterSet)set.newCopy();
    BFilterEntry[] entries = (BFilterEntry[])set.getChildren(filterEntryClass == null? filterEntryClass = classFor("[Lcom.tridium.bql.filter.BFilterEntry;", false) : filterEntryClass);
    
    for (int i = 0; i < entries.length; ++i)
    {
      if (entries[i].getActive())
      {
        // flag value 1: make active entries readonly
        set.setFlags(entries[i].getPropertyInParent(), 1);
      }
    }

    return set;
  }    
  
  // Resolves a class by name; for array descriptors the element type is returned unless load is set.
  static Class classFor(String s, boolean load)
  {
    try
    {
      Class clazz = Class.forName(s);
      return load ? clazz : clazz.getComponentType();
    } catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Both values are lexicon texts passed through SlotPath.escape, so they can be used directly as
   * slot names.
   */
  private final void initStrings()
  {
    EMAIL = SlotPath.escape(lex.getText("email"));
    SCHEDULE = SlotPath.escape(lex.getText("schedule"));
  }

  /**
   * initStrings must run after super(), because it reads the lexicon that the super constructor
   * receives.
   */
  public ReportCommand(BHxView view)
  {
    super(view, Lexicon.make(ReportCommand.class));
    initStrings();
  }
  
  ////////////////////////////////////////////////////////////////////////////
  //   Instance Variables
  ////////////////////////////////////////////////////////////////////////////
  
  String EMAIL;
  String SCHEDULE;
  
  /**
   * These are lazily filled caches of element classes, shared by every instance; each is set on
   * first use by the ternary at its call site.
   */
  static Class scheduledExportClass;
  static Class exportDataClass;
  static Class filterEntryClass;
  static Class stepClass;
  
  ////////////////////////////////////////////////////////////////////////////
  //   Management Dialog
  ////////////////////////////////////////////////////////////////////////////

  class ManageDialog extends Step
  {
    /**
     * Builds the main menu of next steps from the current state. View needs at least one report.
     * Add needs admin write. Edit and delete need both admin write and a report. Schedule needs
     * admin write plus a passing email license check.
     */
    protected void writeContent(HxOp op) throws Exception
    {
      BComponent container = getContainer(op);
      HtmlWriter w = op.getHtmlWriter();
      w.w("<table>");

      String question = lex.getText("manageReportsQuestion", new Object[] {getDisplayName(op)});
      Array cmds = new Array(stepClass == null? stepClass = classFor("[Lcom.tridium.smartTableHx.DialogWizardCommand$Step;", false) : stepClass);
      boolean hasReports = container.getChildren(container.getType().getTypeClass()).length > 0;
      
      if (hasReports)
      {
        cmds.add(getStep("viewReport", op));
      }

      if (container.getPermissions(op).hasAdminWrite())
      {
        cmds.add(getStep("addReport", op));
        
        if (hasReports)
        {
          cmds.add(getStep("editReport", op));
          cmds.add(getStep("deleteReport", op));
        }

        // scheduling is only offered when the email service is licensed
        try
        {
          // Any failure here, whether the service lookup, the cast or the license check, just
          // leaves the schedule choice out; the rest of the menu is unaffected.
          BEmailService svc = (BEmailService)Sys.getService(BEmailService.TYPE);
          svc.getLicenseFeature().check();
          cmds.add(getStep("scheduleReport", op));
        }
        catch (Exception e)
        {
        }
      }

      // The picked step is submitted under the "nextStep" form value.
      writeChoices(cmds.trim(), question, false, "nextStep", op);
    }

    public ManageDialog(String name, Command parent)
    {
      super(name, parent);
    }

    final ReportCommand outer = ReportCommand.this;
  }

  ////////////////////////////////////////////////////////////////////////////
  //   Add Report
  ////////////////////////////////////////////////////////////////////////////

  class AddDialog extends Step
  {
    public String handle(HxOp op) throws Exception
    {
      return handleAdd(op);
    }

    /**
     * A null key asks the subclass for a report tab describing a new report.
     */
    protected void writeContent(HxOp op) throws Exception
    {
      BComponent container = getContainer(op);
      HtmlWriter w = op.getHtmlWriter();      
      Tab tab = getReportTab(null, op);
      tab.write();
    }

    public AddDialog(String name, Command parent)
    {
      super(name, parent);
    }

    final ReportCommand outer = ReportCommand.this;
  }

  ////////////////////////////////////////////////////////////////////////////
  //   Delete Report
  ////////////////////////////////////////////////////////////////////////////

  class DeleteDialog extends Step
  {
    public String handle(HxOp op) throws Exception
    {
      return handleDelete(op);
    }

    /**
     * When there are no reports, an onload script disables the submit button so the empty list
     * cannot be posted.
     */
    protected void writeContent(HxOp op) throws Exception
    {
      HtmlWriter w = op.getHtmlWriter();
      BComponent container = getContainer(op);
      Array array = new Array(container.getChildren(container.getType().getTypeClass()));
      
      if (array.size() == 0)
      {
        op.addOnload(SmartCommand.disableInvokeCode(op.scope("submit"), SmartCommand.getInnerQuote(op), true, op));
      }
      
      writeChoices(array.trim(), null, true, "report", op);
    }

    public DeleteDialog(String name, Command parent)
    {
      super(name, parent);
    }
    
    final ReportCommand outer = ReportCommand.this;
  }

  ////////////////////////////////////////////////////////////////////////////
  //   View Dialog
  ////////////////////////////////////////////////////////////////////////////

  class ViewDialog extends Step
  {
    /**
     * Resolves the chosen name against the container, with the container's own name selecting the
     * container, then redirects to that component's station ord. Returns null after the redirect.
     */
    public String handle(HxOp op) throws Exception
    {
      String name = op.getFormValue("report");
      BComponent container = getContainer(op);
      BComponent component = container.getName().equals(name)? container : container.get(name).asComponent();
      redirect(op, BOrd.make("station:|" + component.getSlotPathOrd()));
      return null;
    }

    protected void writeContent(HxOp op) throws Exception
    {
      HtmlWriter w = op.getHtmlWriter();
      BComponent container = getContainer(op);
      Array array = new Array();
      
      // The container is listed as a viewable choice only when the op was opened on a child
      // report, that is, when the subject and the container differ.
      if (getSubject(op) != container)
      {
        array.add(container);
      }
      
      array.addAll(container.getChildren(container.getType().getTypeClass()));      
      
      if (array.size() == 0)
      {
        op.addOnload(SmartCommand.disableInvokeCode(op.scope("submit"), SmartCommand.getInnerQuote(op), true, op));
      }
      
      writeChoices(array.trim(), null, false, "report", op);
    }

    public ViewDialog(String name, Command parent)
    {
      super(name, parent);
    }

    final ReportCommand outer = ReportCommand.this;
  }

  ////////////////////////////////////////////////////////////////////////////
  //   Edit Report
  ////////////////////////////////////////////////////////////////////////////

  class EditDialog extends Step
  {
    /**
     * Always advances to the second edit step; the choice made here reaches it through the
     * "report" form value.
     */
    public String handle(HxOp op) throws Exception
    {
      return "editReport2";
    }

    protected void writeContent(HxOp op) throws Exception
    {
      HtmlWriter w = op.getHtmlWriter();
      BComponent container = getContainer(op);
      Array array = new Array(container.getChildren(container.getType().getTypeClass()));
      
      if (array.size() == 0)
      {
        op.addOnload(SmartCommand.disableInvokeCode(op.scope("submit"), SmartCommand.getInnerQuote(op), true, op));
      }
      
      writeChoices(array.trim(), null, false, "report", op);
    }

    public EditDialog(String name, Command parent)
    {
      super(name, parent);
    }
    
    final ReportCommand outer = ReportCommand.this;
  }

  class EditDialog2 extends Step
  {
    /**
     * The title argument is the submitted report key, unescaped and capitalized, passed into the
     * step's ".title" lexicon pattern.
     */
    protected String getTitle(HxOp op)
    {
      return outer.lex.getText(getLexName(op) + ".title", new Object[] {TextUtil.capitalize(SlotPath.unescape(op.getFormValue("report")))});
    }

    public String handle(HxOp op) throws Exception
    {
      return handleEdit(op);
    }

    protected void writeContent(HxOp op) throws Exception
    {
      String key = op.getFormValue("report");
      // Re-emitting the key keeps it available to handleEdit when this page is posted.
      BHxSmartTableView.writeFormValue("report", key, op);
      HtmlWriter w = op.getHtmlWriter();
      Tab tab = getReportTab(key, op);
      tab.write();
    }

    public EditDialog2(String name, Command parent)
    {
      super(name, parent);
    }

    final ReportCommand outer = ReportCommand.this;
  }

  ////////////////////////////////////////////////////////////////////////////
  //   Schedule Report
  ////////////////////////////////////////////////////////////////////////////

  class ScheduleDialog extends Step
  {
    public String handle(HxOp op) throws Exception
    {
      return "scheduleReport2";
    }

    protected void writeContent(HxOp op) throws Exception
    {
      HtmlWriter w = op.getHtmlWriter();
      BComponent container = getContainer(op);
      Array array = new Array(container.getChildren(container.getType().getTypeClass()));
      // The container itself is appended as a schedulable target, which getScheduleTab resolves
      // when the key equals the container's name.
      array.add(container); 
      
      if (array.size() == 0)
      {
        op.addOnload(SmartCommand.disableInvokeCode(op.scope("submit"), SmartCommand.getInnerQuote(op), true, op));
      }
      
      writeChoices(array.trim(), null, false, "report", op);
    }

    public ScheduleDialog(String name, Command parent)
    {
      super(name, parent);
    }

    final ReportCommand outer = ReportCommand.this;
  }

  class ScheduleDialog2 extends Step
  {
    protected String getTitle(HxOp op)
    {
      return outer.lex.getText(getLexName(op) + ".title", new Object[] {TextUtil.capitalize(SlotPath.unescape(op.getFormValue("report")))});
    }

    /**
     * The delete path removes every scheduled export under the chosen report and returns.
     * Otherwise the schedule is saved first and attached if new, and only then is the export data
     * saved and attached under it.
     */
    public String handle(HxOp op) throws Exception
    {
      String key = op.getFormValue("report");
      BComponent container = getContainer(op);
      BComponent component = key.equals(container.getName())? container : container.get(key).asComponent();
            
      if (op.getFormValue("delete") != null)
      {
        BScheduledExport[] list = (BScheduledExport[])component.getChildren(scheduledExportClass == null? scheduledExportClass = classFor("[Lcom.tridium.smartTableHx.export.BScheduledExport;", false) : scheduledExportClass);
        
        for (int i = 0; i < list.length; ++i)
        {
          component.remove(list[i].getName(), op);
        }
        
        return null;
      }
      
      // save() hands back the export that the schedule sheet edited, which is still unmounted when
      // the report had no schedule.
      BScheduledExport export = (BScheduledExport)getScheduleTab(key, op).save();

      if (!export.isMounted())
      {
        component.add(null, export);
      }
      
      BExportData data = (BExportData)getExportTab(key, op).save();
      
      // The second getScheduleTab lookup now finds the export that was just added as the report's
      // first scheduled export, so the new data lands under it.
      if (!data.isMounted())
      {
        ((BScheduledExport)getScheduleTab(key, op).op.get()).add(null, data);
      }

      String sendNow = op.getFormValue("sendNow");

      // For example, "true" leads to "scheduleReport3" to send immediately, while "false" or a
      // missing value gives null.
      return sendNow != null && !sendNow.equals("false") ? "scheduleReport3" : null;
    }

    /**
     * The schedule tab gets the first chance to process the request; when it reports true, the
     * step's own processing is skipped.
     */
    public boolean process(HxOp op) throws Exception
    {
      Tab tab = getScheduleTab(null, op);

      if (tab.process())
      {
        return true;
      }

      return super.process(op);
    }

    protected void writeContent(HxOp op) throws Exception
    {
      String name = op.getFormValue("report");
      BHxSmartTableView.writeFormValue("report", name, op);
      HtmlWriter w = op.getHtmlWriter();
      w.w("<table>");
      Tab scheduleTab = getScheduleTab(name, op);
      Tab exportTab = getExportTab(name, op);
      exportTab.write();
      scheduleTab.write();
      w.w("</table>");
      // Change handlers on the file type value control whether the alignment and style rows are
      // hidden, with "0" as the compared value and CALL_NOW applying the state once on load.
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW, exportTab.op.scope(BExportData.fileType.getName() + ".value"), exportTab.op.scope(BExportData.alignment.getName()), "0", op);
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW, exportTab.op.scope(BExportData.fileType.getName() + ".value"), exportTab.op.scope(BExportData.style.getName()), "0", op);
    }

    /**
     * Delete is offered only when a schedule already exists and the op can write. Any exception
     * while building the list falls back to the default commands.
     */
    public Command[] getCommands(HxOp op)
    {
      try
      {
        String name = op.getFormValue("report");
        BHxSmartTableView.writeFormValue("report", name, op);
        
        if (getScheduleTab(name, op).op.get().asComponent().isMounted() && op.canWrite())
        {
          return new Command[]
            {
              new SendNow(), new Delete("delete", LexiconText.make("smartTableHx", "delete")), new Dialog.Cancel(this)
            };
        }
        
        return new Command[] {new SendNow(), new Dialog.Cancel(this)};
      } catch (Exception e)
      {
        e.printStackTrace();
      }

      return super.getCommands(op);
    }

    public ScheduleDialog2(String name, Command parent)
    {
      super(name, parent);
    }

    /**
     * Wraps the normal submit in a browser confirmation built from the
     * "areYouSureDeleteScheduleExport" lexicon text.
     */
    public class Delete extends Dialog.Submit
    {
      public String getInvokeCode(HxOp op)
      {
        String message = Lexicon.make("smartTableHx").getText("areYouSureDeleteScheduleExport");
        // The confirm text is wrapped in &quot; entities because the code is emitted inside an
        // HTML attribute; declining skips the submit entirely.
        return new StringBuffer().append("if(confirm(&quot;").append(message).append("&quot;)) {").append(super.getInvokeCode(op)).append("};").toString();
      }

      public Delete(String name, LexiconText text)
      {
        super(ScheduleDialog2.this, name, text);
      }

      final ScheduleDialog2 owner = ScheduleDialog2.this;
    }

    /**
     * Records the user's answer in the "sendNow" form value before submitting; the submit happens
     * whichever way the user answers.
     */
    public class SendNow extends Dialog.Submit
    {
      public String getInvokeCode(HxOp op)
      {
        try
        {
          String message = Lexicon.make("smartTableHx").getText("sendNowQuestion");
          return new StringBuffer().append("if(confirm(&quot;").append(message).append("&quot;)) {hx.setFormValue(&quot;").append(op.scope("sendNow")).append("&quot;,&quot;true&quot;);}").append("else{hx.setFormValue(&quot;").append(op.scope("sendNow")).append("&quot;,&quot;false&quot;);}").append(super.getInvokeCode(op)).toString();
        } catch (Exception e)
        {
          e.printStackTrace();
        }

        // If building the prompt fails, this plain submit posts no "sendNow" value, so handle
        // saves the schedule without sending.
        return super.getInvokeCode(op);
      }

      public SendNow()
      {
        super(ScheduleDialog2.this);
      }

      final ScheduleDialog2 owner = ScheduleDialog2.this;
    }

    final ReportCommand outer = ReportCommand.this;
  }

  class ScheduleDialog3 extends Step
  {
    protected String getTitle(HxOp op)
    {
      return outer.lex.getText(getLexName(op) + ".title", new Object[] {TextUtil.capitalize(SlotPath.unescape(op.getFormValue("report")))});
    }

    /**
     * Returning false lets this step run its handle without first showing its own dialog page.
     */
    public boolean requiresOpen(HxOp op)
    {
      return false;
    }

    /**
     * Looks up the outgoing account named by the schedule; a missing account throws. The report is
     * then sent and the account polled, and any failure is shown in an error dialog. Both outcomes
     * end the wizard by returning null after opening a result dialog.
     */
    public String handle(HxOp op) throws Exception
    {
      String key = op.getFormValue("report");
      try
      {
        BScheduledExport export = (BScheduledExport)getScheduleTab(key, op).op.get();
        String accountName = export.getEmailAccount();
        BEmailService service = (BEmailService)Sys.getService(BEmailService.TYPE);
        // Because the account is found by slot name on the email service, a renamed or removed
        // account comes back null and is caught by the check below.
        BOutgoingAccount account = (BOutgoingAccount)service.get(accountName);

        if (account == null)
        {
          throw new IllegalStateException("No Outgoing Email Account:" + accountName);
        }

        // The start time is taken before doSendReport, so a discard by the poll that a running
        // account starts from send counts against the send as well as one from this poll.
        BAbsTime start = BAbsTime.now();
        export.doSendReport(op);
        account.poll();
        // a discard at or after the send time means the message was not delivered
        if (account.getLastDiscard().compareTo(start) >= 0)
        {
          throw new IllegalStateException(account.getLastDiscardCause());
        }
      } catch (Exception e)
      {
        e.printStackTrace();
        (new ErrorDialog("Error Sending Email", outer, e)).open(op);
        return null;
      }

      (new ErrorDialog.SuccessDialog("Email Sending Complete", outer, "Email Sending Complete", null)).open(op);
      return null;
    }

    public ScheduleDialog3(String name, Command parent)
    {
      super(name, parent);
    }

    final ReportCommand outer = ReportCommand.this;
  }
}
