/*
 * Number whose numeric conversions and ordering come from its value alone, with a percent carried
 * alongside that both ignore.
 */
package com.tridium.eas.ui.reports;

public class ValuePercentPair
  extends Number
  implements Comparable
{
  /**
   * Leaves both parts null until the setters run.
   */
  public ValuePercentPair() {}

  public ValuePercentPair(Number value, Number percent)
  {
    this.value = value;
    this.percent = percent;
  }

  public ValuePercentPair(double value, double percent)
  {
    this.value = new Double(value);
    this.percent = new Double(percent);
  }

  public void setValue(Number value) { this.value = value; }

  public void setValue(double value) { this.value = new Double(value); }

  public Number getValue() { return value; }

  public void setPercent(Number percent) { this.percent = percent; }

  public void setPercent(double percent) { this.percent = new Double(percent); }

  public Number getPercent() { return percent; }

  public byte byteValue() { return value.byteValue(); }

  public double doubleValue() { return value.doubleValue(); }

  public int intValue() { return value.intValue(); }

  public float floatValue() { return value.floatValue(); }

  public long longValue() { return value.longValue(); }

  public short shortValue() { return value.shortValue(); }

  /**
   * Expects another ValuePercentPair whose value is Comparable to this one's, as are the Doubles
   * made by the double overloads; other types fail the casts.
   */
  public int compareTo(Object o)
  {
    ValuePercentPair vp = (ValuePercentPair)o;
    Comparable cmp1 = (Comparable)value;
    Comparable cmp2 = (Comparable)vp.getValue();

    return cmp1.compareTo(cmp2);
  }

  private Number value;
  private Number percent;
}
