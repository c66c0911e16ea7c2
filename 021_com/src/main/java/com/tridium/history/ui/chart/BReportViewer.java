package com.tridium.history.ui.chart;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.sys.transfer.FileToFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.history.BHistoryService;
import javax.baja.naming.BOrd;
import javax.baja.space.Mark;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;

/**
 * BReportViewer is a transferable widget that previews
 * the px report in the chart view.
 */
public class BReportViewer extends BTransferWidget
{

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Action for hyperlink event.
   */
  public static final Action hyperlink = newAction(20, BOrd.NULL, null);

  public void hyperlink(BOrd ord) { invoke(hyperlink, ord, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BReportViewer.class);

////////////////////////////////////////////////////////////////
// Factory Methods
////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BReportViewer()
  {
    setCopyEnabled(true);
  }
  
  /**
   * Public constructor
   */
  public BReportViewer(BHistoryChartBuilder builder)
  {
    this.builder = builder;
    setCopyEnabled(true);
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** 
   * Reference to the parent chart builder.
   */
  private BHistoryChartBuilder builder;
    
  /** 
   * The base widget that is generated for the report.
   */
  private BWidget root;
        
  /** 
   * The byte array for the saved file.
   */
  private byte[] file;

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////
  
  /**
   * Load the specified report.
   */
  public void load(int channelId)
  {
    // Dropping the previous report first keeps at most one decoded root as a child, so repeated
    // loads never stack widgets.
    if (root != null) remove(root);
    root = null;
    
    try
    {
      root = loadFile(channelId);
      // Saving is enabled whenever report bytes arrived, even if decoding later yields no root;
      // file is set inside loadFile before decoding.
      builder.setSaveReportEnabled(file != null);
      if (root != null) 
      {
        add(null, root);
        relayout();
      }
      else
      {
        // A null root here means the history channel returned no bytes for this id, so the user is
        // sent back to the builder view.
        BDialog.error(this, "Page has expired.");
        hyperlink(builder.getBuilderOrd());
      }
    }
    catch(Exception e)
    {
      // Any failure while resolving the service, fetching or decoding disables saving, since file
      // may hold bytes that never decoded.
      builder.setSaveReportEnabled(false);
      BDialog.error(this, "Cannot load view.", e);
    }
  }
  
////////////////////////////////////////////////////////////////
// BBasicWidget
////////////////////////////////////////////////////////////////

  /**
   * Get the associated transfer widget, which is this widget.
   */
  public BTransferWidget getTransferWidget()
  {
    return this;
  }

  /**
   * Do action for hyperlink: pass the ord on to the workbench shell.
   */
  public void doHyperlink(BOrd ord)
  {
    // The hyperlink action defaults to BOrd.NULL, so a null ord is ignored here rather than passed
    // to the shell.
    if (ord.isNull()) return;
    builder.getWbShell().hyperlink(ord);
  }
    
  /**
   * Save the current report and hyperlink to the saved file.
   */  
  public void save()
    throws IOException
  {
    // resolve file space
    BOrd ord = builder.getWbShell().getActiveOrd();
    // Re-basing the active ord onto "file:" targets the file space of the same station or session
    // the chart is viewed from.
    ord = BOrd.make(ord, "file:");
    BFileSpace space = (BFileSpace)ord.resolve().get();
    
    // default directory space/^px
    FilePath path = new FilePath("^px");
    BDirectory dir = (BDirectory)space.findFile(path);
    // The ^px directory is created on first save, so the chooser always opens on an existing
    // directory.
    if (dir == null) dir = space.makeDir(path);
    
    // default unique name in space/^px based on Chart.px
    String name = FileToFile.getUniqueFilename(dir, "Chart.px");
    
    // save as dialog    
    BFileChooser chooser = BFileChooser.makeSave(this);
    chooser.setCurrentDirectory(dir.getAbsoluteOrd());
    chooser.setDefaultFileName(name);
    ord = chooser.show();
    // A null ord means the user cancelled the chooser; nothing is written.
    if (ord == null) return;

    // Writes the bytes exactly as fetched from the channel, not a re-encoding of the displayed
    // widget.
    BIFile item = (BIFile)ord.resolve().get();
    item.write(file);
    
    hyperlink(ord);
  }
  
////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////  

  public void computePreferredSize()
  {
    // With no report loaded a fixed 100 by 100 placeholder size is reported.
    if (root == null) setPreferredSize(100, 100);
    else
    {
      root.computePreferredSize();
      setPreferredSize(root.getPreferredWidth(), root.getPreferredHeight());
    }
  }

  public void doLayout(BWidget[] kids)
  {
    if (root == null) return;
    // The report root always fills the whole viewer; the kids argument is not used because root is
    // the only child.
    root.setBounds(0, 0, getWidth(), getHeight());
  }

////////////////////////////////////////////////////////////////
// Report
////////////////////////////////////////////////////////////////

  /**
   * Fetch the report with the given id from the history channel
   * and decode it into a widget.
   */
  private final BWidget loadFile(int channelId) throws Exception
  {  
    BOrd buildOrd = builder.getWbShell().getActiveOrd();
    // The history service is looked up relative to the active ord so the report comes from that
    // same station's fox session.
    BOrd historyServiceOrd = BOrd.make(buildOrd, "service:history:HistoryService");
    BHistoryService service = (BHistoryService)historyServiceOrd.resolve().get();
    BFoxSession session = (BFoxSession)service.getSession();
    BHistoryChannel history = (BHistoryChannel)session.getConnection().getChannels().get("history", BHistoryChannel.TYPE);
    
    // get the report bytes
    file = history.getReport(channelId);
    // Null bytes are passed up as a null root, which load treats as an expired page.
    if (file == null) return null;
    
    ByteArrayInputStream in = null;
    in = new ByteArrayInputStream(file);
    // Decoding relative to the builder ord lets relative ords inside the px document resolve
    // against the same station.
    PxDecoder p = new PxDecoder(buildOrd, in);
    return p.decodeDocument();
        
  }
  
////////////////////////////////////////////////////////////////
// Transfer
////////////////////////////////////////////////////////////////

  /**
   * Override to return a TransferEnvelope representing this
   * transfer widget's current contents.
   */
  public TransferEnvelope getTransferData()
  {
    // Copy yields nothing until a report is loaded; otherwise the envelope marks the decoded root.
    if (root == null) return null;
    return TransferEnvelope.make(new Mark(root));
  }

  /**
   * Override to insert a transfer data into this transfer
   * widget.
   */
  public CommandArtifact insertTransferData(TransferContext context)
  {
    // Returning null for insert and remove makes paste and cut no-ops, leaving this viewer
    // copy-only.
    return null;
  }

  /**
   * Override to remove a transfer data from this transfer
   * widget.
   */
  public CommandArtifact removeTransferData(TransferContext context)
  {
    return null;
  }
}
