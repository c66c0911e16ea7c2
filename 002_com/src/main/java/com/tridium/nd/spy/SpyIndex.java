package com.tridium.nd.spy;

import com.tridium.nd.BNiagaraNetwork;

import java.io.IOException;

import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

/**
 * Spy index of the station network: links to its stations, the workbench connections of its fox
 * service and its shared workers.
 */
public class SpyIndex
  extends SpyDir
{
  public SpyIndex(BNiagaraNetwork network)
  {
    this.network = network;
    // The child names double as the relative hrefs written by write(), so renaming a child breaks
    // its link.
    add("stations", new SpyStations(network));
    add("workbenchs", new SpyWorkbenchs(network));
    add("workers", new SpyCyclicThreadPoolWorker(network));
  }

  public void write(SpyWriter out) throws IOException
  {
    out.startProps();
    out.trTitle("Station Network " + network.toPathString(), 2);
    // Rows show the number of stations, the number of fox server connections and the name of the
    // workers.
    out.prop("<a href='stations'>stations</a>", network.getDevices().length);
    out.prop("<a href='workbenchs'>workbench connections</a>", network.getFoxService().getServerConnections().getChildComponents().length);
    out.prop("<a href='workers'>workers</a>", network.getWorkers().getName());
    out.endProps();
  }

  public final BNiagaraNetwork network;
}
