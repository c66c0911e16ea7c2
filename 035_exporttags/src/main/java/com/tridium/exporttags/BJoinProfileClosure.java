package com.tridium.exporttags;

/**
 * Holds a reference to the owning profile.
 */
final class BJoinProfileClosure
{
  /**
   * The profile reference is final and set once by the constructor.
   */
  final BJoinProfile profile;
  
  BJoinProfileClosure(BJoinProfile profile)
  {
    this.profile = profile;
  }
}
