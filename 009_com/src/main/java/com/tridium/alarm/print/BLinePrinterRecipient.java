package com.tridium.alarm.print;

import java.io.ByteArrayInputStream;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.log.Log;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Queue;
import javax.baja.util.Worker;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

/**
 * BLinePrinterRecipient is an abbreviated version of BPrinterRecipient
 * that sends alarm messages as plain text to a line printer only.
 */
public class BLinePrinterRecipient
  extends    BAlarmRecipient
  implements BIAlarmSource
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code printer} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#getPrinter
   * @see com.tridium.alarm.print.BLinePrinterRecipient#setPrinter
   */
  public static final Property printer = newProperty(0, BDynamicEnum.DEFAULT, BFacets.make("fieldEditor", BString.make("alarm:LinePrinterFE")));
  
  /**
   * Get the {@code printer} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#printer
   */
  public BDynamicEnum getPrinter() { return (BDynamicEnum)get(printer); }
  
  /**
   * Set the {@code printer} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#printer
   */
  public void setPrinter(BDynamicEnum v) { set(printer, v, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public String getLanguage()
  {
    // Backs the language property, which has no generated accessors; the value is stored as a
    // plain string.
    return getString(language);
  }

  /**
   * Sets the language string without a context; an empty string is the default.
   */
  public void setLanguage(String v)
  {
    setString(language, v, null);
  }


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code language} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#getLanguage
   * @see com.tridium.alarm.print.BLinePrinterRecipient#setLanguage
   */
  public static final Property language = newProperty(0, "", BFacets.make("fieldWidth", BInteger.make(6)));
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code printFormat} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#getPrintFormat
   * @see com.tridium.alarm.print.BLinePrinterRecipient#setPrintFormat
   */
  public static final Property printFormat = newProperty(0, makeDefaultPrintFormat(), BFacets.make("multiLine", BBoolean.make(true)));
  
  /**
   * Get the {@code printFormat} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#printFormat
   */
  public BFormat getPrintFormat() { return (BFormat)get(printFormat); }
  
  /**
   * Set the {@code printFormat} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#printFormat
   */
  public void setPrintFormat(BFormat v) { set(printFormat, v, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code alertOnFailure} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#getAlertOnFailure
   * @see com.tridium.alarm.print.BLinePrinterRecipient#setAlertOnFailure
   */
  public static final Property alertOnFailure = newProperty(0, false, null);
  
  /**
   * Get the {@code alertOnFailure} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#alertOnFailure
   */
  public boolean getAlertOnFailure() { return getBoolean(alertOnFailure); }
  
  /**
   * Set the {@code alertOnFailure} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#alertOnFailure
   */
  public void setAlertOnFailure(boolean v) { setBoolean(alertOnFailure, v, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#getAlarmSourceInfo
   * @see com.tridium.alarm.print.BLinePrinterRecipient#setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  
  /**
   * Get the {@code alarmSourceInfo} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  
  /**
   * Set the {@code alarmSourceInfo} property.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code ackAlarm} action.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#ackAlarm(BAlarmRecord parameter)
   */
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  
  /**
   * Invoke the {@code ackAlarm} action.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#ackAlarm
   */
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code loadPrinters} action.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#loadPrinters()
   */
  public static final Action loadPrinters = newAction(0, null);
  
  /**
   * Invoke the {@code loadPrinters} action.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#loadPrinters
   */
  public void loadPrinters() { invoke(loadPrinters, null, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code printersLoaded} topic.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#firePrintersLoaded
   */
  public static final Topic printersLoaded = newTopic(0, null);
  
  /**
   * Fire an event for the {@code printersLoaded} topic.
   * @see com.tridium.alarm.print.BLinePrinterRecipient#printersLoaded
   */
  public void firePrintersLoaded(BValue event) { fire(printersLoaded, event, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BLinePrinterRecipient.class);

////////////////////////////////////////////////////////////////
// AlarmSource interface
////////////////////////////////////////////////////////////////

public void started()
  throws Exception
{
  // The alarm support is created on start from the current source info, so edits to
  // alarmSourceInfo take effect only after a restart, and acknowledgements or alerts before the
  // first start would see a null support.
  support = new AlarmSupport(this, getAlarmSourceInfo());
  
  // Print jobs run on this worker rather than on the caller's thread, so a slow or missing printer
  // never blocks alarm routing.
  printThread.start("alarm:printing");
}

public void stopped()
  throws Exception
{
  // Stopping the worker halts printing; jobs still queued are left to the worker's stop behaviour.
  printThread.stop();
}
   
/**
 * Each %...% field is resolved against the alarm record; the trailing blank line separates
 * consecutive alarms on the printout.
 */
public static BFormat makeDefaultPrintFormat()
{
  StringBuffer sb = new StringBuffer();
  sb.append("Source:      %alarmData.sourceName%\n");
  sb.append("Timestamp:   %timestamp%\n");
  sb.append("State:       %sourceState% / %ackState%\n");
  sb.append("Priority:    %priority%\n");
  sb.append("Alarm Class: %alarmClass%\n");
  sb.append("Text:        %alarmData.msgText%\n");
  sb.append("\n");
  return BFormat.make(sb.toString());
}

/**
 * Loads the available printers into the range of the printer property.
 */
public void doLoadPrinters()
{
  // find printer service
  DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
  // Only services that accept auto-sensed input streams are listed, the same flavor later used to
  // print.
  PrintService[] pservices =
    PrintServiceLookup.lookupPrintServices(flavor, null);
  // Printer names are slot-escaped so they are legal enum tags; every use unescapes them again
  // before lookup.
  String[] values = new String[pservices.length];
  for(int i=0; i<pservices.length;++i)
    values[i] =
      SlotPath.escape(pservices[i].getName());  
    
  // An empty lookup gives an empty range, which makes the make calls below throw and leaves the
  // printer unchanged.
  BEnumRange range = BEnumRange.make(values);
  try 
  {
    BDynamicEnum orig = getPrinter();
    BDynamicEnum val;
    
    // A printer that was never chosen defaults to the first service found.
    if (orig.equals(BDynamicEnum.DEFAULT))
      val = BDynamicEnum.make(0, range);
    else
    {
      // Keeps the current selection by tag, since its ordinal may change in the new range; a tag
      // no longer present throws InvalidEnumException.
      val = BDynamicEnum.make(range.get(orig.getTag()).getOrdinal(), range);
    }
    
    setPrinter(val);
  }
  catch (InvalidEnumException e) 
  {
    // leave the printer unchanged
  }
  finally
  {
    // Fired even when the printer was left unchanged, so the field editor always learns the load
    // finished.
    firePrintersLoaded(null);
  }
}

public void handleAlarm(BAlarmRecord record)
{
  BOrdList source = BOrdList.make(getNavOrd());
  // Alarms raised by this recipient itself, such as print-failure alerts, are dropped to avoid
  // printing its own alerts in a loop.
  if (record.getSource().equals(source)) return;
  if (log.isTraceOn()) log.trace("Enqueue");
  BFormat format = getPrintFormat();
  String s = format.format(record);
  // Formatting twice expands fields whose values themselves hold %...% patterns, for example
  // message text that refers to other alarm fields.
  s = BFormat.make(s).format(record);
  // Only the finished text is queued, so later edits to the format never change jobs already
  // waiting.
  printQueue.enqueue(new PrintJob(s));
}

public BBoolean doAckAlarm(BAlarmRecord record)
{
  // Any failure, including support not yet created before start, is reported as not acknowledged
  // rather than thrown.
  try { return BBoolean.make(support.ackAlarm(record)); }
  catch(Exception e) { return BBoolean.FALSE; }
}

public BIcon getIcon() { return icon; }
private static final BIcon icon = 
  BIcon.make(BIcon.std("print.png"), BIcon.std("badges/alarm.png"));

////////////////////////////////////////////////////////////////
// PrintJob
////////////////////////////////////////////////////////////////

private class PrintJob implements Runnable
{
  
  public PrintJob(String s) { text = s; }
  
  public void run()
  {
    // The printer is read when the job runs, not when it is queued, so a change applies to jobs
    // already waiting.
    if (log.isTraceOn()) log.trace("Dequeueing print job for " + SlotPath.unescape(getPrinter().getTag()));
      try 
      {
        AttributeSet attrSet = new HashAttributeSet();
        attrSet.add(new PrinterName(SlotPath.unescape(getPrinter().getTag()), null));
  
        PrintService[] pservices =
            PrintServiceLookup.lookupPrintServices(null, attrSet);
        // A missing printer is turned into an exception so it takes the same alert-and-log path as
        // a print error.
        if (pservices.length < 1)
        {
          throw new BajaRuntimeException("Printer '" + SlotPath.unescape(getPrinter().getTag())
                                       + "' not found.");
        }
        DocPrintJob pj = pservices[0].createPrintJob();
        // Lines end in LF followed by CR, which the printer is sent as is; splitting on that pair
        // gives one entry per source line.
        String[] s = TextUtil.replace(text, "\n", "\n\r").split("\n\r");
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < s.length; ++i)
        {
          // Lines under 80 characters pass through unchanged; longer ones are cut into pieces of
          // at most 80 columns.
          if (s[i].length() < 80)
          {
            lines.append(s[i]).append("\n\r");
          }
          else 
          {
            int index = 0;
            do
            {
              // The last piece takes whatever is left, so it may be shorter than 80.
              int numCol = Math.min(80, s[i].length()-index);
              if (index+numCol < s[i].length())
              {
                // make sure it doesn't end in the middle of a word
                int noWrap = numCol;
                // Moves the cut back to just after the last space; a piece with no space is still
                // cut hard at 80 so the loop always advances. Example: a 100-character line with a
                // space at index 69 prints 70 then 30 characters.
                while (s[i].charAt(index+noWrap-1) != ' ' && noWrap > 1)
                  --noWrap;
                // use result if reasonable
                if (noWrap > 1) 
                  numCol = noWrap;
              }
              lines.append(s[i].substring(index, index+numCol)).append("\n\r");
              index += numCol;
            }
            while (index < s[i].length()); 
          }
        }
        // The bytes use the platform default charset, and AUTOSENSE lets the service pick the
        // document type.
        pj.print(new SimpleDoc(new ByteArrayInputStream(lines.toString().getBytes()), 
                                DocFlavor.INPUT_STREAM.AUTOSENSE, null), null);
     }
     catch (Exception e)
     {
       // raise an alert if configured, then log the failure
       BFacets f = 
         BFacets.make(getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal), "msgText",
                      BString.make(SlotPath.unescape(getPrinter().getTag()) +
                                   " print error."));
       // A failing alert must not hide the original error, so it is swallowed and the print error
       // is still logged.
       try
       {
         if (getAlertOnFailure()) support.newAlert(f);
       }
       catch(Exception e2) {}

       log.error("Print error", e);
     }
  }
  
  String text;
}

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  /**
   * The alarm support instance
   */
  private AlarmSupport support;

  /**
   * The print queue, and print thread to pass messages to.
   */
  private Queue printQueue = new Queue();
  
  private Worker printThread = new Worker(printQueue);
  
  private static final Log log = Log.getLog("alarm.printer");
}
