/*
 * Hour-within-day field, at most 23, that BRelTimeFE shows after its day field.
 */
package com.tridium.workbench.fieldeditors;

class RegularHourField extends BMultiFieldFE.Field
{
  RegularHourField(BRelTimeFE fe)
  {
    fe.super();
  }

  int length() { return 2; }
  int max() { return 23; }
}
