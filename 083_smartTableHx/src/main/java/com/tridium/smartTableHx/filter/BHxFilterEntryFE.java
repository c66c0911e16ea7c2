/*
 * Edits one filter entry as an on/off checkbox followed by the entry's own filter editor. That
 * editor is chosen at runtime from the filter value, the user and the filter slot's facets. The
 * checkbox copies its state into a scoped activeBackup form value, and process and save read only
 * that value. An entry therefore counts as active only when it posts exactly "true". When
 * inactive, the nested filter op is made readonly in each of write, process and save before the
 * nested editor handles it.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BFilterEntry;
import com.tridium.hx.fieldeditors.BHxDefaultFE;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHxFilterEntryFE
  extends BHxFieldEditor
{

  public static final BHxFilterEntryFE INSTANCE = new BHxFilterEntryFE();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxFilterEntryFE.class);

  protected BHxFilterEntryFE() {}

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    BFilterEntry entry = (BFilterEntry) op.get();
    boolean active = entry.getActive();

    HtmlWriter out = op.getHtmlWriter();

    HxOp filterOp = op.make("filter", entry.getFilter(), null);
    if (!active)
      filterOp.setReadonly(true);
    
    // Stays empty unless the chosen editor is a BHxFilterFE, in which case the checkbox's onclick
    // also runs that editor's script for the nested op's path.
    String invoke = "";
    BHxFieldEditor fe = getFieldEditor(op);
    if (fe instanceof BHxFilterFE)
      invoke = ((BHxFilterFE)fe).getReadonlyInvokeCode(filterOp);

    // write checkbox
    out.w("<label>");
    out.w("<input type='checkbox' ");
    if (!op.canWrite())
    {
      filterOp.setReadonly(true);
      out.w(" disabled='disabled' ");
    }
    else if (Flags.isReadonly(entry, BFilterEntry.active))
      out.w(" disabled='disabled' ");
    if (active)
    {
      out.w(" checked ");
      // Seeding the backup on load means an active entry whose checkbox the user never touches
      // still saves as active.
      op.addOnload("hx.setFormValue('" + op.scope("activeBackup") + "', 'true');");
    }
    out.w(" ").attr("name", op.scope("active"));
    out.w("onclick='hx.setFormValue(&quot;"+op.scope("activeBackup")+"&quot;, this.checked);"+
          invoke + '\'');
    out.w("/>");
    out.w(" ");

    // write label
    out.w("<span ");
    out.attr("class", "smartTable-setup-label");
    out.w(">");
    out.w(entry.getLabel());
    out.w("</span>");
    
    out.w("</label>");
    // Closes the current table cell and opens the next, so the label and the nested filter editor
    // land in adjacent cells.
    out.w("</td><td>");

    fe.write(filterOp);
  }
  
  public boolean process(HxOp op)
    throws Exception
  {
    if (super.process(op))
      return true;
    
    BFilterEntry entry = (BFilterEntry) op.get();
    boolean active = false;
    if (op.getFormValue("activeBackup") != null &&
        op.getFormValue("activeBackup").equals("true"))
      active = true;

    HxOp filterOp = op.make("filter", entry.getFilter(), null);
    if (!active)
      filterOp.setReadonly(true);

    return getFieldEditor(op).process(filterOp);
  }

  public BObject save(HxOp op) 
    throws Exception
  {
    BFilterEntry entry = (BFilterEntry) op.get();
    boolean active = false;
    if (op.getFormValue("activeBackup") != null &&
        op.getFormValue("activeBackup").equals("true"))
      active = true;

    entry.setActive(active);

    HxOp filterOp = op.make("filter", entry.getFilter(), null);
    if (!active)
      filterOp.setReadonly(true);
    entry.setFilter(
      (BValue)getFieldEditor(op).save(filterOp));

    return entry;
  }

///////////////////////////////////////////////////////////////////////
// Misc
///////////////////////////////////////////////////////////////////////

  public BHxFieldEditor getFieldEditor(HxOp op)
  {
    BFilterEntry entry = (BFilterEntry) op.get();
    BHxFieldEditor fe = null;
    try
    {
      // The filter slot's facets go into the context so makeFor can pick an editor for that slot.
      // Any failure falls back to the default editor instead of propagating.
      BasicContext cx = new BasicContext(
        op.getUser(),
        entry.getSlotFacets(BFilterEntry.filter));
      fe = BHxFieldEditor.makeFor(entry.getFilter(), cx);
    }
    catch(Exception e)
    {
      fe = BHxDefaultFE.INSTANCE;
    }
    return fe;
  }

}
