/*
 * Holds one NRegistry reference, set once when constructed.
 */
package com.tridium.sys.registry;

final class NRegistryClosure {

final NRegistry registry;

NRegistryClosure(NRegistry registry)
{

  this.registry = registry;


}

}
