package com.tridium.platform.ui.util;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncGroup is a set of commands and widgets of which one at a time works in the background:
 * while one member is active, all are told (and the commands disabled).
 */
public class AsyncGroup
{
  /** A member of an async group. */
  public interface AsyncGroupMember
  {
    public void startActive();

    public void stopActive();
  }

  public void add(AsyncGroupMember m)
  {
    members.add(m);
    // Only commands learn of their group, so only their work reaches the group. Other members are
    // just told.
    if (m instanceof AsyncCommand) ((AsyncCommand)m).setGroup(this);
  }

  /** Tells every member that one of them went to work. */
  public synchronized void startActive()
  {
    // Synchronized with stopActive, so a group-wide start is not interleaved with a group-wide
    // stop.
    for (int i=0; i<members.size(); ++i) ((AsyncGroupMember)members.get(i)).startActive();
  }

  /** Tells every member that the work is done. */
  public synchronized void stopActive()
  {
    for (int i=0; i<members.size(); ++i) ((AsyncGroupMember)members.get(i)).stopActive();
  }

  private final List members = new ArrayList();
}
