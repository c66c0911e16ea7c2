/*
 * Holds the BHistoryList passed to its constructor and nothing else.
 */
package com.tridium.history.ui.chart;

final class BHistoryList$1 {
  final BHistoryList owner;

  BHistoryList$1(BHistoryList owner)
  {
    this.owner = owner;
  }
}
