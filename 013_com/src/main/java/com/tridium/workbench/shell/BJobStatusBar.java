package com.tridium.workbench.shell;

import com.tridium.workbench.job.JobEvent;
import com.tridium.workbench.job.JobListener;
import com.tridium.workbench.job.JobMonitor;

import javax.baja.job.BJob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.workbench.BWbShell;

/**
 * BJobStatusBar is the status bar's job area: it shows the last job
 * the job monitor reported, with its state and progress.
 */
public class BJobStatusBar
  extends BLabel
  implements JobListener
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStatusBar.class);

  public BJobStatusBar() { this(null); }

  public BJobStatusBar(BWbShell shell)
  {
    // Starts with a single space before any job is reported.
    super(" ");
    this.shell = shell;
    JobMonitor m = JobMonitor.get();
    // Without a job monitor the bar never changes.
    if (m != null) m.addListener(this);
  }

  public void jobEvent(JobEvent event)
  {
    BJob job = event.getJob();
    // An event without a job leaves the last text in place.
    if (job == null) return;
    setText(toText(job));
  }

  /** The text shown for the job: its name, state and progress. */
  static String toText(BJob job)
  {
    String s = job.getDisplayName(null) + ": " + job.getJobState().getTag();
    // Progress shows only for a job that is not complete and has passed 0, giving "name: state
    // 40%".
    if (!job.getJobState().isComplete() && job.getProgress() > 0)
      s += " " + job.getProgress() + "%";
    return s;
  }

  final BWbShell shell;
}
