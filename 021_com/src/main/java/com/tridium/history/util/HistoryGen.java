/*
 * Generates test history data in a local station's history database from the command line. main
 * reads four arguments and resolves the directory stations/<station>/history under the Baja home.
 * For each station index and history index it builds a numeric trend config and hands it to
 * generate. generate opens the database, creates the history, appends a run of evenly spaced
 * random records and closes the database again, so each call opens the same directory on its own.
 * A shared id counter lets main retry a name that already exists.
 */
package com.tridium.history.util;

import com.tridium.history.db.BLocalHistoryDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.baja.history.BCapacity;
import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.DuplicateHistoryException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

/**
 * HistoryGen a utility for generating history data locally.
 *
 */

public class HistoryGen
{
    public static void main(String[] args) throws Exception
    {
        String station;
        int stationCount;
        int historyCount;
        int recordCount;
        
        try
        {
            // Any missing argument or non-numeric count lands in the catch below, which prints
            // usage and ends without generating anything.
            if (args.length < 4)
                throw new Exception("Not enough arguments!");
        
            station = args[0];
            stationCount = Integer.parseInt(args[1]);
            historyCount = Integer.parseInt(args[2]);
            recordCount = Integer.parseInt(args[3]);
        }
        catch (Exception x)
        {
            System.out.println("Usage: HistoryGen <supervisor station> <station count> <history count> <record count>");
            return;
        }   
        
        // up our priority
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        // setup values
        BRelTime interval = BRelTime.make(15 * 60 * 1000L); // 15 minutes
        float minValue = 0;
        float maxValue = 100;
        // Suffix that keeps history ids unique; it is shared by every loop iteration and never
        // reset, so once bumped, all later ids keep the higher value.
        int id = 0;
        
        File db = Sys.getBajaHome();
        db = new File(db, "stations");
        db = new File(db, station);
        db = new File(db, "history");
        
        HistoryGen g = new HistoryGen(db.getAbsolutePath());
        
        for(int i=0; i<stationCount; i++)
            for(int j=0; j<historyCount; j++)
            {
                boolean done = false;
                while (!done)
                {
                    try
                    {
                        BAbsTime startTime = BAbsTime.now();
                        BHistoryConfig config = new BHistoryConfig();
                        // For station 0, id 0 and history 2 this gives /station0-0/history2; after
                        // one duplicate it becomes /station0-1/history2.
                        config.setId(BHistoryId.make("/station" + i + '-' + id + "/history" + j));
                        config.setTimeZone(BTimeZone.getLocal());
                        config.setRecordType(BTypeSpec.make("history:NumericTrendRecord"));
                        config.setInterval(BCollectionInterval.make(interval));
                        config.setCapacity(BCapacity.UNLIMITED);
            
                        g.generate(config, startTime, recordCount, minValue, maxValue);
                        
                        done = true;
                    }
                    catch (DuplicateHistoryException x)
                    {
                        // Retry the same history with the next id suffix until creation no longer
                        // reports a duplicate.
                        id++;
                        
                        done = false;
                    }
                }
            }
    }
    
    
    
    public void generate(
        BHistoryConfig config,
        BAbsTime time,
        int howMany,
        float min,
        float max)
        throws IOException
    {
        BLocalHistoryDatabase db = new BLocalHistoryDatabase(new File(dbDir));
        db.open();
        
        BNumericTrendRecord rec = (BNumericTrendRecord) config.makeRecord();
        BAbsTime ts = time;
        BRelTime interval = config.getInterval().getInterval();
        Random rand = new Random();
        
        db.createHistory(config);
        BIHistory his = db.getHistory(config.getId());
        
        // fill history
        for (int i = 0; i < howMany; i++)
        { 
            rec.setTimestamp(ts);
            // nextFloat is in [0,1), so values fall in [min,max); with 0 and 100, a draw of 0.25
            // gives 25.
            rec.setValue(min + (rand.nextFloat() * (max - min)));
            
            his.append(rec);
            
            // Record k gets time plus k intervals, so with main's settings the records are 15
            // minutes apart.
            ts = ts.add(interval);
        }
        
        // close db
        db.close();
    }
    

    
    public HistoryGen(String dbDir)
    {
        this.dbDir = dbDir;
    }
    
        
    private String dbDir;
}
