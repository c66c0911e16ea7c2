package com.tridium.eas.cost;

import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateHistory;

/**
 * Interface for classes that load <code>Rate</code>'s and
 * <code>RateHistory</code>'s from pericular DB
 */
public
interface RateLoader {
  /**
   * Get the rate with given name from (perticular DB)
   */
  public Rate loadRateByName(String name) throws Exception;

  /**
   * Get the RateHistory with given id from (perticular DB)
   * @param id ID of (perticular DB) record in the ratehistory table
   */
  public RateHistory loadRateHistoryById(int id) throws Exception;
}
