package com.tridium.eas.util;

import com.tridium.eas.BEasService;

/**
 *  serves the appropriate DBSpecific implementation.
 */
public class DBSpecificFactory {
    
    /** default key found in the db 'url', selecting the SQL Server specific implementation */
    public static final String DEFAULT_DB_KEY = "sqlserver";
    
    /**
     *  serves the Oracle or SQL Server implementation depending on the specified url,
     *  and the Cloudscape implementation by default.
     */
    public static DBSpecific getDBSpecific(String url)
    {
        // Falls back to Cloudscape for any url containing neither key; a null url throws
        // NullPointerException.
        if (BEasService.log.isTraceOn()) { BEasService.log.trace("DBSpecific: url=" + url ); }
        // Checked first, so a url containing both keys selects Oracle.
        if (url.toLowerCase().indexOf("oracle") >= 0)
        {
            if (BEasService.log.isTraceOn()) { BEasService.log.trace("DBSpecificOracle"); }
            return new DBSpecificOracle();
        }
        else if (url.toLowerCase().indexOf("sqlserver") >= 0)
        {
            if (BEasService.log.isTraceOn()) { BEasService.log.trace("DBSpecificSQLServer"); }
            return new DBSpecificSQLServer();
        }
        else 
        {
            if (BEasService.log.isTraceOn()) { BEasService.log.trace("DBSpecificCloudscape"); }
            return new DBSpecificCloudscape();
        }
    }
}
