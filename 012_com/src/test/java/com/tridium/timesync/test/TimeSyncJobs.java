package com.tridium.timesync.test;

import static org.junit.Assert.*;

import java.net.DatagramSocket;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.timesync.BTimeSyncClient;
import javax.baja.timesync.BTimeSyncService;

/**
 * The time sync job, on the module classes as the runtime loads them: the service's RFC 868
 * server on a free loopback port, a client pointed at 127.0.0.1 on that port.
 */
public final class TimeSyncJobs
{
  static int freePort() throws Exception
  {
    try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
  }

  /**
   * A started station root holding the service, its server on a free port, and a client of it.
   */
  static BTimeSyncClient mount() throws Exception
  {
    int port = freePort();
    BComponent root = new BComponent();
    BTimeSyncService service = new BTimeSyncService();
    service.setServerEnabled(true);
    service.setServerPort(port);
    BTimeSyncClient client = new BTimeSyncClient();
    client.setServerName("127.0.0.1");
    client.setServerPort(port);
    service.add("client", client);
    root.add("TimeSyncService", service);
    new BComponentSpace("test", null, null).setRootComponent(root);
    root.start();
    return client;
  }

  static String line(BTimeSyncClient c)
  {
    return "status=" + c.getStatus() + " faultCause=\"" + c.getFaultCause() + "\" pollDelta=" + c.getPollDelta()
      + " roundtrip=" + c.getPollRoundtrip() + " serverTime=" + c.getPollServerTime() + " localTime=" + c.getPollLocalTime();
  }

  /**
   * Poll with the server up (the offset is under a second: the same clock, sent in whole
   * seconds), a sync of the service, then the same with the server down.
   */
  public static String exchangeOverUdp() throws Exception
  {
    StringBuffer r = new StringBuffer();
    BTimeSyncClient client = mount();
    client.setRetries(2);
    client.setTimeout(10000);   // a reply from the loaded machine's server thread can take longer than 250 ms
    BTimeSyncService service = (BTimeSyncService)client.getParent();
    BComponent root = (BComponent)service.getParent();
    Thread.sleep(200);

    BTimeSyncClient.Report report = client.poll();
    r.append("server up:   ").append(line(client)).append('\n');
    assertNotNull(report);
    assertTrue(report.delta + " ms", Math.abs(report.delta) < 1500);
    assertEquals(report.delta, client.getPollDelta().getMillis());
    assertTrue(client.getStatus().isOk());
    service.doSync();
    r.append("sync:        service status=").append(service.getStatus()).append(" faultCause=\"").append(service.getFaultCause())
      .append("\" lastSync=").append(service.getLastSync()).append('\n');
    assertTrue(service.getStatus().isOk());
    assertFalse(service.getLastSync().isNull());

    service.setServerEnabled(false);
    client.setTimeout(250);
    Thread.sleep(700);
    assertNull(client.poll());
    r.append("server down: ").append(line(client)).append('\n');
    assertTrue(client.getStatus().isFault());
    assertEquals("No response from server.", client.getFaultCause());
    service.doSync();
    r.append("sync:        service status=").append(service.getStatus()).append(" faultCause=\"").append(service.getFaultCause()).append("\"\n");
    assertTrue(service.getStatus().isFault());
    assertEquals("No clients received a response", service.getFaultCause());

    client.setServerName("no-such-host.invalid");
    try { client.poll(); fail("an unknown host is an error"); }
    catch (java.io.IOException e) { r.append("bad host:    ").append(line(client)).append('\n'); }
    assertTrue(client.getStatus().isFault());
    assertTrue(client.getFaultCause(), client.getFaultCause().startsWith("java.net.UnknownHostException"));
    root.stop();
    return r.toString();
  }

  /**
   * The service disabled and enabled again, which restarts its server twice at once: the server
   * answers a poll, and the service is not faulted.
   */
  public static String toggleEnabled() throws Exception
  {
    BTimeSyncClient client = mount();
    BTimeSyncService service = (BTimeSyncService)client.getParent();
    BComponent root = (BComponent)service.getParent();
    service.setEnabled(false);
    service.setEnabled(true);
    client.setTimeout(5000);
    Thread.sleep(700);
    String r = "poll=" + (client.poll() != null) + " service status=" + service.getStatus() + " faultCause=\"" + service.getFaultCause() + "\"";
    root.stop();
    return r;
  }
}
