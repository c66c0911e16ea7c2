package com.tridium.lonIp.datatypes;

import java.net.InetAddress;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BMemberTable is the container of BChannelMember objects. 
 */
public class BMemberTable extends BComponent 
{

  /**
   * Context for internal changes.
   */
  public static final Context internalChange = new BasicContext();
    
  /**
   * The timeStamp property is the time stamp that indicates when the member table was last changed.
   */
  public static final Property timeStamp = newProperty(Flags.READONLY, BDateTime.DEFAULT, null);

  /**
   * Get the time stamp property.
   * The timeStamp property is the time stamp that indicates when the member table was last changed.
   * @return the last modification time
   */
  public BDateTime getTimeStamp() {return (BDateTime)get(timeStamp);}

  /**
   * Set the time stamp property.
   * The timeStamp property is the time stamp that indicates when the member table was last changed.
   * @param v the last modification time
   */
  public void setTimeStamp(BDateTime v) {set(timeStamp, v, null);}
 
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /**
   * Get the type.
   */
  public Type getType() {return TYPE;}

  /**
   * Generated Type contract implementation.
   */
  public static final Type TYPE = Sys.loadType(BMemberTable.class);

////////////////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////////////////    

 /**
  * Method called when a slot is added to this object. 
  * @param slot the slot that was added
  * @param context additional information about how this
  *  was changed; may be null in some cases
  */
  public void added(Property slot, Context context)
  {
    // Do nothing if not running
    if (!isRunning() || context == internalChange) return;

    // only supports channel members.
    BChannelMember member = (BChannelMember)get(slot);
    ((BIpChannel)getParent()).getConfigServer().addMember(member);
  }

  /**
   * Method called when a slot is removed from this object.
   * @param slot the slot that was removed
   * @param oldValue the object that was removed
   * @param context additional information about how this
   *  was changed; may be null in some cases
   */
  public void removed(Property slot, BValue oldValue, Context context)
  {
    // Do nothing if not running
    if (!isRunning() || context == internalChange) return;
    
    // Only supports channel members.
    BChannelMember member = (BChannelMember)oldValue;
    ((BIpChannel)getParent()).getConfigServer().removeMember(member);
  }

  /**
   * Returns this component's child channel members
   * 
   * @return An array of this component's channel members.
   */
  public BChannelMember[] getChannelMembers()
  {
    // getSlotCount is an upper bound, since slots that are not members are skipped. The result is
    // trimmed to the real count below.
    BChannelMember[] channelMembers = new BChannelMember[getSlotCount()];
    SlotCursor c = getProperties();
    int count=0;
    while(c.next(BChannelMember.class))
    {
      channelMembers[count++] = (BChannelMember)c.get();
    }
    BChannelMember[] copy = new BChannelMember[count];
    System.arraycopy(channelMembers, 0, copy, 0, count);
    return copy;
  }  

  /**
   * Clear all entries from the channel.
   */
  public void clearEntries()
  {
    removeAll(null);
  }
  
  /**
   * Adds a new member to the channel's memberTable
   * 
   * @param member BChannelMember
   * @param context 
   */
  public Property addMember(BChannelMember member, Context context)
  {
    // The trailing ? in the name asks add to generate a unique name, so adding repeated members
    // does not collide.
    return add("cm?", member, context);
  }

  /**
   * Removes a member from the channel's memberTable
   * 
   * @param member BChannelMember
   * @param context 
   */
  public void removeMember(BChannelMember member, Context context)
  {
    BChannelMember existing;
    SlotCursor c = getProperties();
    while(c.next(BChannelMember.class))
    {
      existing = (BChannelMember)c.get();
      // Only the first entry that equals the member is removed. If none matches, nothing happens.
      if(existing.equals(member))
      {
        remove(existing.getPropertyInParent(), context);
        return;
      }
    }
  }

  /**
   * Finds the channel member associated with the IP address and port.
   * 
   * @param address IP Address.
   * @param port Port, or 0 for any port.
   * @return BChannelMember associated with the lookup parameters.
   */
  public BChannelMember findEntry(InetAddress address, int port)
  {
    return findEntry(BIpAddress.make(address), port);
  }

  /**
   * Finds the channel member associated with the IP address and port.
   * 
   * @param address IP Address container.
   * @param port Port, or 0 for any port.
   * @return BChannelMember associated with the lookup parameters.
   */
  public BChannelMember findEntry(BIpAddress address, int port)
  {
    BChannelMember channelMember;
    SlotCursor c = getProperties();
    while(c.next(BChannelMember.class))
    {
      channelMember = (BChannelMember)c.get();
      // A match on either the unicast or the NAT address counts. The first match in slot order is
      // returned, and null if none.
      if(channelMember.getIpUcAddress().equals(address) ||
         channelMember.getNatIpAddress().equals(address))
      {
        if(port == 0 || channelMember.getIpUcPort() == port)
        {
          return channelMember;
        }
      }
    }
    return null;
  }
  
  /**
   * Find the channel member associated with the given address pair and port.
   * 
   * @param address the source address.
   * @param port the source port, or 0 for any port.
   * @param ignore the member table entry.
   * @return the segment member.
   */
  public BChannelMember findSegmentMember(BIpAddress address, int port, 
    BChannelMember ignore)
  {
    SlotCursor c = getProperties();
    // For each existing entry find the duplicate segment IP address
    while(c.next(BChannelMember.class))
    {
      BChannelMember member = (BChannelMember)c.get();
      // The segment IP is worked out relative to ignore, so the same member can compare
      // differently for different callers.
      if(!member.getSegmentIp(ignore).equals(address)) continue;
      if(port == 0 || member.getIpUcPort() == port)
      {
        return member;
      }
    }
    return null;
  }
 
  /**
   * Is there already a duplicate segment address for the given IP address.
   * 
   * @param address the address to evaluate
   * @param config the network config entry
   * @return true if there is a duplicate segment entry else false.
   */
  public boolean hasDuplicateSegmentIp(BIpAddress address, BIpLonNetworkConfig config)
  {
    boolean found = false;
    SlotCursor c = getProperties();
    // For each existing entry find the duplicate segment IP address
    while(c.next(BChannelMember.class))
    {
      BChannelMember member = (BChannelMember)c.get();
      // Returns true on the second match. A single entry with this address is not a duplicate.
      if(!address.equals(member.getSegmentIp(config))) continue;  
      if(found)return true;
      else found = true;
    }
    return false;
  }
  
}
