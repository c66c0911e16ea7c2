/*
 * Builds JavaScript snippets for Hx commands and sends each one according to the request method.
 * Most static helpers build a script string in the quote style from getInnerQuote or
 * getOuterQuote. If isPost is true they write it straight to the op's HtmlWriter; otherwise they
 * queue it with op.addOnload so it runs after a GET page loads. Subclasses supply getName and
 * getEnablePolicy. getInvokeCode wraps getEnabledInvokeCode in a guard that skips it when the
 * clicked element's class contains -disabled. Labels and icons come from the lex field set by the
 * constructors, keyed by getLexName plus a suffix such as .label or .icon.
 */
package com.tridium.smartTableHx;

import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;

public abstract class SmartCommand extends Command {

  public abstract String getName(HxOp op);

  /**
   * Returns the plain fire code inherited from Command; getInvokeCode wraps this result, so
   * subclasses override this method rather than getInvokeCode to change what a click runs.
   */
  public String getEnabledInvokeCode(HxOp op) {
    return super.getInvokeCode(op);
  }

  public String getInvokeCode(HxOp op) {
    // The guard text ends up inside an attribute, so on a POST the outer quote is written as
    // &quot; and on a GET as a plain double quote.
    String outerQuote = SmartCommand.getOuterQuote(op);
    // For a GET this produces if(this.className == null || this.className.indexOf("-disabled") ==
    // -1){ ...}, so any class name that merely contains -disabled suppresses the call.
    StringBuffer buf = new StringBuffer();
    buf.append("if(this.className == null || this.className.indexOf(");
    buf.append(outerQuote).append("-disabled").append(outerQuote);
    buf.append(") == -1){ ");
    buf.append(getEnabledInvokeCode(op));
    buf.append("}");
    return buf.toString();
  }

  public abstract BCommandEnablePolicy getEnablePolicy();

  /**
   * Null means no client-side override; the string false is returned only when the op cannot write
   * and the subclass has not opted in through readonlyEnablePolicy.
   */
  public String getEnablePolicyInvokeCode(HxOp op) {
    if (op.canWrite() || readonlyEnablePolicy(op))
      return null;
    else
      return "false";
  }

  public void addOnload(HxOp op) {
  }

  /**
   * Subclasses return true to keep the command usable on readonly ops; both
   * getEnablePolicyInvokeCode and startsEnabled consult it.
   */
  public boolean readonlyEnablePolicy(HxOp op) {
    return false;
  }

  public boolean isDefaultAction() {
    return false;
  }

  public boolean isTableCommand(HxOp op) {
    return false;
  }

  public boolean process(HxOp op) throws Exception {
    return false;
  }

  /**
   * True when the x-niagara-hx-path request header begins with this command's scoped name.
   * Precondition: the header is present, since startsWith is called on it directly.
   */
  public boolean matchesScope(HxOp op) throws Exception {
    String pack = op.scope(getName(op));
    return op.getRequest().getHeader("x-niagara-hx-path").startsWith(pack);
  }

  /**
   * Same test as matchesScope, and it also prints the header, the scoped name and the result to
   * standard output.
   */
  public boolean matchesScopeDebug(HxOp op) throws Exception {
    String pack = op.scope(getName(op));
    String name = op.getRequest().getHeader("x-niagara-hx-path");
    System.out.println("");
    System.out.println(name);
    System.out.println("startsWith?");
    System.out.println(pack);
    System.out.println(name.startsWith(pack));
    return name.startsWith(pack);
  }

  public void update(HxOp op) throws Exception {
  }

  /**
   * Targets the element scoped by getLexName, which defaults to getName.
   */
  public void updateImage(BImage image, HxOp op) throws Exception {
    updateFirstImage(image, op.scope(getLexName(op)), op);
  }

  /**
   * Replaces the src of the first IMG under the scoped element. On IE6 the change goes through
   * smartTable.changeImage instead, unless hx.disablePngFixing is set.
   */
  public static void updateFirstImage(BImage image, String scope, HxOp op) throws Exception {
    HtmlWriter out = op.getHtmlWriter();
    if (HxUtil.isUserAgentIE6(op) && !SmartCommand.disablePngFixing) {
      out.w("smartTable.changeImage('").w(scope).w("','").w(image.getOrdList()).w("');");
    } else {
      out.w("$$('").w(scope).w("').getElementsByTagName('IMG')[0].src='ord?");
      out.w(image.getOrdList()).w("';");
    }
  }

