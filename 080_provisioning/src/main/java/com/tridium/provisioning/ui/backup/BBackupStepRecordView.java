/*
 * Shows a backup step record: on top of the station step details, it adds a row with the backup
 * file's path and a Restore button in the toolbar. The restore command is enabled only when the
 * record's job state is success. When run, it asks the user to confirm, naming the station and the
 * file, then starts a restore job from the record and sends the workbench shell to the result. The
 * label and the dialog text both get the path through getFilePath.
 */
package com.tridium.provisioning.ui.backup;

import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioning.backup.BBackupStepRecord;
import com.tridium.provisioning.job.BStationStepRecord;
import com.tridium.provisioning.ui.job.BStationStepRecordView;
import com.tridium.provisioning.ui.job.JobTable;

import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

public class BBackupStepRecordView
  extends BStationStepRecordView
{


/*-
 class BBackupStepRecordView 
   extends BStationStepRecordView
{
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupStepRecordView.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void loadRecord(BWidget widget, BObject base, BStationStepRecord stepRecord, BGridPane body, BButtonPane toolbar, JobTable.LogModel model)
    throws Exception
  {
    // The parent's rows are added first, so the backup file row appears after them in the grid.
    super.loadRecord(widget, base, stepRecord, body, toolbar, model);

    BLabel backupFileWidget = new BLabel();
    LabelUtil.addLabelWidgetPair(body, LexiconText.make("provisioning", "BackupStepRecordView.backupFile"), backupFileWidget);
    // stepRecord must be a BBackupStepRecord; any other record type throws ClassCastException out
    // of loadRecord.
    backupFileWidget.setText(getFilePath(((BBackupStepRecord)stepRecord).getBackupFileOrd()));

    toolbar.add(new RestoreCommand(this, widget, base, (BBackupStepRecord)stepRecord));
  }
  
  private String getFilePath(BOrd ord)
  {
    // The path is taken from the last query of the parsed ord. If that query is not a FilePath the
    // cast throws, and an ord that parses to no queries throws an index error.
    OrdQuery[] query = ord.parse();
    FilePath filePath = (FilePath)query[query.length-1];
    return filePath.getBody();
  }
  
  private static class RestoreCommand
    extends Command
  {
    public RestoreCommand(BBackupStepRecordView view, BWidget widget, BObject base, BBackupStepRecord record)
    {
      super(widget, view.getLexicon(), "BackupStepRecordView.restoreCommand");
      this.view = view;
      this.record = record;
      this.base = base;
      // The enabled state is fixed here from the record's state when the command is built and is
      // not checked again later.
      setEnabled(record.getState() == BJobState.success);
    }
  
    public CommandArtifact doInvoke()
    {
      try
      {
        Lexicon lexicon = view.getLexicon();
        int choice = BDialog.confirm(getOwner(), lexicon.getText("BackupStepRecordView.restoreCommand.confirmTitle"), lexicon.getText("BackupStepRecordView.restoreCommand.confirmMessage", new Object[] { record.getStationName(),  view.getFilePath(record.getBackupFileOrd()) }));
        // 4 is the "yes" answer of the confirm dialog
        if (4 == choice)
        {
          // The restore job starts only after the user confirms; the shell then follows the value
          // that startRestoreJob returns.
          BWbShell.getWbShell(this.getOwner()).hyperlink(record.startRestoreJob(base, null));
        }
      }
      catch (Exception ex)
      {
        // Any failure, including one from getFilePath or from starting the job, is reported
        // through CommandUtil and does not escape doInvoke.
        CommandUtil.error(this, ex);
      }
      return null;
    }

    private BBackupStepRecord record;
    private BObject base;
    private final BBackupStepRecordView view;

  }


}
