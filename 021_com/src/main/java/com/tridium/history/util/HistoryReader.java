/*
 * Prints every record of one history from a local station's history database. main takes a station
 * name and a history id and resolves stations/<station>/history under the Baja home. read opens
 * that database, scans the history in cursor order, prints each record's string form and closes
 * the database.
 */
package com.tridium.history.util;

import com.tridium.history.db.BLocalHistoryDatabase;

import java.io.File;
import java.io.IOException;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

/**
 * HistoryReader a utility for printing the records of a local history.
 *
 */

public class HistoryReader
{
    public static void main(String[] args) throws Exception
    {
        // Exactly two arguments are required; otherwise only the usage line is printed.
        if (args.length != 2)
        {
            System.out.println("Usage: HistoryReader <station> <history id>");
            return;
        }
        
        
        String station = args[0];
        String historyId = args[1];
        
        
        File db = Sys.getBajaHome();
        db = new File(db, "stations");
        db = new File(db, station);
        db = new File(db, "history");
        
        HistoryReader r = new HistoryReader(db.getAbsolutePath());
        r.read(BHistoryId.make(historyId));
    }
        
    public void read(BHistoryId id)
        throws IOException
    {
        BLocalHistoryDatabase db = new BLocalHistoryDatabase(new File(dbDir));
        db.open();
        
        BIHistory his = db.getHistory(id);
        his.getConfig();
        
        Cursor c = his.scan();
        // Each call to next advances the cursor, and get then returns the current record.
        while (c.next())
        {
            BHistoryRecord rec = (BHistoryRecord) c.get();
            System.out.println(rec);
        }
        
        db.close();
    }
    
    public HistoryReader(String dbDir)
    {
        this.dbDir = dbDir;
    }

    private String dbDir;
}
