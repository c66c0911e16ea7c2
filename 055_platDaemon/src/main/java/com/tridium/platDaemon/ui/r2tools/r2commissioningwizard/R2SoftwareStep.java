/*
 * A commissioning-wizard step that lists the module jars found in the "emb" folder of the
 * configured local R2 installation and lets the user tick which ones to install. Each jar becomes
 * an R2ModuleRow in R2ModuleTableModel, shown in a two-column BTable whose first column has a
 * hand-painted checkbox that ModuleTableController toggles on click. The model keeps a running
 * byte total of the ticked files, and each table refresh turns it into kilobyte figures for the
 * space labels, set against the free space read from the daemon's modules directory. On exit the
 * ticked files are copied into the wizard model's modulesToInstall.
 */
package com.tridium.platDaemon.ui.r2tools.r2commissioningwizard;

import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.ui.theme.Theme;

import java.io.File;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.nre.util.Array;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * R2SoftwareStep
 *
 */
public class R2SoftwareStep extends R2CommissioningWizardStep 
{

  /**
   * Constructor
   */
  public R2SoftwareStep(R2CommissioningWizardModel model)
  {
    super(model);
    // The table model is created first because both commands below and the controller reach the
    // same instance through tableModel.
    table = new BTable(tableModel = new R2ModuleTableModel(this));
    table.setController(new ModuleTableController(this));
    table.setMultipleSelection(false);
    table.setCellRenderer(new ModuleCellRenderer(this));
    BButtonPane buttons = new BButtonPane();

    BInsets margins = BInsets.make(4, 3, 4, 3);

    BButton b;
    buttons.add(b = new BButton(new SelectAllCommand(this, model.owner, tableModel)));
    b.setPadding(margins);
    buttons.add(b = new BButton(new ResetCommand(this, model.owner, tableModel)));
    b.setPadding(margins);

    BGridPane pane = new BGridPane(6);

    // Formatted sample numbers are measured only to size the spacer boxes below, so the value
    // columns stay wide enough for large kilobyte figures; each box gets 5 extra pixels.
    BLabel maxLabel = new BLabel(DaemonFileUtil.kbFormat.format(88888888l));
    maxLabel.computePreferredSize();
    BLabel spaceLabel = new BLabel(DaemonFileUtil.kbFormat.format(88888l));
    spaceLabel.computePreferredSize();

    // spacer row that fixes the minimum width of each value column
    pane.add(null, new BNullWidget());
    pane.add(null, new BBox((int) maxLabel.getPreferredWidth() + 5, 0));
    pane.add(null, new BNullWidget());
    pane.add(null, new BBox((int) spaceLabel.getPreferredWidth() + 5, 0));
    pane.add(null, new BNullWidget());
    pane.add(null, new BBox((int) maxLabel.getPreferredWidth() + 5, 0));

    pane.setHalign(BHalign.left);
    LabelUtil.addLabelWidgetPair(
      pane,
      LexiconText.make("platDaemon", "SoftwareManager.currentSpaceLabel"),
      currentSpaceLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(
      pane,
      LexiconText.make("platDaemon", "SoftwareManager.spaceDeltaLabel"),
      spaceDeltaLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(
      pane,
      LexiconText.make("platDaemon", "SoftwareManager.afterSpaceLabel"),
      afterSpaceLabel = new BLabel());

    BGridPane gridPane = new BGridPane(1);
    gridPane.setHalign(BHalign.left);
    gridPane.setValign(BValign.top);
    gridPane.add(null, new BLabel(lex.getText("R2CommissioningWizard.moduleUpgrades.header.standard"), BHalign.left));
    
    // The space summary sits in the top slot and the header label in the bottom slot, above a
    // groove border that separates it from the module table.
    BEdgePane steps = new BEdgePane (null,
                    new BBorderPane(pane,  3, 0,  7, 0),
                    null,
                    null,
                    new BBorderPane(gridPane, BBorder.make("bottom(groove)"), BInsets.make(4,0,8,0)));

                       
    // The button row goes above the table, and the table fills the center.
    BEdgePane fullPage = new BEdgePane(steps, new BBorderPane(buttons, 4, 0, 4,0), null, null,
      new BBorderPane(table, BBorder.inset, BInsets.DEFAULT));
    setContent(fullPage);
  }

  public String getStepName()
  {
    return "software";
  }

  public String getSectionName()
  {
    return "install";
  }

  /**
   * Runs each time the step is shown; it re-reads free space and reloads the local directory
   * before checking whether it exists.
   */
  public void enter()
  {
    // initStep adds rows only while the table model is empty, so rows and their selection carry
    // over between entries.
    initStep();
    // When nothing is queued for install, earlier ticks are cleared so the table matches the empty
    // wizard selection.
    if (wizardModel.modulesToInstall.isEmpty())
      tableModel.clearSelectedModules();
    // localDir is null when the emb directory could not be found; the user is warned, but the step
    // stays usable with an empty table.
    if (localDir == null)
    {
      String msg = lex.getText("R2CommissioningWizard.embNotFound", new Object[] { localFilePath.toString() });
      BDialog.warning(getWidget().getParentWidget(), lex.getText("R2CommissioningWizard.embNotFound.title"), msg);
    }
  }


  public boolean exit(int direction)
  {
    // Stores the ticked files whatever the direction, so going back also keeps the current
    // selection in the wizard model.
    wizardModel.modulesToInstall = tableModel.getInstallables();
    return true;
  }

  public int getMode()
  {
    return 3;
  }

  /**
   * The step is skipped when the wizard model says the software install
   * should be skipped.
   */
  public boolean isSkipped()
  {
    return wizardModel.skipSoftwareInstall;
  }

  public boolean cancel()
  {
    return true;
  }

  /**
   * Reads free space on the daemon's modules directory, resolves the local emb folder, fills the
   * table once, and refreshes the space labels.
   */
  private void initStep()
  {
    try
    {
      currentFreeSpace = DaemonFileUtil.getFilesystemAttributes(
        wizardModel.daemonSession,
        new FilePath("!niagara/niagaraR2/modules")).getFreeSpace();

      if (currentSpaceLabel != null)
        currentSpaceLabel.setText(DaemonFileUtil.kbFormat.format(currentFreeSpace));

      // The emb folder is resolved as a child of the local R2 installation path from the tool
      // options, then turned back into a FilePath so the Baja file system can find it.
      File localInstall = BFileSystem.INSTANCE.pathToLocalFile(new FilePath(r2ToolOptions.getLocalR2Installation()));
      File emb = new File(localInstall, File.separatorChar + "emb");
      localFilePath = BFileSystem.INSTANCE.localFileToPath(emb);
      localDir = (BDirectory) BFileSystem.INSTANCE.findFile(localFilePath);
      // Rows are added only when the table is empty, so files added to the folder after the first
      // entry are not picked up.
      if (localDir != null && tableModel.getRowCount() == 0)
      {
        BIFile[] files = localDir.listFiles();
        BIFile module = null;
        for (int i = 0; i < files.length; i++)
        {
          module = files[i];
          // Only files with a "jar" extension, in any case, become rows; the row constructor then
          // parses the name.
          if ( (module.getExtension() != null) && (module.getExtension().equalsIgnoreCase("jar")))
          {
            R2ModuleRow row = new R2ModuleRow(module);
            tableModel.addR2ModuleRow(row);
          }
        }
      }
      // Called even when no rows were added, so the space labels always reflect the newly read
      // free space.
      tableModel.updateTable();
    }
    catch (RuntimeException re)
    {
      throw re;
    }
    catch (Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

 // *************************************************************************
 // Fields
 // *************************************************************************
 
 private BTable table;
 private R2ModuleTableModel tableModel;
 
 private FilePath localFilePath;
 private BDirectory localDir;
 
 private long currentFreeSpace;
 private BLabel currentSpaceLabel;
 private BLabel spaceDeltaLabel;
 private BLabel afterSpaceLabel;
 
 public static final int PART_NAME_COL = 0;
 public static final int AVAIL_VER_COL = 1;

 // *************************************************************************
 // Crap
 // *************************************************************************

  static Class r2ModuleRowClass;
  static Class bifileClass;
  
  /**
   * Resolves a class by name for the typed Array instances, turning a missing class into
   * NoClassDefFoundError; results are cached in the two static fields above.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
 // *************************************************************************
 // sub-classes
 // *************************************************************************
 
 /**
  * SelectAllCommand
  */
 static class SelectAllCommand
   extends Command
 {
   public SelectAllCommand(R2SoftwareStep step, BWidget owner, R2ModuleTableModel tableModel)
   {
     super(owner, Lexicon.make("platDaemon"), "SoftwareManager.command.selectAll");
     this.step = step;
     this.tableModel = tableModel;
   }

   /**
    * Ticks every row and recomputes the byte total; returns no undo artifact.
    */
   public CommandArtifact doInvoke()
   {
     tableModel.selectAllModules();
     return null;
   }
   
   private final R2SoftwareStep step;
   
   private R2ModuleTableModel tableModel = null;
 }
 
 /**
  * ResetCommand
  */
 static class ResetCommand
   extends Command
 {
   public ResetCommand(R2SoftwareStep step, BWidget owner, R2ModuleTableModel tableModel)
   {
     super(owner, Lexicon.make("platDaemon"), "SoftwareManager.command.reset");
     this.step = step;
     this.tableModel = tableModel;
   }

   /**
    * Unticks every row and zeroes the byte total; returns no undo artifact.
    */
   public CommandArtifact doInvoke()
   {
     tableModel.clearSelectedModules();
     return null;
   }

   private final R2SoftwareStep step;
   
   private R2ModuleTableModel tableModel = null;
 }
 
 /**
  * ModuleTableController
  */
 private static class ModuleTableController
   extends TableController
 {
   private ModuleTableController(R2SoftwareStep step)
   {
     this.step = step;
   }
   
   /**
    * The empty overrides below replace the base controller's handling of focus, background clicks
    * and keys, so these events do nothing here.
    */
   public void focusGained(BFocusEvent event)
   {
   }
   
   protected void backgroundPressed(BMouseEvent event)
   {
   }
   
   public void keyPressed(BKeyEvent event)
   {
   }

   /**
    * A click toggles a row only inside the 14-pixel checkbox strip of the name column; a click at
    * x = 20 in that column, or anywhere in the version column, is ignored.
    */
   protected void cellPressed(BMouseEvent event, int row, int col)
   {
     if (col != PART_NAME_COL)
       return;
     if (event.getX() > 14)
       return;
     
     R2ModuleRow r2ModuleRow = step.tableModel.getR2ModuleRow(row);
     r2ModuleRow.setSelected(!r2ModuleRow.isSelected());
     // rowModified must run after the toggle, because it adds or subtracts the file size according
     // to the new selected state.
     step.tableModel.rowModified(row);
     step.tableModel.updateTable();
   }
   
   private final R2SoftwareStep step;
 }
 
 /**
  * ModuleCellRenderer
  */
 public static class ModuleCellRenderer
   extends TableCellRenderer
 {
   public ModuleCellRenderer(R2SoftwareStep step)
   {
     this.step = step;
   }
   
   public R2ModuleTableModel getR2ModuleTableModel()
   {
     return (R2ModuleTableModel) getTable().getModel();
   }
   
   /**
    * The 14 pixels match the checkbox strip painted to the left of the name text.
    */
   public double getPreferredCellWidth(Cell cell)
   {
     if (cell.column == PART_NAME_COL)
     {
       String text = getCellText(cell);
       return Theme.table().getCellFont().width(text) + 14;
     }
     else
     {
       return super.getPreferredCellWidth(cell);
     }
   }
   
   public void paintCell(Graphics g, Cell cell)
   {
     if (cell.column == PART_NAME_COL)
     {
       R2ModuleTableModel r2ModuleTableModel = getR2ModuleTableModel();
       R2ModuleRow r2ModuleRow = r2ModuleTableModel.getR2ModuleRow(cell.row);

       paintCellBackground(g, cell);

       // checkbox
       
       double x = 2.0;
       // Centers the 10-pixel box vertically; for a 20-pixel cell, y = 2 + 10 - 5 = 7, so the box
       // spans 7 to 17.
       double y = ((cell.height - 16.0) / 2.0) + (cell.height / 2.0) - 5.0;
       double width  = 10.0;
       double height = 10.0;

       g.setBrush(BColor.black.toBrush());
       g.strokeRect(x, y, width, height);
       if (r2ModuleRow.isSelected())
       {
         // A ticked row is shown as an X drawn across the box from corner to corner.
         g.strokeLine(x, y, x + width, y + height);
         g.strokeLine(x, y + width, x + width, y);
       }

       // text
       
       if (cell.selected)
         g.setBrush(getSelectionForeground(cell));
       else
         g.setBrush(getForeground(cell));

       String text = getCellText(cell);
       
       BFont font = Theme.table().getCellFont();
       double textX = 2.0;
       // Alignment ordinal 1 centers the text and 2 right-aligns it; anything else keeps the
       // 2-pixel left inset.
       switch (r2ModuleTableModel.getColumnAlignment(cell.column).getOrdinal())
       {
         case 1:
           textX = (cell.width - font.width(text)) / 2.0;
           break;
         case 2:
           textX = cell.width - 2.0 - font.width(text);
           break;
         default:
           break;
       }
       g.setFont(font);
       // Every alignment is shifted right by 14 pixels to clear the checkbox.
       g.drawString(text, textX + 14.0, font.getAscent() + 2.0);
     }
     else
     {
       super.paintCell(g, cell);
     }
   }
   
   private final R2SoftwareStep step;
 }
  
 static class R2ModuleTableModel
   extends TableModel
 {
   public R2ModuleTableModel(R2SoftwareStep step)
   {
     this.step = step;
     selectedFileSize = 0;
     // The class is looked up by its binary nested-class name so the Array can be typed to
     // R2ModuleRow.
     r2ModuleRows = new Array(r2ModuleRowClass == null ? (r2ModuleRowClass = loadClass("com.tridium.platDaemon.ui.r2tools.r2commissioningwizard.R2SoftwareStep$R2ModuleRow")) : r2ModuleRowClass);
   }
   
   /**
    * After the base refresh, updates the delta and after-install labels; the null checks cover
    * calls made before the constructor has created the labels.
    */
   public void updateTable(boolean repack)
   {
     super.updateTable(repack);
     
     if (step.spaceDeltaLabel != null)
     {
       // Integer division truncates: 3,000 selected bytes give 2 KB, and with 500 KB free the
       // after label shows 498.
       long spaceDeltaKb = selectedFileSize / 1024;
       step.spaceDeltaLabel.setText(DaemonFileUtil.kbFormat.format(spaceDeltaKb));

       if (step.afterSpaceLabel != null)
       {
         long afterSpaceKb = step.currentFreeSpace - spaceDeltaKb;
         step.afterSpaceLabel.setText(DaemonFileUtil.kbFormat.format(afterSpaceKb));
       }
     }
   }
 
   public void addR2ModuleRow(R2ModuleRow r2ModuleRow)
   {
     r2ModuleRows.add(r2ModuleRow);
   }
   
   public R2ModuleRow getR2ModuleRow(int row)
   {
     return (R2ModuleRow) r2ModuleRows.get(row);
   }
   
   public int getColumnCount()
   {
     return 2;
   }
   
   public void sortByColumn(int col, boolean ascending)
   {
     super.sortByColumn(col, ascending);
   }
   
   public String getColumnName(int col)
   {
     switch (col)
     {
       case PART_NAME_COL:
         return lex.getText("R2CommissioningWizard.moduleTable.column.partName");
       case AVAIL_VER_COL:
         return lex.getText("SoftwareManager.column.availableVersion");
       default:
         // Only the two column indices are valid; any other index throws.
         throw new ArrayIndexOutOfBoundsException();
     }
   }
   
   public BImage getCellIcon(int row, int col)
   {
     return null;
   }
   
   public int getRowCount()
   {
     return r2ModuleRows.size();
   }
   
   public Object getValueAt(int row, int col)
   {
     R2ModuleRow r2ModuleRow = (R2ModuleRow) r2ModuleRows.get(row);
     switch (col)
     {
       // The literal cases match PART_NAME_COL and AVAIL_VER_COL.
       case 0:
         return r2ModuleRow.getModuleName();
       case 1:
         return r2ModuleRow.getModuleVersion();
       default:
         throw new ArrayIndexOutOfBoundsException();
     }
   }
   
   /**
    * Collects the files of ticked rows in table order; the result is empty when nothing is ticked.
    */
   public Array getInstallables()
   {
     Array installables = new Array(bifileClass == null ? (bifileClass = loadClass("javax.baja.file.BIFile")) : bifileClass);
     BIFile r2Module = null;
     for (int i = 0; i < r2ModuleRows.size(); i++)
     {
       R2ModuleRow r2ModuleRow = (R2ModuleRow) r2ModuleRows.get(i);
       if (r2ModuleRow.isSelected())
         installables.add(r2ModuleRow.getR2Module());
     }
     return installables;
   }

   
   public void clearSelectedModules()
   {
     for (int i = 0; i < r2ModuleRows.size(); i++)
       ((R2ModuleRow)r2ModuleRows.get(i)).setSelected(false);
     selectedFileSize = 0;
     updateTable();
   }

   /**
    * The total is reset before summing, so calling this twice does not double-count sizes.
    */
   public void selectAllModules()
   {
     selectedFileSize = 0;
     for (int i = 0; i < r2ModuleRows.size(); i++)
     {
       ((R2ModuleRow)r2ModuleRows.get(i)).setSelected(true);
       selectedFileSize += ((R2ModuleRow)r2ModuleRows.get(i)).getR2Module().getSize();
     }
     updateTable();
   }

   /**
    * Keeps selectedFileSize in step with one toggled row; calling it without a real toggle would
    * skew the total.
    */
   public void rowModified(int row)
   {
     R2ModuleRow r2ModuleRow = (R2ModuleRow) r2ModuleRows.get(row);
     if (r2ModuleRow.isSelected())
       selectedFileSize += r2ModuleRow.getR2Module().getSize();
     else
       selectedFileSize -= r2ModuleRow.getR2Module().getSize();
   }

   private final R2SoftwareStep step;
   private Array r2ModuleRows;
   /**
    * Running byte total of ticked files, kept up to date by selectAllModules, clearSelectedModules
    * and rowModified.
    */
   long selectedFileSize;
 }

 /**
  * Inner (non-static) class, so rows can only be created through an R2SoftwareStep instance, as
  * initStep does.
  */
 class R2ModuleRow
 {
   public R2ModuleRow(BIFile r2Module)
   {
     this.r2Module = r2Module;
     String name = r2Module.getFileName();
     // The name is split at the first '-': "foo-1.2.jar" gives module "foo" and version "1.2". A
     // name without '-' before a lowercase ".jar" makes substring throw.
     moduleName = name.substring(0, name.indexOf('-'));
     moduleVersion = name.substring(name.indexOf('-')+1, name.indexOf(".jar"));
   }
   
   public void setSelected(boolean selected)
   {
     this.selected = selected;
   }
   
   public boolean isSelected()
   {
     return selected;
   }

   public void setR2Module(BIFile r2Module)
   {
     this.r2Module = r2Module;
   }
   
   public BIFile getR2Module()
   {
     return r2Module;
   }
   
   public String getModuleName()
   {
     return moduleName;
   }

   public String getModuleVersion()
   {
     return moduleVersion;
   }

   private boolean selected = false;
   private BIFile r2Module = null;
   private String moduleName = null;
   private String moduleVersion = null;
 }
}