  /**
   * Same branching as updateFirstImage, but the ord list gets a view query holding the current
   * time appended.
   */
  public static void updateFirstImageNoCache(BImage image, String scope, HxOp op) throws Exception {
    HtmlWriter out = op.getHtmlWriter();
    // timestamp suffix keeps the browser from reusing a cached image
    String cache = new StringBuffer("|view:?test=").append(BAbsTime.now()).toString();
    if (HxUtil.isUserAgentIE6(op) && !SmartCommand.disablePngFixing) {
      out.w("smartTable.changeImage('").w(scope).w("','").w(image.getOrdList()).w(cache).w("');");
    } else {
      out.w("$$('").w(scope).w("').getElementsByTagName('IMG')[0].src='ord?");
      out.w(image.getOrdList()).w(cache).w("';");
    }
  }

  /**
   * Read once, when the class loads, from the hx.disablePngFixing system property; any value other
   * than true, ignoring case, leaves it false.
   */
  static boolean disablePngFixing = false;
  static {
    try {
      SmartCommand.disablePngFixing = (new Boolean(System.getProperty("hx.disablePngFixing", "false"))).booleanValue();
    } catch (Exception e) {
    }
  }

  /**
   * Sets both the text node after the first child's first child and the first child's title to the
   * display name; the space after the opening quote becomes part of both values. The assignments
   * are written straight to the HtmlWriter between the tryException and catchException calls.
   */
  public void updateText(HxOp op) throws Exception {
    HtmlWriter out = op.getHtmlWriter();
    tryException(op);
    out.w("$$('").w(op.scope(getLexName(op))).w("').firstChild.firstChild.nextSibling.");
    out.w("nodeValue=\" ").safe(getDisplayName(op)).w("\";");
    out.w("$$('").w(op.scope(getLexName(op))).w("').firstChild.title=\" ");
    out.safe(getDisplayName(op)).w("\";");
    catchException(op);
  }

  /**
   * lex.get may return null for a missing <lexName>.icon key, and in that case no image is made
   * and the icon is null.
   */
  public BImage getIcon(HxOp op) {
    String iconOrd = lex.get(getLexName(op) + ".icon");
    if (iconOrd == null)
      return null;
    return BImage.make(iconOrd);
  }

  public String getDisplayName(HxOp op) {
    return lex.getText(getLexName(op) + ".label");
  }

  public String getLexName(HxOp op) {
    return getName(op);
  }

  public boolean isVisible(HxOp op) {
    return true;
  }

  /**
   * Initial enabled state, true under the same condition for which getEnablePolicyInvokeCode
   * returns null.
   */
  public boolean startsEnabled(HxOp op) {
    return op.canWrite() || readonlyEnablePolicy(op);
  }

  /**
   * Any method other than GET, compared case-insensitively, counts as a post.
   */
  public static boolean isPost(HxOp op) {
    return !op.getRequest().getMethod().toLowerCase().equals("get");
  }

  public static String getOuterQuote(HxOp op) {
    // POST replies are written into attribute-bound script, so the two quote styles swap: outer is
    // &quot; and inner is ', while for GET outer is " and inner is &quot;.
    return isPost(op) ? "&quot;" : "\"";
  }

  public static String getInnerQuote(HxOp op) {
    return isPost(op) ? "'" : "&quot;";
  }

  /**
   * value must be non-null; its text passes through HxTabUtil.safe before it is placed between
   * inner quotes.
   */
  public static void setInnerHtml(String scope, Object value, HxOp op) throws Exception {
    String innerQuote = getInnerQuote(op);
    String msg = new StringBuffer("$$(").append(innerQuote).append(scope)
      .append(innerQuote).append(").innerHTML=").append(innerQuote)
      .append(HxTabUtil.safe(value.toString())).append(innerQuote).append(';').toString();
    if (isPost(op))
      op.getHtmlWriter().w(msg);
    else
      op.addOnload(msg);
  }

