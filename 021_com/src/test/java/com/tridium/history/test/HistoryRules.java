package com.tridium.history.test;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.baja.bql.BqlQuery;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.file.ExportOp;
import javax.baja.history.BCapacity;
import javax.baja.history.BFullPolicy;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.BTrendFlags;
import javax.baja.naming.OrdTarget;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Cursor;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;
import javax.baja.util.IFilter;

import com.tridium.history.db.BLocalDbHistory;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.db.LocalDbCursor;
import com.tridium.history.exporters.BHistoryToXml;
import com.tridium.history.rollup.BHistoryRollup;
import com.tridium.history.rollup.BHistoryRollupRecord;
import com.tridium.history.rollup.BRollupInterval;

/**
 * The rules the history jobs rest on, run on the module classes as the runtime loads them.
 */
public final class HistoryRules
{
  static final BAbsTime T0 = BAbsTime.make(2026, BMonth.december, 1, 0, 0, 0, 0, BTimeZone.UTC);

  static BAbsTime minute(int m) { return T0.add(BRelTime.makeMinutes(m)); }

  static byte[] encode(BHistoryRecord r) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    r.write(new DataOutputStream(b));
    return b.toByteArray();
  }

  static BHistoryRecord decode(BHistoryRecord into, byte[] bytes) throws Exception
  {
    return into.read(new DataInputStream(new ByteArrayInputStream(bytes)));
  }

  /**
   * Numeric trend records: 8 bytes of time, 1 of trend flags, 4 of status, 4 of float value;
   * string records vary in size; ids, flags and capacities keep their text forms.
   */
  public static void recordEncoding() throws Exception
  {
    BNumericTrendRecord r = new BNumericTrendRecord();
    r.set(minute(5), 21.5, BStatus.make(BStatus.FAULT | BStatus.STALE));
    r.setTrendFlags(BTrendFlags.make(BTrendFlags.START | BTrendFlags.HIDDEN));
    byte[] b = encode(r);
    assertTrue(r.isFixedSize());
    assertEquals(17, b.length);
    assertEquals(17, r.getRecordSize());
    BNumericTrendRecord back = (BNumericTrendRecord)decode(new BNumericTrendRecord(), b);
    assertEquals(minute(5).getMillis(), back.getTimestamp().getMillis());
    assertEquals(21.5, back.getValue(), 0.0);
    assertTrue(back.getStatus().isFault());
    assertTrue(back.getStatus().isStale());
    assertTrue(back.getTrendFlags().isStart());
    assertTrue(back.getTrendFlags().isHidden());
    assertFalse(back.getTrendFlags().isModified());
    // the value is kept as a float
    r.setValue(0.1);
    assertEquals((double)0.1f, ((BNumericTrendRecord)decode(new BNumericTrendRecord(), encode(r))).getValue(), 0.0);

    BStringTrendRecord s = new BStringTrendRecord();
    s.setTimestamp(minute(1));
    s.setValue("on");
    int shortSize = encode(s).length;
    s.setValue("running at full speed");
    byte[] longer = encode(s);
    assertFalse(s.isFixedSize());
    assertEquals("running at full speed".length() - "on".length(), longer.length - shortSize);
    assertEquals("running at full speed", ((BStringTrendRecord)decode(new BStringTrendRecord(), longer)).getValue());

    BHistoryId id = BHistoryId.make("/station0/temp");
    assertEquals("station0", id.getDeviceName());
    assertEquals("temp", id.getHistoryName());
    assertEquals(id, BHistoryId.make("station0", "temp"));
    assertEquals("^temp", id.toShorthand("station0").encodeToString());
    assertEquals(id, id.toShorthand("station0").fromShorthand("station0"));
    assertEquals(id, id.toShorthand("other"));
    try { BHistoryId.make("noslash"); fail("an id without a device is refused"); }
    catch (RuntimeException e) { }

    assertEquals("start,hidden", BTrendFlags.make(BTrendFlags.START | BTrendFlags.HIDDEN).encodeToString());
    assertEquals(BTrendFlags.make(BTrendFlags.MODIFIED), BTrendFlags.DEFAULT.decodeFromString("{modified}"));
    assertEquals(BCapacity.makeByRecordCount(500), BCapacity.DEFAULT.decodeFromString("records:500"));
    assertEquals(BCapacity.UNLIMITED, BCapacity.DEFAULT.decodeFromString("unlimited"));
  }

  static File tempDb() throws Exception
  {
    return Files.createTempDirectory("historydb").toFile();
  }

  static BHistoryConfig numericConfig(String device, String name, BCapacity cap, BFullPolicy policy)
  {
    BHistoryConfig c = new BHistoryConfig();
    c.setId(BHistoryId.make(device, name));
    c.setTimeZone(BTimeZone.UTC);
    c.setRecordType(BTypeSpec.make("history:NumericTrendRecord"));
    c.setCapacity(cap);
    c.setFullPolicy(policy);
    return c;
  }

  static void appendMinutes(BIHistory h, int from, int count)
  {
    BNumericTrendRecord r = new BNumericTrendRecord();
    for (int i = from; i < from + count; ++i)
    {
      r.set(minute(i), i, BStatus.ok);
      h.append(r);
    }
  }

  static double[] values(Cursor c)
  {
    java.util.ArrayList<Double> v = new java.util.ArrayList<Double>();
    while (c.next()) v.add(((BNumericTrendRecord)c.get()).getValue());
    double[] d = new double[v.size()];
    for (int i = 0; i < d.length; ++i) d[i] = v.get(i);
    return d;
  }

  /**
   * Records appended over several pages are read back in order after the database is closed
   * and opened again; a record-count capacity rolls the oldest out or stops appending.
   */
  public static void storeAppendAndReadBack() throws Exception
  {
    File dir = tempDb();
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(dir);
    db.open();
    BHistoryConfig c = numericConfig("dev", "many", BCapacity.UNLIMITED, BFullPolicy.roll);
    db.createHistory(c);
    appendMinutes(db.getHistory(c.getId()), 0, 600);   // 240 records a page: three pages
    db.close();

    db = new BLocalHistoryDatabase(dir);
    db.open();
    BIHistory h = db.getHistory(c.getId());
    assertEquals(600, h.getRecordCount());
    assertEquals(minute(0).getMillis(), h.getFirstTimestamp().getMillis());
    assertEquals(minute(599).getMillis(), h.getLastTimestamp().getMillis());
    double[] v = values(h.scan());
    assertEquals(600, v.length);
    for (int i = 0; i < v.length; ++i) assertEquals(i, v[i], 0.0);

    BHistoryConfig rolling = numericConfig("dev", "rolling", BCapacity.makeByRecordCount(100), BFullPolicy.roll);
    db.createHistory(rolling);
    appendMinutes(db.getHistory(rolling.getId()), 0, 250);
    double[] r = values(db.getHistory(rolling.getId()).scan());
    assertEquals(100, r.length);
    assertEquals(150, r[0], 0.0);
    assertEquals(249, r[99], 0.0);

    BHistoryConfig stopping = numericConfig("dev", "stopping", BCapacity.makeByRecordCount(100), BFullPolicy.stop);
    db.createHistory(stopping);
    appendMinutes(db.getHistory(stopping.getId()), 0, 250);
    double[] s = values(db.getHistory(stopping.getId()).scan());
    assertEquals(100, s.length);
    assertEquals(0, s[0], 0.0);
    assertEquals(99, s[99], 0.0);

    try { db.createHistory(numericConfig("dev", "many", BCapacity.UNLIMITED, BFullPolicy.roll)); fail("duplicate id"); }
    catch (javax.baja.history.DuplicateHistoryException e) { }
    db.close();
  }

  static BHistoryConfig stringConfig(String device, String name, BCapacity cap, BFullPolicy policy)
  {
    BHistoryConfig c = numericConfig(device, name, cap, policy);
    c.setRecordType(BTypeSpec.make("history:StringTrendRecord"));
    return c;
  }

  /** The value of the record of minute i: its length varies from 3 to 80 characters. */
  static String text(int i)
  {
    StringBuffer s = new StringBuffer("v" + i);
    for (int k = 0; k < i % 78; ++k) s.append((char)('a' + k % 26));
    return s.toString();
  }

  static void appendText(BIHistory h, int from, int count)
  {
    BStringTrendRecord r = new BStringTrendRecord();
    for (int i = from; i < from + count; ++i)
    {
      r.set(minute(i), text(i), BStatus.ok);
      h.append(r);
    }
  }

  static java.util.List<String> texts(Cursor c)
  {
    java.util.ArrayList<String> v = new java.util.ArrayList<String>();
    while (c.next()) v.add(((BStringTrendRecord)c.get()).getValue());
    return v;
  }

  /**
   * Records of varying size go to the record store: appended over many pages they are read back
   * in order after the database is opened again, forwards, backwards and by time; a record-count
   * capacity rolls the oldest out (reusing pages) or stops appending.
   */
  public static void recordStoreAppendAndReadBack() throws Exception
  {
    File dir = tempDb();
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(dir);
    db.open();
    BHistoryConfig c = stringConfig("dev", "texts", BCapacity.UNLIMITED, BFullPolicy.roll);
    db.createHistory(c);
    appendText(db.getHistory(c.getId()), 0, 600);   // about 35 KB: nine pages of 4 KB
    db.close();

    db = new BLocalHistoryDatabase(dir);
    db.open();
    BIHistory h = db.getHistory(c.getId());
    assertEquals(600, h.getRecordCount());
    assertEquals(minute(0).getMillis(), h.getFirstTimestamp().getMillis());
    assertEquals(minute(599).getMillis(), h.getLastTimestamp().getMillis());
    assertEquals(text(599), ((BStringTrendRecord)h.getLastRecord()).getValue());
    java.util.List<String> v = texts(h.scan());
    assertEquals(600, v.size());
    for (int i = 0; i < 600; ++i) assertEquals(text(i), v.get(i));
    java.util.List<String> desc = texts(h.scan(true));
    assertEquals(600, desc.size());
    for (int i = 0; i < 600; ++i) assertEquals(text(599 - i), desc.get(i));

    assertEquals(java.util.Arrays.asList(text(300), text(301), text(302)), texts(h.timeQuery(minute(300), minute(302)).cursor()));
    assertEquals(java.util.Arrays.asList(text(78), text(79)), texts(h.timeQuery(minute(77).add(BRelTime.makeSeconds(1)), minute(79)).cursor()));
    assertEquals(0, texts(h.timeQuery(minute(600), null).cursor()).size());

    // a record is updated in place, found by its timestamp; a time without a record is refused
    h.update(new BStringTrendRecord(minute(300), "edited", BStatus.ok), null);
    Cursor one = h.timeQuery(minute(300), minute(300)).cursor();
    assertTrue(one.next());
    assertTrue(((BStringTrendRecord)one.get()).getTrendFlags().isModified());
    java.util.List<String> around = texts(h.timeQuery(minute(299), minute(301)).cursor());
    assertEquals(java.util.Arrays.asList(text(299), "edited", text(301)), around);
    try { h.update(new BStringTrendRecord(minute(300).add(BRelTime.makeSeconds(1)), "x", BStatus.ok), null); fail("no record at that time"); }
    catch (javax.baja.history.HistoryException e) { }

    BHistoryConfig rolling = stringConfig("dev", "rolling", BCapacity.makeByRecordCount(100), BFullPolicy.roll);
    db.createHistory(rolling);
    appendText(db.getHistory(rolling.getId()), 0, 1000);
    java.util.List<String> r = texts(db.getHistory(rolling.getId()).scan());
    assertEquals(100, r.size());
    for (int i = 0; i < 100; ++i) assertEquals(text(900 + i), r.get(i));
    assertEquals(java.util.Arrays.asList(text(950), text(951)), texts(db.getHistory(rolling.getId()).timeQuery(minute(950), minute(951)).cursor()));

    BHistoryConfig stopping = stringConfig("dev", "stopping", BCapacity.makeByRecordCount(100), BFullPolicy.stop);
    db.createHistory(stopping);
    appendText(db.getHistory(stopping.getId()), 0, 250);
    java.util.List<String> s = texts(db.getHistory(stopping.getId()).scan());
    assertEquals(100, s.size());
    assertEquals(text(99), s.get(99));
    db.close();
  }

  /**
   * Time queries include both ends, start between records at the next one and give nothing
   * outside the records; scan(true) runs backwards (as every history implements it).
   */
  public static void timeRangeQueries() throws Exception
  {
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(tempDb());
    db.open();
    BHistoryConfig c = numericConfig("dev", "minutes", BCapacity.UNLIMITED, BFullPolicy.roll);
    db.createHistory(c);
    BIHistory h = db.getHistory(c.getId());
    appendMinutes(h, 0, 60);

    double[] v = values(h.timeQuery(minute(10), minute(20)).cursor());
    assertEquals(11, v.length);
    assertEquals(10, v[0], 0.0);
    assertEquals(20, v[10], 0.0);

    v = values(h.timeQuery(minute(10).add(BRelTime.makeSeconds(30)), minute(12)).cursor());
    assertArrayEquals(new double[] { 11, 12 }, v, 0.0);

    v = values(h.timeQuery(minute(55), null).cursor());
    assertArrayEquals(new double[] { 55, 56, 57, 58, 59 }, v, 0.0);

    v = values(h.timeQuery(minute(61), minute(90)).cursor());
    assertEquals(0, v.length);

    double[] desc = values(h.scan(true));
    assertEquals(60, desc.length);
    assertEquals(59, desc[0], 0.0);
    assertEquals(0, desc[59], 0.0);
    db.close();
  }

  /**
   * An hourly rollup of minute records gives count, min, max, average and sum of each hour; an
   * interval holds the records after its start up to and including its end, the first interval
   * a record at its start as well.
   */
  public static void rollups() throws Exception
  {
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(tempDb());
    db.open();
    BHistoryConfig c = numericConfig("dev", "rollup", BCapacity.UNLIMITED, BFullPolicy.roll);
    db.createHistory(c);
    BIHistory h = db.getHistory(c.getId());
    appendMinutes(h, 1, 180);   // values 1..180 at minutes 1..180

    BITable table = (BITable)h.timeQuery(minute(0), minute(180));
    BHistoryRollup rollup = new BHistoryRollup(table, BRelTime.makeHours(1));
    java.util.ArrayList<BHistoryRollupRecord> rows = new java.util.ArrayList<BHistoryRollupRecord>();
    for (Cursor cur = rollup.cursor(); cur.next();) rows.add((BHistoryRollupRecord)((BHistoryRollupRecord)cur.get()).newCopy(true));
    StringBuffer dump = new StringBuffer();
    for (BHistoryRollupRecord r : rows)
      dump.append(r.getTimestamp()).append(" .. ").append(r.getEndTimestamp()).append(" count=").append(r.getCount())
          .append(" min=").append(r.getMin()).append(" max=").append(r.getMax()).append(" sum=").append(r.getSum()).append('\n');
    assertEquals(dump.toString(), 3, rows.size());
    for (int hour = 0; hour < 3; ++hour)
    {
      BHistoryRollupRecord r = rows.get(hour);
      assertEquals(dump.toString(), minute(hour * 60).getMillis(), r.getTimestamp().getMillis());
      assertEquals(dump.toString(), minute(hour * 60 + 60).getMillis(), r.getEndTimestamp().getMillis());
      assertEquals(dump.toString(), 60, r.getCount());
      assertEquals(dump.toString(), hour * 60 + 1, r.getMin(), 0.0);
      assertEquals(dump.toString(), hour * 60 + 60, r.getMax(), 0.0);
      assertEquals(dump.toString(), hour * 60 + 30.5, r.getAvg(), 0.001);
      assertEquals(dump.toString(), 3600 * hour + 1830, r.getSum(), 0.5);
    }
    // without a start in the query the first record is the start, and it is counted too
    BHistoryConfig f = numericConfig("dev", "fromFirst", BCapacity.UNLIMITED, BFullPolicy.roll);
    db.createHistory(f);
    appendMinutes(db.getHistory(f.getId()), 0, 60);
    BITable all = (BITable)db.getHistory(f.getId()).timeQuery(null, null);
    BITable[] hourly = { new BHistoryRollup(all, BRelTime.makeHours(1)), BHistoryRollup.rollup(null, all, BRollupInterval.hourly) };
    for (BITable t : hourly)
    {
      Cursor cur = t.cursor();
      assertTrue(cur.next());
      assertEquals(60, ((BHistoryRollupRecord)cur.get()).getCount());
      assertEquals(0, ((BHistoryRollupRecord)cur.get()).getMin(), 0.0);
      assertFalse(cur.next());
    }
    // a history without records rolls up to nothing
    BHistoryConfig e = numericConfig("dev", "empty", BCapacity.UNLIMITED, BFullPolicy.roll);
    db.createHistory(e);
    assertFalse(new BHistoryRollup((BITable)db.getHistory(e.getId()).timeQuery(null, null), BRelTime.makeHours(1)).cursor().next());
    db.close();
  }

  /**
   * Filtering a filtered result keeps the first filter too: a time query and a BQL query result
   * filtered for values of 10 or more, then for values under 20, give the values 10 to 19.
   */
  public static void filtersOfAFilteredResultAddUp() throws Exception
  {
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(tempDb());
    db.open();
    BHistoryConfig c = numericConfig("dev", "filtered", BCapacity.UNLIMITED, BFullPolicy.roll);
    db.createHistory(c);
    BIHistory h = db.getHistory(c.getId());
    appendMinutes(h, 0, 30);
    IFilter from10 = new IFilter() { public boolean accept(Object o) { return ((BNumericTrendRecord)o).getValue() >= 10; } };
    IFilter under20 = new IFilter() { public boolean accept(Object o) { return ((BNumericTrendRecord)o).getValue() < 20; } };
    double[] want = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    assertArrayEquals(want, values(h.timeQuery(minute(0), minute(29)).filter(from10).filter(under20).cursor()), 0.0);
    BICollection bql = (BICollection)((BLocalDbHistory)h).bqlQuery(null, BqlQuery.make("select *"));
    assertArrayEquals(want, values(bql.filter(from10).filter(under20).cursor()), 0.0);
    db.close();
  }

  /**
   * The cursors over a database's history ids and configs give their items to next(Class) with
   * a supertype of the items, as to next().
   */
  public static void databaseCursorsAnswerASupertypeOfTheirItems() throws Exception
  {
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(tempDb());
    db.open();
    db.createHistory(numericConfig("dev", "a", BCapacity.UNLIMITED, BFullPolicy.roll));
    db.createHistory(numericConfig("dev", "b", BCapacity.UNLIMITED, BFullPolicy.roll));
    int ids = 0, configs = 0;
    for (Cursor c = new LocalDbCursor(db, null); c.next(BObject.class);) ids++;
    for (Cursor c = db.cursor(); c.next(BObject.class);) configs++;
    assertEquals(2, ids);
    assertEquals(2, configs);
    db.close();
  }

  /**
   * A string value with markup characters is exported to XML that parses back to that value.
   */
  public static void xmlExportKeepsMarkupInValues() throws Exception
  {
    BLocalHistoryDatabase db = new BLocalHistoryDatabase(tempDb());
    db.open();
    BHistoryConfig c = stringConfig("dev", "notes", BCapacity.UNLIMITED, BFullPolicy.roll);
    db.createHistory(c);
    BIHistory h = db.getHistory(c.getId());
    h.append(new BStringTrendRecord(minute(0), "fan <on> & \"auto\"", BStatus.ok));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new BHistoryToXml().export(ExportOp.make(OrdTarget.makeRoot((BObject)h), out));
    org.w3c.dom.NodeList values = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(out.toByteArray())).getElementsByTagName("value");
    assertEquals(1, values.getLength());
    assertEquals("fan <on> & \"auto\"", ((org.w3c.dom.Element)values.item(0)).getAttribute("value"));
    db.close();
  }
}
