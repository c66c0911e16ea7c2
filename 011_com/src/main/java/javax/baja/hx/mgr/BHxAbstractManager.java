/*
 * Abstract Hx view that renders component rows as an HTML table with selection checkboxes and
 * command buttons, and dispatches commands posted back from the page. write, process and save each
 * build a fresh MgrOp through makeMgrOp, which creates the model from makeModel and runs its init
 * with that op before use. write emits the header, the table and the toolbar; process lets super
 * and then each command claim the request, and otherwise handles an invoke post whose
 * comma-separated body starts with the command's function name. save runs the save of the command
 * named by the "command" form value.
 */
package javax.baja.hx.mgr;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public abstract class BHxAbstractManager extends BHxView
{
  public final static Type TYPE;
  public Type getType() { return TYPE; }
  
  /**
   * Default model; subclasses override this to supply their own columns, rows and commands.
   */
  protected HxMgrModel makeModel()
  {
    return new HxMgrModel();
  }
  
  ////////////////////////////////////////////////////////////////
  // Write
  ////////////////////////////////////////////////////////////////
  
  public void write(HxOp hx)
    throws Exception
  {
    // setup manager
    MgrOp op = makeMgrOp(hx);
    // Client script that provides the mgr object the generated onclick handlers call.
    op.addJavaScript("module://hx/javax/baja/hx/mgr/AbstractManager.js");

    // get local vars
    BComponent panel = (BComponent)op.get();
    BComponent[] rows = op.getModel().getRows();
    HxMgrCommand[] cmds = op.getModel().getCommands();
    boolean hasCmds = (cmds.length > 0);
    // With no commands there is neither a toolbar nor a checkbox column.
    boolean hasCheckboxes = hasCmds;
    HxMgrColumn[] allCols = op.getModel().getColumns();
    ArrayList visibleCols = new ArrayList();
    // Columns marked unseen are left out of both the header and every row.
    for (int i = 0; i < allCols.length; i++)
      if (!allCols[i].isUnseen())
        visibleCols.add(allCols[i]);
    HxMgrColumn[] cols = (HxMgrColumn[])visibleCols.toArray(new HxMgrColumn[visibleCols.size()]);
    
    // start write
    HtmlWriter out = op.getHtmlWriter();
    
    // header
    out.w("<div class='tableViewHeader'>");
    // The row count and row type are floated right, with the row type escaped; the table title is
    // written as it is.
    out.w("<span style='float:right'>").w(rows.length).w(" ")
       .safe(op.getModel().getRowType()).w("</span>");
    out.w(op.getModel().getTableTitle());
    out.w("</div>");
    
    // content div
    out.w("<div ").attr("id", op.scope("content"));
    if (op.getUserAgent().isIE())
      out.w(" class='hollyHack'");
    out.w(">");
    
    // table
    out.w("<table width='100%' cellspacing='0'>");
    out.w("<tr>"); 
    if (hasCheckboxes) out.w("<th class='tableHeader'>&nbsp;</th>");
    for (int i = 0; i < cols.length; i++)
    {
      out.w("<th class='tableHeader' style='text-align:left; white-space:nowrap;'");
      // Giving the last column 100% width makes the earlier columns shrink to their content.
      if (i == cols.length-1) out.w(" width='100%'");
      out.w(">").w(cols[i].getDisplayName()).w("</th>");
    }
    out.w("</tr>");
    for (int i = 0; i < rows.length; i++)
    {
      BComponent row = rows[i];
      out.w("<tr>");
      String cellClass = "tableCell tableHgrid tableVgrid";
      if (hasCheckboxes)
      {
        out.w("<td class='").w(cellClass).w("' align='center' valign='top' style='padding:0;'>");
        out.w("<input type='checkbox' name='' ");
        // The checkbox value comes from the model for this row and its index.
        out.attr("value", op.getModel().toRowValue(rows[i], i)).w(' ');
        out.attr("onclick", "mgr.select(event)").w("/>");
        out.w("</td>");
      }
      
      for (int j = 0; j < cols.length; j++)
      {
        out.w("<td class='").w(cellClass).w("' valign='top' style='white-space:nowrap;'");
        if (j == cols.length-1) 
          out.w(" width='100%'");
        out.w(">");
        
        if (j==0)
        {
          // Only the first visible column gets the row's icon, taken from the first ord in the
          // image's ord list.
          BOrd iconOrd = BImage.make(row.getIcon()).getOrdList().get(0);
          out.w("<img alt='' ").attr("src", iconOrd).w(" style='vertical-align:middle;'/> ");
        }
        
        String hyperlink = cols[j].getHyperlink(row, cols[j].get(row), op);
        String displayValue = cols[j].toDisplayString(row, cols[j].get(row), op);
        if (hyperlink != null)
          out.w("<a href='").w(hyperlink).w("'>");
        if (displayValue.length() != 0)
        {
          // Multi-line values become escaped lines joined with <br/>; an empty value writes a
          // non-breaking space so the cell is not empty.
          String[] lines = TextUtil.split(displayValue, '\n');
          for (int k = 0; k < lines.length; k++)
          {
            if (k > 0) out.w("<br/>");
            out.safe(lines[k]);
          }
        }
        else
          out.w("&nbsp;");
        if (hyperlink != null)
          out.w("</a>");
        out.w("</td>");  
      }
      out.w("</tr>");
    }
    out.w("</table>");
    
    // commands
    if (cmds.length > 0)
    {
      out.w("<div class='tableViewToolbar'>");
      for (int i = 0; i < cmds.length; i++)
      {
        String commandLabel = cmds[i].getDisplayName(op);
        String commandFunction = cmds[i].getFunctionName();
        boolean commandRequiresSelection = cmds[i].getRequireSelection();
        StringBuffer evt = new StringBuffer();
        // A function "delete" that needs a selection gives mgr.invokeCommand("delete", true,
        // event);
        evt.append("mgr.invokeCommand(\"").append(commandFunction).append("\", ");
        evt.append(commandRequiresSelection ? "true" : "false").append(", event);");
        out.w(" <input type='button' class='button'");
        out.attr(" value", commandLabel);
        out.attr(" onclick", evt.toString());
        out.w(" />");
      }
      out.w("</div>");
    }
    
    // content end
    out.w("</div>");
  }  

  ////////////////////////////////////////////////////////////////
  // Process
  ////////////////////////////////////////////////////////////////
  
  public boolean process(HxOp hx)
    throws Exception
  {
    if (super.process(hx))
      return true;
    
    // setup manager
    MgrOp op = makeMgrOp(hx);
    
    // let each command handle the request first
    HxMgrCommand[] cmds = op.getModel().getCommands();
    for (int i = 0; i < cmds.length; i++)
    {
      // The first command that returns true ends processing.
      if (cmds[i].process(op))
        return true;
    }
    
    // check for invoke
    String contentType = hx.getRequest().getContentType();
    String invokeCommand = "application/x-niagara-AbstractMgr-InvokeCommand";
    // Any other content type is left unclaimed by returning false.
    if (!contentType.equals(invokeCommand))
      return false;
    
    // setup command
    String[] cmdArgs = TextUtil.split(op.getPostBody(), ',');
    op.setCmdArgs(cmdArgs);

    // search for matching command name
    for (int i = 0; i < cmds.length; i++)
      if (cmds[i].getFunctionName().equals(cmdArgs[0]))
        cmds[i].invoke(op);
      
    // send back response
    String json = op.getContent().toString();
    // Empty content sends the literal null; otherwise the content goes out as text/html with an
    // hxPath header holding the op path.
    if (json.length() == 0)
      op.getResponse().getWriter().print("null");
    else
    {
      op.setContentType("text/html");
      op.getResponse().setHeader("hxPath", op.getPath());
      op.getResponse().getWriter().print(json);
    }
    return true;
  }  
  
  ////////////////////////////////////////////////////////////////
  // Save
  ////////////////////////////////////////////////////////////////
  
  public BObject save(HxOp hx) 
    throws Exception
  {
    // setup manager
    MgrOp op = makeMgrOp(hx);
    
    // check for save
    String command = op.getFormValue("command");
    // Without a command value the target is returned unchanged.
    if (command == null) return (BObject)op.get();
    
    // search for matching command name
    HxMgrCommand[] cmds = op.getModel().getCommands();
    for (int i = 0; i < cmds.length; i++)
    {
      String cmdName = cmds[i].getFunctionName();
      if (command.equals(cmdName))
        cmds[i].save(op);
    }
    
    return (BObject)op.get();
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  protected MgrOp makeMgrOp(HxOp hx)
  {
    HxMgrModel model = makeModel();
    MgrOp op = new MgrOp(model, hx);
    // init runs only after the op exists, since the op holds the model and the model's init
    // receives the op.
    model.init(op);
    return op;
  }
  
  /**
   * With toArray false the component type is returned, so an array class name yields its element
   * class; a missing class becomes NoClassDefFoundError with the same message.
   */
  static Class loadClass(String className, boolean toArray)
  {
    try
    {
      Class c = Class.forName(className);
      
      if (!toArray)
        c = c.getComponentType();
      
      return c;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();

      throw new NoClassDefFoundError(msg);
    }
  }
  
  static Lexicon lex;
  static String lexDiscoveryObjects;
  static String lexDatabaseObjects;
  
  /* generated */
  static Class cachedClass;
  /**
   * Resolves this class through its array class name, registers the Type, and loads the
   * discovery.objects and database.objects texts from the workbench lexicon into the static
   * fields.
   */
  static 
  {
    Class c = cachedClass;
    if (c == null)
    {
      c = loadClass("[Ljavax.baja.hx.mgr.BHxAbstractManager;", false);
      cachedClass = c;
    }
    TYPE = Sys.loadType(c);
    lex = Lexicon.make("workbench");
    lexDiscoveryObjects = lex.getText("discovery.objects");
    lexDatabaseObjects = lex.getText("database.objects");
  }
}
