package com.tridium.oncall.test;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The job of the on-call part, through the part's own code as the runtime loads it.
 */
public class OnCallJobTest
{
  @Test public void anAlarmGoesToWhoeverIsOnCallInTheShiftOfItsTime() throws Throwable
  {
    // Runs the scenario inside the onCall module's runtime and prints the report it returns.
    String report = (String)ModuleTestHome.run("onCall", "com.tridium.oncall.test.OnCallJobs", "routesToTheShiftOnCall");
    System.out.print(report);
  }
}
