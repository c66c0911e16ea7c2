package com.tridium.nd.test;

import static org.junit.Assert.*;

import javax.baja.sys.BStation;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestStation;

/**
 * The station network names its licence feature (niagaraDriver) and this home has no licence:
 * the started network is fatally faulted for it, neither its configuration's all-clear nor
 * disabling and enabling it clears that, its stations are in fault with it, and its monitor
 * pings none of them.
 */
@RunWith(ModuleTestHome.InModule.class)
public class UnlicensedNetworkTest
{
  public static class Checks
  {
    @Test public void theUnlicensedNetworkIsFatallyFaultedAndNotPinged()
      throws Exception
    {
      BStation home = Stations.make("home", TestStation.freePort("127.0.0.1"));
      BNiagaraNetwork network = Stations.network(home);
      // The remote's port is only a free port and nothing listens on it; the test checks that no
      // ping is ever tried.
      BNiagaraStation plant = Stations.remote("127.0.0.1", TestStation.freePort("127.0.0.1"), "secret");
      network.add("plant", plant);
      TestStation.mount(home);
      try
      {
        String cause = network.getFaultCause();
        assertTrue(network.isFatalFault());
        // The cause is passed as the assertion message, so a failure shows the actual text.
        assertTrue(cause, cause.startsWith("Unlicensed: ") && cause.contains("FeatureNotLicensedException") && cause.contains("niagaradriver"));
        // configOk, then disabling and enabling, must each leave the same fatal fault and the same
        // cause.
        network.configOk();
        network.setEnabled(false);
        network.setEnabled(true);
        assertTrue(network.isFatalFault());
        assertTrue(network.getStatus().isFault());
        assertEquals(cause, network.getFaultCause());
        assertTrue(plant.getStatus().isFault());
        assertEquals(cause, plant.getFaultCause());

        network.getMonitor().pingAll();
        // Gives the monitor one second to act. Both health times still null means no ping was
        // tried, not even a failed one.
        Thread.sleep(1000);
        assertTrue(plant.getHealth().getLastFailTime().isNull());
        assertTrue(plant.getHealth().getLastOkTime().isNull());
      }
      finally
      {
        TestStation.unmount(home);
      }
    }
  }
}
