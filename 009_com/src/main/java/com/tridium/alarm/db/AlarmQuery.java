package com.tridium.alarm.db;

import java.util.HashMap;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.SyntaxException;
import javax.baja.util.BUuid;

/**
 * Parses all alarm queries.
 *
 */
public class AlarmQuery
    implements OrdQuery
{
    private String query;
    private HashMap paramMap;

//////////////////////////////////////////////////////////////////////
// OrdQuery
//////////////////////////////////////////////////////////////////////

    /**
     * Is host.
     */
    public boolean isHost()
    {
        return false;
    }

    /**
     * Is session.
     */
    public boolean isSession()
    {
        return false;
    }

    /**
     * Normalize.
     */
    public void normalize(OrdQueryList queries, int index)
    {
        // Alarm queries resolve against the session, so this query is moved to the session
        // position of the list.
        queries.shiftToSession(index);
    }

    /**
     * Get scheme.
     */
    public String getScheme()
    {
        return "alarm";
    }

    /**
     * Get body.
     */
    public String getBody()
    {
        return query;
    }

//////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////

    /**
     * Is this query for the alarm database itself (not one record).
     */
    public boolean isDbQuery()
    {
        parse();

        boolean isDbQuery = false;
        if (paramMap.size() == 0)
            isDbQuery = true;

        return isDbQuery;
    }

    public BUuid getUuid()
    {
        // get the uuid parameter of this query
        String uuidString = getQueryParameter("uuid", null);

        // return null if the query does not contain a uuid
        if (uuidString == null)
            return null;

        // return a new uuid
        return BUuid.make(uuidString);
    }

    /**
     * Get query parameter.
     */
    public String getQueryParameter(String name, String defVal)
    {
        parse();

        String val = (String)paramMap.get(name);
        if (val == null)
            return defVal;
        return val;
    }

    /**
     * To string.
     */
    public String toString()
    {
        return "alarm:" + query;
    }

//////////////////////////////////////////////////////////////////////
// Parsing
//////////////////////////////////////////////////////////////////////

    /**
     * Parse the query string
     */
    public void parse()
    {
        // Parsing runs once; the map is reused by every later lookup, so a changed query field
        // would not be reparsed.
        if (paramMap != null)
            return;
        paramMap = new HashMap();
        // Null or empty query leaves an empty map, which isDbQuery treats as a query for the whole
        // database.
        if (query == null || query.length() == 0)
            return;
        int tokenBegin = 0;
        int equals = query.indexOf('=');
        while(equals != -1)
        {
            String name = null;
            String value = null;
            // Searches from the equals sign, so a ';' inside a name is taken as part of that name;
            // a value ends at the first ';' after its '='.
            int semi = query.indexOf(';', equals);
            // get the name
            name = query.substring(tokenBegin, equals);

            // get the value, which can go to the query end (i.e. semi is -1)
            if(semi == -1)
                value = query.substring(equals+1);
            else
                value = query.substring(equals+1, semi);

            // A repeated name keeps only its last value: "a=1;a=2" yields a=2.
            paramMap.put(name, value);
            if(semi == -1)
                break;

            tokenBegin = semi+1;
            equals = query.indexOf('=', tokenBegin);
            // A trailing ';' is accepted, but text after a ';' with no later '=' is rejected; for
            // example "uuid=x;foo" throws.
            if(equals == -1 && tokenBegin != query.length())
                throw new SyntaxException("Expecting =");
        }
    }

//////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////

    public AlarmQuery(String query) { this.query = query; }

}
