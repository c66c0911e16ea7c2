/*
 * Builds the HTML and JavaScript fragments that smart-table tab views write through an HxOp: page
 * and header titles, command buttons, tab strips with their panes, simple label/value table rows,
 * and text escaping. Most methods write straight to op.getHtmlWriter(), and scripts needed after
 * page load are queued with op.addOnload. The tab helpers must be called in order: startTabs opens
 * a table and a header row, each pane is wrapped by startTab and endTab, and endTabs writes the
 * closing table tag. The remaining helpers resolve components, lexicon text and display strings
 * such as elapsed durations.
 */
package com.tridium.smartTableHx.tab;

import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.IFinishable;
import com.tridium.smartTableHx.SaveCommand;
import com.tridium.smartTableHx.SmartCommand;

import java.text.MessageFormat;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.ViewQuery;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ByteArrayUtil;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XWriter;

public abstract class HxTabUtil
{

  public static void setTitle(String title, String subTitle, HxOp op)
  {
    setTitle(title, subTitle, true, op);
  }

  /**
   * Queues an onload script that sets document.title to the title, plus ": " and the subtitle when
   * one is given. Double quotes become apostrophes before escaping, because the string literal is
   * delimited by &quot; entities. The multipleOnLoads flag is not read.
   */
  public static void setTitle(String title, String subTitle, boolean multipleOnLoads, HxOp op)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("document.title = &quot;");
    sb.append(safe(TextUtil.replace(title, "\"", "'")));
    if (subTitle != null && subTitle.length() > 0)
    {
      subTitle = TextUtil.replace(subTitle, "\"", "'");
      sb.append(": ").append(safe(subTitle));
    }
    sb.append("&quot;;");

