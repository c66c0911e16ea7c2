package com.tridium.alarmRdb.test;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

/**
 * The RDB alarm service against a real PostgreSQL on 127.0.0.1 (port rdb.test.port, 5432 by
 * default). Skipped when no database answers there.
 */
public class RdbAlarmTest
{
  @Before public void databaseAnswers()
  {
    // This must read the same property and default as RdbAlarmJobs, or the probe checks a
    // different port.
    int port = Integer.getInteger("rdb.test.port", 5432).intValue();
    boolean up;
    try (Socket s = new Socket())
    {
      // The probe is a plain TCP connect with a one-second timeout; it does not check the login.
      s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
      up = true;
    }
    catch (Exception e)
    {
      up = false;
    }
    // Without a listener the test is skipped rather than failed.
    Assume.assumeTrue("no PostgreSQL answers on 127.0.0.1:" + port + " (see .ci/run): RDB alarm tests skipped", up);
  }

  @Test public void alarmsAreWrittenToPostgresAndReadBack() throws Throwable
  {
    String report = (String)ModuleTestHome.run("alarmRdb", "com.tridium.alarmRdb.test.RdbAlarmJobs", "writeAndReadBack");
    System.out.print(report);
    // This depends on the line format of RdbAlarmJobs.rows and on the priority 20 of class hvac.
    assertTrue("states kept as their tags", report.contains("row: station:|slot:/zoneTemp offnormal acked priority=20"));
    assertTrue(report, report.contains("restart: 2 records"));
  }

  @Test public void queriesByTimeAndSource() throws Throwable
  {
    String report = (String)ModuleTestHome.run("alarmRdb", "com.tridium.alarmRdb.test.RdbAlarmJobs", "queriesByTimeAndSource");
    System.out.print(report);
  }

  @Test public void aDatabaseThatRefusesTheLoginTakesNoAlarms() throws Throwable
  {
    String report = (String)ModuleTestHome.run("alarmRdb", "com.tridium.alarmRdb.test.RdbAlarmJobs", "refusedLogin");
    System.out.print(report);
    // This relies on the server's refusal text showing in the exception message or its cause.
    assertTrue(report, report.contains("password authentication failed"));
  }
}
