package com.tridium.timesync.test;

import static org.junit.Assert.*;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The time sync client and service exchange the time over UDP as RFC 868 has it.
 */
public class TimeSyncJobTest
{
  @Test public void clientReportsOffsetAndTheFaultWithNoServer() throws Throwable
  {
    // Runs on the timesync module's classes; the report holds a line for the poll made after the
    // server is stopped.
    String report = (String)ModuleTestHome.run("timesync", "com.tridium.timesync.test.TimeSyncJobs", "exchangeOverUdp");
    assertTrue(report, report.contains("server down"));
  }

  @Test public void serverRestartedTwiceAtOnceAnswersWithNoFault() throws Throwable
  {
    String r = (String)ModuleTestHome.run("timesync", "com.tridium.timesync.test.TimeSyncJobs", "toggleEnabled");
    // An exact match: the poll was answered, and the service has no fault cause.
    assertEquals("poll=true service status=ok faultCause=\"\"", r);
  }
}
