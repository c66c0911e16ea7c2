package com.tridium.smartTableHx.test;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.hx.BHxView;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import javax.baja.web.BWebService;
import javax.baja.web.WebOp;

import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.station.Station;

/**
 * The jobs of the smart table part, run beneath its module's class loader (ModuleTestHome.run): a
 * component tree made here, asked with a BQL query, drawn by the smart table view of the
 * collection as the web service hands a GET to it.
 */
public class TableViewJobs
{
  static BStation station;

  /** The tree plant / boiler (setpoint 71.5), plant / pumps / p1, p2 (shown as Pump "two"), mounted as a station's. */
  public static synchronized BStation tree() throws Exception
  {
    if (station != null) return station;
    ModuleTestHome.boot();
    BStation st = new BStation();
    st.setStationName("plant");
    BFolder plant = new BFolder();
    BComponent boiler = new BComponent();
    boiler.add("setpoint", BDouble.make(71.5));
    boiler.add("label", BString.make("Boiler <2> & \"north\""));
    plant.add("boiler", boiler);
    BFolder pumps = new BFolder();
    pumps.add("p1", new BFolder());
    pumps.add("p2", new BFolder());
    pumps.setDisplayName(pumps.getProperty("p2"), javax.baja.util.BFormat.make("Pump \"two\""), null);
    plant.add("pumps", pumps);
    st.add("plant", plant);
    javax.baja.space.BComponentSpace space = new javax.baja.space.BComponentSpace("station", null, BOrd.make("station:"));
    javax.baja.naming.BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    space.setRootComponent(st);
    Station.station = st;
    st.start();
    station = st;
    return st;
  }

  /** The answer of the view to a request on the ord: "status type\nbody". */
  public static String serve(String viewType, String ord, String method, Map<String, String> form) throws Exception
  {
    tree();
    OrdTarget target = BOrd.make(ord).resolve();
    Servlets.Answer a = new Servlets.Answer();
    WebOp op = new WebOp(target, new BWebService(), Servlets.request(method, "/ord", ord, form), Servlets.response(a));
    BHxView view = (BHxView)Sys.getType(viewType).getInstance();
    view.service(op);
    return a.status + " " + a.contentType + "\n" + a.body();
  }

  static final String QUERY = "station:|slot:/plant|bql:select slotPath, name, displayName from baja:Folder";

  /**
   * The smart table page of the folders of the plant (a BQL query of the tree), then the rows as
   * the page fetches them once loaded: it posts the view's finish event until the rows are written
   * (the view builds them on a thread and answers "again later" meanwhile). "page\n=====\nrows".
   */
  public static String tablePage() throws Exception
  {
    String page = serve("smartTableHx:HxCollectionTableView", QUERY, "GET", null);
    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("hx.event", "FinishTableCommand");
    form.put("hx.path", "");
    String rows = null;
    for (int i=0; i<100; ++i)
    {
      rows = serve("smartTableHx:HxCollectionTableView", QUERY, "POST", form);
      if (!rows.contains("setTimeout('hx.fireEvent")) break;
      Thread.sleep(100);
    }
    return page + "\n=====\n" + rows;
  }

  /** The folders of the plant exported from the collection table view as csv, then as pdf. */
  public static String exports() throws Exception
  {
    tree();
    javax.baja.hx.HxOp op = new javax.baja.hx.HxOp(new WebOp(BOrd.make(QUERY).resolve(), new BWebService(),
      Servlets.request("GET", "/ord", QUERY, null), Servlets.response(new Servlets.Answer())));
    String r = "";
    for (int type = 1; type >= 0; --type)
    {
      com.tridium.smartTableHx.export.BExportData data = new com.tridium.smartTableHx.export.BExportData("Folders");
      data.setFileType(javax.baja.sys.BDynamicEnum.make(type, data.fileTypeRange));
      data.setTableContents(new com.tridium.smartTableHx.BHxCollectionTableView().writeContents(op), 100);
      r += new String(com.tridium.smartTableHx.export.ExportCommand.makeExportFile(data, op).getBytes(), "ISO-8859-1");
    }
    return r;
  }

  /**
   * The pdf exporter's table model of a table without header cells and with one row (lobby,
   * 21.5): "columns: cells".
   */
  public static String headerlessPdfModel() throws Exception
  {
    com.tridium.smartTableHx.TableContents tc = new com.tridium.smartTableHx.TableContents("t");
    com.tridium.smartTableHx.TableContents.Tr tr = new com.tridium.smartTableHx.TableContents.Tr();
    tr.td.add(new com.tridium.smartTableHx.TableContents.Td("lobby"));
    tr.td.add(new com.tridium.smartTableHx.TableContents.Td("21.5"));
    tc.tr.add(tr);
    com.tridium.smartTableHx.export.BExportData data = new com.tridium.smartTableHx.export.BExportData("Zones");
    data.setTableContents(tc, 100);
    java.lang.reflect.Constructor<?> c = Class.forName("com.tridium.smartTableHx.export.BSmartTableToPdf$Model").getDeclaredConstructor(
      com.tridium.smartTableHx.export.BSmartTableToPdf.class, com.tridium.smartTableHx.export.BExportData.class, javax.baja.sys.Context.class);
    c.setAccessible(true);
    javax.baja.ui.table.TableModel model = (javax.baja.ui.table.TableModel)c.newInstance(new com.tridium.smartTableHx.export.BSmartTableToPdf(), data, null);
    String r = model.getColumnCount() + ":";
    for (int col = 0; col < model.getColumnCount(); ++col) r += " " + model.getValueAt(0, col);
    return r;
  }
}
