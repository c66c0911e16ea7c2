/*
 * Builds the wizard step where the user assembles the R2 license files to install, shown in a
 * two-column table of file name and the host ID read from each file. enter() loads the table from
 * wizardModel.licensesToInstall, and exit() saves it back. The Add and Remove commands edit the
 * table and then push calculateMode() into wizardModel.update. calculateMode compares a lone
 * license's "hostId=" line with the daemon host's ID. Double-clicking a row opens the file's text
 * in a read-only dialog, and the file chooser's view shows the host ID of each ".properties" file.
 */
package com.tridium.platDaemon.ui.r2tools.r2commissioningwizard;

import com.tridium.platDaemon.ui.r2tools.BR2PlatformToolOptions;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.platform.ui.util.BFileChooserListView;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.Array;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.UiLexicon;

public class R2LicenseStep
  extends R2CommissioningWizardStep
{


  public R2LicenseStep(R2CommissioningWizardModel wizardModel)
  {
    super(wizardModel);
    
    // The same table model is shared with both commands and the double-click controller, so they
    // all see one set of rows.
    BTable licenseTable = new BTable(tableModel = new R2LicenseFileTableModel(this, wizardModel));

    BButtonPane buttons = new BButtonPane();
    CommandBindings bindings = new CommandBindings();

    // create the add and remove commands
    bindings.addCommand(addCommand = new AddR2LicenseFileCommand(this, wizardModel.owner, tableModel), BCommandEnablePolicy.always);
    buttons.add(addCommand);

    bindings.addCommand(removeCommand = new RemoveR2LicenseCommand(this, wizardModel.owner, tableModel), BCommandEnablePolicy.anySelection);
    buttons.add(removeCommand);

    licenseTable.setController(new LicenseTableController(this));
    // Binding the table selection to the command bindings is what lets the anySelection policy
    // enable and disable Remove as rows are selected.
    licenseTable.setSelection(new CommandBindings.TableSelection(bindings));

    // create the table headers pane
    BGridPane headerPane = new BGridPane(1);
    headerPane.setHalign(BHalign.left);

    // The daemon's host ID is shown in the header so the user can match it against the host ID
    // column of each license.
    String hostId = wizardModel.daemonSession.getHostProperties().getHostId();
    headerPane.add(null, new BLabel(lex.getText("R2CommissioningWizard.license.headerHostID") +" "+hostId));
    headerPane.add(null, new BLabel(lex.getText("R2CommissioningWizard.license.header")));

    setContent(
      new BEdgePane(
        new BBorderPane(headerPane, 0, 0, 4, 0),
        new BBorderPane(buttons, 5, 0, 0, 0),
        null, null,
        new BBorderPane(licenseTable, BBorder.inset, BInsets.DEFAULT)));
  }


  public String getStepName()
  {
    return "license";
  }

  public String getSectionName()
  {
    return "install";
  }

  public void enter()
  {
    // reload the table from the wizardModel
    tableModel.load();
    // After load() replaces the rows, updateTable refreshes the view so it shows the wizard
    // model's current list.
    tableModel.updateTable(true);
  }

  public boolean exit(int mode)
  {
    // save the table data back to the wizardModel
    tableModel.save();
    return true;
  }

  /**
   * The mode is derived from the table contents, so it changes as files are added or removed.
   */
  public int getMode()
  {
    // need to determine the mode based on how many license files are in the table and
    // if those files match with the host ID for this daemon.

    return calculateMode();
  }
  
  // returns 1 if there is more than one license in the table or one with an unmatched or unreadable hostId, otherwise 3
  public int calculateMode()
  {
    // Zero rows fall through to 3, and two or more rows return 1 without reading any file. Only a
    // single row leads to scanning the file line by line.
    if( tableModel.getRowCount() > 1 )
      return 1;
    else if( tableModel.getRowCount() == 1 )
    {
      String readLine = "";
      BIFile licenseFile;
      BufferedReader in=null;
      
      try
      {
        licenseFile=tableModel.getFile(0);
        in = new BufferedReader(new InputStreamReader(licenseFile.getInputStream()));
        readLine = in.readLine();

        // Scanning stops at the first line containing "hostId=". For example, "hostId=ABC" is cut
        // to "ABC" and compared with the daemon host ID. If the file has no such line, the loop
        // ends at end of file and the method returns 3.
        while( readLine != null )
        {
          // we found the hostId line
          if( readLine.indexOf("hostId=") != -1 )
          {
            // strip out the "hostId=" part
            readLine = readLine.substring(readLine.indexOf('=')+1);

            // The comparison is exact and case-sensitive.
            if( readLine.equals(wizardModel.daemonSession.getHostProperties().getHostId()))
               break;                     // matched license file hostid in table against remote host
            else
               return 1;                  // found a non-matching license file
          }

          readLine = in.readLine();
        }
      }
      catch( Exception e ) { return 1; }
      finally
      {
        try { in.close(); } catch(Exception e) { }
      }
    }

    // Reached for an empty table, for a single license whose host ID matches, and for a single
    // license with no hostId line.
    return 3;
  }

  public boolean isSkipped()
  {
    return wizardModel.skipLicenseInstall;
    
  }

  /**
   * Cancelling is never refused by this step.
   */
  public boolean cancel()
  {
    return true;
  }

  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  private static class R2LicenseFileTableModel extends TableModel
  {
    public R2LicenseFileTableModel(R2LicenseStep step, R2CommissioningWizardModel wModel)
    {
      this.step = step;
      // Rows are typed with the LicenseFileRow class, which is looked up by its binary name once
      // and cached in the static licenseFileRowClass.
      rows = new Array(licenseFileRowClass == null ? (licenseFileRowClass=classForName("com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2LicenseStep$LicenseFileRow")):licenseFileRowClass);
      wizardModel = wModel;
    }


    public int getRowCount() { return rows.size(); }

    /**
     * Duplicates are found with BIFile.equals. Picking a file that is already listed, even within
     * the same chooser result, adds no second row.
     */
    public void add( BIFile licenseFile )
    {
      // check our current license file list to make sure it doesn't already exist
      // in case the user actually picks multiple files.
      for( int i=rows.size()-1; i>=0; --i )
      {
        if( getFile(i).equals(licenseFile) )
          return;
      }
      rows.add(step.new LicenseFileRow(licenseFile));
    }

    public void remove( BIFile licenseFile )
    {
      // Walking backward means removing index i doesn't shift the lower indexes still to be
      // visited, so every matching row is removed.
      for( int i=rows.size()-1; i >= 0; --i )
      {
        if( getFile(i).equals(licenseFile) )
          rows.remove(i);
      }
    }

    /**
     * Each row is rebuilt with a new LicenseFileRow, so the host ID is re-read from the file each
     * time the step is entered.
     */
    public void load()
    {
      rows.clear();
      for( int i=0; i < wizardModel.licensesToInstall.size(); ++i)
        rows.add(step.new LicenseFileRow((BIFile)wizardModel.licensesToInstall.get(i)));
    }

    /**
     * Only the files are saved back; the host IDs are re-derived on the next load.
     */
    public void save()
    {
      wizardModel.licensesToInstall.clear();
      for( int i=0; i < rows.size(); ++i )
        wizardModel.licensesToInstall.add(((LicenseFileRow)rows.get(i)).getLicenseFile());
    }


    public int getColumnCount() { return 2; }
    public String getColumnName(int col)
    {
      switch( col )
      {
        case 0:
          return lex.getText("R2CommissioningWizard.licenseTable.column.licenseFile");
        case 1:
          return lex.getText("R2CommissioningWizard.licenseTable.column.hostId");
      }

      // Any column other than 0 or 1 throws.
      throw new ArrayIndexOutOfBoundsException();
    }

    public Object getValueAt(int row, int col)
    {
      if(( rows == null ) || ( row > rows.size()) || ( row < 0 )) return null;
      LicenseFileRow licenseRow = (LicenseFileRow)rows.get(row);

      switch( col )
      {
        case 0:
          return licenseRow.getLicenseFile().getFileName();
        case 1:
          return licenseRow.getLicenseHostId();
      } 

      throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Returns null for negative row numbers; the double-click controller relies on that null
     * check.
     */
    public BIFile getFile( int row )
    {
      if(( rows == null ) || ( row > rows.size()) || ( row < 0 )) return null;
      LicenseFileRow licenseRow = (LicenseFileRow)rows.get(row);
 
      return licenseRow.getLicenseFile();
    }

    private R2CommissioningWizardModel wizardModel;
    private Array rows;
    private final R2LicenseStep step;
  }  // private class R2LicenseFileTableModel

  /**
   * LicenseTableController shows the contents of a license file
   * in a dialog when its row is double-clicked.
   */
  private static class LicenseTableController
    extends TableController
  {

    private LicenseTableController(R2LicenseStep step)
    {
      this.step = step;
    }

    /**
     * The superclass runs first so normal row selection still happens. Only the second click of a
     * double-click opens the dialog.
     */
    protected void cellPressed(BMouseEvent event, int row, int col)
    {
      super.cellPressed(event, row, col);
      // wait for double clicks
      if (event.getClickCount() != 2) return;
      BIFile licenseFile = step.tableModel.getFile(row);
      if( licenseFile == null ) return;
      
      BTextEditorPane licensePane = new BTextEditorPane();
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      int read;
      int totalBytes = 0;
      // The whole file is copied into memory in 8192-byte chunks. The loop ends when read returns
      // zero or less.
      byte[] buffer = new byte[8192];
      InputStream in = null;

      try
      {
        if (( in = licenseFile.getInputStream()) != null)
        {
          outStream.reset();
          totalBytes = 0;
          while ((read = in.read(buffer, 0, buffer.length)) > 0)
          {
            outStream.write(buffer, 0, read);
          }
          in.close();
          // The bytes become text with the platform default charset, and the editor is made
          // read-only before it is sized.
          licensePane.setText(outStream.toString());
          licensePane.getEditor().setEditable(false);
          licensePane.computePreferredSize();

          // The dialog title reuses the license file column header. If reading fails with an
          // IOException, no dialog is shown.
          BDialog.open(step.getWidget(), lex.getText("R2CommissioningWizard.licenseTable.column.licenseFile"),
                                        (BWidget) (licensePane), 1);
        }
      }
      catch(IOException e) { }

    }

    private final R2LicenseStep step;

  }

  /**
   * LicenseFileRow stores a license file and the host ID read from it.
   */
  class LicenseFileRow
  {

    /**
     * The file is parsed as a Java Properties file. hostId stays an empty string if the key is
     * missing or the file can't be read, so the table never shows null for it. This is an inner
     * class, so the table model creates it with step.new.
     */
    public LicenseFileRow(BIFile licenseFile)
    {
      selected = false;
      r2License = null;
      hostId = null;
      
      r2License = licenseFile;
      hostId = "";

      Properties licProps = new Properties();

      InputStream in = null;
      try
      {
        in = licenseFile.getInputStream();
        licProps.load(in);

        if( licProps.containsKey("hostId") )
        {
          hostId = new String(licProps.getProperty("hostId"));
        }
      }
      catch(Exception e) { }
      finally
      {
        try { if( in != null ) in.close(); } catch(Exception e) { }
      }
    }

    public void setSelected( boolean ifSelected ) { this.selected = ifSelected; }
    public boolean isSelected() { return selected; }
    public BIFile getLicenseFile() { return r2License; }
    public String getLicenseHostId() { return hostId; }

    private boolean selected = false;
    private BIFile r2License = null;
    private String hostId = null;
  }  // end of LicenseFileRow class

//////////////////////////////////////////////////////////////////
// Command classes
//////////////////////////////////////////////////////////////////

  private static class AddR2LicenseFileCommand
    extends Command
  {
    
    /**
     * The command is labelled from the wizard lexicon; the table model and the step are kept so
     * the command can update rows and then recompute the mode.
     */
    public AddR2LicenseFileCommand(R2LicenseStep step, BWidget owner, R2LicenseFileTableModel model)
    {
      super(owner, R2CommissioningWizardModel.lex.getText("R2CommissioningWizard.license.add"), null, null, null);
      this.step = step;
      tableModel = model;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The chooser opens in the local R2 installation directory. It is limited to ".properties"
        // files and uses R2LicenseDialogModel to show each file's host ID. The dialog message
        // includes the daemon's remote address.
        String localR2Dir = BR2PlatformToolOptions.make().getLocalR2Installation();
        BDirectory r2Install = (BDirectory) BFileSystem.INSTANCE.findFile(new FilePath(localR2Dir));
	ExtFileFilter filter = new ExtFileFilter("R2 License Files", "properties");

        BIFile[] files = BFileChooserDialog.chooseFiles(this.getOwner(),
                                                        BImage.make(lex.getText("LicenseManager.importFileDialog.icon")),
                                                        lex.getText("LicenseManager.importFileDialog.title"),
                                                        lex.getText("LicenseManager.importFileDialog.message",
                                                       	                                         new Object[]{tableModel.wizardModel.daemonSession.getRemoteAddressString()}),
                                                        r2Install,
                                                        filter, 
                                                        new R2LicenseFileFilter(),
                                                        new R2LicenseDialogModel());

        // A null result (the chooser was dismissed) adds nothing, but the table is still
        // refreshed.
        if( files != null )
        {
          for (int i = 0; i < files.length; i++)
            tableModel.add( files[i] );
              
        }  // end if files != null
        tableModel.updateTable(true);
      }  // end try
      catch(Throwable e) { CommandUtil.error(this, e); }
      // The mode is recomputed outside the try, so the wizard reflects the table even after an
      // error has been reported.
      step.wizardModel.update(step.calculateMode());
      return null;

    } // doInvoke 

    private R2LicenseFileTableModel tableModel;
    private final R2LicenseStep step;
  }


  private static class RemoveR2LicenseCommand
    extends Command
  {

    public RemoveR2LicenseCommand(R2LicenseStep step, BWidget owner, R2LicenseFileTableModel model)
    {
      super(owner, R2CommissioningWizardModel.lex.getText("R2CommissioningWizard.license.remove"), null, null, null);
      this.step = step;
      this.tableModel = model;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The selection is read through the table model, and a null row array leaves the table
        // untouched.
        int[] rows = tableModel.getSelection().getRows();
        if( rows == null ) return null;

        // The files are collected before any removal, because removing a row shifts the indexes
        // after it. With rows 0 and 1 selected, removing row 0 first would make the old row 1
        // become row 0.
        BIFile[] files = new BIFile[rows.length];
        for( int i=0; i<rows.length; ++i )
          files[i] = tableModel.getFile(rows[i]);

        for( int i=0; i<files.length; ++i )
          tableModel.remove(files[i]);

        tableModel.updateTable(true);
      }
      catch(Throwable e) { CommandUtil.error(this, e); }
      // As with Add, the mode is recomputed after every invocation, including one that failed.
      step.wizardModel.update(step.calculateMode());
      return null;
    }

    private R2LicenseFileTableModel tableModel;
    private final R2LicenseStep step;
  }

  /**
   * Adds a host ID column to the file chooser's list. The column is filled by parsing each file on
   * every getValueAt call, not from a cache.
   */
  public static class R2LicenseDialogModel
    extends BFileChooserListView.ListModel
  {
    public R2LicenseDialogModel()
    {
    }

    public int getColumnCount() { return 2; }

    public String getColumnName(int col)
    {
      switch (col)
      {
        case 0:
          return UiLexicon.bajaui.getText("fileChooser.name");
        case 1:
          return lex.getText("LicenseManager.hostIDLabel");
      }
      return "";
    }

    public Object getValueAt(int row, int col)
    {
      // kids is the chooser model's array of the directory's children, indexed by row.
      BIFile file = (BIFile) kids[row];

      switch (col)
      {
        case 0: return super.getValueAt(row, col);
        case 1:
        {
          String hostId = "";
          // Files without a "properties" extension show an empty host ID and are never opened.
          if(( file.getExtension() == null ) || ( !(file.getExtension().equals("properties")) ))
            return hostId;

          Properties licProps = new Properties();
          InputStream in = null;

          try
          {
            in = file.getInputStream();
            licProps.load(in);

            if( licProps.containsKey("hostId") )
              hostId = new String(licProps.getProperty("hostId"));
          }
          catch(Exception e) { }
          finally
          {
            try
            {
              if( in != null ) in.close();
            }
            catch(Exception e) { }
          }

          return hostId;
         }
      }
      // Columns beyond 1 yield null.
      return null;
    }
  }

  private static class R2LicenseFileFilter extends ExtFileFilter
  {
    public R2LicenseFileFilter()
    {
      super("R2 License Files", "properties");
    }

    public boolean accept(BIFile file)
    {
      // Accepts exactly the files the ".properties" extension filter accepts.
      if(!super.accept(file)) return false;

      return true;
    }

  }

//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////

  private R2LicenseFileTableModel tableModel;
  private Command addCommand;
  private Command removeCommand;
  static Class licenseFileRowClass;
}
