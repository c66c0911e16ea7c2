/*
 * Implements the oBIX append operation for a history. encode writes only an op element pointing at
 * the encoder's href. invoke decodes a batch whose "data" child holds records with timestamp and
 * value slots. It validates every record first (both slots present, timestamps strictly increasing
 * and after the existing last, value type matching), then reruns the cursor to append each one
 * through a single reused record object, and writes numAdded, newCount, newStart and newEnd. When
 * built from a uri with no history, the history is created from the first record's value type, and
 * the history and rec fields are kept for later calls.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.Obj;

import java.util.StringTokenizer;

import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BCapacity;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.OrdQuery;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixHistoryAppend
    extends BObject
    implements BIObixEncodable, BIObixInvocable
{
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryAppend.class);
  

  public BObixHistoryAppend(BIHistory history)
  {
    this(history, null);
  }
  
  public BObixHistoryAppend(BIHistory history, OrdQuery query)
  {
    this.history = history;
  }
  
  /**
   * The history stays null here, so invoke creates or looks up a history named by this uri.
   */
  public BObixHistoryAppend(String uri)
  {
    this.uri = uri;
  }

  public void encode(ObixEncoder encoder, Context cx)
  {
    Obj obj = new Obj();
    obj.initOp("append", "obix:HistoryAppendIn", "obix:HistoryAppendOut");
    obj.setHref(encoder.getHref());
    obj.write(encoder, false);
  }
  
  public void invoke(ObixDecoder decoder, ObixEncoder encoder)
  {
     Obj obj = new Obj().setIs("obix:HistoryQueryOut");
          
    // lastRec keeps BAbsTime.DEFAULT unless an existing history supplies its last timestamp.
    BAbsTime lastRec = BAbsTime.DEFAULT;
    try
    {
      int count = 0;
      BAbsTime last_rec = BAbsTime.DEFAULT;
      BAbsTime current_rec = BAbsTime.DEFAULT;
      int rec_index = 0;
      decoder.setDebug(true);
      BComponent batch = (BComponent)decoder.decode();
      BComplex data = (BComplex)batch.get("data"); // the actual array of records (as a dom)
      SlotCursor sc = data.getProperties();

      Type type;
      if (history == null)
      {
        // create a history
        if (encoder.isDebug()) System.out.println("create history from uri "+uri);
        // The uri is split on "/" into station and history name, and the name is cut at a pipe, so
        // "st/temp|x" gives "temp"; a pipe at index 0 is not cut.
        StringTokenizer st = new StringTokenizer(uri, "/");
        String station = st.nextToken();
        String tname = st.nextToken();
        int pipe = tname.indexOf("|");
        if (pipe > 0) tname = tname.substring(0, pipe);
        if (!station.equals(Sys.getStation().getStationName())) throw new IllegalArgumentException("History name must match station name");
        // The first record is consumed here to build the history and fix the value type. It counts
        // as record 0, so the validation loop starts at record 1 and compares against its
        // timestamp.
        if (!sc.next()) throw new IllegalArgumentException("List of append records is empty!");
        BComplex arec = (BComplex)sc.get();
        history = makeHistory(BHistoryId.make(station, tname), arec.get("value"));
        type = arec.get("value").getType();
        current_rec = (BAbsTime)arec.get("timestamp");

        BValue value = arec.get("value");
        if ((current_rec == null) || (value == null)) 
          throw new IllegalArgumentException("Append record 0 does not have proper format");
        last_rec = current_rec;
        rec_index++;
      }
      else
      {
        // append to an existing history
        rec = (BHistoryRecord)history.getRecordType().getInstance();
        type = rec.get("value").getType();
        lastRec = history.getLastTimestamp();
      }
      
      // validate all records before appending any
      while (sc.next())
      {
        BComplex abh = (BComplex)sc.get();
        current_rec = (BAbsTime)abh.get("timestamp");
        BValue current_val = abh.get("value");
        if ((current_rec == null) || (current_val == null)) 
          throw new IllegalArgumentException("Append record "+rec_index+" does not have proper format");
        if (!current_rec.isAfter(lastRec)) 
          throw new IllegalArgumentException("Append record "+rec_index+" timestamp is before existing last timestamp");
        // Timestamps must strictly increase, so two records both at 10:00 fail on the second.
        if (!current_rec.isAfter(last_rec)) 
        throw new IllegalArgumentException("Append record "+rec_index+" timestamp is out of order");
        last_rec = current_rec;
        // Types are compared by identity, so a subtype of the history's value type is rejected.
        if (current_val.getType() != type) throw new IllegalArgumentException("Append record "+rec_index+" value type ["+current_val.getType()+"] does not match history type ["+type+']');
        rec_index++;
      } 

      // A fresh cursor restarts at the first record, so the one consumed when creating the history
      // is appended as well.
      sc = data.getProperties();

// add records for real 
      while (sc.next())
      {
        BComplex abh = (BComplex)sc.get();
        current_rec = (BAbsTime)abh.get("timestamp");
        BValue current_val = abh.get("value");
        // The same rec object is overwritten and appended for every record.
        rec.setTimestamp(current_rec);
        // An integer sent to an enum history is stored as a BDynamicEnum with that ordinal.
        if (rec instanceof BEnumTrendRecord && current_val instanceof BInteger) current_val = BDynamicEnum.make(((BInteger)current_val).getInt());
        rec.set("value", current_val);
        history.append(rec);
        count++;
      }

      // write results to client
      obj.setHref(encoder.getHref());
      // Written with true and closed by endElem at the end, so the four result values below are
      // nested inside it.
      obj.write(encoder, true);

      // These are read back from the history after appending, so they reflect the records that
      // were already there plus the new ones.
      BAbsTime firstAbs = history.getFirstTimestamp();
      BAbsTime lastAbs = history.getLastTimestamp();
      int rec_count = history.getRecordCount();
      obj.initInt("numAdded", count).write(encoder, false);
      obj.initInt("newCount", rec_count).write(encoder, false);
      obj.initAbstime("newStart", firstAbs).write(encoder, false);
      obj.initAbstime("newEnd", lastAbs).write(encoder, false);
      
      obj.reset().endElem(encoder);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // The error is sent to the client; any records appended before an append failure remain in
      // the history.
      encoder.encode(e);
    }
  }
  
  /**
   * The record type follows the first value: double gives numeric, boolean gives boolean, integer
   * gives enum, and anything else gives string. rec is replaced only when it is still null.
   */
  private final BIHistory makeHistory(BHistoryId id, BValue val)
  {
    BHistoryConfig config = new BHistoryConfig();
    config.setCapacity(BCapacity.UNLIMITED);
    config.setId(id);
    Type type = val.getType();
    
    if (this.rec == null)
    {
      if (type.is(BDouble.TYPE)) rec = new BNumericTrendRecord();
      else if (type.is(BBoolean.TYPE)) rec = new BBooleanTrendRecord();
      else if (type.is(BInteger.TYPE)) rec = new BEnumTrendRecord();
      else rec = new BStringTrendRecord();
    }
    
    config.setRecordType(rec.getType().getTypeSpec());

    BHistoryDatabase hdb = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
    // An existing history with this id is reused as is, and the new config is applied only when
    // the history is created.
    if (!hdb.exists(id)) hdb.createHistory(config);
    BIHistory hist = hdb.getHistory(id);
    
    return hist;
  }
 
  String uri;
  BIHistory history;
  BHistoryRecord rec;
  
 }
