/*
 * Runs the Edit command in three steps: invoke, save and process. invoke writes an HTML form with
 * the selected rows and one field editor per editable column. Hidden inputs in that form carry the
 * command and the comma-joined row values. save reads that selection back, rebuilds each editor op
 * under the same "col"+i scope and passes the submitted value to the column's save. process offers
 * the request to each column's editor until one handles it. The three steps must list the editable
 * columns in the same order, or the "col"+i names would no longer match.
 */
package javax.baja.hx.mgr;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

class HxMgrEdit
{
  public static void invoke(MgrOp op) throws Exception
  {
    BComponent parent = (BComponent)op.get().asComponent();    
    BComponent[] rows = op.getModel().getRows();    
    HxMgrColumn[] colList = op.getModel().getEditableColumns();
    // The first argument is skipped; the rest are row values from toRowValue.
    String[] args = op.getCmdArgs();
    
    // selected rows
    StringBuffer selection = new StringBuffer();
    ArrayList list = new ArrayList();
    for(int i=1; i<args.length; ++i)
    {
      // Each value is resolved through the model; by default the value is parsed as an index into
      // the rows.
      BComponent row = op.getModel().valueToComponent(args[i]); 
      list.add(row);
      if (selection.length() > 0) selection.append(',');
      // For values "0" and "3" the hidden selection becomes "0,3", which save splits on commas.
      selection.append(args[i]);
    }
    BComponent[] selected = (BComponent[])list.toArray(new BComponent[list.size()]);

    // operator for HTML response         
    HtmlWriter out = op.getHtmlWriter();
          
    // write the command
    out.w("<input type='hidden' name='").w(op.scope("command"));
    out.w("' value='edit'/>");
    out.w("<input type='hidden' name='").w(op.scope("selection"));
    out.w("' value='").w(selection).w("'/>"); 
    
    // command bar
    out.w("<div class='controlAux-bg' style='padding:5px; ");
    out.w("font-weight:bold; border-bottom:1px solid black;'>");
    out.w("Edit");
    out.w("</div>");
        
    // write table
    out.w("<table width='100%' class='table' cellspacing='0'>"); 

    // table headers
    out.w("<tr>");    
    for (int i=0; i<colList.length; ++i)
    {
      HxMgrColumn col = colList[i];
      out.w("<th style='white-space:nowrap;'>").safe(col.getDisplayName()).w("</th>");      
    }
    out.w("</tr>");

    // selected rows
    for(int i=0; i<selected.length; ++i)
    {
      BComponent row = selected[i];
      out.w("<tr>");
      for (int j=0; j<colList.length; ++j)
      {
        HxMgrColumn col = colList[j];      
        out.w("<td class='selectionBackground selectionForeground' style='white-space:nowrap;'");
        // Only the last cell gets width 100%, so it absorbs the spare table width.
        if (j == colList.length-1) out.w(" width='100%'");
        out.w(">");
        // Only the first cell gets the row's icon, using the first ord in the image's ord list.
        if (j == 0)
        {
          BImage img = BImage.make(row.getIcon());
          BOrd ord = img.getOrdList().get(0);
          out.w("<img alt='' ").attr("src", ord).w(" style='vertical-align:middle;'/> ");          
        }
        // The column's display text goes through safe, so it is escaped before it enters the HTML.
        out.safe(col.toDisplayString(row, col.get(row), op));
        out.w("</td>");
      }
      out.w("</tr>");
    }

    // close table
    out.w("</table>");

    // write editors 
    out.w("<div class='control-bg' style='padding:10px; border-top:1px solid black;'>");
    out.w("<table align='center'>");

    // rows
    for(int i=0; i<colList.length; ++i)
    {
      HxMgrColumn col = colList[i];
      BHxFieldEditor editor = col.getEditor(selected);

      // The value and facets for each editor come from the first selected row only.
      BValue val = (BValue)col.get(selected[0]);

      BFacets facets = col.getFacets(parent, selected[0]);      

      // label
      out.w("<tr>");
      // With several rows selected, an extra cell holds a checkbox that calls mgr.selectEditor, or
      // a blank when the column has no editor.
      if (selected.length > 1)
      {
         out.w("<td style='padding:0; margin:0;'>");
         if (editor == null) out.w("&nbsp;");
         else out.w("<input type='checkbox' onclick='mgr.selectEditor(event);'/>");
         out.w("</td>");
      }
      out.w("<td style='padding-right:5px;'>");
      out.w("<b>").safe(col.getDisplayName()).w("</b>");
      out.w("</td>");
      
      // editor
      out.w("<td>");
      if (editor == null) out.w("Cannot edit");
      else 
      {
        // The "col"+i scope must match the one save and process rebuild, and the focus script
        // looks for col0.value.
        HxOp editorOp = op.make("col" + i, new OrdTarget(op, val));
        editorOp.mergeFacets(facets);
        // With several rows selected the editors start readonly.
        if (selected.length > 1) editorOp.setReadonly(true);
        editor.write(editorOp);        
      }
      out.w("</td>");
      
      out.w("</tr>");      
    }
    out.w("</table>");
    
    // buttons 
    out.w("<div style='text-align:center; padding-top:10px;'>");
    out.w(" <input type='submit' class='button' value='Ok' />");
    out.w(" <input type='button' class='button' value='Cancel' ");
    out.w("onclick='mgr.cancelCommand(event);' />");
    out.w("</div>");
    out.w("</div>");
    
    // initial focus
    if (selected.length == 1 && colList.length > 0)
    {
      out.w("<script type='text/javascript'>");
      out.w("var e = document.getElementsByName('").w(op.scope("col0.value")).w("');");
      out.w("if (e.length > 0) e[0].focus();");
      out.w("</script>");
    }    
    
  }     
  
