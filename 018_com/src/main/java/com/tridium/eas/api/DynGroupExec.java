/*
 * Back end that DynGroup delegates to for loading a group's fields, resolving a field list into
 * child groups or sub-groups, and counting levels.
 */
package com.tridium.eas.api;

import java.util.Vector;

public interface DynGroupExec
{
  Vector loadFields(int groupId);
  Vector getChildren(Vector flds);
  Vector getSubIDs(int groupId,Vector flds);
  int countLevels(int groupId);
}