    op.addOnload(sb.toString());
  }

  /**
   * Intended as the callNow argument of addEvent. The strings below are DOM event names and names
   * of client-side smartTable functions.
   */
  public static boolean CALL_NOW = true;

  public static String  KEY_UP                  = "keyup";
  public static String  KEY_DOWN                = "keydown";
  public static String  CHANGE                  = "change";
  public static String  CLICK                   = "click";
  public static String  DOUBLE_CLICK            = "dblclick";

  public static String  SHOW_ELEM               = "smartTable.showElem";
  public static String  HIDE_ELEM               = "smartTable.hideElem";
  public static String  HIDE_LESS_THAN_ELEM     = "smartTable.hideLessThanElem";
  public static String  HIDE_CHECKED            = "smartTable.hideChecked";
  public static String  DISABLE_CHECKED         = "smartTable.disableChecked";
  public static String  FIRE_EVENT              = "smartTable.fireEvent";
  public static String  FIRE_ROW_EVENT          = "smartTable.fireRowEvent";
  public static String  MATCH_VALUE             = "smartTable.matchValue";
  public static String  MATCH_CHECKED           = "smartTable.matchChecked";
  /**
   * Prefix for handle ords: getComponent(String) appends its argument to it.
   */
  public static final String handlePrefix = "station:|h:";

  /**
   * Writes the visible header span and also sets the browser window title.
   */
  public static void writeTitle(String title, HxOp op)
    throws Exception
  {
    writeHeader(title, op);
    setTitle(title, null, op);
  }


  /**
   * print title
   *
   * @param title
   * @param op
   *
   * @throws Exception
   */
  public static void writeHeader(String title, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<span class='smartTable-header' ");

    scope("title", out, op);
    out.w(">")
       .safe(title);
    out.w("</span>");
  }

  /**
   * Writes a one-row table: the tab title in a label cell, then whatever tab.write() emits into
   * the middle cell, then a filler cell at width 100%. The tab must write to this same writer for
   * its output to land inside the cell.
   */
  public static void writeHeaderTab(Tab tab, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<table ");
    out.attr("class", "setup-tab");
    out.attr("width", "100%");
    out.w(">");

    out.w("<tr ");
    out.w(">")
       .w("<td ").attr("class", "smartTable-setup-label").w(">").safe(tab.title).w("</td>")
       .w("<td>");
    tab.write();
    out.w("</td>")
       .w("<td ").w("class='smartTable-setup-label' style='width: 100%'>&nbsp;</td>")
       .w("</tr>");


    out.w("</table>");
  }

  /**
   * Only the top-level view (empty op path) also sets the browser title through writeTitle; nested
   * views write just the header span.
   */
  public static void writeHeader(String title, SmartCommand[] cmds, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div ")
       .attr("class", "smartTable-setup-panel")
       .w(">");

    if (op.getPath().equals(""))
    {
      writeTitle(title, op);
    }
    else
    {
      writeHeader(title, op);
    }
    writeCommands(cmds, true, op);
    out.w("</div>");
  }

  public static void writeCommand(SmartCommand cmd, HxOp op)
    throws Exception
  {
    writeCommand(cmd, true, op);
  }

  /**
   * The table is written even when cmds is empty; it then has no row. A default-action command
   * that starts enabled also writes a "doubleClick" form value of the form path|commandId.
   */
  public static void writeCommands(SmartCommand[] cmds, boolean showLabel, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<table ")
       .attr("id", op.scope("commands"))
       .attr("name", op.scope("commands"))
       .w(">");
    if (cmds.length > 0)
    {
      out.w("<tr>");
      for (int i = 0; i < cmds.length; i++)
      {
        // SaveCommand buttons are left out when the request is a post.
        if (cmds[i] instanceof SaveCommand && SmartCommand.isPost(op))
        {
          continue;
        }
        if (!cmds[i].isVisible(op))
        {
          continue;
        }

        if (cmds[i].isDefaultAction() && cmds[i].startsEnabled(op))
        {
          BHxSmartTableView.writeFormValue("doubleClick", op.getPath() + '|' + cmds[i].getId(), op);
        }

        out.w("<td>");
        writeCommand(cmds[i], showLabel, op);
        out.w("</td>");
      }
      out.w("</tr>");
    }
    out.w("</table>");
  }

  /**
   * Renders one command as a one-cell table whose cell carries the enable-policy script, the click
   * handler and the icon and/or label.
   */
  public static void writeCommand(SmartCommand cmd, boolean showLabel, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<table ");
    if (cmd.isDefaultAction())
    {
      out.attr("class", "smartTableButtonDefaultCommand");
    }
    else
    {
      out.attr("class", "smartTableButtonNormal");
    }
    out.w("> ");
    out.w("<tr ")
       .attr("class", "smartTableButtonBorders")
       .attr("id", op.scope(cmd.getName(op)))
       .attr("name", op.scope(cmd.getName(op)))
       .w(">");
    {
      out.w("<td class='smartTableButton");
      // The cell gets the "-disabled" class suffix unless the policy is "always" and the command
      // starts enabled.
      if (cmd.getEnablePolicy() != BCommandEnablePolicy.always || !cmd.startsEnabled(op))
      {
        out.w("-disabled");
      }
      out.w("'");

      cmd.addOnload(op);

      // A SaveCommand is addressed by its own HTML element name. Other commands use the scoped tag
      // of their enable policy as id and name.
      if (cmd instanceof SaveCommand)
      {
        SaveCommand sc = (SaveCommand)cmd;
        out.attr(" id", sc.getHtmlElementName(op));
        out.attr(" name", sc.getHtmlElementName(op));
      }
      else
      {
        out.attr(" id", op.scope(cmd.getEnablePolicy().getTag()));
        out.attr(" name", op.scope(cmd.getEnablePolicy().getTag()));
      }

      String displayName = cmd.getDisplayName(op);
      out.attr(" title", displayName);

      String str = cmd.getEnablePolicyInvokeCode(op);
      if (str != null)
      {
        out.w(" enablePolicy='").w(str).w("'");
      }

      // A double click returns the result of smartTable.disableSelection instead of running the
      // command again.
      out.w(" ondblclick='return smartTable.disableSelection(e);'")
         .w(" onclick='").w(cmd.getInvokeCode(op)).w("'>");
      {
        BImage icon = cmd.getIcon(op);
        if (icon != null)
        {
          HxUtil.makeImage(icon, "title='" + safe(displayName) + '\'', op);
        }
        // The label is always written when there is no icon, so the button is never empty.
        if (showLabel || icon == null)
        {
          out.w(" ").safe(displayName);
        }
      }
      out.w("</td> ");
    }
    out.w("</tr> ");
    out.w("</table> ");
  }

  public static void writeImageCommand(SmartCommand cmd, HxOp op)
    throws Exception
  {
    writeImageCommand(cmd, true, op);
  }

  public static void writeImageCommand(SmartCommand cmd, boolean show, HxOp op)
    throws Exception
  {
    cmd.addOnload(op);
    writeImageCommand(cmd, show, null, op);
  }

  /**
   * Writes a command as a clickable span. It is hidden with display:none when show is false, and
   * the optional preScript runs before the command's invoke code in the same onclick.
   */
  public static void writeImageCommand(SmartCommand cmd, boolean show, String preScript, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    cmd.addOnload(op);

    out.w("<span ")
       .attr("style", "cursor:pointer;" + (show ? "" : "display:none;"))
       .attr("id", op.scope(cmd.getName(op)))
       .attr("name", op.scope(cmd.getName(op)));

    String displayName = cmd.getDisplayName(op);
    out.attr(" title", displayName)
       .w(" onclick='");
    if (preScript != null && preScript.length() > 0)
    {
      out.w(preScript).w(";");
    }
    out.w(cmd.getInvokeCode(op)).w("'");

    {
      String str = cmd.getEnablePolicyInvokeCode(op);
      if (str != null)
      {
        out.w(" enablePolicy='").w(str).w("'");
      }
    }

    out.w(">");
    {
      out.w("<span>");
      {
        BImage icon = cmd.getIcon(op);
        // Unlike writeCommand, the label appears only when there is no icon.
        if (icon != null)
        {
          HxUtil.makeImage(icon, "title='" + safe(displayName) + '\'', op);
        }
        else
        {
          out.w(" ").safe(displayName);
        }
      }
      out.w("</span> ");
    }
    out.w("</span>");
  }

  /**
   * Writes the tab header row and returns the index of the selected tab, or -1 when tabs is null
   * or empty. The table is left open for startTab, endTab and endTabs.
   */
  public static int startTabs(Tab[] tabs, HxOp op)
    throws Exception
  {
    if (tabs == null || tabs.length == 0)
    {
      return -1;
    }
    HtmlWriter out = op.getHtmlWriter();


    out.w("<div style='height:10px;'></div>");
    out.w("<table ");
    // On IE the table also collapses borders, and tab cells get no 1px width. The trailing filler
    // cell takes width 100% instead.
    if (op.getUserAgent().isIE())
    {
      out.attr("style", "white-space: nowrap;width:100%;border-spacing:0px;border-collapse:collapse;");
    }
    else
    {
      out.attr("style", "white-space: nowrap;width:100%;border-spacing:0px;");
    }
    out.w(">");


    out.w("<tr>");
    int defaultIndex = BHxTabbedView.getDefaultTabIndex(tabs, op);
    for (int i = 0; i < tabs.length; i++)
    {
      String label = tabs[i].title;
      // The slot-path-escaped title is passed to tab.swapTab and forms the scoped "label" id. Pane
      // rows use the same escaped title in their "selectPane" id.
      String escapedLabel = SlotPath.escape(label);

      boolean selected = false;
      if (i == defaultIndex)
      {
        selected = true;
      }

      out.w("<td ");
      scope("label" + escapedLabel, out, op);
      out.w(" onclick='");
      out.w("tab.swapTab(")
         .w("&quot;")
         .w(escapedLabel)
         .w("&quot;")
         .w(",")
         .w("&quot;")
         .w(op.scope(""))
         .w("&quot;")
         .w(");");

      // A view that needs finishing has its finish code queued for page load when its tab is
      // selected. Otherwise the code is appended to the tab's onclick and runs when the tab is
      // first switched to.
      if (tabs[i].view instanceof IFinishable)
      {
        if (((IFinishable)tabs[i].view).requiresFinishing(tabs[i].op))
        {
          if (selected)
          {
            op.addOnload(((IFinishable)tabs[i].view).getFinishInvokeCode(tabs[i].op));
          }
          else
          {
            out.w(((IFinishable)tabs[i].view).getFinishInvokeCode(tabs[i].op));
          }
        }
      }
      out.w("'");

      if (selected)
      {
        out.attr("class", "tab-highlight");
      }
      else
      {
        out.attr("class", "tab");
      }

      if (!op.getUserAgent().isIE())
      {
        out.attr("style", "width:1px");
      }
      out.w("> ");
      out.safe(label);
      out.w(" </td>");
    }

    out.w("<td ")
       .w("class='tab' style='cursor:default;border-top: 0px;'");
    if (op.getUserAgent().isIE())
    {
      out.attr("style", "width:100%");
    }
    out.w(">&nbsp;</td>");

    out.w("</tr>");

    return defaultIndex;
  }

  /**
   * Opens the row holding one tab pane inside the startTabs table. Rows of non-selected tabs are
   * hidden with display:none. The single cell spans columns + 1 columns; for example, columns = 2
   * gives colspan='3'.
   */
  public static void startTab(Tab tab, boolean visible, int columns, HtmlWriter out, HxOp op)
    throws Exception
  {
    BHxView view = tab.view;
    HxOp cop = tab.op;
    out.w("<tr");
    if (!visible)
    {
      out.attr(" style", "display:none;");
    }
    scope("selectPane" + SlotPath.escape(tab.title), out, op);
    out.w("class='setup-tab'");
    out.w("><td colspan='").w(columns + 1).w("'>");
    out.w("<div style='height:10px;'></div>");
  }

  public static void endTab(HtmlWriter out, HxOp op)
  {
    out.w("</td></tr>");
  }

  public static void endTabs(HtmlWriter out, HxOp op)
  {
    out.w("</table>");
  }

  /**
   * start table
   *
   * @param out
   * @param op
   */
  public static void startTable(HtmlWriter out, HxOp op)
  {
    out.w("<div ");
    out.attr("width", "100%");
    out.attr("class", "setup-tab");
    out.w(">");

    out.w("<table ");
    out.w(">");
  }

  /**
   * end table
   *
   * @param out
   * @param op
   */
  public static void endTable(HtmlWriter out, HxOp op)
  {
    out.w("</table>");
    out.w("</div>");
  }

  /**
   * start row
   *
   * @param out
   * @param op
   */
  public static void startRow(HtmlWriter out, HxOp op)
  {
    out.w("<tr><td>");
  }


  public static void nextColumn(HtmlWriter out, HxOp op)
  {
    out.w("</td><td>");
  }

  /**
   * end row
   *
   * @param out
   * @param op
   */
  public static void endRow(HtmlWriter out, HxOp op)
  {
    out.w("</td></tr>");
  }

  /**
   * start row
   *
   * @param out
   * @param op
   */
  public static void startRow(String label, HtmlWriter out, HxOp op)
  {
    out.w("<tr ");
    scope(label, out, op);
    out.w("><td class='smartTable-setup-label'>");
    out.safe(label);
    out.w("</td>")
       .w("<td>");
  }


  /**
   * Returns null when there is no view query or the parameter is absent.
   */
  public static String getParam(ViewQuery view, String name)
  {
    return view == null ? null : view.getParameter(name, null);
  }

  public static void getSpacerDiv(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<div style='height:10px;'></div>");
  }

  public static void getSpacerRow(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<tr><td>&nbsp;</td></tr>");
  }

  public static void getHyperLinkRow(BComponent priv, HxOp op)
    throws Exception
  {
    getHyperLinkRow(priv, 0, op);
  }

  /**
   * Each indent level adds one &nbsp; before the component's icon. The link target is the
   * component's ord-in-space, and its text is the component's toString.
   */
  public static void getHyperLinkRow(BComponent priv, int indents, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<tr><td ");
    out.w(">");

    for (int i = 0; i < indents; i++)
    {
      out.w("&nbsp;");
    }

    HxUtil.makeImage(BImage.make(priv.getIcon()), op);

    out.w(" <a href='").safe(String.valueOf(priv.getOrdInSpace())).w("'>");
    out.safe(priv.toString())
       .w("</a>");
    out.w("</td></tr>");
  }

  public static void selectMinWidthFix(int len, HtmlWriter out, HxOp op)
  {
    out.attr("style", "width: " + len + "px");
  }

  /**
   * Writes both name and id as op.scope(str) with single quotes and a trailing space. It returns
   * out so the caller can keep chaining.
   */
  public static HtmlWriter scope(String str, HtmlWriter out, HxOp op)
  {
    out.w(" name='")
       .w(op.scope(str))
       .w("'");
    out.w(" id='")
       .w(op.scope(str))
       .w("' ");
    return out;
  }

  /**
   * Null, empty text or the literal text "null" becomes &nbsp;, so table cells never collapse. Any
   * other value is escaped.
   */
  public static String string(Object val)
  {
    if (val == null)
    {
      return "&nbsp;";
    }
    String str = val.toString();

    if ((str == null) || (str.equals("")) || (str.equals("null")))
    {
      return "&nbsp;";
    }

    return XWriter.safeToString(str, true);

  }

  /**
   * Replaces apostrophes with backticks, since attributes in this file are quoted with single
   * quotes.
   */
  public static String safeForFormValue(String str)
  {
    return TextUtil.replace(str, "'", "`");
  }


  public static String safe(String str)
  {
    return XWriter.safeToString(str, true);
  }

  public static String safeWithBreaksForJavascript(String str)
  {
    return safeWithBreaks(TextUtil.replace(str, " ", "&nbsp;"));
  }

  /**
   * Escapes everything, then turns each escaped "<br/>" back into a real tag. Only that exact form
   * survives as markup; "<br>" or "<BR/>" stays escaped.
   */
  public static String safeWithBreaks(String str)
  {
    str = XWriter.safeToString(str, true);
    str = TextUtil.replace(str, "&lt;br/&gt;", "<br/>");
    return str;
  }

  public static void safeString(HtmlWriter out, Object val)
  {
    if (val == null)
    {
      out.w("&nbsp;");
    }
    else
    {
      String str = val.toString();

      if (str == null)
      {
        out.w("&nbsp;");
      }

      // Empty text, a single space or an existing &nbsp; all produce exactly one &nbsp;.
      if (str.equals("") || str.equals(" ") || (str.equals("&nbsp;")))
      {
        out.w("&nbsp;");
        return;
      }

      out.safe(str);
    }
  }

  /**
   * Decodes the text as a blob and returns the hex of its bytes in reverse order. For example,
   * bytes 01 02 03 are rendered as 03 02 01. If decoding fails, the stack trace is printed and the
   * input is returned unchanged.
   */
  public static String blobDisplay(String str)
  {
    try
    {
      BObject value = BBlob.DEFAULT.decodeFromString(str);
      byte[] array = ((BBlob)value).copyBytes();
      byte[] opposite = new byte[array.length];
      for (int i = 0; i < array.length; i++)
      {
        opposite[array.length - 1 - i] = array[i];
      }

      return ByteArrayUtil.toHexString(opposite);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return str;

  }

  /**
   * Removes the activeLevel facet from the status of the newCopy result, keeping the status bits,
   * then formats it with op as the context.
   */
  public static String statusValueDisplay(BStatusValue statVal, HxOp op)
  {
    BStatusValue temp = (BStatusValue)statVal.newCopy();
    BFacets f = BFacets.makeRemove(temp.getStatus().getFacets(), "activeLevel");
    temp.setStatus(BStatus.make(temp.getStatus().getBits(), f));
    return temp.toString(op);
  }

  /**
   * Walks from op through base ord targets until one resolves to a BComponent, such as the
   * component behind a slot or property target.
   */
  public static BComponent getComponent(HxOp op)
  {
    op.get();
    OrdTarget target = op;

    while (!(target.get() instanceof BComponent))
    {
      target.get();
      target = target.getBaseOrdTarget();
    }
    return (BComponent)target.get();
  }

  /**
   * Resolves handlePrefix plus the text as an ord. It returns null for null input, for a
   * non-component result, or when resolution throws.
   */
  public static BComponent getComponent(String slotPath)
  {
    if (slotPath == null)
    {
      return null;
    }

    try
    {
      BOrd ord = BOrd.make(handlePrefix + slotPath);
      BObject obj = ord.get();
      if (!obj.isComponent())
      {
        return null;
      }
      return (BComponent)obj;
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  public static void addEvent(String listener,
                              String elementId,
                              boolean callNow,
                              String eventType,
                              String codeToFire,
                              String dataArray,
                              HxOp op)
  {
    op.addOnload(getAddEventInvokeCode(listener, elementId, callNow, eventType, codeToFire, dataArray, op));
  }

  /**
   * Builds a smartTable.addEvent call. listener, eventType, codeToFire and dataArray are wrapped
   * in the quote character from SmartCommand.getInnerQuote. elementId and callNow are inserted
   * unquoted, so elementId must already be a valid script expression.
   */
  public static String getAddEventInvokeCode(String listener,
                                             String elementId,
                                             boolean callNow,
                                             String eventType,
                                             String codeToFire,
                                             String dataArray,
                                             HxOp op)
  {
    String q = SmartCommand.getInnerQuote(op);

    StringBuffer sb = new StringBuffer();
    sb.append("smartTable.addEvent(");
    sb.append(q).append(listener).append(q);
    sb.append(",");
    sb.append(elementId);
    sb.append(",");
    sb.append(callNow);
    sb.append(",");
    sb.append(q).append(eventType).append(q);
    sb.append(",");
    sb.append(q).append(codeToFire).append(q);
    sb.append(",");
    sb.append(q).append(dataArray).append(q);
    sb.append(");");
    return sb.toString();
  }

  public static final String NONE_TEXT = "noneText";
  public static final String CONFIRM_CLEAR = "confirmClear";
  public static final String SET_MODIFIED = "setModified";
  public static final String SHOW_PREVIEW = "showPreview";
  public static final String FIRE_EVENT_ON_SAVE = "fireEventOnSave";

  /**
   * When the fireEventOnSave facet is set, its text is written to the page as is.
   */
  public static void fireSaveEventInFacets(HxOp op)
    throws Exception
  {
    if (op.getFacets().gets(FIRE_EVENT_ON_SAVE, null) != null)
    {
      op.getHtmlWriter().w(op.getFacets().gets(FIRE_EVENT_ON_SAVE, null));
    }
  }

  /////////////lexicon

  public static final String NONE_TEXT_LEX = Lexicon.make(HxTabUtil.class).get("none");

  /**
   * Looks up the text in this order: lexicon, lexicon2, the registry-backed lookup, defaultStr,
   * and finally lexKey itself. Each lookup is tried only when the previous source is null or lacks
   * the key.
   */
  public static String getDisplayName(String lexKey,
                                      String defaultStr,
                                      Object[] params,
                                      Lexicon lexicon,
                                      Lexicon lexicon2,
                                      HxOp op)
  {
    String str = "";
    if (lexicon != null && lexicon.get(lexKey) != null )
    {
      str = lexicon.getText(lexKey, params);
    }
    else if (lexicon2 != null && lexicon2.get(lexKey) != null )
    {
      str = lexicon2.getText(lexKey, params);
    }
    else if (getLexiconText(lexKey) != null)
    {
      str = getLexiconText(lexKey, params);
    }
    else if (defaultStr != null)
    {
      str = defaultStr;
    }
    else
    {
      str = lexKey;
    }
    return str;
  }

  /**
   * Reads a registry definition named "manageDevices.lexicon." followed by the key, and returns
   * null when it is absent.
   */
  public static String getLexiconText(String key)
  {
    return Sys.getRegistry().getDef("manageDevices.lexicon." + key);
  }

  /**
   * Formats the found pattern with MessageFormat. For example, "{0} devices" with args [3] gives
   * "3 devices". A missing pattern returns the key itself.
   */
  public static String getLexiconText(String key, Object[] args)
  {
    String pattern = getLexiconText(key);
    if (pattern == null)
    {
      return key;
    }
    return MessageFormat.format(pattern, args);
  }

  public static Lexicon getLexicon(Class className)
  {
    return getLexicon(className, null);
  }

  public static Lexicon getLexicon(Class className, Context context)
  {
    return Lexicon.make(Sys.getModuleForClass(className).getModuleName(), context);
  }

  /**
   * An override under "<typeName>.displayName.plural" in the type's module lexicon wins. Otherwise
   * "es" is added after a trailing "s" and "s" in all other cases, so "Bus" gives "Buses" and
   * "Point" gives "Points".
   */
  public static String getPluralDisplayName(Type slotType, Context context)
  {
    Lexicon lexicon = Lexicon.make(Sys.getModuleForClass(slotType.getTypeClass()).getModuleName(), context);

    String displayName = slotType.getDisplayName(context);
    String pluralName;

    if (displayName.endsWith("s"))
    {
      pluralName = displayName + "es";
    }
    else
    {
      pluralName = displayName + 's';
    }

    String slotKey = slotType.getTypeName() + ".displayName.plural";

    String name = lexicon.get(slotKey, pluralName);
    return name;
  }

  public static String getDisplayDuration(BAbsTime time)
  {
    return getDisplayDuration(time.delta(Clock.time()));
  }

  public static String getDisplayDuration(BRelTime diff)
  {
    return getDisplayDuration(diff, true);
  }

  /**
   * Formats a duration in the largest unit plus nonzero smaller units, with " ago" appended when
   * showPast is set. For example, 90,061,000 ms gives "1day 1hour 1min ago" and 5,400,000 ms gives
   * "1hour 30mins ago". Anything under 60,000 ms, negative values included, gives "< 1min".
   */
  public static String getDisplayDuration(BRelTime diff, boolean showPast)
  {
    StringBuffer sb = new StringBuffer();

    long delta = diff.getMillis();
    if (delta < (60 * 1000))  //60 seconds
    {
      sb.append("< 1min");
    }
    else if (delta < (60 * 60 * 1000))  // 1hr
    {
      // In this branch only whole minutes are shown; for example, 150,000 ms gives "2mins".
      int min = (int)(delta / (1000 * 60));
      int rem = (int)(delta % (1000 * 60));
      sb.append(min).append(min == 1 ? "min" : "mins");
    }
      else if (delta < (24 * 60 * 60 * 1000))  // 1day
        {
          int hour = (int)(delta / (1000 * 60 * 60));
          int rem = (int)(delta % (1000 * 60 * 60));

          sb.append(hour).append(hour == 1 ? "hour" : "hours");
          int min = rem / (60 * 1000);
          if (min > 0)
          {
            sb.append(" ").append(min)
              .append(min == 1 ? "min" : "mins");
          }
        }
        else
        {
          int day = (int)(delta / (1000 * 60 * 60 * 24));
          int rem = (int)(delta % (1000 * 60 * 60 * 24));

          sb.append(day).append(day == 1 ? "day" : "days");
          int hour = (rem / (1000 * 60 * 60));
          if (hour > 0)
          {
            sb.append(" ").append(hour).append(hour == 1 ? "hour" : "hours");
          }
          {
            // The whole hours are subtracted so that only the leftover minutes are counted.
            rem -= hour * (1000 * 60 * 60);
            int min = (rem / (1000 * 60));
            if (min > 0)
            {
              sb.append(" ").append(min).append(min == 1 ? "min" : "mins");
            }
          }
        }
        if (showPast)
        {
          sb.append(" ago");
        }

    return sb.toString();

  }

  /**
   * Uses the context's noneText facet if present, otherwise the lexicon "none" text.
   */
  public static String getNoneText(Context context)
  {
    return context.getFacets().gets(HxTabUtil.NONE_TEXT, NONE_TEXT_LEX);
  }
}
