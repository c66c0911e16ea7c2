/*
 * Toolbar commands for a component table view that create, edit and delete child components of the
 * viewed component, each paired with a dialog that renders its form. New runs as a three-step
 * exchange driven by the posted step value: NewDialog asks for a type index and count,
 * CompleteNewDialog shows field editors for a fresh instance of that type, and the final post
 * saves those editors and adds the copies. Edit and Delete act on the row ids posted from the
 * table's checkboxes. Every handler and dialog builds its own CompTableViewModel through
 * makeModel, so type indices, column indices and row ids posted by one request must resolve the
 * same way in the next.
 */
package javax.baja.hx.table.view;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

public class CompTableViewCommands
{  

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  static String lex(String key, Context cx)
  {
    // Looks up the key in the hx lexicon for the given context, so every label and alert text in
    // these commands comes from that lexicon.
    return Lexicon.make("hx", cx).getText(key);
  }

////////////////////////////////////////////////////////////////
// New
////////////////////////////////////////////////////////////////

  public static class New
    extends Command
  {
    public New(BTableView h) { super(h); }
    
    public String getDisplayName(HxOp op) { return lex("new", op); }   
    
    /**
     * Dispatches on the posted step value. With no step and no dialog submit it opens the type
     * dialog, step 1 opens the field dialog and step 2 creates the components. Any other
     * combination does nothing.
     */
    public void handle(HxOp op)
      throws Exception
    {
      String step = op.getFormValue("step");
      if (step == null && !dlg.isSubmit(op))
      {
        dlg.open(op);
      }
      else if ("1".equals(step))
      {
        completeDlg.open(op);
      }
      else if ("2".equals(step))
      {
        BComponent parent = op.get().asComponent();
        // Write permission is checked on the parent's slot in its own parent before any instance
        // is built.
        op.getUser().checkWrite(parent, parent.getPropertyInParent());
        CompTableViewModel m = (CompTableViewModel)((BTableView)getView()).makeModel(op);
        Type[] newTypes = m.getNewTypes();
        // The type value is an index into getNewTypes as NewDialog rendered it, so that list must
        // come out in the same order on every request. A non-numeric value makes parseInt throw.
        int typeIndex = Integer.parseInt(op.getFormValue("type"));
        // num is the copy count from NewDialog's text field. For example, 3 adds three components,
        // while 0 or a negative number adds none.
        int num = Integer.parseInt(op.getFormValue("num"));
        
        // create new
        BComponent[] rows;
        rows = new BComponent[1];
        // A single template instance receives the edited values, and each child added later is a
        // newCopy(true) of it.
        rows[0] = m.newInstance(newTypes[typeIndex]);

        // generate default name
        String name = rows[0].getType().getDisplayName(op);
        
        // apply changes to row model
        CompTableViewCol[] cols = m.getEditableColumns();
        // The row and colN scope names must match those CompleteNewDialog used when writing the
        // editors, so that fwSave reads back the posted fields for the same column index.
        HxOp r = op.make("row", new OrdTarget(op, rows[0]));
        for(int j=0; j<cols.length; ++j)
        {
          CompTableViewCol col = cols[j];
          BHxFieldEditor editor = col.getEditor(rows);
          if (editor == null) continue;
          BValue val = (BValue)col.get(rows[0]);
          HxOp c = r.make("col" + j, new OrdTarget(r, val));
          BValue changed = (BValue)editor.fwSave(c);
          // The Name column's value is not stored on the template. It becomes the slot name
          // instead, replacing the type's display name used as the default.
          if (col instanceof CompTableViewCol.Name)
          {
            name = changed.toString();
          }
          else
          {
            col.save(rows, changed, op);
          }  
        }

        // add num copies to parent
        for(int i=0; i<num; ++i)
          parent.add(SlotPath.escape(name)+'?', rows[0].newCopy(true), op);
        
        refresh(op);        
      }
    }

    
    /**
     * Each New command owns one instance of each dialog, and handle asks this one whether the
     * request is its submit.
     */
    private NewDialog dlg = new NewDialog(this);
    private CompleteNewDialog completeDlg = new CompleteNewDialog(this);
    
  }
  
////////////////////////////////////////////////////////////////
// NewDialog
////////////////////////////////////////////////////////////////

