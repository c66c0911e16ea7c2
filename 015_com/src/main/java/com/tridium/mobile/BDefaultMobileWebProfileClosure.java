/*
 * Holds a final reference to one BDefaultMobileWebProfile given at construction.
 */
package com.tridium.mobile;

final class BDefaultMobileWebProfileClosure
{
  final BDefaultMobileWebProfile profile;

  BDefaultMobileWebProfileClosure(BDefaultMobileWebProfile profile)
  {
    this.profile = profile;
  }
}
