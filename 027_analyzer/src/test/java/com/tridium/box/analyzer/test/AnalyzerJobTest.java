package com.tridium.box.analyzer.test;

import static org.junit.Assert.*;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The job of the analyzer part, through the part's own code as the runtime loads it.
 */
public class AnalyzerJobTest
{
  @Test public void viewOpensOnTheAnalyzerAndListsItsFrames() throws Throwable
  {
    // Runs the job inside the runtime that loads the analyzer part and expects two rows in the
    // report.
    String report = (String)ModuleTestHome.run("analyzer", "com.tridium.box.analyzer.test.AnalyzerJobs", "viewOpensOnAnalyzer");
    System.out.print(report);
    assertTrue(report, report.contains("rows: 2"));
  }
}
