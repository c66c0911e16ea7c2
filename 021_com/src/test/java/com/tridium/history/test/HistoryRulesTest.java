package com.tridium.history.test;

import org.junit.Test;

/**
 * The rules the history jobs rest on.
 */
public class HistoryRulesTest
{
  @Test public void recordsEncodeToTheirBinaryFormAndBack() throws Throwable
  {
    TestHome.run("history", "HistoryRules", "recordEncoding");
  }

  @Test public void theFileStoreKeepsAppendedRecordsAndItsCapacity() throws Throwable
  {
    TestHome.run("history", "HistoryRules", "storeAppendAndReadBack");
  }

  @Test public void timeQueriesSelectTheirRange() throws Throwable
  {
    TestHome.run("history", "HistoryRules", "timeRangeQueries");
  }

  @Test public void rollupsSumUpEachInterval() throws Throwable
  {
    TestHome.run("history", "HistoryRules", "rollups");
  }
}
