/*
 * Describes an agent backed by an NTypeInfo, delegating id, instance, display name, icon and
 * registered-on types to that type while itself holding required permissions, an optional app name
 * and a default preference. Both constructors reset these through initFields, and read and write
 * persist them to a binary stream in one fixed order.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.agent.AgentInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 *   Implement the Runtime registry AgentInfo.
 */
public class NAgentInfo
  implements AgentInfo
{

  /**
   * Values for defaultPreferrence; the field is persisted with writeShort, so any value stored
   * there must fit in 16 bits.
   */
  public static final int NO_PREFERRENCE        = 0;
  public static final int DEFAULT_PREFERRED     = 1;
  public static final int DEFAULT_NOT_PREFERRED = 2;
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public final TypeInfo getTypeInfo() { return typeInfo; }
  public final String   getAgentId() { return typeInfo.toString(); }
  public final BObject  getInstance() { return typeInfo.getInstance(); }
  public final TypeInfo getAgentType() { return typeInfo; }
  public final String   getAppName() { return appName; }

  /**
   * Get the types this agent is registered on.
   */
  public TypeInfo[] getAgentOn() 
  { 
    return typeInfo.agentOn;
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public final String getDisplayName(Context cx)
  {
    return typeInfo.getDisplayName(cx);
  }
  
  public final BIcon getIcon(Context cx)
  {
    return typeInfo.getIcon(cx);
  }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  public final BPermissions getRequiredPermissions() { return permissions; }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  public final String toString()
  {
    return "AgentInfo for "+typeInfo;
  }
  
////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////
  
  void read(RegistryDatabase db, DataInputStream in) throws Exception
  {
    // Read order must mirror write: int permission mask, short preference, then a boolean flag
    // telling whether a UTF app name follows; when the flag is false appName keeps its current
    // value, null after initFields.
    permissions = BPermissions.make(in.readInt());
    defaultPreferrence = (int)in.readShort();
    if (in.readBoolean())
      appName = in.readUTF();
  }

  void write(RegistryDatabase db, DataOutputStream out) throws Exception
  {
    out.writeInt(permissions.getMask());
    out.writeShort(defaultPreferrence);
    boolean hasAppName = appName != null;
    out.writeBoolean(hasAppName);
    if (hasAppName)
      out.writeUTF(appName);
  }

////////////////////////////////////////////////////////////////
// AgentInfo
////////////////////////////////////////////////////////////////  
  
  /** 
   * Return if the AgentInfo is administrative
   */  
  public static boolean isAdmin(AgentInfo agentInfo)
  {
    // True when the required permission mask shares any bit with 112, e.g. a mask of 16 gives 16 &
    // 112 = 16 and counts as admin, while a mask of 1 gives 0.
    return (agentInfo.getRequiredPermissions().getMask() & 112) != 0;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    // Defaults that hold until read replaces them: no permissions, no app name and no preference.
    permissions = BPermissions.none;
    appName     = null;
    defaultPreferrence = NO_PREFERRENCE;
  }

  public NAgentInfo(NTypeInfo typeInfo) 
  { 
    initFields();
    this.typeInfo = typeInfo; 
  }

  public NAgentInfo(NTypeInfo typeInfo, int defaultPreferrence) 
  { 
    // initFields runs first so that only the preference is overridden by the argument.
    initFields();
    this.typeInfo = typeInfo;
    this.defaultPreferrence = defaultPreferrence;
  }
  
  final NTypeInfo typeInfo;
  BPermissions permissions;
  String appName;
  int defaultPreferrence;
}