  static class NewDialog
    extends Dialog
  {
    public NewDialog(Command handler) { super(LexiconText.make("hx","new"), handler); }
   
    protected void writeContent(HxOp op)
      throws Exception
    {      
      // get model and types
      CompTableViewModel m = (CompTableViewModel)((BTableView)getHandler().getView()).makeModel(op);

      // Hidden step 1 routes the submit of this form to CompleteNewDialog in New.handle.
      HxUtil.writeFormValue("step", "1", op);
      
      HtmlWriter out = op.getHtmlWriter();
      out.w("<table>");
      out.w("<tr>");
      out.w(" <td><b>").safe(lex("typeToAdd", op)).w("</b>&nbsp;</td>");
      out.w(" <td><select name='").w(op.scope("type")).w("'>");
      Type[] newTypes = m.getNewTypes();
      for(int i=0; i<newTypes.length; ++i)
      {
        // Option values are array positions rather than type names, so later requests look the
        // type up again by position.
        out.w("<option value='").w(i).w("'>");
        out.safe(newTypes[i].getDisplayName(op)).w("</option>");
      }
      out.w(" </select>");
      out.w(" </td>");
      out.w("</tr>");
            
      out.w("<tr>");
      out.w(" <td><b>").safe(lex("numberToAdd", op)).w("</b> </td>");
      // The field defaults to one copy, and its text is parsed in New.handle.
      out.w(" <td><input name='").w(op.scope("num"));
      out.w("' type='text' size='5' value='1' /></td>");      
      out.w("</tr>");
      out.w("</table>");           
    } 
          
  }


////////////////////////////////////////////////////////////////
// CompleteNewDialog
////////////////////////////////////////////////////////////////

  static class CompleteNewDialog
    extends Dialog
  {
    public CompleteNewDialog(Command handler) { super(LexiconText.make("hx","new"), handler); }

    protected void writeContent(HxOp op)
      throws Exception
    {
      // get model and types
      CompTableViewModel m = (CompTableViewModel)((BTableView)getHandler().getView()).makeModel(op);
      CompTableViewCol[] cols = m.getEditableColumns();

      Type[] newTypes = m.getNewTypes();
      // Reads the type index posted by NewDialog. The instance created here is only for display,
      // and New.handle makes its own when step 2 arrives.
      int typeIndex = Integer.parseInt(op.getFormValue("type"));
      BComponent[] rows = new BComponent[] { m.newInstance( newTypes[typeIndex]) };

      // create new instance at newRow with selected type
      HxOp r = op.make("row", new OrdTarget(op, rows[0]));
      HtmlWriter out = op.getHtmlWriter();

      // Step 2 together with the persisted type and num carries NewDialog's choices through this
      // second form, so New.handle can rebuild the same type and count.
      HxUtil.writeFormValue("step", "2", op);
      HxUtil.persistFormValue("type", op);
      HxUtil.persistFormValue("num", op);
      
      out.w("<table>");
      for(int i=0; i<cols.length; ++i)
      {
        CompTableViewCol col = cols[i];
        BHxFieldEditor editor = col.getEditor(rows);
        BValue val = (BValue)col.get(rows[0]);
        out.w("<tr>");
        out.w("<td style='padding-right:5px;'>");
        out.w("<b>").safe(col.getDisplayName(op)).w("</b>");
        out.w("</td>");
        out.w("<td>");
        // Columns with no editor show the cannotEdit text and post no field, and New.handle skips
        // them by the same null test.
        if (editor == null)
          out.safe(lex("cannotEdit", op));
        else
        {
          HxOp c = r.make("col" + i, new OrdTarget(r, val));
          // rows holds exactly one instance here, so the read-only branch never applies.
          if (rows.length > 1) c.setReadonly(true);
          editor.write(c);
        }
        out.w("</td>");
        out.w("</tr>");
      }
      out.w("</table>");
    }
              
  }


////////////////////////////////////////////////////////////////
// Edit
////////////////////////////////////////////////////////////////

  public static class Edit
    extends Command
  {
    public Edit(BTableView h) { super(h); }
    
    public String getDisplayName(HxOp op) { return lex("edit", op); }   
    
    /**
     * Runs twice. The first call checks permissions and opens EditDialog, and the dialog's submit
     * repeats the checks before saving.
     */
    public void handle(HxOp op)
      throws Exception
    {     
      // Get model
      HtmlWriter out = op.getHtmlWriter();
      CompTableViewModel m = (CompTableViewModel)((BTableView)getView()).makeModel(op);
      
      // If nothing is selected, show an error
      String[] selectedRowIds = m.getSelectedRowIds(op);
      if (selectedRowIds.length == 0)
      {
        // With no checked rows it writes a JavaScript alert statement instead of opening the
        // dialog.
        out.w("alert('").safe(lex("tableView.noRowsSelected", op)).w("');");
        return; 
      }
 
      // Make sure user has write permission for all rows that will be changed.
      BComponent[] rows = new BComponent[selectedRowIds.length];
      for(int i=0; i<rows.length; ++i)
      {
        BComponent component = (BComponent)m.fromRowId(selectedRowIds[i], op);
        BComponent parent = component.getParentComponent();
        // Each selected row's parent is checked, and the loop covers every row before the dialog
        // opens or any value is saved.
        op.getUser().checkWrite(parent, parent.getPropertyInParent());
      }

      // Open the edit dialog unless this is its submit
      if (!dlg.isSubmit(op))
      {
        dlg.open(op);
        return;
      }

      // Commit changes
      CompTableViewCol[] cols = m.getEditableColumns();
      // Rows are resolved again here because the permission loop only looked them up without
      // storing them.
      for(int i=0; i<rows.length; ++i)
        rows[i] = (BComponent)m.fromRowId(selectedRowIds[i], op);
      // Editors are bound to the first selected row, matching the scope EditDialog used when it
      // wrote them.
      HxOp r = op.make("row", new OrdTarget(op, rows[0]));
      for(int j=0; j<cols.length; ++j)
      {
        CompTableViewCol col = cols[j];
        BHxFieldEditor editor = col.getEditor(rows);
        if (editor == null) continue;
        // With several rows, a column is saved only if its checkbox, named _fieldEditorEnable plus
        // the column index, was posted. Index j here must equal i in EditDialog. With a single
        // row, every column that has an editor is saved.
        if (rows.length > 1)
        {
          // for multiple rows, only save columns whose enable checkbox was checked
          String val;
          val = op.getFormValue("_fieldEditorEnable" + j);
          if (val == null) continue;
        }
        BValue val = (BValue)col.get(rows[0]);
        HxOp c = r.make("col" + j, new OrdTarget(r, val));
        BValue changed = (BValue)editor.fwSave(c);
        // One saved value is applied to every selected row through the column.
        col.save(rows, changed, op);
      }
      
      refresh(op);
    }

    private EditDialog dlg = new EditDialog(this);    
  }

////////////////////////////////////////////////////////////////
// EditDialog
////////////////////////////////////////////////////////////////

