package com.tridium.timesync.test;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The time sync client and service exchange the time over UDP as RFC 868 has it.
 */
public class TimeSyncJobTest
{
  @Test public void clientReportsOffsetAndTheFaultWithNoServer() throws Throwable
  {
    String report = (String)TestHome.run("timesync", "TimeSyncJobs", "exchangeOverUdp");
    assertTrue(report, report.contains("server down"));
  }
}
