package com.tridium.hx.test;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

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
}
