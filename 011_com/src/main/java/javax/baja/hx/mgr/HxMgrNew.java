/*
 * Runs the New command in two steps. invoke writes a form with a dropdown of the model's
 * getNewTypes and a count field that defaults to 1. save parses both fields and adds that many new
 * instances of the chosen type to the manager's component.
 */
package javax.baja.hx.mgr;

import javax.baja.io.HtmlWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

class HxMgrNew
{
  public static void invoke(MgrOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<input type='hidden' name='").w(op.scope("command"));
    out.w("' value='new'/>");
    out.w("<div class='controlAux-bg' style='padding:5px; ");
    out.w("font-weight:bold; border-bottom:1px solid black;'>");
    out.w("New");
    out.w("</div>");
    out.w("<div class='control-bg' style='padding:10px;'>");
    out.w("<table align='center'>");
    
    out.w(" <tr>");
    out.w("  <td><b>Type to Add</b> </td>");      
    out.w("  <td>");
    out.w("   <select name='").w(op.scope("type")).w("'>");
    Type[] types = op.getModel().getNewTypes();
    for(int i=0; i<types.length; ++i)
    {
      // Option values are array positions, so save depends on getNewTypes returning the types in
      // the same order.
      out.w("<option value='").w(i).w("'>");
      out.safe(types[i].getDisplayName(op)).w("</option>");
    }
    out.w("   </select>");
    out.w("  </td>");
    out.w(" </tr>");
    out.w(" <tr>");
    out.w("  <td><b>Number to Add</b> </td>");
    out.w("  <td><input name='").w(op.scope("num"));
    out.w("' type='text' size='5' value='1' /></td>");
    out.w(" </tr>");    
    out.w("</table>");

    out.w("<div style='text-align:center; padding-top:10px;'>");
    out.w(" <input type='submit' class='button' value='Ok' />");
    out.w(" <input type='button' class='button' value='Cancel' ");
    out.w(" onclick='mgr.cancelCommand(event);' />");
    out.w("</div>");
    out.w("</div>");
    
  }
  
  public static void save(MgrOp op) throws Exception
  {
    // instantiate instance
    BComponent parent = (BComponent)op.get().asComponent();
    Type[] types = op.getModel().getNewTypes();
    // The index picks from a fresh getNewTypes call; for example "1" selects types[1].
    int typeIndex = Integer.parseInt(op.getFormValue("type"));    
    // The count is free text; "3" adds three components, and text that is not an integer makes
    // parseInt throw.
    int num = Integer.parseInt(op.getFormValue("num"));
    for (int i=0; i<num; ++i)
      parent.add(null, op.getModel().newInstance(types[typeIndex]));
  }
}