  public static void save(MgrOp op) throws Exception
  {
    BComponent mgrComp = (BComponent)op.get().asComponent();    
    BComponent[] rows = op.getModel().getRows();
    HxMgrColumn[] colList = op.getModel().getEditableColumns();    

    // selected rows
    String[] str = TextUtil.split(op.getFormValue("selection"), ',');
    ArrayList list = new ArrayList();
    for(int i=0; i<str.length; ++i)
    {
      BComponent selRow = op.getModel().valueToComponent(str[i]);
      list.add(selRow);
    }    
    BComponent[] selected = (BComponent[])list.toArray(new BComponent[list.size()]);

    // rows
    for(int i=0; i<colList.length; ++i)
    {
      HxMgrColumn col = colList[i];
      BHxFieldEditor editor = col.getEditor(selected);
      
      // the column may have had an editor when the form was written,
      // but the current value may no longer be editable
      if (editor == null) continue;
      
      try
      {
        BValue val = (BValue)col.get(selected[0]);
        BFacets facets = col.getFacets(mgrComp, selected[0]);      
        HxOp editorOp = op.make("col" + i, new OrdTarget(op, val));
        editorOp.mergeFacets(facets);
        // fwSave reads the submitted value through the rebuilt op, and the column writes it to
        // every selected row.
        col.save(selected, (BValue)editor.fwSave(editorOp), op);
      }
      catch(NullPointerException npe) {}
    }
    
  }

  public static boolean process(MgrOp op) throws Exception
  {
    BComponent mgrComp = (BComponent)op.get().asComponent();    
    // process uses all of the model's rows as the selection, not a selection from the form.
    BComponent[] selected = op.getModel().getRows();
    HxMgrColumn[] colList = op.getModel().getEditableColumns();    

    // With no rows, no editor is asked to process.
    if (selected.length == 0) return false;
    
    // rows
    for(int i=0; i<colList.length; ++i)
    {
      // get editor for column
      HxMgrColumn col = colList[i];
      BHxFieldEditor editor = col.getEditor(selected);
      if (editor == null) continue;
      
      try
      {
        BValue val = (BValue)col.get(selected[0]);
        BFacets facets = col.getFacets(mgrComp, selected[0]);      
        HxOp editorOp = op.make("col" + i, new OrdTarget(op, val));
        editorOp.mergeFacets(facets);
        
        // send process callback
        if (editor.process(editorOp)) return true;        
      }
      catch(NullPointerException npe) {}
    }
    
    // nobody processed it
    return false;
  }
}
