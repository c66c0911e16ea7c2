package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.platcrypto.core.ICryptoManagerProvider;
import com.tridium.platcrypto.core.IExtCryptoManager;

import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManagerEx;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * <code>BCertManagerTool</code> implements ICryptoManagerProvider
 * and BWbNavNodeTool
 */
public class BCertManagerTool
  extends    BWbNavNodeTool
  implements ICryptoManagerProvider
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

/*-
class BCertManagerTool
{
}
-*/

/*+
 ------------BEGIN BAJA AUTO GENERATED CODE------------
+*/
/*@ $com.tridium.platcrypto.ui.BCertManagerTool(1457087757)1.0$ @*/

  //region Type
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertManagerTool.class);

  //endregion Type

/*+
 ------------END BAJA AUTO GENERATED CODE--------------
+*/

////////////////////////////////////////////////////////////////
// ICryptoManagerProvider implementation
////////////////////////////////////////////////////////////////
  
  /**
   * Return the crypto manager
   * 
   * @return The crypto manager from CertManagerFactory.
   * @throws java.lang.Exception
   */
  public ICryptoManagerEx getCryptoManager() throws Exception
  {
    // Each call asks the factory again; nothing is cached here.
    return CertManagerFactory.getInstanceEx();
  }
  
  public ICoreCryptoManager getCoreCryptoManager() throws Exception
  {
    // The cast throws ClassCastException if the factory's manager is not an IExtCryptoManager.
    return ((IExtCryptoManager)getCryptoManager()).getCoreCryptoManager();
  }
  

////////////////////////////////////////////////////////////////
// BWbNavNodeTool overrides
////////////////////////////////////////////////////////////////
  
  public BIcon getIcon()
  {
    return icon;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("files/certificate.png");

}
