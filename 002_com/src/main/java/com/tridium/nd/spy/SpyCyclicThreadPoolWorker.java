package com.tridium.nd.spy;

import com.tridium.nd.BNiagaraNetwork;

import java.io.IOException;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

/**
 * Spy page of the station network's shared workers: the overview, the registered objects and
 * the work done so far.
 */
public class SpyCyclicThreadPoolWorker
  extends SpyDir
{
  public SpyCyclicThreadPoolWorker(BNiagaraNetwork network)
  {
    this.network = network;
  }

  public void write(SpyWriter out) throws IOException
  {
    // The overview, the registered objects and the work info are written in that order. An
    // IOException passes through unchanged; any other exception is wrapped into an IOException
    // with the same text.
    try
    {
      network.getWorkers().spyRegisteredOverview(out);
      network.getWorkers().spyRegisteredObjects(out);
      network.getWorkers().spyWorkInfo(out);
    }
    catch (IOException e) { throw e; }
    catch (Exception e) { throw new IOException(e.toString(), e); }
  }

  public final BNiagaraNetwork network;
}
