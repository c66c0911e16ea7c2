package com.tridium.history.ui.chart;

import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.view.BWbView;

/**
 * BHistoryChartBuilder serves as the view for the Chart Builder tool.
 */
public class BHistoryChartBuilder
    extends BWbView
{

  /**
   * BHistoryChartBuilder constructor.
   */
  public BHistoryChartBuilder()
  {
    super();
  }

  /**
   * @return the type for this object
   */
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Determine which view content is displayed and load it with
   * the specified object.
   */
  public void doLoadValue(BObject object, Context cx)
  {
    // The "id" parameter of the view query picks the content: no id shows the chart editor, and an
    // id shows the report viewer at that index.
    ViewQuery query = getWbShell().getActiveOrdTarget().getViewQuery();

    String id = null;
    if (query != null)
    {
      id = query.getParameter("id", null);
    }

    if (id == null)
    {
      // An editor already in place is reused and its builder is pointed back at this view, so a
      // reload keeps the same widget.
      if (getContent() instanceof BChartEditor)
      {
        ((BChartEditor)getContent()).builder = this;
        ((BChartEditor)getContent()).load(object);
      }
      else
      {
        BChartEditor chartEditor = new BChartEditor(this);
        setContent(chartEditor);
        chartEditor.load(object);
      }

      // Saving applies only to the report viewer, so the command stays off while the editor is
      // shown.
      saveCmd.setEnabled(false);

      // sets the transfer widget
      setTransferWidget(((BChartEditor)getContent()).getTransferWidget());
    }
    else
    {
      int index = -1;
      try
      {
        // A non-numeric id leaves index at -1, and that value is still passed to the viewer.
        index = Integer.parseInt(id);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      if (getContent() instanceof BReportViewer)
      {
        ((BReportViewer)getContent()).load(index);
      }
      else
      {
        BReportViewer reportViewer = new BReportViewer(this);
        setContent(reportViewer);
        reportViewer.load(index);
      }

      saveCmd.setEnabled(true);

      setTransferWidget(((BReportViewer)getContent()).getTransferWidget());
    }
  }

  /**
   * Get the ord of this chart builder view on the current value.
   *
   * @return the chart builder ord
   */
  public BOrd getBuilderOrd()
  {
    // create our chartBuilder ord
    BObject obj = getCurrentValue();
    // The checks run in order and the first matching kind supplies the root ord.
    BOrd root = null;
    if (obj instanceof BSpace)
    {
      root = ((BSpace)obj).getAbsoluteOrd();
    }
    else if (obj instanceof BComponent)
    {
      root = ((BComponent)obj).getAbsoluteOrd();
    }
    else if (obj instanceof BINavNode)
    {
      root = ((BINavNode)obj).getNavOrd();
    }

    // Adds the chart builder view to the root ord so the result opens this view on the same
    // target.
    return BOrd.make(root, "view:history:HistoryChartBuilder").normalize();
  }

  /**
   * Returns the report save command.
   */
  public Command getSaveCommand()
  {
    return saveCmd;
  }

  /**
   * Enable or disable the report save command.
   */
  public void setSaveReportEnabled(boolean enabled)
  {
    Command cmd = getSaveCommand();
    if (cmd != null)
    {
      cmd.setEnabled(enabled);
    }
  }

  /**
   * View-specific tools (BWbViews only).
   */
  public BToolBar getViewToolBar()
  {
    Command saveCmd = getSaveCommand();
    if (saveCmd == null)
      return null;
    BToolBar tb = new BToolBar();
    tb.add("save", saveCmd);
    return tb;
  }

  /**
   * Convenience method for accessing the associated history space.
   *
   * @return the associated history space, or null if it cannot be resolved.
   */
  public BHistorySpace getHistorySpace()
  {
    // If the ord fails to resolve or is not a history space, the trace is printed and null is
    // returned.
    try
    {
      // resolve the history space relative to the current value
      return (BHistorySpace)BOrd.make("history:").get(getCurrentValue());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Save report command for use with the report viewer.
   */
  private class SaveChartCommand
      extends Command
  {
    public SaveChartCommand()
    {
      super(BHistoryChartBuilder.this, Sys.getModuleForClass(BHistoryChartBuilder.class), "chartBuilder.saveChart");
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Only the report viewer can be saved; with the editor shown the command does nothing.
        if (getContent() instanceof BReportViewer)
        {
          ((BReportViewer)getContent()).save();
        }
      }
      catch (Exception e)
      {
        // A save failure is shown in an error dialog and is not passed on to the caller.
        BDialog.error(BHistoryChartBuilder.this, "Cannot save chart.", e);
      }
      return null;
    }
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryChartBuilder.class);

  private Command saveCmd = new SaveChartCommand();
}