  /**
   * Static form of the invoke code, using the caller's quote style; for example, path p and id 3
   * with ' give hx.fireEvent('p','3');.
   */
  public static String getInvokeCode(Command command, String innerQuote, HxOp op) throws Exception {
    return new StringBuffer("hx.fireEvent(")
      .append(innerQuote).append(op.getPath()).append(innerQuote)
      .append(',').append(innerQuote).append(command.getId()).append(innerQuote)
      .append(");").toString();
  }

  /**
   * The URL is inserted between inner quotes exactly as given.
   */
  public static void redirect(String redirectUrl, HxOp op) throws Exception {
    String innerQuote = getInnerQuote(op);
    String msg = new StringBuffer("window.location=").append(innerQuote).append(redirectUrl)
      .append(innerQuote).append(';').toString();
    if (isPost(op))
      op.getHtmlWriter().w(msg);
    else
      op.addOnload(msg);
  }

  /**
   * Re-emits a submitted value through BHxSmartTableView.writeFormValue; nothing is written when
   * the request has no value under pack.
   */
  public static void persistFormValue(String pack, HxOp op) throws Exception {
    if (op.getFormValue(pack) != null)
      BHxSmartTableView.writeFormValue(pack, op.getFormValue(pack), op);
  }

  public static void setFormValue(String pack, Object value, HxOp op) throws Exception {
    setFormValue(pack, value, true, op);
  }

  /**
   * On a GET from IE, the value is also written as an unscoped form value before the onload call
   * is queued.
   */
  public static void setFormValue(String pack, Object value, boolean quoteValue, HxOp op) throws Exception {
    String msg = getInvokeCodeForSetFormValue(pack, value, getInnerQuote(op), quoteValue, op);
    if (isPost(op))
      op.getHtmlWriter().w(msg);
    else {
      if (op.getUserAgent().isIE())
        BHxSmartTableView.writeUnscopedFormValue(pack, value.toString(), op);
      op.addOnload(msg);
    }
  }

  /**
   * Same flow as the four-argument overload, but withTable selects smartTable.setFormValue instead
   * of hx.setFormValue.
   */
  public static void setFormValue(String pack, Object value, boolean quoteValue, boolean withTable, HxOp op) throws Exception {
    String msg = getInvokeCodeForSetFormValue(pack, value, getInnerQuote(op), quoteValue, withTable, op);
    if (isPost(op))
      op.getHtmlWriter().w(msg);
    else {
      if (op.getUserAgent().isIE())
        BHxSmartTableView.writeUnscopedFormValue(pack, value.toString(), op);
      op.addOnload(msg);
    }
  }

  public static String getInvokeCodeForSetFormValue(String pack, Object value, String innerQuote, boolean quoteValue, HxOp op) throws Exception {
    return getInvokeCodeForSetFormValue(pack, value, innerQuote, quoteValue, false, op);
  }

  /**
   * value + "" turns a null value into the text null rather than throwing. When quoteValue is
   * false the raw text is emitted unquoted, so numbers or expressions pass through.
   */
  public static String getInvokeCodeForSetFormValue(String pack, Object value, String innerQuote, boolean quoteValue, boolean withTable, HxOp op) throws Exception {
    String valStr = value + "";
    if (quoteValue) {
      // Escapes backslashes and inner quotes in the value so they do not end the JS string early.
      // For example, with ' as the quote, it's becomes it\'s.
      valStr = TextUtil.replace(valStr, "\\", "\\\\");
      if (valStr.indexOf(innerQuote) > -1) {
        String quote = new StringBuffer().append('\\').append(innerQuote).toString();
        valStr = TextUtil.replace(valStr, innerQuote, quote);
      }
      valStr = new StringBuffer().append(innerQuote).append(valStr).append(innerQuote).toString();
    }
    if (withTable) {
      return new StringBuffer("smartTable.setFormValue(").append(innerQuote).append(pack)
        .append(innerQuote).append(',').append(valStr).append(");").toString();
    } else {
      return new StringBuffer("hx.setFormValue(").append(innerQuote).append(pack)
        .append(innerQuote).append(',').append(valStr).append(");").toString();
    }
  }

  /**
   * Always queues through addOnload, even on a POST, and always quotes the value.
   */
  public static void setFormValueOnLoad(String pack, Object value, HxOp op) throws Exception {
    op.addOnload(getInvokeCodeForSetFormValue(pack, value, getInnerQuote(op), true, op));
  }