  static class EditDialog
    extends Dialog
  {
    public EditDialog(Command handler) { super(LexiconText.make("hx","edit"), handler); }

    protected void writeContent(HxOp op)
      throws Exception
    {
      // get model and columns
      CompTableViewModel m = (CompTableViewModel)((BTableView)getHandler().getView()).makeModel(op);                  
      CompTableViewCol[] cols = m.getEditableColumns();
      
      // get selected rows
      String[] selectedRowIds = m.getSelectedRowIds(op);
      BComponent[] rows = new BComponent[selectedRowIds.length];
      for( int i=0; i<rows.length; ++i)
        rows[i] = (BComponent)m.fromRowId(selectedRowIds[i], op);

      // edit first row
      HxOp r = op.make("row", new OrdTarget(op, rows[0]));      
      HtmlWriter out = op.getHtmlWriter();

      out.w("<table>");
      for(int i=0; i<cols.length; ++i)
      {
        CompTableViewCol col = cols[i];
        BHxFieldEditor editor = col.getEditor(rows);
        BValue val = (BValue)col.get(rows[0]);

        out.w("<tr>");        
        // The extra checkbox cell appears only when more than one row is selected, matching
        // Edit.handle, which reads the enable boxes only in that case.
        if (rows.length > 1)
        {
          out.w("<td style='padding:0; margin:0;'>");
          if (editor==null) 
            out.w("&nbsp;");
          else
          {
            out.w("<input type='checkbox' onclick='tableView.selectEditor(event);'");
            out.w("name='").w(op.scope("_fieldEditorEnable" + i)).w("'").w("/>");
          }
          out.w("</td>");
        }  
        out.w("<td style='padding-right:5px;'>");
        out.w("<b>").safe(col.getDisplayName(op)).w("</b>");
        out.w("</td>");
        out.w("<td>");
        if (editor == null)
          out.safe(lex("cannotEdit", op));
        else
        {
          HxOp c = r.make("col" + i, new OrdTarget(r, val));
          // With several rows, the editors start read-only and show the first row's value.
          if (rows.length > 1) c.setReadonly(true);
          editor.write(c);
        }
        out.w("</td>");
        out.w("</tr>");
      }
      out.w("</table>");
    }

  }

////////////////////////////////////////////////////////////////
// Delete
////////////////////////////////////////////////////////////////

  public static class Delete
    extends Command
  {
    public Delete(BTableView h) { super(h); }
    
    public String getDisplayName(HxOp op) { return lex("delete", op); }   
    
    public void handle(HxOp op)
      throws Exception
    {
      // get model and selected ids
      CompTableViewModel m = (CompTableViewModel)((BTableView)getView()).makeModel(op);
      // Removal goes through the viewed component rather than through each row's own parent.
      BComponent root = op.get().asComponent();      
      HtmlWriter out = op.getHtmlWriter();
      String[] selectedRowIds = m.getSelectedRowIds(op);

      if (selectedRowIds.length == 0)
      {
        out.w("alert('").safe(lex("tableView.noRowsSelected", op)).w("');");
      }
      else
      {
        // All selected rows are resolved and checked for write permission on their parents before
        // the first removal.
        BComponent[] rows = new BComponent[selectedRowIds.length];
        for( int i=0; i<rows.length; ++i)
        {
          rows[i] = (BComponent)m.fromRowId(selectedRowIds[i], op);
          op.getUser().checkWrite(rows[i].getParentComponent(), rows[i].getParentComponent().getPropertyInParent());
        }
        for( int i=0; i<selectedRowIds.length; ++i)
        {
          // Ids are resolved again against the same model. With the default index ids they point
          // into the rows array built when the model was made, so earlier removals do not shift
          // later ones.
          BComponent c = (BComponent)m.fromRowId(selectedRowIds[i], op);
          root.remove(c.getPropertyInParent());
        }
        refresh(op);
      }
    }
  }   

}
