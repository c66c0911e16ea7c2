package com.tridium.workbench.file;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BExporter;
import javax.baja.file.ExportOp;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.ui.BDialog;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.table.BTable;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BIExportableTableView;
import javax.baja.workbench.view.BIWbViewExporter;
import javax.baja.workbench.view.BWbView;

/**
 * BExportDialog exports the value an ord resolves to: it asks for the
 * file to write, writes the value there as a value document (bog XML),
 * and opens the file with the desktop's own application when asked to.
 */
public final class BExportDialog
{
  /**
   * Export what ord resolves to; with launch the written file is then
   * opened outside the shell.  Cancelling writes nothing.
   */
  public static CommandArtifact invoke(BWidget owner, BOrd ord, boolean launch)
    throws Exception
  {
    BObject target = ord.get();
    if (!(target instanceof BValue))
      throw new IllegalArgumentException("Cannot export " + ord + ": not a value");
    String name = ord.toString();
    // The default file name is the text after the last '/' or ':', so an ord ending "/Net"
    // suggests Net.bog; with neither, lastIndexOf gives -1 and the whole ord is used.
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(':'));
    String def = new File(System.getProperty("user.home"), name.substring(slash+1) + ".bog").getPath();
    String path = BDialog.prompt(owner, "Export To File", def, 40);
    // A null or blank answer means the user cancelled: nothing is written or opened.
    if (path == null || path.trim().length() == 0) return null;
    File file = export((BValue)target, new File(path.trim()));
    if (launch) launchExternal(file);
    return null;
  }

  /**
   * Write the value to the file as a value document.
   */
  public static File export(BValue value, File file)
    throws Exception
  {
    // The absolute form gives a bare file name a parent, so missing folders are created before
    // writing.
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null) dir.mkdirs();
    String doc = ValueDocEncoder.marshal(value);
    OutputStream out = new FileOutputStream(file);
    // The document is written as UTF-8; the finally closes the stream even when the write fails.
    try { out.write(doc.getBytes("UTF-8")); }
    finally { out.close(); }
    return file;
  }

  /**
   * Whether the shell's active view has exporters: those of the value it is on, those of the
   * table of an exportable table view and, with includeView, those that export the view itself
   * (BIWbViewExporter agents of the view).
   */
  public static boolean hasExporters(BWbShell shell, boolean includeView)
  {
    BWbView view = shell.getActiveView();
    // With no active view there is nothing to export.
    return view != null && exporters(view, includeView).length > 0;
  }

  /**
   * Export what the shell's active view shows through one of its exporters (see hasExporters):
   * the user picks the exporter and the file.  Cancelling writes nothing.
   */
  public static CommandArtifact invoke(BWbShell shell, boolean includeView)
    throws Exception
  {
    BWbView view = shell.getActiveView();
    if (view == null) return null;
    // The order is view exporters, then value exporters, then table exporters; the first is
    // preselected.
    Object[][] ex = exporters(view, includeView);
    if (ex.length == 0) throw new IllegalStateException("No exporters for " + view.getType());
    BListDropDown pick = new BListDropDown();
    for (int i=0; i<ex.length; ++i) pick.getList().addItem(((AgentInfo)ex[i][0]).getDisplayName(null));
    pick.setSelectedIndex(0);
    if (BDialog.open(shell, "Export", pick, BDialog.OK_CANCEL) != BDialog.OK) return null;
    // A selected index of -1 falls back to the first exporter.
    int i = Math.max(0, pick.getSelectedIndex());
    BOrd ord = view.getOrd();
    // The ord only seeds the default file name; "export" is used when the view has none.
    String name = ord == null ? "export" : ord.toString();
    return export(shell, (BObject)ex[i][1], (BExporter)((AgentInfo)ex[i][0]).getInstance(), name, false);
  }

  /**
   * Export the target (a table, say) through the first of its exporters into a file the user
   * names; with launch the file is then opened outside the shell.
   */
  public static CommandArtifact invoke(BWidget owner, BInterface table, boolean launch)
    throws Exception
  {
    BObject target = (BObject)table;
    // Only the first exporter found is used; the type name seeds the default file name.
    AgentInfo[] agents = target.getAgents(null).filter(AgentFilter.is(BExporter.TYPE)).list();
    if (agents.length == 0) throw new IllegalStateException("No exporters for " + target.getType());
    return export(owner, target, (BExporter)agents[0].getInstance(), target.getType().getTypeName(), launch);
  }

  /**
   * Pairs of (exporter agent info, object it exports): those of the view (with includeView), of
   * its value, and the table exporters of the rows of the table an exportable table view hands.
   */
  private static Object[][] exporters(BWbView view, boolean includeView)
  {
    java.util.ArrayList list = new java.util.ArrayList();
    AgentFilter is = AgentFilter.is(BExporter.TYPE);
    if (includeView)
    {
      // A view exporter must be both a BExporter and a BIWbViewExporter.
      AgentInfo[] a = view.getAgents(null).filter(AgentFilter.and(is, AgentFilter.is(BIWbViewExporter.TYPE))).list();
      for (int i=0; i<a.length; ++i) list.add(new Object[] { a[i], view });
    }
    OrdTarget t = view.getOrdTarget();
    BObject value = t == null ? null : t.get();
    if (value != null)
    {
      AgentInfo[] a = value.getAgents(null).filter(is).list();
      for (int i=0; i<a.length; ++i) list.add(new Object[] { a[i], value });
    }
    BTable table = view instanceof BIExportableTableView ? ((BIExportableTableView)view).getExportTable() : null;
    if (table != null)
    {
      // The exporters are those of the object the table's model exports, not of the table widget.
      BObject rows = (BObject)table.getModel().export();
      AgentInfo[] a = rows.getAgents(null).filter(is).list();
      for (int i=0; i<a.length; ++i) list.add(new Object[] { a[i], rows });
    }
    return (Object[][])list.toArray(new Object[list.size()][]);
  }

  private static CommandArtifact export(BWidget owner, BObject target, BExporter exporter, String name, boolean launch)
    throws Exception
  {
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(':'));
    // The exporter supplies the file extension, so the same view suggests different names per
    // exporter.
    String def = new File(System.getProperty("user.home"), name.substring(slash+1) + "." + exporter.getFileExtension()).getPath();
    String path = BDialog.prompt(owner, "Export To File", def, 40);
    if (path == null || path.trim().length() == 0) return null;
    // The absolute form gives a bare file name a parent, so its folders can be created.
    File file = new File(path.trim()).getAbsoluteFile();
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    // The stream is closed even when the exporter throws, leaving any partial file in place.
    try { exporter.export(ExportOp.make(OrdTarget.makeRoot(target), out)); }
    finally { out.close(); }
    if (launch) launchExternal(file);
    return null;
  }

  /**
   * Only static methods; no instances.
   */
  private BExportDialog() {}

  /**
   * Open the file with the application the desktop gives its kind.
   */
  public static void launchExternal(File file)
    throws IOException
  {
    // A missing file is reported before the desktop is asked.
    if (!file.exists()) throw new IOException("No such file: " + file);
    // Without desktop support, for example when headless, an IOException is thrown instead of
    // calling open.
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
      throw new IOException("The desktop cannot open files here: " + file);
    Desktop.getDesktop().open(file);
  }
}
