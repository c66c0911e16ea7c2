// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.kerberos;

import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * KerberosConfig is the JAAS configuration of a kerberos login: the
 * JDK's Krb5LoginModule, optionally using the ticket cache of the
 * desktop's login and not prompting.
 */
public class KerberosConfig
  extends Configuration
{
  public KerberosConfig(boolean useTicketCache, boolean doNotPrompt)
  {
    this.useTicketCache = useTicketCache;
    this.doNotPrompt = doNotPrompt;
  }

  public AppConfigurationEntry[] getAppConfigurationEntry(String name)
  {
    HashMap options = new HashMap();
    options.put("useTicketCache", String.valueOf(useTicketCache));
    options.put("doNotPrompt", String.valueOf(doNotPrompt));
    return new AppConfigurationEntry[] {
      new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
    };
  }

  final boolean useTicketCache;
  final boolean doNotPrompt;
}
