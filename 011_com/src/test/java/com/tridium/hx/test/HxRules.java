package com.tridium.hx.test;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;

import static org.junit.Assert.*;

/**
 * The rules the hx views rest on, run beneath the hx module's class loader (ModuleTestHome.run).
 */
public class HxRules
{
  /** Text, attribute values, script strings and link addresses written into a page. */
  public static void htmlEscaping() throws Exception
  {
    assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;", HxUtil.encodeText("a <b> & \"c\" 'd'"));
    assertEquals("", HxUtil.encodeText(null));

    StringWriter s = new StringWriter();
    HtmlWriter out = new HtmlWriter(s);
    out.w("<input ").attr("value", "x' onclick='alert(1)").w("/>").safe("<script>");
    out.flush();
    assertEquals("<input value='x&#39; onclick=&#39;alert(1)'/>&lt;script&gt;", s.toString());

    assertEquals("it\\'s \\\"q\\\"\\n\\\\ \\u003c/script\\u003e", HxUtil.escapeJsStringLiteral("it's \"q\"\n\\ </script>"));
    assertEquals("/ord?station:%7Cslot:/a%20b%27%3E", HxUtil.encodeURLForHref("/ord?station:%7Cslot:/a b'>"));
    assertEquals("#", HxUtil.encodeURLForHref(" JavaScript:alert(1)"));
  }

  /** A shape filled with an image brush: the image becomes the fill style before the fill. */
  public static void imageBrushFill() throws Exception
  {
    Servlets.Answer a = new Servlets.Answer();
    HxOp op = new HxOp(HxJobs.webOp("station:|slot:/plant", "GET", null, a));
    com.tridium.hx.gx.HxGraphics g = com.tridium.hx.gx.HxGraphics.make(op, "c", 20, 20);
    g.setBrush(javax.baja.gx.BBrush.makeImage(javax.baja.gx.BImage.make("module://icons/x16/folder.png")));
    g.fill(new javax.baja.gx.RectGeom(0, 0, 20, 20));
    g.dispose();
    op.getHtmlWriter().flush();
    String js = a.body();
    int pattern = js.indexOf("g.fillStyle = g.createPattern(imgBrush,'repeat');");
    assertTrue(js, pattern > js.indexOf("imgBrush.src=") && pattern < js.indexOf("g.fillRect(0,0,20,20);"));
  }

  /** Nested ops: each name adds to the path, and scope() puts the path before a form name. */
  public static void opPaths() throws Exception
  {
    HxOp root = new HxOp(HxJobs.webOp("station:|slot:/plant", "GET", null, new Servlets.Answer()));
    assertEquals("", root.getPath());
    assertEquals("value", root.scope("value"));
    HxOp row = root.make("row", new OrdTarget(root, BString.make("r")));
    HxOp col = row.make("col1", new OrdTarget(row, BString.make("c")));
    assertEquals("row.col1", col.getPath());
    assertEquals("row.col1.value", col.scope("value"));
    // a name for a nested op, the same in each request of the page
    assertEquals("hx", root.getUniqueName());
    assertEquals("row_col1", col.getUniqueName());
    assertEquals("row.row_col1", new HxOp(col.getUniqueName(), row, row).getPath());
    HxOp same = col.make(new OrdTarget(col, BString.make("d")));
    assertEquals("row.col1", same.getPath());
    // a nested op's base is the target it was made with, whose base is the parent op
    assertSame(row, col.getBase().getBase());
    // facets are laid over the parent's
    row.mergeFacets(BFacets.make("fieldWidth", 12));
    HxOp f = row.make("x", new OrdTarget(row, BString.make("e"))).mergeFacets(BFacets.make("multiLine", true));
    assertEquals("12", String.valueOf(f.getFacet("fieldWidth")));
    assertEquals("true", String.valueOf(f.getFacet("multiLine")));
    assertNull(root.getFacet("fieldWidth"));
  }

  /** Posted form values come to the op of their scope; missing ones are null. */
  public static void formValues() throws Exception
  {
    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("row.col1.value", "42");
    form.put("row.col2.value", "a&b=c");
    form.put("other", "x");
    HxOp root = new HxOp(HxJobs.webOp("station:|slot:/plant", "POST", form, new Servlets.Answer()));
    HxOp row = root.make("row", root);
    assertEquals("42", row.make("col1", row).getFormValue("value"));
    assertEquals("a&b=c", row.make("col2", row).getFormValue("value"));
    assertNull(row.make("col3", row).getFormValue("value"));
    assertEquals("x", root.getFormValue("other"));
    java.util.List<String> keys = java.util.Arrays.asList(row.getFormKeys());
    assertEquals(java.util.Arrays.asList("col1.value", "col2.value"), keys);
    assertEquals("row.col1.value=42&row.col2.value=a%26b%3Dc&other=x", root.getPostBody());
  }

  /**
   * Events of a view: a post naming a registered event at the view's path is answered with the
   * script its handler writes; one at another path, or of no registered event, with no script; a
   * post naming no event is saved, then sent back to the page. A dialog opens as script that shows its escaped HTML; its
   * Submit fires the handler again, which then tells the post by isSubmit().
   */
  public static void eventsAndDialogs() throws Exception
  {
    final StringBuffer saves = new StringBuffer();
    BHxView view = new BHxView()
    {
      public javax.baja.sys.BObject save(HxOp op) { saves.append("saved;"); return op.get(); }
    };
    final Command rename = new Command(view)
    {
      public void handle(HxOp op) throws Exception
      {
        if (!dialog[0].isSubmit(op)) dialog[0].open(op);
        else op.getHtmlWriter().w("renamed('").w(op.getFormValue("name")).w("');");
      }
    };
    dialog[0] = new Dialog("Rename <plant>", rename)
    {
      protected void writeContent(HxOp op) { op.getHtmlWriter().w("<input name='").w(op.scope("name")).w("'/>"); }
    };
    view.registerEvent(rename);
    String id = rename.getId();
    assertEquals("HxRules-2", id);
    HxOp get = new HxOp(HxJobs.webOp("station:|slot:/plant", "GET", null, new Servlets.Answer()));
    assertEquals("hx.fireEvent(&quot;&quot;,&quot;HxRules-2&quot;);", rename.getInvokeCode(get));

    // the event opens the dialog: script showing its HTML, title escaped, Submit then Cancel
    Servlets.Answer a = post(view, form("hx.event", id, "hx.path", ""));
    assertEquals("text/javascript; charset=UTF-8", a.contentType);
    assertEquals("var body = \"<div class='hx-dialog'><div class='hx-dialog-title'>Rename &lt;plant&gt;</div>"
      + "<div class='hx-dialog-content'><input name='name'/></div><div class='hx-dialog-buttons'>"
      + "<button type='button' onclick='hx.closeDialog(&quot;&quot;,&quot;HxRules-2&quot;,&quot;ok&quot;);'>OK</button>"
      + "<button type='button' onclick='hx.closeDialog(null,null,null);'>Cancel</button></div></div>\";"
      + "hx.showDialog(body);", a.body());

    // its Submit posts the dialog's form to the event again
    a = post(view, form("hx.event", id, "hx.path", "", "hx.dialog", "ok", "name", "plant 2"));
    assertEquals("renamed('plant 2');", a.body());
    assertEquals("", saves.toString());

    // an event of a view at another path, or an id no event has: an empty script, nothing saved;
    // a post naming no event is saved and sent back to the page
    a = post(view, form("hx.event", id, "hx.path", "plant.boiler"));
    assertEquals("text/javascript; charset=UTF-8 ", a.contentType + " " + a.body());
    a = post(view, form("hx.event", "nothing", "hx.path", ""));
    assertEquals("text/javascript; charset=UTF-8 ", a.contentType + " " + a.body());
    assertEquals("", saves.toString());
    a = post(view, form("name", "plant 3"));
    assertEquals("302 saved;", a.status + " " + saves);
  }

  static final Dialog[] dialog = new Dialog[1];

  static Servlets.Answer post(BHxView view, java.util.Map<String, String> form) throws Exception
  {
    Servlets.Answer a = new Servlets.Answer();
    view.service(HxJobs.webOp("station:|slot:/plant", "POST", form, a));
    return a;
  }

  static java.util.Map<String, String> form(String... kv)
  {
    Map<String, String> m = new LinkedHashMap<String, String>();
    for (int i=0; i<kv.length; i+=2) m.put(kv[i], kv[i+1]);
    return m;
  }
}
