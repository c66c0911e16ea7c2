/*
 * Sign field of BRelTimeFE: value 0 shows "+", and value 1 shows "-", which negates the saved
 * time.
 */
package com.tridium.workbench.fieldeditors;

class SignField extends BMultiFieldFE.Field
{
  SignField(BRelTimeFE fe)
  {
    fe.super();
  }

  String string() { return value == 0 ? "+" : "-"; }
  int length() { return 1; }
  int max() { return 1; }
}
