package com.tridium.platcrypto.fox.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.workbench.nav.BFoxSessionAgent;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BFoxSslSessionAgent handles pickling and unpickling a foxs session
 */
public class BFoxSslSessionAgent
    extends BFoxSessionAgent
{

    ////////////////////////////////////////////////////////////////
    // BISessionAgent
    ////////////////////////////////////////////////////////////////

    /**
     * pickle writes the port, the 'useFoxs' attribute and the station name of the session.
     */
    public void pickle(BISession session, XElem element)
    {
        BFoxSession fs = (BFoxSession) session;
        // The port is stored as text; unpickle reads it back with 4911 as the default.
        element.addAttr("port", ""+fs.getPort());
        element.addAttr("useFoxs", "true");
        // The attribute is left out when there is no station name, and unpickle then gets null.
        if( fs.getStationName() != null )
            element.addAttr("stationName", fs.getStationName());
    }

    /**
     * unpickle creates a foxs session from the pickled port and station name.
     */
    public BISession unpickle(BHost host, XElem element)
    {
        int port = element.geti("port", 4911);
        String stationName = element.get("stationName", null);
        //if a FoxS session is unpickled, UseFoxs will always be true
        element.getb("useFoxs", true);
        // The last argument is true, so the session always uses foxs whatever the pickled
        // attribute said.
        return BFoxSession.make(stationName, host, port, true);
    }

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    public static final BFoxSslSessionAgent INSTANCE = new BFoxSslSessionAgent();

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BFoxSslSessionAgent.class);

    static Class classForName(String className, boolean not_arrayClass)
    {
        try
        {
            Class clas = Class.forName(className);

            // For an array class the component type is returned instead.
            if (not_arrayClass) return clas;

            return clas.getComponentType();
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class cachedClass;

}
