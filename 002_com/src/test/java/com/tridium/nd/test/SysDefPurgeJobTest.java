package com.tridium.nd.test;

import static org.junit.Assert.*;

import javax.baja.nd.BStationRole;
import javax.baja.sys.BStation;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.nd.sysdef.BProviderStation;
import com.tridium.nd.sysdef.BSysDefProvider;
import com.tridium.nd.sysdef.ProviderSession;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestStation;

/**
 * The purge of the system definition provider (the bog provider of the station network) deletes
 * the stations that no subordinate link reaches from this station and keeps the others, also
 * where the subordinate links of two stations form a loop.
 */
@RunWith(ModuleTestHome.InModule.class)
public class SysDefPurgeJobTest
{
  public static class Checks
  {
    @Test public void purgeDeletesTheUnreachableStations()
      throws Exception
    {
      BStation home = Stations.make("home", TestStation.freePort("127.0.0.1"));
      TestStation.mount(home);
      try
      {
        BSysDefProvider provider = Stations.network(home).getSysDefProvider();
        // Sessions are created only once the bog provider has reached the running state.
        Stations.await("bog provider running", () -> provider.getState().isRunning());
        ProviderSession s = provider.createSession("test", null);
        BProviderStation local = s.read("home");
        // Home gets a subordinate link to "a", and its network version is updated before it is
        // persisted.
        local.addRef("a", BStationRole.subordinate);
        local.updateNetworkVersion();
        s.persist(local);
        // "a" and "b" are subordinates of each other, so the purge's walk must stop at stations it
        // has already seen.
        s.persist(station("a", "b"));
        s.persist(station("b", "a"));
        // No station links to "x", so it is the only one the purge should delete.
        s.persist(station("x"));
        s.close();

        provider.doPurge();

        // A fresh session reads what the purge persisted.
        s = provider.createSession("test", null);
        assertNotNull(s.getStation("a"));
        assertNotNull(s.getStation("b"));
        assertNull(s.getStation("x"));
        s.close();
      }
      finally
      {
        // Unmounted even when an assertion fails, so the next test can mount its own home.
        TestStation.unmount(home);
      }
    }

    static BProviderStation station(String name, String... subordinates)
    {
      BProviderStation s = new BProviderStation(name);
      for (String sub : subordinates) s.addRef(sub, BStationRole.subordinate);
      return s;
    }
  }
}
