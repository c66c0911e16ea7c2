package com.tridium.nd.history;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.driver.util.BDescriptor;
import javax.baja.log.Log;
import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraHistoryDeviceExt is the device extension for the Niagara
 * history driver.
 *
 */
public class BNiagaraHistoryDeviceExt
  extends BHistoryDeviceExt
  implements BINiagaraDeviceExt
{
  
  /**
   * Slot for the retry interval property.
   */
  public static final Property retryInterval = newProperty(Flags.HIDDEN, BRelTime.makeMinutes(5), null);
  
  /**
   * Slot for the retry action.
   */
  public static final Action retry = newAction(Flags.HIDDEN, null);
  
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////
  
  /**
   * Get the retryInterval property.
   * @see com.tridium.nd.history.BNiagaraHistoryDeviceExt#retryInterval
   */
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }

  /**
   * Set the retryInterval property.
   * @see com.tridium.nd.history.BNiagaraHistoryDeviceExt#retryInterval
   */
  public void setRetryInterval(BRelTime v) { set(retryInterval, v, null); }
  
  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////
  
  /**
   * Invoke the retry action.
   * @see com.tridium.nd.history.BNiagaraHistoryDeviceExt#retry
   */
  public void retry() { invoke(retry, null, null); }

  /**
   * Execute again the history imports and exports whose last execution failed.
   */
  public void doRetry()
  {
    BDescriptor[] d = getDescriptors();
    for (int i = 0; i < d.length; ++i)
      if (d[i].getStatus().isFault()) d[i].execute();
  }

  ////////////////////////////////////////////////////////////////
  // BINiagaraDeviceExt
  ////////////////////////////////////////////////////////////////
  
  /**
   * Get the client connection.
   */
  public final BFoxClientConnection getClientConnection()
  {
    // Assumes this extension sits directly under a BNiagaraStation; any other parent throws
    // ClassCastException.
    BNiagaraStation niagaraDevice = (BNiagaraStation)getParent();
    return niagaraDevice.getClientConnection();
  }

  /**
   * Get the archive client channel.
   */
  public final BArchiveChannel getClientArchiveChannel()
  {
    BNiagaraStation niagaraDevice = (BNiagaraStation)getParent();
    BFoxClientConnection clientConnection =
      niagaraDevice.getClientConnection();
    // Channel names "archive" and "history" must match the names the channels register under; a
    // missing channel returns null.
    return (BArchiveChannel)clientConnection.getChannels().get("archive", BArchiveChannel.TYPE);
  }

  public final BHistoryChannel getClientHistoryChannel()
  {
    BNiagaraStation niagaraDevice = (BNiagaraStation)getParent();
    BFoxClientConnection clientConnection =
      niagaraDevice.getClientConnection();
    return (BHistoryChannel)clientConnection.getChannels().get("history", BHistoryChannel.TYPE);
  }
  
  /**
   * Called when the client connection is opened.
   */
  public void clientOpened() {}

  /**
   * Called when the client connection is closed.
   */
  public void clientClosed() {}

  /**
   * Called when the server connection is opened.
   */
  public void serverOpened() {}

  /**
   * Called when the server connection is closed.
   */
  public void serverClosed() {}

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  static java.lang.Class historyDeviceExtClass;
  /**
   * TYPE is resolved once, from the array-class name reduced to its component type.
   */
  public static final Type TYPE;
  static
  {
    java.lang.Class c = null;
    if (historyDeviceExtClass!=null) c = historyDeviceExtClass;
    else if ((c=classForName("[Lcom.tridium.nd.history.BNiagaraHistoryDeviceExt;", false))!=null) historyDeviceExtClass=c;    TYPE = Sys.loadType(c);
  }
  @Override
  public Type getType() { return TYPE; }

  static java.lang.Class classForName(String name, boolean keepArray)
  {
    try
    {
      java.lang.Class t = java.lang.Class.forName(name);
      return keepArray ? t : t.getComponentType();
    }
    catch (java.lang.ClassNotFoundException e)
    {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

  // Returns the import descriptor Type
  public Type getImportDescriptorType() {return BNiagaraHistoryImport.TYPE;}
  // Returns the export descriptor Type
  public Type getExportDescriptorType() {return BNiagaraHistoryExport.TYPE;}

  // Generic archive folders are supported.
  public boolean supportsGenericArchiveFolder() {return true;}

  /**
   * The logger is shared across all instances under the "history.archive" name.
   */
  public static Log logger = Log.getLog("history.archive");

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////////////////////////////////////

  public BNiagaraHistoryDeviceExt()
  {
  }
}
