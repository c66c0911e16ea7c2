package com.tridium.install;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * UnmeetableDependency is a dependency that an install cannot meet: nothing installed or
 * installable meets it, or what would was refused by the install's filter (failedFilter). An
 * unsolvable one can only be met by commissioning the platform.
 */
public class UnmeetableDependency
  extends BDependency
{
  /**
   * For the type system; the fields stay false and null.
   */
  public UnmeetableDependency() {}

  public UnmeetableDependency(BDependency dep, boolean isUnsolvable, InstallableFilter failedFilter)
  {
    // Copies the name, version, relation and part type of dep; dep itself is not kept.
    super(dep.getPartName(), dep.getVersion(), dep.getVersionRelation(), dep.getPartTypeSpec());
    this.isUnsolvable = isUnsolvable;
    this.failedFilter = failedFilter;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(UnmeetableDependency.class);

  public boolean isUnsolvable;
  public InstallableFilter failedFilter;
}
