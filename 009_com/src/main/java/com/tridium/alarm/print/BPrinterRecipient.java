/*
 * Prints formatted alarm records on a named printer through the Java Print Service, and can raise
 * alerts of its own when printing fails. handleAlarm turns each incoming record into text with the
 * printFormat property and queues a PrintJob; a worker thread, started in started() and stopped in
 * stopped(), takes jobs off that queue and runs them. Each PrintJob looks up the printer by the
 * current printer property value and hands itself to that service as a Printable, which then calls
 * print once per page. The AlarmSupport created in started() serves both alarm acknowledgement and
 * the printer-failure alerts.
 */
package com.tridium.alarm.print;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.gx.BFont;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Queue;
import javax.baja.util.Worker;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

/**
 * BPrinterRecipient prints alarm messages sent to it on the configured printer.
 */
public class BPrinterRecipient
  extends    BAlarmRecipient
  implements BIAlarmSource
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code printer} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#getPrinter
   * @see com.tridium.alarm.print.BPrinterRecipient#setPrinter
   */
  public static final Property printer = newProperty(0, "<Enter Printer Name>", BFacets.make("fieldEditor", BString.make("alarm:PrinterFE")));
  
  /**
   * Get the {@code printer} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#printer
   */
  public String getPrinter() { return getString(printer); }
  
  /**
   * Set the {@code printer} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#printer
   */
  public void setPrinter(String v) { setString(printer, v, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code font} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#getFont
   * @see com.tridium.alarm.print.BPrinterRecipient#setFont
   */
  public static final Property font = newProperty(0, BFont.make("12pt Monospaced"), null);
  
  /**
   * Get the {@code font} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#font
   */
  public BFont getFont() { return (BFont)get(font); }
  
  /**
   * Set the {@code font} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#font
   */
  public void setFont(BFont v) { set(font, v, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code printFormat} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#getPrintFormat
   * @see com.tridium.alarm.print.BPrinterRecipient#setPrintFormat
   */
  public static final Property printFormat = newProperty(0, makeDefaultPrintFormat(), BFacets.make("multiLine", BBoolean.make(true)));
  
  /**
   * Get the {@code printFormat} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#printFormat
   */
  public BFormat getPrintFormat() { return (BFormat)get(printFormat); }
  
  /**
   * Set the {@code printFormat} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#printFormat
   */
  public void setPrintFormat(BFormat v) { set(printFormat, v, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code alertOnFailure} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#getAlertOnFailure
   * @see com.tridium.alarm.print.BPrinterRecipient#setAlertOnFailure
   */
  public static final Property alertOnFailure = newProperty(0, false, null);
  
  /**
   * Get the {@code alertOnFailure} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#alertOnFailure
   */
  public boolean getAlertOnFailure() { return getBoolean(alertOnFailure); }
  
  /**
   * Set the {@code alertOnFailure} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#alertOnFailure
   */
  public void setAlertOnFailure(boolean v) { setBoolean(alertOnFailure, v, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code alarmSourceInfo} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#getAlarmSourceInfo
   * @see com.tridium.alarm.print.BPrinterRecipient#setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, makeDefaultAlarmSourceInfo(), null);
  
  /**
   * Get the {@code alarmSourceInfo} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  
  /**
   * Set the {@code alarmSourceInfo} property.
   * @see com.tridium.alarm.print.BPrinterRecipient#alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  /**
   * Slot for the {@code getPrinters} action.
   * @see com.tridium.alarm.print.BPrinterRecipient#getPrinters()
   */
  public static final Action getPrinters = newAction(0, null);
  
  /**
   * Invoke the {@code getPrinters} action.
   * @see com.tridium.alarm.print.BPrinterRecipient#getPrinters
   */
  public BVector getPrinters() { return (BVector)invoke(getPrinters, null, null); }
 
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPrinterRecipient.class);
  
////////////////////////////////////////////////////////////////
// AlarmSource interface
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    // Created before the worker starts, so jobs that raise failure alerts find the support already
    // set.
    support = new AlarmSupport(this, getAlarmSourceInfo());

    // From here the worker drains printQueue on its own thread, so printing never blocks the
    // caller of handleAlarm.
    printThread.start("alarm:printing");
  }
  
  public void stopped()
    throws Exception
  { 
    // Queued jobs are handled by the worker; a later started() builds a new AlarmSupport and
    // starts the worker again.
    printThread.stop();
  }
   
  /**
   * Default template for printFormat; BFormat fills each %...% from the alarm record. The trailing
   * blank line is dropped again when PrintJob splits the text, because String.split discards
   * trailing empty strings.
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
   * Default for the alarmSourceInfo property, which describes the alerts this recipient raises;
   * only the alarm icon differs from a plain BAlarmSourceInfo.
   */
  public static BAlarmSourceInfo makeDefaultAlarmSourceInfo()
  {
    BAlarmSourceInfo info = new BAlarmSourceInfo();
    info.setAlarmIcon(BOrd.make("module://icons/x16/print.png"));
    return info;
  }
  
  /**
   * Backs the getPrinters action: returns the name of each print service that accepts auto-sensed
   * input-stream documents, in lookup order, or an empty vector when there are none. These are the
   * names run() later matches against the printer property.
   */
  public BVector doGetPrinters()
  {
    // find printer service
    DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
    PrintService[] pservices =
        PrintServiceLookup.lookupPrintServices(flavor, null);
    BVector result = new BVector();
    for(int i=0, k=pservices.length; i<k; ++i)
    {
      result.add(null, BString.make(pservices[i].getName()));
    }
    return result;
  }
  
  public void handleAlarm(BAlarmRecord record)
  { 
    BOrdList source = BOrdList.make(getNavOrd());
    // Records whose source is this component are skipped, so the failure alerts it raises itself
    // are not queued for printing again.
    if (record.getSource().equals(source)) return;
    
    BFormat format = getPrintFormat();
    String s = format.format(record);
    // A second pass over the already-formatted text expands any %...% patterns that the first pass
    // brought in from record values, such as message text.
    s = BFormat.make(s).format(record);
    printQueue.enqueue(new PrintJob(s));
  }
  
  public BBoolean ackAlarm(BAlarmRecord record)
  {
    // Any exception from the support, including a call before started() has created it, is
    // reported as an unsuccessful acknowledgement.
    try { return BBoolean.make(support.ackAlarm(record)); }
    catch(Exception e) { return BBoolean.FALSE; }
  }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = 
    BIcon.make(BIcon.std("print.png"), BIcon.std("badges/alarm.png"));

////////////////////////////////////////////////////////////////
// PrintJob
////////////////////////////////////////////////////////////////

  private class PrintJob implements Runnable, Printable
  {
  
    /**
     * Splits the text into lines on "\n" and prepares the page table that print fills in as pages
     * are rendered.
     */
    public PrintJob(String s) 
    {
      textLines = new ArrayList();
      String[] lines = s.split("\n");
      for(int k=0; k<lines.length; ++k)
        textLines.add(lines[k]);
      lineNumberAtTopOfPage = new int[100];
      lineNumberAtTopOfPage[0] = 0;
      
      for(int i=1; i<lineNumberAtTopOfPage.length; ++i)
      {
        lineNumberAtTopOfPage[i] = -1;
      }
    }
  
    /**
     * Called by the print service with pageIndex 0, 1, 2 and so on, possibly more than once per
     * page, so each call starts again from the stored first line of its page.
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) 
      throws PrinterException 
    {
      int i = lineNumberAtTopOfPage[pageIndex];
      
      // A -1 entry tells the service the job has no more pages.
      if (lineNumberAtTopOfPage[pageIndex]==-1) return Printable.NO_SUCH_PAGE;
      
      // ignore newlines at top of page
      if (pageIndex!=0)
      {
        // Blank lines at the top of a later page are skipped so a page never opens with empty
        // space.
        while( ((String)textLines.get(i)).length() == 0)
        {
          ++i;
        }
      }
      try
      {
        Graphics2D g2d = (Graphics2D)g;
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        
        Font thisFont;
        
        // Builds an AWT font from the font property, combining bold and italic flags with OR; with
        // a null font the graphics default is kept.
        if (!getFont().isNull())
        {

          BFont bfont = getFont();
          int style = 0;
          if (bfont.isBold()) style |= Font.BOLD;
          if (bfont.isItalic()) style |= Font.ITALIC;
          // The size is truncated to whole points, so 12.5 becomes 12.
          thisFont = new Font(bfont.getName(), style, (int)bfont.getSize());

          if (bfont.isUnderline())
          {
            Map attrs = new Hashtable();
            attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);    
            thisFont = thisFont.deriveFont(attrs);
          }

          g.setFont(thisFont);
          g2d.setFont(thisFont);
        }
        else thisFont = g2d.getFont();
        
        FontMetrics fm = g2d.getFontMetrics(thisFont);
        
        // The first baseline sits one ascent below the top of the imageable area, and each further
        // line moves down by one ascent.
        int y = fm.getAscent();
        while((i < textLines.size())&&(y < pageFormat.getImageableHeight()))
        {
          String s = (String) textLines.get(i);
          int wrapLength = fm.charsWidth(s.toCharArray(), 0, s.length());
          // Only lines measured wider than the imageable width are split; narrower ones are drawn
          // unchanged.
          if (wrapLength > pageFormat.getImageableWidth())
          {
            // split a line that is wider than the page into several lines
            ArrayList newLines = new ArrayList();
            int x = 0;
            while(x < s.length())
            {
              int numCol = s.length()-x;
              // auto-wrap
              while (fm.charsWidth(s.toCharArray(), x, numCol) > pageFormat.getImageableWidth())
                --numCol;
              
              // When the cut falls inside the line, it moves back to just after the last space.
              // For "alpha beta gamma" with 12 characters fitting, the cut at 12 ends on 'g',
              // steps back to 11 where index 10 is a space, and gives "alpha beta " then "gamma".
              // With no space found, the hard cut stays.
              if (x+numCol < s.length())
              {
                int noWrap = numCol;
                while(s.charAt(x+noWrap-1) != ' ' && noWrap > 1)
                  --noWrap;
                if (noWrap > 1) numCol = noWrap;
              }
              
              String line = s.substring(x, x+numCol);
              newLines.add(line);
              x += numCol;
            }
            
            // The long line is replaced in place; inserting the pieces from last to first at index
            // i keeps their order. Later calls for this page then find lines that already fit.
            textLines.remove(i);
            for(int k=newLines.size()-1; k >= 0; --k)
            {
              textLines.add(i, newLines.get(k) );
            }
            s = (String) textLines.get(i);
          }
          // Drawn at x 0, which is the imageable origin after the earlier translate.
          g2d.drawString( s, 0 ,y );
          y += fm.getAscent();
          ++i;
        }
        
        // Reaching the bottom with lines left marks the next page as existing; otherwise it stays at
        // -1, which ends the job.
        if (y >= pageFormat.getImageableHeight() && i < textLines.size())
        {
          lineNumberAtTopOfPage[pageIndex+1] = i;
        }
          
      }
      catch(Exception ioe)
      {
        log.error("Print failure", ioe);
        // Any rendering error is logged and the page reported missing, which ends the job.
        return Printable.NO_SUCH_PAGE;
      }
      return Printable.PAGE_EXISTS;
    } 
  
    /**
     * Run by the worker thread for each queued job; it either prints or, when alertOnFailure is
     * set, raises an offnormal alert naming the printer.
     */
    public void run()
    {
      AttributeSet attrSet = new HashAttributeSet();
      PrintService[] pservices = null;
  
      // The printer name is read when the job runs, so a change to the printer property affects
      // jobs already queued.
      attrSet.add(new PrinterName(getPrinter(), null));
  
      pservices = PrintServiceLookup.lookupPrintServices(null, attrSet);
      
      // With no service of that name the job is dropped without printing.
      if (pservices.length < 1)
      {
        try
        {
          if (getAlertOnFailure())
          {
            BFacets f = 
              BFacets.make(getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal), "msgText",
                           BString.make("Printer '" + getPrinter() + "' not found.")  );
            
            support.newAlert( f );
          }
        }
        catch(Exception e)
        {
          // This warning is logged only when raising the alert fails; a missing printer with
          // alertOnFailure off passes silently.
          log.warning("Printer not found: " + getPrinter(), e);
        }
        
        return;
      }
      
      try
      {
        DocPrintJob pj = pservices[0].createPrintJob();
        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        // The job itself is the document; with the PRINTABLE flavor the service drives pagination
        // by calling print.
        pj.print(new SimpleDoc(this, flavor, null), null);
      }
      catch (PrintException e)
      {
        // Failures from creating or submitting the print job land here; an error raising the alert
        // is ignored so the failure is still logged.
        if (getAlertOnFailure())
        {
          
          BFacets f = 
            BFacets.make(getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal), "msgText",
                         BString.make("Unable to print to '" + getPrinter() + "'")  );
          
          try { support.newAlert( f ); } catch(Exception e2) {}
        }
        log.error("Printer failure", e);
      }
    }
    /**
     * Lines still to print; print replaces over-wide entries with their wrapped pieces.
     */
    ArrayList textLines;
    /**
     * Indexed by page number; each entry is filled in only after the previous page has been
     * rendered.
     */
    int [] lineNumberAtTopOfPage;
  } 

////////////////////////////////////////////////////////////////
// fields
////////////////////////////////////////////////////////////////

  private AlarmSupport support;
  /**
   * Shared between handleAlarm, which adds jobs, and the worker thread, which takes and runs them.
   */
  private Queue printQueue = new Queue();
  private Worker printThread = new Worker(printQueue);
  private static final Log log = Log.getLog("alarm.printer");
}
