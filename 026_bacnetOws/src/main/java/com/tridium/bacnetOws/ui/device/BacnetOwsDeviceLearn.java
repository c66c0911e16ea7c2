/*
 * Reports finished ows jobs to the user. When an enrollment summary or event information job
 * completes successfully, each of its BString children is decoded through the matching summary
 * class and the results are shown in a text pane dialog. When the job fails, its failureCause is
 * placed into a localized message. An event information job whose service choice is 3 first shows
 * a notice dialog and then lists alarm summaries. Other job types go to the base BACnet learn.
 * Texts come from a lexicon built per instance in the constructor, and the BString class used to
 * select children is cached in a static field.
 */
package com.tridium.bacnetOws.ui.device;

import com.tridium.bacnet.asn.NAlarmSummary;
import com.tridium.bacnet.asn.NEnrollmentSummary;
import com.tridium.bacnet.asn.NEventSummary;
import com.tridium.bacnet.ui.device.BacnetDeviceLearn;
import com.tridium.bacnetOws.job.BGetEnrollmentSummaryJob;
import com.tridium.bacnetOws.job.BGetEventInformationJob;

import java.text.MessageFormat;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.sys.BString;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.util.UiLexicon;

/**
 * BacnetOwsDeviceLearn shows the results of the enrollment summary and
 * event information jobs when they complete.
 *
 */
public class BacnetOwsDeviceLearn
  extends BacnetDeviceLearn
{

  public BacnetOwsDeviceLearn(BBacnetOwsDeviceManager manager)
  {
    super(manager);
    // Creates this instance's lexicon, which jobComplete reads for every title, header and failure
    // text.
    initLexicon();
  }


  public void jobComplete(BJob job) {
    Type type = job.getType();
    // Leases the job before its state and children are read.
    job.lease(1);
    if ( type == BGetEnrollmentSummaryJob.TYPE ) {
      if ( job.getJobState() == BJobState.success ) {
        BTextEditorPane mainPane = new BTextEditorPane("",20,120,false);
        // The text starts with the localized header and the job's filter value, followed by one
        // decoded entry per result child.
        StringBuffer txt = new StringBuffer(owslex.getText("getESumm.header"));
        txt.append("Filter:").append(job.get("filter"));
        txt.append("\n\n");
        // Selects the job's children of type BString, each holding one encoded result.
        // bStringClass is resolved on first use and reused after that.
        BString[] values = (BString[])job.getChildren(
          bStringClass != null ? bStringClass : (bStringClass = class_("[Ljavax.baja.sys.BString;",false)));
        int len = values.length;
        for ( int i=0 ; i<len ; i++ ) {
          txt.append(NEnrollmentSummary.fromJob(values[i].getString()));
        }
        mainPane.setText(txt.toString());
        BDialog.message(getManager(), owslex.getText("getESumm.title"), mainPane);
      } else {
        // A missing failureCause leaves an empty string, so the message still formats, with an
        // empty {0}.
        BString cause = (BString)job.get("failureCause");
        String msg = "";
        if ( cause != null ) msg = cause.getString();

        msg = MessageFormat.format(owslex.getText("getESumm.fail"), msg);
        BDialog.message(getManager(), owslex.getText("getESumm.title"), msg);
      }
    } else if ( type == BGetEventInformationJob.TYPE ) { // get event info job complete
      if ( job.getJobState() == BJobState.success ) {
        BTextEditorPane mainPane = new BTextEditorPane("",20,120,false);
        StringBuffer txt = new StringBuffer();
        BString[] values = null;
        int len;
        BGetEventInformationJob jb = (BGetEventInformationJob)job;
        // The service choice the job actually used decides the output. The case values are the
        // BACnet service choice numbers named in the case comments.
        switch(jb.getServiceChoice()) {
          case 3: // getAlarmSummary
            // first show message that getEventInformation isn't supported
            BString cause = (BString)job.get("failureCause");
            String msg = "";
            if ( cause != null ) msg = cause.getString();

            msg = MessageFormat.format(owslex.getText("getEventInfo.fail"), msg);
            // This notice is a separate dialog, shown before the alarm summary dialog that
            // follows.
            txt.append(owslex.getText("getEventInfo.unsupported")).append("\n").append(owslex.getText("getEventInfo.alarmSummary")).append("\n").append("(").append(owslex.getText("getASumm.warning")).append(")");
            BDialog.message(getManager(), (owslex.getText("getEventInfo.title")), txt.toString());
            // Empties the buffer so it can be reused for the alarm summary listing.
            txt.setLength(0);
            txt.append(owslex.getText("getASumm.header")).append("\n\n");
            values = (BString[])job.getChildren(bStringClass != null ? bStringClass : (bStringClass = class_("[Ljavax.baja.sys.BString;",false)));
            len = values.length;
            for ( int i=0 ; i<len ; i++ ) {
              txt.append(NAlarmSummary.fromJob(values[i].getString()));
            }
            mainPane.setText(txt.toString());
            BDialog.message(getManager(), owslex.getText("getASumm.title"), mainPane);
            break;
          case 29: // getEventInformation
            txt.append(owslex.getText("getEventInfo.header")).append("\n\n");
            values = (BString[])job.getChildren(bStringClass != null ? bStringClass : (bStringClass = class_("[Ljavax.baja.sys.BString;",false)));
            len = values.length;
            for ( int i=0 ; i<len ; i++ ) {
              txt.append(NEventSummary.fromJob(values[i].getString()));
            }
            mainPane.setText(txt.toString());
            BDialog.message(getManager(), owslex.getText("getEventInfo.title"), mainPane);
            break;
          // A successful job with any other service choice is still reported with the failure
          // text, using failureCause when it is present.
          default:
            cause = (BString)job.get("failureCause");
            msg = "";
            if ( cause != null ) msg = cause.getString();
            String msg1 = MessageFormat.format(owslex.getText("getEventInfo.fail"), msg);
            mainPane.setText(msg1);
            BDialog.message(getManager(), owslex.getText("getEventInfo.title"), mainPane);
        }
      } else {
        BString cause = (BString)job.get("failureCause");
        String msg = "";
        if ( cause != null ) msg = cause.getString();

        msg = MessageFormat.format(owslex.getText("getEventInfo.fail"), msg);
        BDialog.message(getManager(), owslex.getText("getEventInfo.title"), msg);
      }
    } else {
      // Jobs of any other type are handled by the base BACnet learn.
      super.jobComplete(job);
    }
  } // jobComplete()
  
  /**
   * Loads a class by name. With wantArray false, an array descriptor yields its element class, so
   * passing the BString array name stores BString itself in bStringClass. A missing class is
   * rethrown as NoClassDefFoundError.
   */
  static Class class_(String className, boolean wantArray)
  {
    try
    {
      Class clz = Class.forName(className);
      if (!wantArray) clz = clz.getComponentType();
      return clz;
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Lexicon
  ////////////////////////////////////////////////////////////////

  private final void initLexicon() { this.owslex = new UiLexicon(BacnetOwsDeviceLearn.class); }
  
  UiLexicon owslex;
  /**
   * Static cache of the class passed to getChildren, filled by the first completed job that lists
   * results.
   */
  static Class bStringClass;
}
