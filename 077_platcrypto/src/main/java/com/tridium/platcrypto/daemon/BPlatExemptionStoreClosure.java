package com.tridium.platcrypto.daemon;

/**
 * Holds a reference to its owning BPlatExemptionStore.
 */
final class BPlatExemptionStoreClosure
{
  final BPlatExemptionStore store;

  BPlatExemptionStoreClosure(BPlatExemptionStore store)
  {
    // The store is kept as given and is never reassigned.
    this.store = store;
  }
}
