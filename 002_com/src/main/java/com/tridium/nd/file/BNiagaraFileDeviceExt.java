/*
 * Device extension that sits under a NiagaraStation and holds the file descriptors. It gives them
 * access to the station's network worker pool and its Fox client connection. Every accessor
 * reaches these through the parent station, so the parent must be a BNiagaraStation, which
 * isParentLegal enforces. The connection open and close callbacks are empty.
 */
package com.tridium.nd.file;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Device extension of a NiagaraStation holding the Niagara file descriptors.
 */
public final class BNiagaraFileDeviceExt
        extends BDescriptorDeviceExt
        implements BINiagaraDeviceExt
{
  public BNiagaraFileDeviceExt() {}

/////////////////////////////////////////////////////////////////
// Component
/////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  /**
   * getNiagaraStation casts the parent to BNiagaraStation, so only that parent keeps the accessors
   * below from failing.
   */
  public final boolean isParentLegal(BComponent p) { return p instanceof BNiagaraStation; }
  public final BIcon getIcon() { return icon; }

/////////////////////////////////////////////////////////////////
// BINiagaraDeviceExt
/////////////////////////////////////////////////////////////////

  public final void clientOpened()     { }
  /**
   * The callbacks do nothing, because descriptors engage and disengage the client connection
   * themselves for each execution.
   */
  public final void clientClosed()     { }
  public final void serverOpened()     { }
  public final void serverClosed()     { }

/////////////////////////////////////////////////////////////////
// Access
/////////////////////////////////////////////////////////////////

  /**
   * Get the NiagaraStation that contains this extension.
   */
  public final BNiagaraStation getNiagaraStation() { return (BNiagaraStation)getParent(); }

  /**
   * Get the NiagaraNetwork that contains this extension.
   */
  public final BNiagaraNetwork getNiagaraNetwork()
  {
    // BNiagaraFileDescriptor.postExecute uses this network's workers to run each action off the
    // calling thread.
    return getNiagaraStation().getNiagaraNetwork();
  }

  /**
   * Get the client connection.
   */
  public final BFoxClientConnection getClientConnection()
  {
    // Each descriptor execution engages this connection, reads the remote version and the file
    // channel from it, and disengages it afterwards.
    return getNiagaraStation().getClientConnection();
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("copy.png");

  
/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  /**
   * Get the type for this class.
   */
  public static final Type TYPE;

  static Class typeClass;
  static
  {
    Class c = typeClass;
    if (c == null)
      typeClass = c = loadClass("[Lcom.tridium.nd.file.BNiagaraFileDeviceExt;", false);
    TYPE = Sys.loadType(c);
  }
  static Class loadClass(String className, boolean asArray)
  {
    try {
      Class c = Class.forName(className);
      if (asArray) return c;
      else return c.getComponentType();
    }
    catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
  }
  

}
