package com.tridium.rdb.util;

import com.tridium.rdb.jdbc.trans.BSqlType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BUnicodeUpdateJob updates the columns that can support Unicode
 * datatypes.
 */
public abstract class BUnicodeUpdateJob extends BRdbmsUpdateJob
{

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BUnicodeUpdateJob.class);
    

    public BUnicodeUpdateJob()
    {
    }
    
    public BUnicodeUpdateJob(BRdbmsUpdater updater)
    {
        super(updater);
    }

    /**
     * Updates the table with this name.  We drop indexes
     * before we do the update and reconstruct them again
     * later on.
     */
    protected void updateTable(String tableName) throws SQLException
    {
        log().message("Updating table "+tableName);
        ResultSet rs;
        // hashmap where we store the indexes
        Map indexMap = new HashMap();
        // first drop the IDX_ indexes so the columns can be altered
        log().message("Dropping indexes on columns");
        rs = metadata.getIndexInfo(null,null, tableName, false, false);

        // iterate through all indexes and drop indexes on columns
        while (rs.next()) 
        {
            // only indexes beginning with IDX are of interest
            String indexName = rs.getString("INDEX_NAME");               
            // store everything so that we can reconstruct and recreate
            if(indexName != null && indexName.startsWith("IDX_"))
            {
                // Keyed by index name; the columns of a multi-column index are collected
                // in reported order, and the index is dropped only once.
                String indexColumn = rs.getString("COLUMN_NAME");
                if (indexMap.containsKey(indexName))
                {
                    indexMap.put(indexName, indexMap.get(indexName) + ", " + indexColumn);
                    continue;
                }
                indexMap.put(indexName 
                        , indexColumn);
                // Drops are issued while the index result set is still open.
                String dropIndexSQL = dialect.makeDropIndexSql(indexName, tableName);
                statement.execute(dropIndexSQL);
                log().message("Dropped index "+ indexName + "on table "+tableName);
            }
        }
        // close result set
        rs.close();
        
        log().message("Indexes on table "+tableName+" dropped");
        // now go through columns and change to Unicode datatypes
        log().message("Updating VARCHAR columns to Unicode");
        rs = metadata.getColumns(null, null, tableName, null);
        
        while (rs.next()) 
        {
            String columnName = rs.getString("COLUMN_NAME");
            // Upper-cased so the VARCHAR check ignores case. NVARCHAR columns do not start with
            // VARCHAR and are left alone.
            String columnTypeName = rs.getString("TYPE_NAME").toUpperCase();
            int    columnSize = rs.getInt("COLUMN_SIZE");
            
            // grab only the string columns
            if(columnTypeName.startsWith("VARCHAR"))
            {
                String alterSQL = 
                    dialect.makeAlterColumnTypeSql(tableName, columnName,
                        BSqlType.sqlNVarchar, columnSize);    
                statement.execute(alterSQL);
            }
        }
        rs.close();
        log().message("Columns updated");
        // Now back to where we left off reconstructing indexes
        log().message("Reconstructing indexes on "+tableName);
        Iterator it = indexMap.keySet().iterator();
        // go through all keys and reconstruct
        while(it.hasNext())
        {
            String key = it.next().toString();
            String columnName = indexMap.get(key).toString();
            // create SQL statement for the new index
            String createSQL =  "CREATE INDEX " + key + " ON " +
                 tableName + "(" + columnName + ")";
            statement.execute(createSQL);
            // log success message
            log().message("Index " + key + " created on "+tableName+"."+columnName);
        }
        log().message("Indexes reconstructed");
        log().success("Updates to table "+tableName+" complete");
   }
}
