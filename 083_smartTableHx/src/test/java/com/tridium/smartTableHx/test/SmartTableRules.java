package com.tridium.smartTableHx.test;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.gx.BFont;
import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;

import com.tridium.smartTableHx.export.BHxFontFE;

import static org.junit.Assert.*;

/**
 * The rules the smart table's editors rest on, run beneath its module's class loader
 * (ModuleTestHome.run).
 */
public class SmartTableRules
{
  /**
   * The export style's font editor saves the posted form: name, size and one flag a ticked box;
   * a font kept as a string stays a string; a form without a size (the editor was disabled)
   * keeps the value.
   */
  public static void fontFormValues() throws Exception
  {
    BComponent style = new BComponent();
    style.add("titleFont", BString.make(BFont.make("Arial", 10, 0).encodeToString()));
    style.add("bodyFont", BFont.make("Arial", 10, 0));

    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("titleFont.name", "Courier");
    form.put("titleFont.size", "14");
    form.put("titleFont.bold", "on");
    form.put("titleFont.underline", "on");
    form.put("bodyFont.name", "Courier");
    form.put("bodyFont.size", "8");
    form.put("bodyFont.italic", "on");
    HxOp post = SmartTableJobs.op(style, "POST", form, new Servlets.Answer());

    BObject title = save(post, style, "titleFont");
    assertTrue(String.valueOf(title), title instanceof BString);
    BFont t = (BFont)BFont.DEFAULT.decodeFromString(((BString)title).getString());
    assertEquals("Courier", t.getName());
    assertEquals(14.0, t.getSize(), 0.0);
    assertTrue(t.isBold() && t.isUnderline() && !t.isItalic());

    BObject body = save(post, style, "bodyFont");
    assertTrue(String.valueOf(body), body instanceof BFont);
    BFont b = (BFont)body;
    assertEquals(8.0, b.getSize(), 0.0);
    assertTrue(b.isItalic() && !b.isBold() && !b.isUnderline());

    Map<String, String> disabled = new LinkedHashMap<String, String>();
    disabled.put("bodyFont.name", "Courier");
    HxOp none = SmartTableJobs.op(style, "POST", disabled, new Servlets.Answer());
    assertSame(style.get("bodyFont"), save(none, style, "bodyFont"));
  }

  static BObject save(HxOp op, BComponent c, String name) throws Exception
  {
    BValue v = c.get(name);
    return BHxFontFE.INSTANCE.save(op.make(name, new OrdTarget(op, v)));
  }
}
