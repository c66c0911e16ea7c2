package com.tridium.platdialup;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDialupStatus
    extends BComponent
{
////////////////////////////////////////////////////////////////
// Property "state"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code state} property.
     * @see com.tridium.platdialup.BDialupStatus#getState
     * @see com.tridium.platdialup.BDialupStatus#setState
     */
    public static final Property state = newProperty(3, BDialupStateEnum.undefined, null);

    /**
     * Get the {@code state} property.
     * @see com.tridium.platdialup.BDialupStatus#state
     */
    public BDialupStateEnum getState() { return (BDialupStateEnum)get(state); }

    /**
     * Set the {@code state} property.
     * @see com.tridium.platdialup.BDialupStatus#state
     */
    public void setState(BDialupStateEnum v) { set(state, v, null); }

////////////////////////////////////////////////////////////////
// Property "connectionId"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code connectionId} property.
     * @see com.tridium.platdialup.BDialupStatus#getConnectionId
     * @see com.tridium.platdialup.BDialupStatus#setConnectionId
     */
    public static final Property connectionId = newProperty(3, -1, null);

    /**
     * Get the {@code connectionId} property.
     * @see com.tridium.platdialup.BDialupStatus#connectionId
     */
    public int getConnectionId() { return getInt(connectionId); }

    /**
     * Set the {@code connectionId} property.
     * @see com.tridium.platdialup.BDialupStatus#connectionId
     */
    public void setConnectionId(int v) { setInt(connectionId, v, null); }

////////////////////////////////////////////////////////////////
// Property "userName"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code userName} property.
     * @see com.tridium.platdialup.BDialupStatus#getUserName
     * @see com.tridium.platdialup.BDialupStatus#setUserName
     */
    public static final Property userName = newProperty(3, "", null);

    /**
     * Get the {@code userName} property.
     * @see com.tridium.platdialup.BDialupStatus#userName
     */
    public String getUserName() { return getString(userName); }

    /**
     * Set the {@code userName} property.
     * @see com.tridium.platdialup.BDialupStatus#userName
     */
    public void setUserName(String v) { setString(userName, v, null); }

////////////////////////////////////////////////////////////////
// Property "phoneNumber"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code phoneNumber} property.
     * @see com.tridium.platdialup.BDialupStatus#getPhoneNumber
     * @see com.tridium.platdialup.BDialupStatus#setPhoneNumber
     */
    public static final Property phoneNumber = newProperty(3, "", null);

    /**
     * Get the {@code phoneNumber} property.
     * @see com.tridium.platdialup.BDialupStatus#phoneNumber
     */
    public String getPhoneNumber() { return getString(phoneNumber); }

    /**
     * Set the {@code phoneNumber} property.
     * @see com.tridium.platdialup.BDialupStatus#phoneNumber
     */
    public void setPhoneNumber(String v) { setString(phoneNumber, v, null); }

////////////////////////////////////////////////////////////////
// Property "connectionInfo"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code connectionInfo} property.
     * @see com.tridium.platdialup.BDialupStatus#getConnectionInfo
     * @see com.tridium.platdialup.BDialupStatus#setConnectionInfo
     */
    public static final Property connectionInfo = newProperty(3, new BConnectionInfo(), null);

    /**
     * Get the {@code connectionInfo} property.
     * @see com.tridium.platdialup.BDialupStatus#connectionInfo
     */
    public BConnectionInfo getConnectionInfo() { return (BConnectionInfo)get(connectionInfo); }

    /**
     * Set the {@code connectionInfo} property.
     * @see com.tridium.platdialup.BDialupStatus#connectionInfo
     */
    public void setConnectionInfo(BConnectionInfo v) { set(connectionInfo, v, null); }

////////////////////////////////////////////////////////////////
// Property "hostId"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code hostId} property.
     * @see com.tridium.platdialup.BDialupStatus#getHostId
     * @see com.tridium.platdialup.BDialupStatus#setHostId
     */
    public static final Property hostId = newProperty(3, "", null);

    /**
     * Get the {@code hostId} property.
     * @see com.tridium.platdialup.BDialupStatus#hostId
     */
    public String getHostId() { return getString(hostId); }

    /**
     * Set the {@code hostId} property.
     * @see com.tridium.platdialup.BDialupStatus#hostId
     */
    public void setHostId(String v) { setString(hostId, v, null); }

////////////////////////////////////////////////////////////////
// Property "connectedLocalIpAddr"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code connectedLocalIpAddr} property.
     * Local IP address
     * @see com.tridium.platdialup.BDialupStatus#getConnectedLocalIpAddr
     * @see com.tridium.platdialup.BDialupStatus#setConnectedLocalIpAddr
     */
    public static final Property connectedLocalIpAddr = newProperty(3, "", null);

    /**
     * Get the {@code connectedLocalIpAddr} property.
     * Local IP address
     * @see com.tridium.platdialup.BDialupStatus#connectedLocalIpAddr
     */
    public String getConnectedLocalIpAddr() { return getString(connectedLocalIpAddr); }

    /**
     * Set the {@code connectedLocalIpAddr} property.
     * Local IP address
     * @see com.tridium.platdialup.BDialupStatus#connectedLocalIpAddr
     */
    public void setConnectedLocalIpAddr(String v) { setString(connectedLocalIpAddr, v, null); }

////////////////////////////////////////////////////////////////
// Property "connectedRemoteIpAddr"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code connectedRemoteIpAddr} property.
     * Remote IP address
     * @see com.tridium.platdialup.BDialupStatus#getConnectedRemoteIpAddr
     * @see com.tridium.platdialup.BDialupStatus#setConnectedRemoteIpAddr
     */
    public static final Property connectedRemoteIpAddr = newProperty(3, "", null);

    /**
     * Get the {@code connectedRemoteIpAddr} property.
     * Remote IP address
     * @see com.tridium.platdialup.BDialupStatus#connectedRemoteIpAddr
     */
    public String getConnectedRemoteIpAddr() { return getString(connectedRemoteIpAddr); }

    /**
     * Set the {@code connectedRemoteIpAddr} property.
     * Remote IP address
     * @see com.tridium.platdialup.BDialupStatus#connectedRemoteIpAddr
     */
    public void setConnectedRemoteIpAddr(String v) { setString(connectedRemoteIpAddr, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastConnectTryTime"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code lastConnectTryTime} property.
     * @see com.tridium.platdialup.BDialupStatus#getLastConnectTryTime
     * @see com.tridium.platdialup.BDialupStatus#setLastConnectTryTime
     */
    public static final Property lastConnectTryTime = newProperty(3, BAbsTime.NULL, null);

    /**
     * Get the {@code lastConnectTryTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastConnectTryTime
     */
    public BAbsTime getLastConnectTryTime() { return (BAbsTime)get(lastConnectTryTime); }

    /**
     * Set the {@code lastConnectTryTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastConnectTryTime
     */
    public void setLastConnectTryTime(BAbsTime v) { set(lastConnectTryTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastConnectedTime"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code lastConnectedTime} property.
     * @see com.tridium.platdialup.BDialupStatus#getLastConnectedTime
     * @see com.tridium.platdialup.BDialupStatus#setLastConnectedTime
     */
    public static final Property lastConnectedTime = newProperty(3, BAbsTime.NULL, null);

    /**
     * Get the {@code lastConnectedTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastConnectedTime
     */
    public BAbsTime getLastConnectedTime() { return (BAbsTime)get(lastConnectedTime); }

    /**
     * Set the {@code lastConnectedTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastConnectedTime
     */
    public void setLastConnectedTime(BAbsTime v) { set(lastConnectedTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastListenTime"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code lastListenTime} property.
     * @see com.tridium.platdialup.BDialupStatus#getLastListenTime
     * @see com.tridium.platdialup.BDialupStatus#setLastListenTime
     */
    public static final Property lastListenTime = newProperty(3, BAbsTime.NULL, null);

    /**
     * Get the {@code lastListenTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastListenTime
     */
    public BAbsTime getLastListenTime() { return (BAbsTime)get(lastListenTime); }

    /**
     * Set the {@code lastListenTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastListenTime
     */
    public void setLastListenTime(BAbsTime v) { set(lastListenTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastDisconnectedTime"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code lastDisconnectedTime} property.
     * @see com.tridium.platdialup.BDialupStatus#getLastDisconnectedTime
     * @see com.tridium.platdialup.BDialupStatus#setLastDisconnectedTime
     */
    public static final Property lastDisconnectedTime = newProperty(3, BAbsTime.NULL, null);

    /**
     * Get the {@code lastDisconnectedTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastDisconnectedTime
     */
    public BAbsTime getLastDisconnectedTime() { return (BAbsTime)get(lastDisconnectedTime); }

    /**
     * Set the {@code lastDisconnectedTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastDisconnectedTime
     */
    public void setLastDisconnectedTime(BAbsTime v) { set(lastDisconnectedTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastErrorTime"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code lastErrorTime} property.
     * @see com.tridium.platdialup.BDialupStatus#getLastErrorTime
     * @see com.tridium.platdialup.BDialupStatus#setLastErrorTime
     */
    public static final Property lastErrorTime = newProperty(3, BAbsTime.NULL, null);

    /**
     * Get the {@code lastErrorTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastErrorTime
     */
    public BAbsTime getLastErrorTime() { return (BAbsTime)get(lastErrorTime); }

    /**
     * Set the {@code lastErrorTime} property.
     * @see com.tridium.platdialup.BDialupStatus#lastErrorTime
     */
    public void setLastErrorTime(BAbsTime v) { set(lastErrorTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "longestCall"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code longestCall} property.
     * @see com.tridium.platdialup.BDialupStatus#getLongestCall
     * @see com.tridium.platdialup.BDialupStatus#setLongestCall
     */
    public static final Property longestCall = newProperty(3, BRelTime.DEFAULT, null);

    /**
     * Get the {@code longestCall} property.
     * @see com.tridium.platdialup.BDialupStatus#longestCall
     */
    public BRelTime getLongestCall() { return (BRelTime)get(longestCall); }

    /**
     * Set the {@code longestCall} property.
     * @see com.tridium.platdialup.BDialupStatus#longestCall
     */
    public void setLongestCall(BRelTime v) { set(longestCall, v, null); }

////////////////////////////////////////////////////////////////
// Property "connectTryCount"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code connectTryCount} property.
     * @see com.tridium.platdialup.BDialupStatus#getConnectTryCount
     * @see com.tridium.platdialup.BDialupStatus#setConnectTryCount
     */
    public static final Property connectTryCount = newProperty(3, 0, null);

    /**
     * Get the {@code connectTryCount} property.
     * @see com.tridium.platdialup.BDialupStatus#connectTryCount
     */
    public int getConnectTryCount() { return getInt(connectTryCount); }

    /**
     * Set the {@code connectTryCount} property.
     * @see com.tridium.platdialup.BDialupStatus#connectTryCount
     */
    public void setConnectTryCount(int v) { setInt(connectTryCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "connectedCount"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code connectedCount} property.
     * @see com.tridium.platdialup.BDialupStatus#getConnectedCount
     * @see com.tridium.platdialup.BDialupStatus#setConnectedCount
     */
    public static final Property connectedCount = newProperty(3, 0, null);

    /**
     * Get the {@code connectedCount} property.
     * @see com.tridium.platdialup.BDialupStatus#connectedCount
     */
    public int getConnectedCount() { return getInt(connectedCount); }

    /**
     * Set the {@code connectedCount} property.
     * @see com.tridium.platdialup.BDialupStatus#connectedCount
     */
    public void setConnectedCount(int v) { setInt(connectedCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "listenTryCount"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code listenTryCount} property.
     * @see com.tridium.platdialup.BDialupStatus#getListenTryCount
     * @see com.tridium.platdialup.BDialupStatus#setListenTryCount
     */
    public static final Property listenTryCount = newProperty(3, 0, null);

    /**
     * Get the {@code listenTryCount} property.
     * @see com.tridium.platdialup.BDialupStatus#listenTryCount
     */
    public int getListenTryCount() { return getInt(listenTryCount); }

    /**
     * Set the {@code listenTryCount} property.
     * @see com.tridium.platdialup.BDialupStatus#listenTryCount
     */
    public void setListenTryCount(int v) { setInt(listenTryCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "errorCount"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code errorCount} property.
     * @see com.tridium.platdialup.BDialupStatus#getErrorCount
     * @see com.tridium.platdialup.BDialupStatus#setErrorCount
     */
    public static final Property errorCount = newProperty(3, 0, null);

    /**
     * Get the {@code errorCount} property.
     * @see com.tridium.platdialup.BDialupStatus#errorCount
     */
    public int getErrorCount() { return getInt(errorCount); }

    /**
     * Set the {@code errorCount} property.
     * @see com.tridium.platdialup.BDialupStatus#errorCount
     */
    public void setErrorCount(int v) { setInt(errorCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "busyCount"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code busyCount} property.
     * @see com.tridium.platdialup.BDialupStatus#getBusyCount
     * @see com.tridium.platdialup.BDialupStatus#setBusyCount
     */
    public static final Property busyCount = newProperty(3, 0, null);

    /**
     * Get the {@code busyCount} property.
     * @see com.tridium.platdialup.BDialupStatus#busyCount
     */
    public int getBusyCount() { return getInt(busyCount); }

    /**
     * Set the {@code busyCount} property.
     * @see com.tridium.platdialup.BDialupStatus#busyCount
     */
    public void setBusyCount(int v) { setInt(busyCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "noCarrierCount"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code noCarrierCount} property.
     * @see com.tridium.platdialup.BDialupStatus#getNoCarrierCount
     * @see com.tridium.platdialup.BDialupStatus#setNoCarrierCount
     */
    public static final Property noCarrierCount = newProperty(3, 0, null);

    /**
     * Get the {@code noCarrierCount} property.
     * @see com.tridium.platdialup.BDialupStatus#noCarrierCount
     */
    public int getNoCarrierCount() { return getInt(noCarrierCount); }

    /**
     * Set the {@code noCarrierCount} property.
     * @see com.tridium.platdialup.BDialupStatus#noCarrierCount
     */
    public void setNoCarrierCount(int v) { setInt(noCarrierCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "noAnswerCount"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code noAnswerCount} property.
     * @see com.tridium.platdialup.BDialupStatus#getNoAnswerCount
     * @see com.tridium.platdialup.BDialupStatus#setNoAnswerCount
     */
    public static final Property noAnswerCount = newProperty(3, 0, null);

    /**
     * Get the {@code noAnswerCount} property.
     * @see com.tridium.platdialup.BDialupStatus#noAnswerCount
     */
    public int getNoAnswerCount() { return getInt(noAnswerCount); }

    /**
     * Set the {@code noAnswerCount} property.
     * @see com.tridium.platdialup.BDialupStatus#noAnswerCount
     */
    public void setNoAnswerCount(int v) { setInt(noAnswerCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "authFailureCount"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code authFailureCount} property.
     * @see com.tridium.platdialup.BDialupStatus#getAuthFailureCount
     * @see com.tridium.platdialup.BDialupStatus#setAuthFailureCount
     */
    public static final Property authFailureCount = newProperty(3, 0, null);

    /**
     * Get the {@code authFailureCount} property.
     * @see com.tridium.platdialup.BDialupStatus#authFailureCount
     */
    public int getAuthFailureCount() { return getInt(authFailureCount); }

    /**
     * Set the {@code authFailureCount} property.
     * @see com.tridium.platdialup.BDialupStatus#authFailureCount
     */
    public void setAuthFailureCount(int v) { setInt(authFailureCount, v, null); }

////////////////////////////////////////////////////////////////
// Property "lastError"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code lastError} property.
     * @see com.tridium.platdialup.BDialupStatus#getLastError
     * @see com.tridium.platdialup.BDialupStatus#setLastError
     */
    public static final Property lastError = newProperty(3, 0, null);

    /**
     * Get the {@code lastError} property.
     * @see com.tridium.platdialup.BDialupStatus#lastError
     */
    public int getLastError() { return getInt(lastError); }

    /**
     * Set the {@code lastError} property.
     * @see com.tridium.platdialup.BDialupStatus#lastError
     */
    public void setLastError(int v) { setInt(lastError, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    /**
     * The Type for this class, assigned once in the static initializer below. getType returns it,
     * and Sys.loadType must see a fully loaded class when it is called.
     */
    public static final Type TYPE;
    static { TYPE = Sys.loadType(BDialupStatus.class); }

}
