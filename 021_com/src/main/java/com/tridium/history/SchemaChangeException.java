package com.tridium.history;

import javax.baja.sys.BajaRuntimeException;

/**
 * SchemaChangeException is thrown to indicate that a
 * history record schema has changed.
 */
public class SchemaChangeException
    extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    public SchemaChangeException()
    {
        super();
    }

    public SchemaChangeException(String msg)
    {
        super(msg);
    }
}
