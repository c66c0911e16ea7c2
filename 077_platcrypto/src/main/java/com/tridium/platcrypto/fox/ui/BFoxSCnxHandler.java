package com.tridium.platcrypto.fox.ui;

import com.tridium.fox.sys.BFoxsScheme;
import com.tridium.workbench.nav.BFoxCnxHandler;
import com.tridium.workbench.ord.BFoxsSessionOrdFE;
import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BFoxSCnxHandler is used to setup Fox connection to Niagara stations through
 * user interaction (Niagara Java Workbench).
 */
public class BFoxSCnxHandler
    extends BFoxCnxHandler
{

    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////

    // BFoxCnxHandler (String scheme, int defaultPort, BHostOrdFE ordFE, BICredentials prompt, Lexicon lexicon, String trimKey)
    public BFoxSCnxHandler()
    {
        // Defaults to the foxs scheme on port 4911, with the lexicon key "open.ssl.station" used
        // as the trim key.
        super("foxs", 4911, new BFoxsSessionOrdFE(), new BUsernameAndPassword(), TYPE.getModule().getLexicon(), "open.ssl.station");
    }

    public BFoxSCnxHandler(Lexicon lexicon, String trimKey)
    {
        // Keeps the foxs scheme and port 4911 but takes the lexicon and key from the caller.
        super("foxs", 4911, new BFoxsSessionOrdFE(), new BUsernameAndPassword(), lexicon, trimKey);
    }

    public BFoxSCnxHandler(String scheme, int defaultPort, BHostOrdFE ordFE, BICredentials prompt, Lexicon lexicon, String trimKey)
    {
        // Lets subclasses change the scheme and port.
        super(scheme, defaultPort, ordFE, prompt, lexicon, trimKey);
    }

    ////////////////////////////////////////////////////////////////
    // BFoxCnxHandler
    ////////////////////////////////////////////////////////////////

    /**
     * saveHostAddress is an override level 1 to take the host ord, port and tunnel authorities from the entered ord.
     */
    protected void saveHostAddress()
        throws Exception
    {
        // Turned off so that parsing the ord doesn't add the entry to the ord history.
        ordFE.setAutoSaveHistory(false);
        OrdQuery[] queries = ((BOrd)ordFE.saveValue()).parse();
        // The first query is taken as the host part of the ord.
        hostOrd = BOrd.make(queries[0]);
        // Without a foxs query in the ord, the default port is used and there are no tunnels.
        int port = defaultPort;
        String[] tunnels = null;
        for(int i = 1; i < queries.length; i++)
        {
            if (queries[i] instanceof BFoxsScheme.FoxQuery)
            {
                BFoxsScheme.FoxQuery fq = (BFoxsScheme.FoxQuery)queries[i];
                port = fq.getPort();
                tunnels = fq.getTunnelAuthorities();
                // Only the first foxs query counts; any later ones are ignored.
                break;
            }
        }
        this.port = port;
        this.tunnelAuthorities = tunnels;
    }

    /**
     * isSecure is an override level 1 to always return true since this is a FoxS connection.
     */
    public boolean isSecure()
    {
        // Always true regardless of the session; being a FoxS handler is taken as enough.
        return true;
    }

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BFoxSCnxHandler.class);
    private static final String KEY = "open.ssl.station";

    static Class classForName(String className, boolean not_arrayClass)
    {
        try
        {
            Class clas = Class.forName(className);

            // For an array class this returns its component type; for any other class it returns
            // null.
            if (not_arrayClass) return clas;

            return clas.getComponentType();
        }
        catch(ClassNotFoundException e)
        {
            // A missing class becomes an Error, so callers don't have to catch a checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class cachedClass;
}
