package com.tridium.nav;

import javax.baja.naming.BIAlias;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAliasNavNode.
 *
 */
public interface BIAliasNavNode
  extends BINavNode, BIAlias
{

  /**
   * Return the aliased object this nav node represents.
   */
  public BObject get();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// BInterface
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIAliasNavNode.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
