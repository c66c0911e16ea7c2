package com.tridium.history.test;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The rules the history jobs rest on.
 */
public class HistoryRulesTest
{
  /**
   * Each test runs one static method of HistoryRules through ModuleTestHome, against the module's
   * classes as the runtime loads them. A failed assertion or exception in that method fails the
   * test.
   */
  @Test public void recordsEncodeToTheirBinaryFormAndBack() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.test.HistoryRules", "recordEncoding");
  }

  @Test public void theFileStoreKeepsAppendedRecordsAndItsCapacity() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.test.HistoryRules", "storeAppendAndReadBack");
  }

  @Test public void theRecordStoreKeepsRecordsOfVaryingSize() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.test.HistoryRules", "recordStoreAppendAndReadBack");
  }

  @Test public void timeQueriesSelectTheirRange() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.test.HistoryRules", "timeRangeQueries");
  }

  @Test public void rollupsSumUpEachInterval() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.test.HistoryRules", "rollups");
  }

  @Test public void filteringAFilteredResultKeepsBothFilters() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.test.HistoryRules", "filtersOfAFilteredResultAddUp");
  }

  @Test public void databaseCursorsAnswerASupertypeOfTheirItems() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.test.HistoryRules", "databaseCursorsAnswerASupertypeOfTheirItems");
  }

  @Test public void xmlExportKeepsMarkupInValues() throws Throwable
  {
    ModuleTestHome.run("history", "com.tridium.history.test.HistoryRules", "xmlExportKeepsMarkupInValues");
  }
}
