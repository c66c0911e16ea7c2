/*
 * Inner Field bound to the given BRelTimeFE, holding day counts up to 999.
 */
package com.tridium.workbench.fieldeditors;

class DayField extends BMultiFieldFE.Field
{
  DayField(BRelTimeFE fe)
  {
    fe.super();
  }

  int length() { return 3; }
  int max() { return 999; }
}
