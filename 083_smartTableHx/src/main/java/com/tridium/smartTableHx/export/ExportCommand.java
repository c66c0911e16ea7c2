package com.tridium.smartTableHx.export;

import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.smartTableHx.BHxFieldSheet;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.ErrorDialog;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.TableContents;
import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.file.BExporter;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.pdf.PdfOp;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/**
 * ExportCommand is responsible for drawing the export dialog box including export options.
 *
 * 
 */
public class ExportCommand 
  extends SmartCommand
{ 
  ///////////////////////////////////////////////////////////////
  // Dialog
  ///////////////////////////////////////////////////////////////

  /**
   * ExportDialog is responsible for drawing the export dialog.
   *
   * 
   */
  public class ExportDialog 
    extends Dialog
  { 
    protected void writeContent(HxOp op) 
      throws Exception
    { 
      // Draw the widgets for the dialog
      Tab exportTab = exportCommand.getExportTab(op);
      exportTab.write();
      
      // when changing the file type, 
      // toggle the alignment field
      // and the style field
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW,
        exportTab.op.scope(BExportData.fileType.getName() + ".value"),
        exportTab.op.scope(BExportData.alignment.getName()),
        "0",
        op);
      
      HxTabUtil.addEvent("change", HxTabUtil.HIDE_ELEM, HxTabUtil.CALL_NOW,
        exportTab.op.scope(BExportData.fileType.getName() + ".value"),
        exportTab.op.scope(BExportData.style.getName()),
        "0",
        op);
    }
    
    ///////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////
  
    final ExportCommand exportCommand;
    
    public ExportDialog(String title, Command command)
    { 
      super(title, command); 
      exportCommand = ExportCommand.this;
    }
  }
  
  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  public ExportCommand(BHxView view)
  {
    super(view);
  }
  
  ///////////////////////////////////////////////////////////////
  // Methods
  ///////////////////////////////////////////////////////////////

  public String getName(HxOp op) 
  { 
    return "export"; 
  }

  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }
  public boolean readonlyEnablePolicy(HxOp op) { return true; }
  public boolean isTableCommand(HxOp op) { return true; }

  public void handle(HxOp op) throws Exception 
  { 
    // One command serves both phases: a first request opens the options dialog, and the submitted
    // form runs the export.
    if (!dialog.isSubmit(op)) 
    { 
      dialog.open(op); 
    }
    else 
    {
      // Each step can throw, and any failure ends in the error dialog below, so no download dialog
      // opens for a partial or invalid export.
      try
      { 
        // validate options and catch any exceptions that may arise before redirecting to a download dialog
        op = op.mergeFacets(BHxSmartTableView.exportTableFacets);
        BExportData exportData = (BExportData)getExportTab(op).save();
        validate(exportData, (BHxSmartTableView)getView(), op);
        redirectToWrapper(makeExportFile(exportData, op), op);
      }
      catch(Throwable t)
      {
        t.printStackTrace();
        // The catch returns here, and the dialog is not reopened, so the user sees only the error.
        new ErrorDialog("Cannot Export", this,  t).open(op); 
        return;
      }

    }
  }  
  
  /**
   * Generates a table of rows ready to export.
   */
  public static TableContents getTableContents(BHxSmartTableView table, HxOp op) throws Exception
  {
    return table.writeContents(op);
  }
  
  /**
   * Validates the input data for exporting.
   */
  public static void validate(BExportData exportData, BHxSmartTableView table, HxOp op) throws Exception
  {
    int max = table.getMaxResultSize(op);
    // Row ids from the selection list are matched against the rows of the current query, so only
    // rows rendered in this query can be chosen.
    if (exportData.isCurrentSelection()) // selection is only valid on this page
    {
      Array sel = new Array(getSelectionList(op));
      // The full contents are stored first, then replaced with a copy holding only selected rows,
      // kept in table order; the other fields come from getBasicCopy and tr is filled here.
      exportData.setTableContents(getTableContents(table, op), max);
      TableContents selection = exportData.getTableContents().getBasicCopy();
      for (int i = 0; i < exportData.getTableContents().tr.size(); i++)
      {
        TableContents.Tr row = (TableContents.Tr)exportData.getTableContents().tr.get(i);
        if (sel.contains(row.id))
          selection.tr.add(row);
      }
      exportData.setTableContents(selection, max);
    }
    else if (exportData.isSinglePage())
    {
      exportData.setTableContents(getTableContents(table, op), max);
      // getPage takes a zero-based index, while table.getPage is one-based: page 3 with size 50
      // asks for index 2.
      exportData.setTableContents(exportData.getTableContents()
          .getPage(table.getPage(op) - 1, table.getPageSize(op)), max);
    }
    else if (!table.supportsPaginatedQuery(op)) // if this table does not support paged queries then call query once.
    {
      exportData.setTableContents(getTableContents(table, op), max);
    } 
    else // query once with the page size raised to the max result size
    {
      // The page size is raised so a single query returns up to the max result size, then
      // restored. Because an exception from the query skips the restore, the table keeps the
      // raised size.
      int current = table.getPageSize(op);
      table.setPageSize(op, table.getMaxResultSize(op));
      exportData.setTableContents(getTableContents(table, op), max);
      table.setPageSize(op, current);
    }
    
    // Generating a pdf
    if (exportData.isPdf()) 
    {
      // PDF
      if (BSmartTableToPdf.MAX_EXPORT_RESULT_SIZE == 0) // if pdf is disabled...
      {
        throw new IllegalStateException("SmartTableToPdf has been disabled.");
      }
      
      if (!BSmartTableToPdf.SKIP_IMAGES)
      {
        BImage image = exportData.getResolvedStyle().getImage();
        // Failures while loading the style image, including the own zero-height throw, are
        // reported with one message.
        try
        {
          image.syncDimensions();
          if (image.getHeight() == 0)
            throw new IllegalStateException("Please choose a PDF style with a valid image.");
        }
        catch (Exception e)
        {
          throw new IllegalStateException("Please choose a PDF style with a valid image.");
        }
      }
    }
  
  }

  /**
   * Generate an export tab for the given data.
   */
  public Tab getExportTab(HxOp op) 
    throws Exception
  { 
    return getExportTab(new BExportData(getView().getPageTitle(op)), op);
  }

  /**
   * Generate an export tab for the given data.
   */
  public static Tab getExportTab(BExportData data, HxOp op)
  {
    return new Tab(BHxFieldSheet.INSTANCE, op.make("fields", data, null));
  }
  
  /**
   * Exports the data into a new file wrapper and returns the wrapper.
   */
  public static BExportFileWrapper makeExportFile(BExportData exportData, HxOp op) 
      throws Exception
  {
    String file = exportData.getFileName();
    BExporter exporter = exportData.getExporter();

    BExportFileWrapper wrapper = makeExportFileWrapper(file);
    // The export writes into the wrapper's output stream. The stream is closed only after export
    // returns, and is left open if it throws.
    exporter.export(PdfOp.make(new OrdTarget(op.getBaseOrdTarget(), exportData), wrapper.getOutputStream()));
    wrapper.closeOutput();
    return wrapper;
  }
  
  /**
   * Creates a new wrapper without any data.
   */
  public static BExportFileWrapper makeExportFileWrapper(String file) throws Exception
  {
    BExportFileWrapper wrapper = new BExportFileWrapper(file);
    wrapper.init();
    return wrapper;
  }
  
  /**
   * Redirects to download wrapper data.
   */
  public static void redirectToWrapper(BExportFileWrapper wrapper, HxOp op) throws Exception
  {
    redirectToWrapper(wrapper, false, op);
  }
  
  /**
   * Redirects to download wrapper data.
   * 
   * @param overrideAutomaticDownload passed on to the download dialog.
   */
  public static void redirectToWrapper(BExportFileWrapper wrapper, boolean overrideAutomaticDownload, HxOp op) throws Exception
  {
    // The wrapper is registered with the scheme before the dialog opens, so the download dialog
    // can find it.
    BExportFileScheme.addWrapper(wrapper);
    new DownloadDialog(
      Lexicon.make(loadClass("[Lcom.tridium.smartTableHx.export.ExportCommand;", false)).getText("download"), null, wrapper, overrideAutomaticDownload)
      .open(op);
  }
  
  /**
   * Utility for loading the specified class.
   */
  static Class loadClass(String name, boolean keepArrayType)
  {
    try
    { 
      Class clazz = Class.forName(name);
      // For an array type name, false returns the element class; for a non-array name it returns
      // null.
      return keepArrayType ? clazz : clazz.getComponentType();
    }
    catch(ClassNotFoundException e) 
    {
      // A missing class becomes an unchecked error, so callers declare no checked exception.
      throw new NoClassDefFoundError(e.getMessage()); 
    }
  }
  
  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  private ExportDialog dialog = new ExportDialog(getDisplayName(null), this);
}
