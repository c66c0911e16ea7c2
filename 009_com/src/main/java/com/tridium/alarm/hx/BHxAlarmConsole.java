/*
 * Renders a web alarm console page with a title bar, a table of open alarms and a bar of commands.
 * The table is filled after the page loads, by running the sort command. showAll folds the records
 * from the console recipient's initial alarm query into one SourceAlarm per source.
 * showRecurringAlarms instead lists each alarm of a single source. Command handlers read the
 * checked rows through getSelection, act on the matching open alarms through the alarm service,
 * and then emit JavaScript that rewrites the title, records and command areas by setting
 * innerHTML. The active view is remembered in hidden form fields ("recurringAlarms", "source") and
 * in session attributes keyed by sessionScope, and the sort order comes from the "sortBy" and
 * "sortAscending" form values.
 */
package com.tridium.alarm.hx;

import com.tridium.alarm.BConsoleRecipient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BICollection;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.xml.XWriter;

/**
 * Hx alarm console view: lists open alarms grouped by source and offers
 * commands to acknowledge, add notes, show details and force clear them.
 */
public class BHxAlarmConsole
  extends BHxView
{
/**
   * Singleton instance.
   */
  public static final BHxAlarmConsole INSTANCE = new BHxAlarmConsole();

  /**
   * Wire format type
   */
  public Type getType() { return TYPE; }

  /**
   * Writes only the page shell: the script and style sheet, a title area, a records area and an
   * empty command area. The records table starts with a header whose columns cannot be clicked and
   * a placeholder row spanning all 9 columns: checkbox, icons, six record properties and the
   * message.
   */
  public void write(HxOp op) throws Exception
  
{
    HtmlWriter out  = op.getHtmlWriter();
    op.setDynamic();

      op.addJavaScript( "module://alarm/com/tridium/alarm/hx/alarm.js" );
      op.addStyleSheet( "module://alarm/com/tridium/alarm/hx/alarm.css" ); 

    // info table      
    out.w("<table height='100%' width='100%' cellspacing='0' cellpadding='0'>"); 
    
      out.w("<tr><td>");
        // The scoped "tableTitle" id is the element that ShowRecurring and ShowAll replace when
        // the view changes.
        out.w("<div id=\"" + op.scope("tableTitle") + "\"" + "class=\"controlShadow-bg tableViewHeader hx-AlarmConsole-header\">");
        writeTableTitle(false,op);
        out.w("</div>");
      out.w("</td></tr>");
     
      out.w("<tr><td valign='top' height='100%' style='background-color: #EEEEEE;'>");
      
        // Every command handler targets the scoped "tableRecords" div, replacing its whole content
        // with a freshly rendered table.
        out.w("<div id=\"" + op.scope("tableRecords") + "\"");
        out.w(" style=\"overflow:auto; width:100%;\"");

        out.w(">");
        out.w("<table width=\"100%\" cellspacing=\"0\" class=\"table\" id=\"" + op.scope("records") + "\">");
        // Passing false keeps the first header inert; the refresh started on load writes the
        // header again with sort links.
        writeTableHeader(op, false);
        out.w("<tr><td colspan=\"9\">Loading...</td></tr>");
        out.w("</table></div>");
      out.w("</td></tr>");
      
      out.w("<tr><td>");  
      // Left empty here; SortCommand, ShowAll and ShowRecurring fill it through writeCommands.
      out.w("<div class=\"control-bg hx-AlarmConsole-controlBg\" style=\"border-top:1px solid black; padding:10px; text-align:center;\" id=\"" + op.scope("commands") + "\">" );
      out.w("</div>");
      out.w("</td></tr>");
      out.w("</table>");

    // On load the page invokes the sort command, which renders the records and commands for
    // whichever view the session and form say is active.
    op.addOnload(sort.getInvokeCode(op));
  }

  public void update(HxOp op) throws Exception { super.update(op); }

  /**
   * Requires op.get() to be a BConsoleRecipient, whose initial alarm query for the current user is
   * resolved against that recipient. The result is one table row per alarm source.
   */
  public void showAll(HxOp op) throws Exception
  {
  	BConsoleRecipient override = (BConsoleRecipient)op.get();
    Cursor c = ((BICollection)BOrd.make(override.getInitialAlarmQuery(op.getUser()).toString()).resolve(override).get()).cursor();

    // Keyed by the record's source ord; each value is the SourceAlarm summary for that source.
    Hashtable sourceTable = new Hashtable();  //table to hold source names and BAlarmRecords

    while (c.next())
    {
      BAlarmRecord record = (BAlarmRecord)c.get();
      SourceAlarm sourceAlarm = null;
      if (sourceTable.containsKey(record.getSource()))
      {
        sourceAlarm = (SourceAlarm)sourceTable.get(record.getSource());
      }
      else
      {
        sourceAlarm = new SourceAlarm();
      }

      // Each record is copied before it is folded in. For example, three records of one source
      // with one acked and two unacked give ackedCount 1, unackedCount 2, and the newest of the
      // three as the row's alarm.
      sourceAlarm.update((BAlarmRecord)record.newCopy());
      // The put matters only for a source seen for the first time; for an existing key it stores
      // the same object again.
      sourceTable.put(record.getSource(), sourceAlarm);
    }

    // Hashtable iteration order is unspecified, so only the sort below fixes the row order.
    Collection sourceValues = sourceTable.values();

    SourceAlarm[] records = new SourceAlarm[sourceValues.size()];
    records = (SourceAlarm[])sourceValues.toArray(records);

    Array recordArr = new Array(records);

    //sort first time to default sort
    String sortBy = "timestamp";
    boolean sortAscending = false;

    // Form values are read only when the request has a post body; a plain request keeps the
    // newest-first timestamp order.
    if (op.getPostBody() != null)
    {
      if (op.getFormValue("sortBy") != null)           sortBy = (op.getFormValue("sortBy"));
      try
      { sortAscending =  new Boolean(op.getFormValue("sortAscending")).booleanValue();
      }
      catch(Exception e) {e.printStackTrace();}
    }

    if (sortAscending)
    {
      // The key goes to SourceAlarm.get, so sorting by ackState compares the
      // "acked/unacked/pending" count strings rather than a single state.
      recordArr = sortSourceAlarms(recordArr, sortBy, SortUtil.ASCENDING);
    }
    else
    {
       recordArr = sortSourceAlarms(recordArr, sortBy, SortUtil.DESCENDING);
    }

    //now write out the sorted alarms
    writeTableHeader(op, true);
      for (int i = 0; i<recordArr.size(); i++)
      {
        SourceAlarm rec = (SourceAlarm)recordArr.get(i);
        // Each row shows the newest alarm of its source, and the SourceAlarm lets the ack column
        // show that source's counts.
        writeAlarmRow(op, rec.alarm, rec);
      }
  }

/**
 * Each command becomes a span whose onclick runs the command's invoke code. When getIcon returns
 * non-null, its icon is drawn before the display name.
 */
public void writeCommands(AlarmCommand[] c, HxOp op) throws Exception
{
    HtmlWriter out = op.getHtmlWriter();
    for (int i=0; i<c.length; ++i)
    {
      out.w("<span class=\"command\"").w(" onclick=\"").w(c[i].getInvokeCode(op)).w("\">");
      if (c[i].getIcon(op) != null)
      {
        HxUtil.makeImage(c[i].getIcon(op), null, null, "\"", op);
        out.w("&nbsp;");
      }
      out.w(c[i].getDisplayName(op));
      out.w("</span>&nbsp;");
    }
}

/**
 * A null uuid does nothing, and queryLiteral throws before the query is built if the uuid holds a
 * quote, backslash or pipe. Every match is copied and collected before any is acked, so the acks
 * run only after the cursor has been read to the end.
 */
public void ackAlarmByUuid(String input, String notes, HxOp op) throws Exception
{
    if (input == null) return;

    BOrd bord = BOrd.make("alarm:|bql:select * from openAlarms where uuid = Uuid '"+queryLiteral(input)+'\'');

    Cursor c = ((BICollection)bord.resolve(op.get()).get()).cursor();
    Array recordArr = new Array(BAlarmRecord.class);

    while (c.next())
    {
      BAlarmRecord rec = (BAlarmRecord)c.get();
      recordArr.add(rec.newCopy());
    }

    for (int i = 0; i < recordArr.size(); ++i)
    {
      BAlarmRecord rec = (BAlarmRecord)recordArr.get(i);
      ackAlarm(rec, notes, op);
    }
  }

/**
 * Prepends the note to each open alarm with this uuid and writes the record back through the alarm
 * database. The only permission check on this path is the operatorWrite test in AddNotes.handle.
 */
public void addAlarmNoteByUuid(String input, String notes, HxOp op ) throws AlarmException, IOException
{
  if (input == null) return;
  BOrd bord = BOrd.make("alarm:|bql:select * from openAlarms where uuid = Uuid '"+queryLiteral(input)+'\'');
  Cursor c = ((BICollection)bord.resolve(op.get()).get()).cursor();
  Array recordArr = new Array(BAlarmRecord.class);

  while (c.next())
  {
    BAlarmRecord rec = (BAlarmRecord)c.get();
  recordArr.add(rec.newCopy());
  }

  for (int i = 0; i < recordArr.size(); ++i)
  {
    BAlarmRecord rec = (BAlarmRecord)recordArr.get(i);
    addNotes(rec, notes, op);
    getAlarmService().getAlarmDb().update(rec);
  }
}

  /**
   * input is the encoded source ord taken from a checkbox value. Because the query matches every
   * open alarm of that source, acking one grouped row acks all the alarms it summarizes.
   */
  public void ackAlarmBySource(String input, String notes, HxOp op) throws Exception
  {
    if (input == null) return;

    BOrd bord = BOrd.make("alarm:|bql:select * from openAlarms where source = OrdList '" +queryLiteral(input)+'\'');

    Cursor c = ((BICollection)bord.resolve(op.get()).get()).cursor();
    Array recordArr = new Array(BAlarmRecord.class);

    while (c.next())
    {
      BAlarmRecord rec = (BAlarmRecord)c.get();
      recordArr.add(rec.newCopy());
    }

    for (int i = 0; i < recordArr.size(); ++i)
    {
      BAlarmRecord rec = (BAlarmRecord)recordArr.get(i);
      ackAlarm(rec, notes, op);
    }
  }

  /**
   * Same flow as addAlarmNoteByUuid, but it selects every open alarm of the given source, so one
   * note is added to each of them.
   */
  public void addAlarmNoteBySource(String input, String notes, HxOp op ) throws AlarmException, IOException
  {
    if (input == null) return;
    BOrd bord = BOrd.make("alarm:|bql:select * from openAlarms where source = OrdList '" +queryLiteral(input)+'\'');
    Cursor c = ((BICollection)bord.resolve(op.get()).get()).cursor();
    Array recordArr = new Array(BAlarmRecord.class);

    while (c.next())
    {
      BAlarmRecord rec = (BAlarmRecord)c.get();
    recordArr.add(rec.newCopy());
    }

    for (int i = 0; i < recordArr.size(); ++i)
    {
      BAlarmRecord rec = (BAlarmRecord)recordArr.get(i);
      addNotes(rec, notes, op);
      getAlarmService().getAlarmDb().update(rec);
    }
  }

  /**
   * The operatorWrite check is made against the record's own alarm class, or against the default
   * class when the class name does not resolve. It runs before rec is changed.
   */
  public void ackAlarm(BAlarmRecord rec, String notes, HxOp op ) throws Exception
  {
    BAlarmClass ac = getAlarmService().lookupAlarmClass(rec.getAlarmClass());

    if(ac == null)
    {
      ac = getAlarmService().getDefaultAlarmClass();
    }

    op.getUser().check(ac, BPermissions.operatorWrite);

    BAlarmRecord r2 = null;
    // The copy is marked ack-pending with the acting user, the current time and any notes before
    // it is stored and handed to the service.
    rec.setUser(op.getUser().getUsername());
    rec.setAckTime( BAbsTime.now());
    rec.setAckState( BAckState.ackPending );
    addNotes(rec, notes, op);
    // Re-reads the stored record by uuid. When it is already ack-pending, the database write is
    // skipped, but the service ackAlarm call below still runs.
    r2 = getAlarmService().getAlarmDb().getRecord(rec.getUuid());

      	if (r2 != null && r2.getAckState()==BAckState.ackPending)
      		{
      		//duplicate ack
      		}
      	else
      		{
          getAlarmService().getAlarmDb().update(rec);
      		}

    getAlarmService().ackAlarm(rec);
  }

  /**
   * A null note leaves the record unchanged. A new entry goes in front of the old notes: a header
   * line "## <now> - <user> ##", the text, a blank line, then the earlier notes. For example, old
   * notes "A" and new text "B" from user u become "## t - u ##\nB\n\nA".
   */
  protected void addNotes(BAlarmRecord rec, String notes, HxOp op )
  {
    if (notes == null)return;
    BFacets origfacets = rec.getAlarmData();
    String origNotes = "";
      //append notes
    if (origfacets.get("notes")!=null)  origNotes = origfacets.get("notes").toString();
    StringBuffer temp = new StringBuffer();
    temp.append("## " + BAbsTime.now() + " - " +op.getUser().getUsername()+" ##\n");
    temp.append(notes);
    temp.append("\n\n");
    temp.append(origNotes);
    // The alarm data is rebuilt from the original facets plus the new "notes" value, so the other
    // keys the record carried are passed along.
    rec.setAlarmData( BFacets.make( origfacets,
                                   BFacets.make("notes", BString.make(temp.toString()))));
  }

/**
 * For each open alarm of the source, requires adminWrite on its alarm class. It then marks the
 * alarm acked and normal, records the clearing user in a "forceCleared" facet, stores it and
 * audits the clear.
 */
public void forceClearBySource(String input, HxOp op) throws Exception
  {
    BOrd bord = BOrd.make("alarm:|bql:select * from openAlarms where source = OrdList '"+queryLiteral(input)+'\'');

    Cursor c = ((BICollection)bord.resolve(op.get()).get()).cursor();
    Array recordArr = new Array(BAlarmRecord.class);

    while (c.next())
    {
      BAlarmRecord rec = (BAlarmRecord)c.get();
      recordArr.add(rec.newCopy());
    }
     // Any exception in the loop only prints a message. Alarms after the failing one are not
     // processed, and the caller receives no exception.
     try{
    for (int i = 0; i < recordArr.size(); ++i)
    {
      BAlarmRecord rec = (BAlarmRecord)recordArr.get(i);
      BAlarmClass ac = getAlarmService().lookupAlarmClass(rec.getAlarmClass());

      if(ac == null)
      {
      ac = getAlarmService().getDefaultAlarmClass();
      }

      op.getUser().check(ac, BPermissions.adminWrite);

      rec.setUser(op.getUser().getUsername());
      rec.setAckTime( BAbsTime.now());
      rec.setAckState( BAckState.acked );
      rec.setSourceState( BSourceState.normal );
      rec.addAlarmFacet("forceCleared", BString.make(op.getUser().getUsername()));
      getAlarmService().getAlarmDb().update(rec);
      getAlarmService().auditForceClear(rec);

      }
}
catch(PermissionException pe)
{System.out.println("Invalid Permissions");}
catch(Exception e)
{System.out.println("Cannot find: "+ input);}
  }

 /**
  * Same steps as forceClearBySource, applied to the open alarm with the given uuid; it is used
  * when the console shows individual recurring alarms.
  */
 public void forceClearByUuid(String input, HxOp op) throws Exception
  {
    BOrd bord = BOrd.make("alarm:|bql:select * from openAlarms where uuid = Uuid '"+queryLiteral(input)+'\'');

    Cursor c = ((BICollection)bord.resolve(op.get()).get()).cursor();
    Array recordArr = new Array(BAlarmRecord.class);

    while (c.next())
    {
      BAlarmRecord rec = (BAlarmRecord)c.get();
      recordArr.add(rec.newCopy());
    }
     try{
    for (int i = 0; i < recordArr.size(); ++i)
    {
      BAlarmRecord rec = (BAlarmRecord)recordArr.get(i);
      BAlarmClass ac = getAlarmService().lookupAlarmClass(rec.getAlarmClass());

      if(ac == null)
      {
      ac = getAlarmService().getDefaultAlarmClass();
      }

      op.getUser().check(ac, BPermissions.adminWrite);

      rec.setUser(op.getUser().getUsername());
      rec.setAckTime( BAbsTime.now());
      rec.setAckState( BAckState.acked );
      rec.setSourceState( BSourceState.normal );
      rec.addAlarmFacet("forceCleared", BString.make(op.getUser().getUsername()));
      getAlarmService().getAlarmDb().update(rec);
      getAlarmService().auditForceClear(rec);

      }
}
catch(PermissionException pe)
{System.out.println("Invalid Permissions");}
catch(Exception e)
{System.out.println("Cannot find: "+ input);}
  }


  /**
   * The recurring form appends a double arrow and the recurring-alarms label after the console's
   * name, so the title reads like a path into one source.
   */
  protected void writeTableTitle(boolean recurring, HxOp op)
      throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<span class=\"hx-AlarmConsole-title\"><b>" + lexicon.getText("HxAlarmConsole.displayName") + "</b></span>");
    if (recurring)
    {
      out.w("<span class=\"hx-AlarmConsole-title\">&nbsp;");
      HxUtil.makeImage(arrow, null, null, "\"", op);
      out.w("&nbsp;<b>" + lexicon.getText("hx.recurringAlarms") + "</b></span>");
    }
  }

  /**
   * Adds a source condition to the recipient's initial query and lists each matching alarm as its
   * own row, not grouped. input is the encoded source ord that was the checkbox value of the
   * selected grouped row.
   */
  public void showRecurringAlarms(String input, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    BConsoleRecipient override = (BConsoleRecipient)op.get();

    String query = override.getInitialAlarmQuery(op.getUser());

    Cursor c = ((BICollection)BOrd.make(query+" and source='"+queryLiteral(input)+'\'').resolve(override).get()).cursor();
    Array recordArr = new Array(BAlarmRecord.class);

    while (c.next())
    {
      BAlarmRecord rec = (BAlarmRecord)c.get();
      recordArr.add(rec.newCopy());
    }

    //sort first time to default sort
    String sortBy = "timestamp";
    boolean sortAscending = false;

    if (op.getPostBody() != null)
    {
      if (op.getFormValue("sortBy")!=null) sortBy = (op.getFormValue("sortBy"));
      try{ sortAscending =  new Boolean(op.getFormValue("sortAscending")).booleanValue();}
      catch(Exception e){}
    }

    // Ascending uses the chosen column. Any descending request falls back to timestamp, so picking
    // another column descending still gives newest first.
    if (sortAscending)
    {
      recordArr = sortAlarms(recordArr, sortBy, SortUtil.ASCENDING);
    }
    else  //descending order always sorts by timestamp
    {
       recordArr = sortAlarms(recordArr, "timestamp", SortUtil.DESCENDING);
    }

    // These hidden fields tell later command handlers that the recurring view is showing, and
    // which source it shows. They read them back with getFormValue("recurringAlarms") and
    // getFormValue("source").
    out.w("<input type=\"hidden\" name=\"" + op.scope("recurringAlarms")+ "\" value=\"" + true + "\" />");
    out.w("<input type=\"hidden\" name=\"" + op.scope("source")+ "\" value=\"");
    // The source is escaped through the writer because it comes from the request and lands inside
    // an attribute value.
    out.safe(String.valueOf(input));
    out.w("\" />");

    writeTableHeader(op, true);
      for (int i = 0; i<recordArr.size(); i++)
      {
        BAlarmRecord rec = (BAlarmRecord)recordArr.get(i);

        BString sourceName = (BString)rec.getAlarmData().get("sourceName");
        if (sourceName == null)
        {
          sourceName = BString.make(rec.getSource().toString());
        }

        BString msgText = (BString)rec.getAlarmData().get("msgText");
          if (msgText == null)
          {
            msgText = BString.make("");
          }

        // Passing null for the summary makes the ack column show this record's own ack state
        // instead of counts.
        writeAlarmRow(op, rec, null);
      }
  }

  /**
   * Writes one header row whose 9 cells line up with the cells writeAlarmRow emits. The first cell
   * holds a checkbox that selects every row.
   */
  protected void writeTableHeader(HxOp op, boolean writeLinks) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // Write column header names at the top.
    out.w("<tr class=\"hx-AlarmConsole-header\">");
      out.w("<th class=\"hx-AlarmConsole-header\">");
      out.w("<input type=\"checkbox\" onclick=\"ac.selectAll(event);\"/>");
      out.w("</th>");
      out.w("<th class=\"hx-AlarmConsole-header\">&nbsp;</th>");
      writeColumnHeader(op, BAlarmRecord.timestamp, writeLinks);
      writeColumnHeader(op, BAlarmRecord.source, writeLinks);
      writeColumnHeader(op, BAlarmRecord.sourceState, writeLinks);
      writeColumnHeader(op, BAlarmRecord.ackState, writeLinks);
      writeColumnHeader(op, BAlarmRecord.priority, writeLinks);
      writeColumnHeader(op, BAlarmRecord.alarmClass, writeLinks);
      out.w("<th class=\"hx-AlarmConsole-header\">Message</th>");
    out.w("</tr>");
  }

  /**
   * Current sort settings are read from the posted form with the same defaults as showAll:
   * timestamp, descending.
   */
  protected void writeColumnHeader(HxOp op, Property prop, boolean writeLinks) throws Exception
  {
  	HtmlWriter out = op.getHtmlWriter();
  	String sortBy = "timestamp";
    boolean sortAscending = false;
    if (op.getPostBody() != null)
    {
      if (op.getFormValue("sortBy")!=null) sortBy = (op.getFormValue("sortBy"));
      try{ sortAscending =  new Boolean(op.getFormValue("sortAscending")).booleanValue();}
      catch(Exception e){}
    }
    out.w("<th class=\"hx-AlarmConsole-header\">"); 
    // The currently sorted column toggles direction when clicked; any other column starts
    // descending. For example, with timestamp descending active, clicking timestamp asks for
    // ascending, and clicking priority asks for descending.
    boolean nextAscVal = false;
    if (prop.getName().equals(sortBy))
    {
      nextAscVal = !sortAscending;
    }
    out.w("<span class=\"hx-AlarmConsole-link\" style=\"cursor: pointer; cursor: hand;\" ");
    // Sets the hidden sortBy and sortAscending fields and then fires the sort event. &quot; is
    // used because the script sits inside a double-quoted attribute.
    if(writeLinks) out.w("onclick=\"hx.setFormValue(&quot;" + op.scope("sortBy") + "&quot;,&quot;" + prop.getName()+ "&quot;)"+
          ";hx.setFormValue(&quot;" + op.scope("sortAscending") + "&quot;," +
          "&quot;" + nextAscVal + "&quot;)" +
          ";hx.fireEvent(&quot;" + op.getPath() + "&quot;,&quot;" + sort.getId()+ "&quot;);" +
      "\"");
      out.w(">");
        out.w(prop.getDefaultDisplayName(op));
        // Only the active sort column gets an up or down arrow, matching its current direction.
        if (prop.getName().equals(sortBy))
        {
          if (sortAscending)
          {
            HxUtil.makeImage(sortAsc, null, null, "\"", op);
          }
          else
          {
            HxUtil.makeImage(sortDesc, null, null, "\"", op);
          }
        }
      out.w("</span>");
  	out.w("</th>");
  }

  /**
   * record is the source summary in the grouped view, or null in the recurring view. The message
   * cell is the record's msgText facet formatted against the record itself.
   */
  protected void writeAlarmRow(HxOp op, BAlarmRecord rec, SourceAlarm record) throws Exception
  {
  	HtmlWriter out = op.getHtmlWriter();
    BString sourceName = (BString)rec.getAlarmData().get("sourceName");
    if (sourceName == null)
    {
      sourceName = BString.make(rec.getSource().toString());
    }

    BString msgText = (BString)rec.getAlarmData().get("msgText");
    if (msgText == null)
    {
      msgText = BString.make("");
    }
    String message = BFormat.make(msgText.toString()).format(rec);

    // Alert source state shows orange. A non-normal alarm shows yellow when acknowledged and red
    // when not. Everything else, including normal alarms, stays green.
    BImage statusImg = greenAlarmImg;
    if (rec.getSourceState() == BSourceState.alert)
    {
      statusImg = orangeAlarmImg;
    }
    else if (rec.isAcknowledged() && !rec.isNormal())
    {
      statusImg = yellowAlarmImg;
    }
    else if (!rec.isAcknowledged() && !rec.isNormal())
    {
      statusImg = redAlarmImg;
    }

	out.w("<tr>");
	  String rowCellClass = "hx-AlarmConsole-row";
	  out.w("<td class=\"" + rowCellClass + "\" align=\"center\" valign=\"middle\" style=\"padding:0;\">");
	    out.w("<input type=checkbox ");
	    // The checkbox id is the scoped uuid. The name is the scoped uuid with a leading
	    // underscore, which getSelection looks for. The value is the escaped source ord that
	    // handlers read back through getFormValue("_" + uuid).
	    out.w("id=\""+ op.scope(rec.getUuid().toString())+"\" ");
	    out.w("name=\"" + op.scope("_"+rec.getUuid().toString()) + "\" ");
	    out.w("value=\"" + SlotPath.escape(rec.getSource().encodeToString()) + "\">");
	  out.w("</td>");

	  out.w("<td class=\"" + rowCellClass + "\" align=\"right\">");
      // An "icon" facet is turned into an image ord built from the console component's nav ord and
      // the facet text.
      if (rec.getAlarmData().get("icon") != null)
	    {
        HxUtil.makeImage(BImage.make(BOrd.make(((BComponent) op.get()).getNavOrd(),
                                               rec.getAlarmData().get("icon").toString())), null, null, "\"", op);
      }

	    if (rec.getAlarmData().get("hyperlinkOrd") != null)
      {
          makeAlarmHyperlink(rec.getAlarmData().get("hyperlinkOrd").toString(), op);
      }
      else
      {
        // Without a hyperlink, a blank image fills its place so the status icons stay aligned
        // across rows.
        HxUtil.makeImage(blankImg, null, null, "\"", op);
      }

	    BImage videoImage = getVideoImage(rec);
      if (videoImage != null)
      {
        HxUtil.makeImage(videoImage, null, null, "\"", op);
      }
      HxUtil.makeImage(statusImg, null, null, "\"", op);

	  out.w("</td>");

	  out.w("<td class=\"" + rowCellClass + "\">");
      // Timestamps are shown with seconds but without milliseconds, using HX_TIMESTAMP_FACETS.
      BasicContext cx = new BasicContext(op, HX_TIMESTAMP_FACETS);
	    safe(out, rec.getTimestamp().toString(cx));
	  out.w("</td>");

	  out.w("<td class=\"" + rowCellClass + "\">");
	    safe(out, sourceName.toString());
	  out.w("</td>");

	  out.w("<td class=\"" + rowCellClass + "\">");
	    safe(out, rec.getSourceState().toString(op));
	  out.w("</td>");

    if(record!= null)
    {
      // Grouped rows show counts, and the pending part appears only when there is at least one.
      // For example, 2 acked, 1 unacked and 0 pending reads "2 Acked / 1 Unacked".
      if (record.pendingCount == 0)
      {
        out.w("<td class=\"" + rowCellClass + "\">");
          safe(out, record.ackedCount + " Acked / " + record.unackedCount + " Unacked");
          out.w("</td>");
      }
      else
      {
        out.w("<td class=\"" + rowCellClass + "\">");
          safe(out, record.ackedCount + " Acked / " + record.unackedCount + " Unacked / " + record.pendingCount
                 + " Ack Pending");
        out.w("</td>");
      }
    }
    else
    {
      out.w("<td class=\"" + rowCellClass + "\">");
	      safe(out, rec.getAckState().toString(op));
	    out.w("</td>");
    }

	  out.w("<td class=\"" + rowCellClass + "\">");
	    safe(out, (rec.getPriority() + ""));
	  out.w("</td>");

	  out.w("<td class=\"" + rowCellClass + "\">");
	    // The alarm service supplies the class display name, which is slot-unescaped before it is
	    // written.
	    safe(out, SlotPath.unescape(getAlarmService().getAlarmClassDisplayName(BString.make(rec.getAlarmClass()), op).toString()));
	  out.w("</td>");

	  out.w("<td class=\"" + rowCellClass + "\">");
	    safe(out, message);
	  out.w("</td>");
	out.w("</tr>");
  }

  /**
   * Empty, single-space and literal "&nbsp;" values are written as a non-breaking space so table
   * cells keep their height. Other text is HTML-escaped.
   */
  public static void safe(HtmlWriter out, Object obj)
  {
    if( obj == null ) { out.w("&nbsp;"); return; }
    String s = obj.toString();
    if( s == null ) { out.w("&nbsp;"); }
    if( s.equals("") || s.equals(" ") || s.equals("&nbsp;") )
    {
      out.w("&nbsp;");
    }
    else
    {
      // Any other text goes through the writer's escaping.
      out.safe(s);
    }
  }

  /**
   * Returns null, so writeAlarmRow adds no video icon unless a subclass overrides this.
   */
  public BImage getVideoImage(BAlarmRecord rec)
  {
    return null;
  }

  /**
   * Rejects a value containing a single quote, backslash or pipe with IllegalArgumentException,
   * because it would end the quoted literal in the query or start another ord segment. null passes
   * through unchanged.
   */
  private static String queryLiteral(String input)
  {
    if (input != null && (input.indexOf('\'') >= 0 || input.indexOf('\\') >= 0 || input.indexOf('|') >= 0))
      throw new IllegalArgumentException("Invalid alarm selection: " + input);
    return input;
  }

  /**
   * The href is encoded with HxUtil before being placed in the attribute, and the link is shown as
   * the link icon.
   */
  protected void makeAlarmHyperlink(String href, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<a href=\"" + HxUtil.encodeURLForHref(href) + "\">");
      HxUtil.makeImage(linkImg, "class=\"hx-AlarmConsole-sortImg\"", null, "\"", op);
    out.w("</a>");
  }

  /**
   * Looks up the station's alarm service on first use and caches it in alarmService.
   */
  public BAlarmService getAlarmService()
  {
    if( alarmService == null )
      alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);

    return alarmService;
  }

  /**
   * The order is acknowledge, then show recurring or show all depending on the view, then add
   * notes, then show details, then force clear. Add notes needs operatorWrite on the target, and
   * force clear needs adminWrite or adminInvoke.
   */
  public AlarmCommand[] getCommands( boolean recurring, HxOp op )
  {
    Array commands = new Array(AlarmCommand.class);
    commands.add(acknowledge);
    if (!recurring)
    {
      commands.add(showRecurring);
    }
    else
    {
      commands.add(showAll);
    }

    BPermissions perms = op.getPermissionsForTarget();

    if (perms.hasOperatorWrite())  commands.add(addNotes);  //operator write - for adding notes

    commands.add(showDetails);

      if(perms.hasAdminWrite() || perms.hasAdminInvoke()) //can only forceClear if you have admin invoke or write
      {
        commands.add(forceClear);
      }
    // trim returns a typed array sized to the commands actually added.
    return (AlarmCommand[])commands.trim();
  }

  /**
   * Shell sort in place on the SourceAlarm values for key, with gaps n/2, n/4 and so on down to 1.
   * For n = 7 that is gaps 3 then 1. With 0 or 1 elements the outer loop never runs, and the same
   * Array is returned.
   */
  public Array sortSourceAlarms( Array  alarms, String key, Comparator comparator)
  {
    //shell sort on key; among equal keys the newer timestamp comes first
    int n = alarms.size();
    for(int h = n/2; h >= 1; h = h/2)
    {
       for(int i = h; i < n; i++)
       {
         SourceAlarm obj = (SourceAlarm)alarms.get(i);
         Object val = obj.get(key);
         int j = i;

         // An element is shifted past an earlier one when it compares less than or equal under the
         // given direction. On an exact tie it is shifted only if the earlier element is older.
         while(j>=h && comparator.compare(val, ((SourceAlarm)alarms.get(j-h)).get(key)) <= 0)
         {
           if (comparator.compare(val, ((SourceAlarm)alarms.get(j-h)).get(key)) == 0)
           {
             // SourceAlarm.get with the timestamp name returns the newest record's timestamp for
             // that source.
             BAbsTime aTime = (BAbsTime)obj.get( BAlarmRecord.timestamp.getName());
             BAbsTime bTime = (BAbsTime)((SourceAlarm)alarms.get(j-h)).get(BAlarmRecord.timestamp.getName());
             if (bTime.isBefore(aTime))
             {
               alarms.set(j, alarms.get(j-h));
             }
             else
             {
               break;
             }
           }
           else
           {
             alarms.set(j, alarms.get(j-h));
           }
           j-=h;
         }

         alarms.set(j, obj);
       }
    }


    return alarms;
  }


  /**
   * Same shell sort as sortSourceAlarms, but over BAlarmRecords, where key is a record property
   * name read through get.
   */
  public Array sortAlarms( Array alarms, String key, Comparator comparator)
  {
    //shell sort on key; among equal keys the newer timestamp comes first
    int n = alarms.size();
    for(int h = n/2; h >= 1; h = h/2)
    {
       for(int i = h; i < n; i++)
       {
         BAlarmRecord obj = (BAlarmRecord)alarms.get(i);
         BValue val = obj.get(key);
         int j = i;

         while(j>=h && comparator.compare(val, ((BAlarmRecord)alarms.get(j-h)).get(key)) <= 0)
         {
           if (comparator.compare(val, ((BAlarmRecord)alarms.get(j-h)).get(key)) == 0)
           {
             BAbsTime aTime = obj.getTimestamp();
             BAbsTime bTime = ((BAlarmRecord)alarms.get(j-h)).getTimestamp();
             if (bTime.isBefore(aTime))
             {
               alarms.set(j, alarms.get(j-h));
             }
             else
             {
               break;
             }
           }
           else
           {
             alarms.set(j, alarms.get(j-h));
           }
           j-=h;
         }

         alarms.set(j, obj);
       }
    }


    return alarms;
  }

  /**
   * Returns the uuids of the checked rows in form-key order, with the leading underscore removed.
   * Only checked boxes are posted, so unchecked rows are absent.
   */
  public String[] getSelection(HxOp op)
  {
    ArrayList tmpl = new ArrayList();
    String[] keys = op.getFormKeys();

    for (int i=0; i<keys.length; ++i)
    {
    if (keys[i].startsWith("_") )
    {
        tmpl.add(keys[i]);
    }
    }

    String[] rs = new String[tmpl.size()];
    for (int i=0; i<rs.length; ++i)
    {
    rs[i] = ((String)tmpl.get(i)).substring(1);
    }

    return rs;
  }

  private final String sessionScope(String nme, HxOp op)
  {
    // Uses the session-relative ord with any "|view:" part cut off, so the key does not change
    // with the view chosen. For example, "station:|slot:/C|view:v" with path p and name "source"
    // gives "station:|slot:/C|p|source".
    String obpath = op.getOrd().relativizeToSession().toString();
    int i = obpath.indexOf("|view:");
    if (i>-1) obpath = obpath.substring(0, i);
    return (obpath + '|' + op.getPath() + '|' + nme);
  }

  /**
   * Sets the CSS class strings for the sheet, header and row fields.
   */
  private final void initFields()
{
sheetClass = "window-bg hx-AlarmConsole";
headClass = "window-bg control-border font hx-AlarmConsole-header";
rowClass = "window-bg control-border hx-AlarmConsole-row";

}