  /**
   * Always queued through addOnload whatever the request method.
   */
  public static void addFormElementToPoll(String pack, HxOp op) throws Exception {
    String innerQuote = getInnerQuote(op);
    op.addOnload(new StringBuffer("hx.addFormElementToPoll(")
                 .append(innerQuote).append(pack).append(innerQuote)
                 .append(");").toString());
  }

  public static void forceUpdate(HxOp op) throws Exception {
    String msg = "hx.poll();";
    if (isPost(op))
      op.getHtmlWriter().w(msg);
    else
      op.addOnload(msg);
  }

  /**
   * For example, a two-second delay on a POST gives setTimeout('hx.poll();', 2000);.
   */
  public static void forceUpdate(BRelTime delay, HxOp op) throws Exception {
    String innerQuote = getInnerQuote(op);
    String msg = new StringBuffer("setTimeout(").append(innerQuote)
      .append("hx.poll();").append(innerQuote)
      .append(", ").append(delay.getMillis()).append(");").toString();
    if (isPost(op))
      op.getHtmlWriter().w(msg);
    else
      op.addOnload(msg);
  }

  public static void hide(String pack, HxOp op) throws Exception {
    String code = getHideCode(pack, getInnerQuote(op), op);
    if (isPost(op))
      op.getHtmlWriter().w(code);
    else
      op.addOnload(code);
  }

  public static String getHideCode(String pack, String innerQuote, HxOp op) {
    return new StringBuffer("$$(").append(innerQuote).append(pack)
      .append(innerQuote).append(").style.display=").append(innerQuote).append("none")
      .append(innerQuote).append(';').toString();
  }

  public static void show(String pack, HxOp op) throws Exception {
    String code = getShowCode(pack, getInnerQuote(op), op);
    if (isPost(op))
      op.getHtmlWriter().w(code);
    else
      op.addOnload(code);
  }

  /**
   * Clears display by assigning an empty quoted string, for example $$('x').style.display=''; on a
   * POST.
   */
  public static String getShowCode(String pack, String innerQuote, HxOp op) {
    return new StringBuffer("$$(").append(innerQuote).append(pack)
      .append(innerQuote).append(").style.display=").append(innerQuote).append(innerQuote)
      .append(';').toString();
  }

  /**
   * Only ever tightens: otherOp becomes readonly when op cannot write and is never made writable
   * here.
   */
  public static void matchReadonly(HxOp otherOp, HxOp op) {
    if (!op.canWrite())
      otherOp.setReadonly(true);
  }

  /**
   * Emits the opening half of a try block; each call must be paired with a later catchException on
   * the same op so the generated script stays balanced.
   */
  public static void tryException(HxOp op) throws Exception {
    String innerQuote = SmartCommand.getInnerQuote(op);
    String msg = "try{";
    if (isPost(op))
      op.getHtmlWriter().w(msg);
    else
      op.addOnload(msg);
  }

  /**
   * Closes the block opened by tryException, and any error thrown inside it is discarded.
   */
  public static void catchException(HxOp op) throws Exception {
    String innerQuote = SmartCommand.getInnerQuote(op);
    String msg = "}catch(err){}";
    if (isPost(op))
      op.getHtmlWriter().w(msg);
    else
      op.addOnload(msg);
  }

  /**
   * Always writes to the HtmlWriter, whatever the request method.
   */
  public static void resizeCurrentDialog(HxOp op) throws Exception {
    HtmlWriter out = op.getHtmlWriter();
    out.w("hx.resizeCurrentDialog();");
  }

  public static void disable(String pack, HxOp op) throws Exception {
    disable(pack, true, op);
  }

  public static void disable(String pack, boolean disable, HxOp op) throws Exception {
    String code = disableInvokeCode(pack, getInnerQuote(op), disable, op);
    if (isPost(op))
      op.getHtmlWriter().w(code);
    else
      op.addOnload(code);
  }

