package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * AgentFilter decides which agents to include
 * from an AgentList.
 *
 * @see javax.baja.agent.AgentList
 */
public abstract class AgentFilter
{
////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////

  /**
   * Check the specified agent info whether to
   * include that agent or not.
   */
  public abstract boolean include(AgentInfo info);

  /**
   * Include agents which are the same or a subtype
   * of the specified type such as "baja:IPoint".
   */
  public static AgentFilter is(String type)
  {
    // The type name is resolved through the registry before an IsFilter is built, so each
    // include() call only compares type infos.
    return is(Sys.getRegistry().getType(type));
  }

  public static AgentFilter is(Type type)
  {
    // Filters work on TypeInfo rather than Type, so agent types can be tested without loading
    // their classes.
    return is(type.getTypeInfo());
  }

  public static AgentFilter is(TypeInfo type)
  {
    return new IsFilter(type);
  }

  /**
   * Include anything specified as not(filter).
   */
  public static AgentFilter not(AgentFilter filter)
  {
    // The result is the negation of the wrapped filter, so wrapping it twice gives the original
    // answer.
    return new NotFilter(filter);
  }

  /**
   * Include anything whose required permissions are
   * covered by the specified permissions.
   */
  public static AgentFilter has(BPermissions permissions)
  {
    // Include an agent only when these permissions cover what the agent requires.
    return new HasFilter(permissions);
  }

  /**
   * Include agents which match both filter a and filter b.
   */
  public static AgentFilter and(AgentFilter a, AgentFilter b)
  {
    return new AndFilter(a, b);
  }

  public static AgentFilter and(AgentFilter filter, BPermissions perm)
  {
    // Shorthand for combining a filter with a permission check in a single AgentFilter.
    return and(filter, has(perm));
  }

  public static AgentFilter or(AgentFilter a, AgentFilter b)
  {
    // The unused slots stay null, and OrFilter skips null slots.
    return new OrFilter(a, b, null, null);
  }

  /**
   * Include agents which match at least one filter.
   */
  public static AgentFilter or(AgentFilter a, AgentFilter b, AgentFilter c)
  {
    return new OrFilter(a, b, c, null);
  }

  public static AgentFilter or(AgentFilter a, AgentFilter b, AgentFilter c, AgentFilter d)
  {
    return new OrFilter(a, b, c, d);
  }

  /**
   * Matches agents whose type is the stored type or a subtype of it.
   */
  static class IsFilter extends AgentFilter
  {
    final public boolean include(AgentInfo info)
    {
      return info.getAgentType().is(typeInfo);
    }

    IsFilter(TypeInfo typeInfo)
    {
      this.typeInfo = typeInfo;
    }

    TypeInfo typeInfo;
  }

  /**
   * Inverts the wrapped filter, so it includes exactly what that filter excludes.
   */
  static class NotFilter extends AgentFilter
  {
    final public boolean include(AgentInfo info)
    {
      return !filter.include(info);
    }

    NotFilter(AgentFilter filter)
    {
      this.filter = filter;
    }

    AgentFilter filter;
  }

  /**
   * Includes an agent when the held permissions cover the agent's required permissions.
   */
  static class HasFilter extends AgentFilter
  {
    final public boolean include(AgentInfo info)
    {
      try
      {
        return permissions.has(info.getRequiredPermissions());
      }
      catch(Exception e)
      {
        // When the permission check throws, the trace is printed and the agent is excluded, so the
        // exception never reaches the caller.
        e.printStackTrace();
        return false;
      }
    }

    HasFilter(BPermissions permissions)
    {
      this.permissions = permissions;
    }

    BPermissions permissions;
  }

  /**
   * Includes an agent only when both filters accept it.
   */
  static class AndFilter extends AgentFilter
  {
    final public boolean include(AgentInfo info)
    {
      boolean b = false;

      // Java's && stops early, so the second filter is not called when the first one rejects the
      // agent.
      if (first.include(info) && second.include(info)) b = true;

      return b;
    }

    AndFilter(AgentFilter first, AgentFilter second)
    {
      this.first = first;
      this.second = second;
    }

    AgentFilter first, second;
  }

  /**
   * Holds up to four filters, and null slots count as absent.
   */
  static class OrFilter extends AgentFilter
  {
    final public boolean include(AgentInfo info)
    {
      // Filters are tried in order and the first match returns true, so later filters may never
      // run.
      if ((first != null) && (first.include(info))) return true;
      if ((second != null) && (second.include(info))) return true;
      if ((third != null) && (third.include(info))) return true;
      if ((fourth != null) && (fourth.include(info))) return true;

      // Also reached when every slot is null, so an empty OrFilter includes nothing.
      return false;
    }

    OrFilter(AgentFilter first,
             AgentFilter second,
             AgentFilter third,
             AgentFilter fourth)
    {
      this.first  = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
    }

    AgentFilter first, second, third, fourth;
  }
}