/**
 * Each command is assigned to its field and registered as an event of this view, so the page can
 * fire it by id; sort's id is used in the header links.
 */
protected BHxAlarmConsole()
{
initFields();
registerEvent(acknowledge = new Acknowledge(this));
registerEvent(showRecurring = new ShowRecurring(this));
registerEvent(showAll = new ShowAll(this));
registerEvent(showDetails = new ShowDetails(this));
registerEvent(forceClear = new ForceClear(this));
registerEvent(sort = new SortCommand(this));
registerEvent(addNotes = new AddNotes(this));
}

  /**
   * Shows the properties of the first selected alarm only, looked up by its uuid. The dialog
   * offers just a submit button.
   */
  public class DetailsDialog extends Dialog
  	{
    public DetailsDialog(Command submit) { super("Alarm Details", submit); }

    @Override
    public Command[] getCommands() { return new Command[] { new Dialog.Submit(this) }; }

    @Override
    public void writeContent(HxOp op) throws Exception
    {
    	HtmlWriter out = op.getHtmlWriter();
    	String[] sel = getSelection(op);
    	String source = sel[0];
    	BOrd bord = BOrd.make("alarm:|bql:SELECT * FROM openAlarms WHERE uuid='" + queryLiteral(source) + '\'');
        BICollection col = (BICollection)bord.resolve(op.get()).get();
        Cursor c = col.cursor();
      
        if (c.next())
        {
          BAlarmRecord rec = (BAlarmRecord)c.get();
          // Every property slot is loaded, and hidden ones are skipped below.
          Property[] records = rec.loadSlots().getPropertiesArray();
          out.w("<div " );
          {//info table
            out.w(" class='hx-AlarmConsole-detailsRow' style='overflow:auto; width:100%;'");
            out.w(">");
              String rowCellClass = "hx-AlarmConsole-detailsRow window-bg control-border hx-PropertySheet-row";
                out.w("<table width='100%' cellpadding='3' cellspacing='0' style='padding:5px'>");
                  for (int i = 0; i<records.length; i++)
                  {
                    if(!Flags.isHidden( rec, records[i]))
                    {
                      out.w("<tr>");
                        out.w("<td nowrap width='1%' class='" + rowCellClass + "'>");
                          out.w("<b>");
                            safe(out, records[i].getDefaultDisplayName(op));
                          out.w("</b>");
                        out.w("</td>");
                        // The alarm data facets are shown as a nested table sorted by key,
                        // ignoring case.
                        if (records[i].equals(BAlarmRecord.alarmData))
                        {
                          BFacets data = rec.getAlarmData();
                          String[] slotNames = data.list();

                          SortUtil.sort(slotNames, slotNames, new Comparator()
                            { public final int compare(Object a, Object b) { return ((String)a).compareToIgnoreCase((String)b); } } );
                          out.w("<td class='" + rowCellClass + "'>");
                            out.w("<table cellpadding='3' cellspacing='0'>");
                              for (int k = 0; k<slotNames.length; k++)
                              {
                                // Notes and instructions are escaped line by line and the newlines
                                // are then turned into <br/>, so the text keeps its line breaks
                                // when written unescaped.
                                if ( slotNames[k].equals("notes") || slotNames[k].equals("instructions"))
                                {
                                  String line= SlotPath.unescape(data.get(slotNames[k]).toString(op));
                                  String[] temp = TextUtil.split( line, '\n');
                                  for (int j = 0; j<temp.length; j++)
                                    {
                                      temp[j] = XWriter.safeToString(temp[j], true);
                                    }
                                  line = TextUtil.join(temp, '\n');
                                  temp = null;
                                  line = TextUtil.replace(line,"\n", "<br/>");

                                  out.w("<tr>");
                                  out.w("<td nowrap><b>");
                                    safe(out, slotNames[k]);
                                  out.w("</b></td>");
                                  out.w("<td>");
                                    out.w(line);
                                  out.w("</td>");
                                  out.w("</tr>");
                                }
                                else if (records[i].getName().equals("alarmClass"))
                                {
                                    String rawAlarmClassName = rec.get(records[i]).toString(op);
                                    String alarmClassName = getAlarmService().getAlarmClassDisplayName(BString.make(rawAlarmClassName), op).toString();
                                    out.w("<td class='" + rowCellClass + "'>");
                                    safe(out, alarmClassName);
                                    out.w("</td>");
                                }
                                else
                                {
                                    out.w("<tr>");
                                    out.w("<td nowrap>");

                                    out.w("<b>");
                                      out.w(slotNames[k]);
                                      out.w("</b>");

                                      out.w("</td>");
                                      out.w("<td>");
                                          // Other facet values are unescaped and formatted with
                                          // BFormat against the record before being escaped into
                                          // the cell.
                                          safe(out, BFormat.format(SlotPath.unescape(data.get(slotNames[k]).toString(op)), rec, null));
                                        out.w("</td>");
                                  out.w("</tr>");
                                }
                              }
                            out.w("</table>");
                          out.w("</div>");
                        out.w("</td>");
                      }
                      else if (records[i].getType().equals(BAbsTime.TYPE))
                      {
                      out.w("<td class='" + rowCellClass + "'>");
                                safe(out, SlotPath.unescape(rec.get(records[i]).toString(BFacets.make(op.getFacets(), HX_TIMESTAMP_FACETS))));
                        out.w("</td>");
                      }
                      else
                      {
                        out.w("<td class='" + rowCellClass + "'>");
                            safe(out, SlotPath.unescape(rec.get(records[i]).toString(op)));
                        out.w("</td>");
                      }
                      out.w("</tr>");
                    }
                  }
                out.w("</table>");
              out.w("</div>");
            }
        }
    }
  }
  
  
  /**
   * Shows the existing notes of the selection read-only, above an empty textarea named with the
   * scoped "notes" key that AddNotes.handle reads on submit.
   */
  public class AlarmNotesDialog extends Dialog
  	{
      public AlarmNotesDialog(Command submit) { super("Alarm Notes", submit); }

      @Override
      public Command[] getCommands() { return new Command[] { new Dialog.Submit(this), new Dialog.Cancel(this) }; }

      @Override
      public void writeContent(HxOp op) throws Exception
      {
    	String content = getAlarmNotes(op);
    	HtmlWriter out = op.getHtmlWriter();
        out.w("<div style='display:block;' >");
        {
          out.w("<textarea rows='4' cols='40' readonly='yes' wrap='hard'>");
            out.safe(content);
          out.w("</textarea><br />");
        }
        out.w("</div>");
        //write directly
          out.w("<textarea rows='4' cols='40' name='").w(op.scope("notes")).w("' >");
          out.w("</textarea>");
      }
    
        private final String getAlarmNotes(HxOp op) throws Exception
        {
          String[] sel = getSelection(op);
          String sb = "";
          // In the recurring view each selection is an alarm uuid. Otherwise the notes are looked
          // up by the source ord held in the checkbox value. The results are concatenated in
          // selection order.
          if (op.getPostBody() != null && op.getFormValue("recurringAlarms")!=null)
          {
            for (int i=0; i<sel.length; ++i)
            {
              sb = sb + getAlarmNotesByUUID(op, sel[i]);
            }
          }
          else
          {
            for (int i=0; i<sel.length; ++i)
            {
              String source = op.getFormValue("_"+sel[i]);
              sb = sb + getAlarmNotesBySource(op, source);
            }
          }
          return sb;
        }

        private final String getAlarmNotesBySource(HxOp op, String input)
        {
          if (input == null) return "";

          BOrd bord = BOrd.make("alarm:|bql:select * from openAlarms where source = OrdList '"+queryLiteral(input)+'\'');
          Cursor c = ((BICollection)bord.resolve(op.get()).get()).cursor();
          Array recordArr = new Array(BAlarmRecord.class);

          while (c.next())
          {
            BAlarmRecord rec = (BAlarmRecord)c.get();
            recordArr.add(rec.newCopy());
          }

          StringBuffer temp = new StringBuffer();
          // When the source has more than one open alarm, a lexicon header line comes first, and
          // each alarm's notes follow with no separator between them.
          if( recordArr.size() > 1)
            temp.append(lexicon.getText("hx.notes.multiple")+'\n');
          for (int i = 0; i < recordArr.size(); ++i)
          {
            BAlarmRecord rec = (BAlarmRecord)recordArr.get(i);
            BObject note = rec.getAlarmData().get("notes");
            if (note != null)
              temp.append(note.toString());
          }
          return temp.toString();
        }

        /**
         * Same as getAlarmNotesBySource but matching a single uuid. The multiple-alarms header
         * appears only if more than one record matches.
         */
        private final String getAlarmNotesByUUID(HxOp op, String input)
        {
          if (input == null) return "";

          StringBuffer temp = new StringBuffer();

          BOrd bord = BOrd.make("alarm:|bql:select * from openAlarms where uuid = Uuid '"+queryLiteral(input)+'\'');
          Cursor c = ((BICollection)bord.resolve(op.get()).get()).cursor();
          Array recordArr = new Array(BAlarmRecord.class);

          while (c.next())
          {
            BAlarmRecord rec = (BAlarmRecord)c.get();
            recordArr.add(rec.newCopy());
          }
          if( recordArr.size() > 1)
            temp.append(lexicon.getText("hx.notes.multiple")+'\n');
          for (int i = 0; i < recordArr.size(); ++i)
          {
            BAlarmRecord rec = (BAlarmRecord)recordArr.get(i);
            BObject note = rec.getAlarmData().get("notes");
            if (note != null)
              temp.append(note.toString());
          }

          return temp.toString();
        }
  }
  
  /**
   * Writes a script statement that replaces the records area with the output of showAll, using the
   * HxOp it was given.
   */
  protected class LoadThread extends Thread
  {
    public HxOp op;

    public LoadThread(HxOp op)
    {
      this.op = op;
    }

    @Override
    public void run()
    {
      try
      {
        HtmlWriter out = op.getHtmlWriter();

        out.w("document.getElementById('" + op.scope("tableRecords") + "').innerHTML='");
           {
            out.w("<table width=\"100%\" cellspacing=\"0\" class=\"table\" id=\"" + op.scope("records") + "\">");
            showAll(op);
          }
        out.w("\";");
      }
      catch(Exception e) {e.printStackTrace();}
    }
  }

  /**
   * Type registered with the framework for this view class.
   */
  public static final Type TYPE              = Sys.loadType(BHxAlarmConsole.class);

  /**
   * Supplies the localized labels and icon ords used by the title and the commands.
   */
  public static final Lexicon  lexicon            = Lexicon.make(BHxAlarmConsole.class);


  /**
   * Facets used to format every timestamp shown by the console.
   */
  public static final BFacets    HX_TIMESTAMP_FACETS          = BFacets.make("showSeconds", BBoolean.TRUE, "showMilliseconds", BBoolean.FALSE);

  /**
   * Filled lazily by getAlarmService.
   */
  BAlarmService alarmService;

  /**
   * CSS class names set by initFields.
   */
  public String sheetClass;
  public String headClass;
  public String rowClass;

  /**
   * Assigned and registered in the constructor; getCommands hands these same instances out.
   */
  public AlarmCommand acknowledge;
  public AlarmCommand forceClear;
  public AlarmCommand showRecurring;
  public AlarmCommand showAll;
  public AlarmCommand showDetails;
  public AlarmCommand addNotes;
  public Command sort;

  static
  {
    // Status icons chosen in writeAlarmRow, sort arrows for column headers, the title arrow, and
    // link and blank images for the hyperlink cell.
    yellowAlarmImg = BImage.make("module://icons/x16/alarm.png");
    redAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmRed.png");
    greenAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmGreen.png");
    orangeAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmOrange.png");
    sortAsc = BImage.make(BIcon.std("moveUp.png"));
    sortDesc = BImage.make(BIcon.std("moveDown.png"));
    arrow = BImage.make("module://icons/x16/doubleArrowRight.png");
    linkImg = BImage.make(BIcon.std("link.png"));
    blankImg = BImage.make(BIcon.std("blank.png"));
  }
  private static BImage yellowAlarmImg;
  private static BImage redAlarmImg;
  private static BImage greenAlarmImg;
  private static BImage orangeAlarmImg;
  private static BImage sortAsc;
  private static BImage sortDesc;
  private static BImage arrow;
  private static BImage linkImg;
  private static BImage blankImg;

  /**
   * Summary of one source: the newest record seen, and how many of its records are acked, unacked
   * or ack-pending.
   */
  protected class SourceAlarm
  {
    public BAlarmRecord alarm = null;
    public int ackedCount = 0;
    public int unackedCount = 0;
    public int pendingCount = 0;

    /**
     * For the ackState key it returns a count string such as "2/1/0" (acked/unacked/pending),
     * which sorts as text. Other keys read the newest record.
     */
    public Object get(String key)
    {
      if (key.equals(BAlarmRecord.ackState.getName()))
      {
        return (ackedCount + "/" + unackedCount + "/" + pendingCount);
      }
      return alarm.get(key);
    }

    public void update(BAlarmRecord newAlarm)
    {
      // The newest record replaces the kept one only when strictly later, so on equal timestamps
      // the first one seen stays.
      if (alarm.getTimestamp().isBefore(newAlarm.getTimestamp()))
      {
        alarm = newAlarm;
      }

      // Each record adds to exactly one count. Acknowledged is tested first, pending second, and
      // everything else counts as unacked.
      if (newAlarm.isAcknowledged())
      {
        ackedCount++;
      }
      else if (newAlarm.isAckPending())
      {
        pendingCount++;
      }
      else
      {
        unackedCount++;
      }
    }

    /**
     * Starts from a placeholder record whose timestamp is NULL, so the first real record passed to
     * update replaces it.
     */
    public SourceAlarm()
    {
      alarm = new BAlarmRecord();
      alarm.setTimestamp(BAbsTime.NULL);
    }
  }

  public class Acknowledge
    extends AlarmCommand
  {
    @Override
    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.acknowledge.label");
    }
    @Override
    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.acknowledge.icon")));
    }
    @Override
    public void handle(HxOp op)
      throws Exception
    {
      // In the recurring view the selections are uuids; otherwise each selection's checkbox value
      // is the source ord, and all of that source's open alarms are acked. No notes are added.
      if( op.getPostBody() != null && op.getFormValue("recurringAlarms") != null )
      {
        String[] sel = getSelection(op);
        for (int i = 0; i < sel.length; ++i)
        {
          ackAlarmByUuid(sel[i], null, op);
        }
      }
      else
      {
        String[] sel = getSelection(op);
        for (int i = 0; i < sel.length; ++i)
        {
          ackAlarmBySource(op.getFormValue("_"+sel[i]), null, op);
        }
      }
      HtmlWriter out = op.getHtmlWriter();
      out.w("document.getElementById('").w(op.scope("tableRecords")).w("').innerHTML='");
      out.w("<table width=\"100%\" cellspacing=\"0\" class=\"table\" id=\"").w(op.scope("records")).w("\">");
      // The hidden recurringAlarms field decides which view is rendered again after acking.
      if( op.getFormValue("recurringAlarms") == null )
        showAll(op);
      else
        showRecurringAlarms(op.getFormValue("source"), op);
      out.w("';");
    }

    public Acknowledge(BHxView parent)
    {
      super(parent);
    }
  }

  public class ShowRecurring
    extends AlarmCommand
  {
    @Override
    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.showRecurring.label");
    }
    @Override
    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.showRecurring.icon")));
    }
    @Override
    public void handle(HxOp op)
      throws Exception
    {
      // With nothing selected, it does nothing. Otherwise only the first selected row's source is
      // shown, and the session attributes keep the recurring view for later sort refreshes.
      if (getSelection(op).length==0)
        return;
      op.getRequest().getSession().setAttribute(sessionScope("recurring", op), "true");
      op.getRequest().getSession().setAttribute(sessionScope("source", op), op.getFormValue("_"+getSelection(op)[0]));
      HtmlWriter out = op.getHtmlWriter();
      out.w("document.getElementById('").w(op.scope("tableTitle")).w("').innerHTML='");
      {
        writeTableTitle(true, op);
      }
      out.w("';");
      //Update table records
      out.w("document.getElementById('").w(op.scope("tableRecords")).w("').innerHTML='");
      out.w("<table width=\"100%\" cellspacing=\"0\" class=\"table\" id=\"").w(op.scope("records")).w("\">");
      showRecurringAlarms(op.getFormValue("_"+getSelection(op)[0]), op);
      out.w("';");
      //Update Commands
      out.w("document.getElementById('").w(op.scope("commands")).w("').innerHTML='");
      writeCommands(getCommands(true, op), op);
      out.w("';");
    }

    public ShowRecurring(BHxView parent)
    {
      super(parent);
    }
  }

  public class ShowAll
    extends AlarmCommand
  {
    @Override
    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.showAll.label");
    }
    @Override
    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.showAll.icon")));
    }
    @Override
    public void handle(HxOp op)
      throws Exception
    {
      // Clearing both session attributes makes later sort refreshes return to the grouped view.
      op.getRequest().getSession().setAttribute(sessionScope("recurring",op), null);
      op.getRequest().getSession().setAttribute(sessionScope("source",op), null);
      HtmlWriter out = op.getHtmlWriter();
      out.w("document.getElementById('").w(op.scope("tableTitle")).w("').innerHTML='");
      {
        writeTableTitle(false,op);
      }
      out.w("';");
      //Update table records
      out.w("document.getElementById('").w(op.scope("tableRecords")).w("').innerHTML='");
      out.w("<table width=\"100%\" cellspacing=\"0\" class=\"table\" id=\"").w(op.scope("records")).w("\">");
      showAll(op);
      out.w("';");
      //Update Commands
      out.w("document.getElementById('").w(op.scope("commands")).w("').innerHTML='");
      writeCommands(getCommands(false, op), op);
      out.w("';");
    }

    public ShowAll(BHxView parent)
    {
      super(parent);
    }
  }

  public class ShowDetails
    extends AlarmCommand
  {
    @Override
    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.showDetails.label");
    }
    @Override
    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.showDetails.icon")));
    }

    /**
     * One dialog instance is held per command, and the first invocation opens it.
     */
    DetailsDialog dlg = new DetailsDialog(this);

    @Override
    public void handle(HxOp op)
      throws Exception
    {
      if (getSelection(op).length < 1)
        return;
      // When the dialog is submitted, the handler returns without further work because details are
      // display only.
      if (!dlg.isSubmit(op))
      {
        dlg.open(op);
        return;
      }
    }

    public ShowDetails(BHxView parent)
    {
      super(parent);
    }
  }

  public class ForceClear
    extends AlarmCommand
  {
    @Override
    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.forceClear.label");
    }
    @Override
    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.forceClear.icon")));
    }
    @Override
    public void handle(HxOp op)
      throws Exception
    {
      // Without adminInvoke or adminWrite on the target, the handler writes nothing. Each alarm is
      // also checked for adminWrite on its class inside the clear methods.
      if (op.getPermissionsForTarget().hasAdminInvoke() || op.getPermissionsForTarget().hasAdminWrite())
      {
        if (op.getPostBody() != null  && op.getFormValue("recurringAlarms") != null )
        {
          String[] sel = getSelection(op);
          for (int i = 0; i < sel.length; ++i)
          {
            forceClearByUuid(sel[i], op);
          }
        }
        else
        {
          String[] sel = getSelection(op);
          for (int i = 0; i < sel.length; ++i)
          {
            forceClearBySource(op.getFormValue("_"+sel[i]), op);
          }
        }
        HtmlWriter out = op.getHtmlWriter();
        //Update table records
        out.w("document.getElementById('").w(op.scope("tableRecords")).w("').innerHTML='");
        out.w("<table width=\"100%\" cellspacing=\"0\" class=\"table\" id=\"").w(op.scope("records")).w("\">");
        if( op.getFormValue("recurringAlarms") == null )
          showAll(op);
        else
          showRecurringAlarms(op.getFormValue("source"), op);
        out.w("';");
      }
    }

    public ForceClear(BHxView parent)
    {
      super(parent);
    }
  }

  public class SortCommand
    extends Command
  {
    @Override
    public String getDisplayName(HxOp op)
    {
      return "sortCommand";
    }
    @Override
    public void handle(HxOp op)
      throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      boolean showAll = true;
      // The recurring view is chosen when either the session flag or the posted recurringAlarms
      // field is present. The source then comes from the session, or failing that from the form.
      Object obj = op.getRequest().getSession().getAttribute(sessionScope("recurring", op));
      Object obj2 = op.getRequest().getSession().getAttribute(sessionScope("source", op));
      if (obj != null)
        showAll = false;
      if (op.getFormValue("recurringAlarms") != null)
        showAll = false;
      if (showAll)
      {
        //Update table records
        out.w("document.getElementById('").w(op.scope("tableRecords")).w("').innerHTML='");
        out.w("<table width=\"100%\" cellspacing=\"0\" class=\"table\" id=\"").w(op.scope("records")).w("\">");
        showAll(op);
        out.w("';");
        //Update Commands
        out.w("document.getElementById('").w(op.scope("commands")).w("').innerHTML='");
        // Also rewrites the command bar, which is how the initially empty command area gets its
        // buttons after the page loads.
        writeCommands(getCommands(false, op), op);
        out.w("';");
      }
      else
      {
        //Update table records
        out.w("document.getElementById('").w(op.scope("tableRecords")).w("').innerHTML='");
        out.w("<table width=\"100%\" cellspacing=\"0\" class=\"table\" id=\"").w(op.scope("records")).w("\">");
        String source = "";
        if (obj2 != null)
        {
          source = obj2.toString();
        }
        else
        {
          source = op.getFormValue("source");
        }
        showRecurringAlarms(source, op);
        out.w("';");
        //Update Commands
        out.w("document.getElementById('").w(op.scope("commands")).w("').innerHTML='");
        writeCommands(getCommands(true, op), op);
        out.w("';");
      }
    }

    public SortCommand(BHxView parent)
    {
      super(parent);
    }
  }

  public class AddNotes
    extends AlarmCommand
  {
    @Override
    public String getDisplayName(HxOp op)
    {
      return lexicon.getText("hx.addNotes.label");
    }
    @Override
    public BImage getIcon(HxOp op)
    {
      return BImage.make(BIcon.make(lexicon.getText("hx.notes.icon")));
    }
    Dialog dlg = new AlarmNotesDialog(this);

    @Override
    public void handle(HxOp op)
      throws Exception
    {
      // Without operatorWrite on the target, nothing happens. The first call opens the notes
      // dialog, and the submitted call applies the entered text.
      if (!op.getPermissionsForTarget().hasOperatorWrite())
        return;
      if (!dlg.isSubmit(op))
      {
        dlg.open(op);
        return;
      }
      String note = op.getFormValue("notes");
      String[] sel = getSelection(op);
      if( op.getPostBody() != null && op.getFormValue("recurringAlarms") != null )
      {
        for (int i = 0; i < sel.length; ++i)
        {
          addAlarmNoteByUuid(sel[i], note, op);
        }
      }
      else
      {
        for (int i = 0; i < sel.length; ++i)
        {
          String source = op.getFormValue("_"+sel[i]);
          addAlarmNoteBySource(source, note, op);
        }
      }
      HtmlWriter out = op.getHtmlWriter();
      //Update table records
      out.w("document.getElementById('").w(op.scope("tableRecords")).w("').innerHTML='");
      out.w("<table width=\"100%\" cellspacing=\"0\" class=\"table\" id=\"").w(op.scope("records")).w("\">");
      if( op.getFormValue("recurringAlarms") == null )
        showAll(op);
      else
        showRecurringAlarms(op.getFormValue("source"), op);
      out.w("';");
    }

    public AddNotes(BHxView parent)
    {
      super(parent);
    }
  }

  /**
   * Base for the console's commands. The null icon default makes writeCommands show the name
   * alone.
   */
  public class AlarmCommand
    extends Command
  {
    public BImage getIcon(HxOp op)
    {
      return null;
    }

    public AlarmCommand(BHxView parent)
    {
      super(parent);
    }
  }

}