  /**
   * Enabling removes the disabled attribute rather than assigning false to it.
   */
  public static String disableInvokeCode(String pack, String innerQuote,
    boolean disable, HxOp op) {
    if (disable)
      return new StringBuffer("$$(").append(innerQuote).append(pack)
        .append(innerQuote).append(").disabled=true;").toString();
    else
      return new StringBuffer("$$(").append(innerQuote).append(pack)
        .append(innerQuote).append(").removeAttribute(").append(innerQuote)
        .append("disabled").append(innerQuote).append(");").toString();
  }

  public static void exception(String pack, String message, HxOp op) throws Exception {
    String innerQuote = getInnerQuote(op);

    // message is passed through HxUtil.encodeText before it is quoted into the
    // smartTable.exception call.
    String encoded= HxUtil.encodeText(message);

    String code = new StringBuffer("smartTable.exception(").append(innerQuote).append(pack)
      .append(innerQuote).append(',').append(innerQuote).append(encoded)
      .append(innerQuote).append(");").toString();
    if (isPost(op))
      op.getHtmlWriter().w(code);
    else
      op.addOnload(code);
  }

  public static void clearException(String pack, HxOp op) throws Exception {
    String innerQuote = getInnerQuote(op);
    String code = new StringBuffer("smartTable.clearException(").append(innerQuote)
        .append(pack).append(innerQuote).append(");").toString();
    if (isPost(op))
      op.getHtmlWriter().w(code);
    else
      op.addOnload(code);
  }

  /**
   * Only a POST carries the selection; on a GET this returns null.
   */
  public static String getSelectionListForm(HxOp op) {
    if (isPost(op))
      return op.getFormValue("selectionList");
    else
      return null;
  }

  /**
   * Splits on |, so a|b gives two entries; a missing list gives an empty array, never null.
   */
  public static String[] getSelectionList(HxOp op) {
    String listStr = getSelectionListForm(op);
    if (listStr == null)
      return new String[0];
    return TextUtil.split(listStr, '|');
  }

  /**
   * Builds ord|path|pack from the session-relative ord with any |view: part cut off; for example,
   * ord station:|slot:/a|view:x, path p and pack q give station:|slot:/a|p|q.
   */
  public static String scopeWithOrd(String pack, HxOp op) {
    String ord = op.getOrd().relativizeToSession().toString();
    int i = ord.indexOf("|view:");
    if (i > -1)
      ord = ord.substring(0,i);
    return new StringBuffer().append(ord).append('|').append(op.getPath())
      .append('|').append(pack).toString();
  }

  /**
   * Same as scopeWithOrd, but the HTTP session id goes between path and pack, so the key differs
   * per session.
   */
  public static String universalScope(String pack, HxOp op) {
    String ORD = op.getOrd().relativizeToSession().toString();
    int i = ORD.indexOf("|view:");
    if (i > -1)
      ORD = ORD.substring(0,i);
    return new StringBuffer().append(ORD).append('|').append(op.getPath())
      .append('|').append(op.getRequest().getSession().getId())
      .append('|').append(pack).toString();
  }

  /**
   * Writes a one-cell table whose cell runs onclick from a single-quoted attribute; onclick is
   * inserted unescaped, while text is escaped by out.safe.
   */
  public static void writeCommand(String text, BImage icon, String onclick, HxOp op) throws Exception {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<table class='smartTableButtonNormal'> ");
    out.w("<tr ");
    out.attr("class", "smartTableButtonBorders");
    out.w(">");
    out.w("<td class='smartTableButton'");
    out.w(" onclick='").w(onclick).w("'>");
    if (icon != null) {
      HxUtil.makeImage(icon, op);
      out.w(" ");
    }
    out.safe(text);
    out.w("</td> ");
    out.w("</tr> ");
    out.w("</table> ");
  }

	/**
	 * Lexicon.make(getClass()) resolves from the runtime subclass, not from SmartCommand.
	 */
	public SmartCommand(BHxView view) {
		super(view);
		lex = Lexicon.make(getClass());
	}

	public SmartCommand(BHxView view, Lexicon lex) {
		super(view);
		this.lex = lex;
  }

	/**
	 * Source of the .label and .icon keys read by getDisplayName and getIcon; set by either
	 * constructor.
	 */
	protected Lexicon lex;
  /**
   * Bound to SmartCommand's own class and shared by all instances, unlike lex.
   */
  protected static final Lexicon smartTableHxLex = Lexicon.make(SmartCommand.class);
}
