/*
 * Holds one search hit, a document ord with one score per term, and orders hits so that .html
 * documents come first and, within each group, higher totals come first.
 */
package com.tridium.help;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;

public class SearchResult
  implements Comparable
{
  public SearchResult(BOrd ord, int[] scores)
  {
    this.ord = ord;
    this.scores = scores;
    // The total is the product of the scores: {3,4} gives 12, any zero gives 0, and an empty array
    // gives 1.
    totalScore = 1;
    for (int i = 0; i < scores.length; i++)
    {
      totalScore *= scores[i];
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(TextUtil.padLeft(Integer.toString(totalScore), 6));
    sb.append(":");
    for (int i = 0; i < scores.length; i++)
    {
      if (i > 0) sb.append(",");
      sb.append(TextUtil.padLeft(Integer.toString(scores[i]), 6));
    }
    sb.append("  ").append(ord.toString());
    return sb.toString();
  }

  /**
   * Subtracting this total from that one gives descending order.
   */
  public int compareTo(Object o)
  {
    SearchResult that = (SearchResult)o;
    if (this.ord.toString().endsWith(".html"))
    {
      if (that.ord.toString().endsWith(".html"))
        return that.totalScore - this.totalScore;
      return -1;
    }
    else if (that.ord.toString().endsWith(".html"))
    {
      return 1;
    }
    return that.totalScore - this.totalScore;
  }

  public BOrd ord()
  {
    return ord;
  }

  private int totalScore;
  private BOrd ord;
  private int[] scores;
}
