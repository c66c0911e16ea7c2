package com.tridium.aapup.datatypes;

import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.enums.BPupPeerTypeEnum;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPupTokenPassConfig contains the properties used to configure the parameters
 * associated to token passing and token recovery.
 */

public class BPupTokenPassConfig
  extends BComponent
{
  //////////////////////////////////////////////////////////////////
  // Property "tokenPassingEnabled"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tokenPassingEnabled</code> property.
   * Set to true to enable token passing.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getTokenPassingEnabled
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setTokenPassingEnabled
   */
  public static final Property tokenPassingEnabled = newProperty(0, false, BFacets.makeBoolean("enabled", "disabled"));
  
  /**
   * Get the <code>tokenPassingEnabled</code> property.
   * Set to true to enable token passing.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenPassingEnabled
   */
  public boolean getTokenPassingEnabled() { return getBoolean(tokenPassingEnabled); }
  
  /**
   * Set the <code>tokenPassingEnabled</code> property.
   * Set to true to enable token passing.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenPassingEnabled
   */
  public void setTokenPassingEnabled(boolean v) { setBoolean(tokenPassingEnabled, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "passToDownDevices"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>passToDownDevices</code> property.
   * set to true to allow the passing of tokens to devices that
   * are logically down.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getPassToDownDevices
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setPassToDownDevices
   */
  public static final Property passToDownDevices = newProperty(0, false, null);
  
  /**
   * Get the <code>passToDownDevices</code> property.
   * set to true to allow the passing of tokens to devices that
   * are logically down.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#passToDownDevices
   */
  public boolean getPassToDownDevices() { return getBoolean(passToDownDevices); }
  
  /**
   * Set the <code>passToDownDevices</code> property.
   * set to true to allow the passing of tokens to devices that
   * are logically down.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#passToDownDevices
   */
  public void setPassToDownDevices(boolean v) { setBoolean(passToDownDevices, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "peerType"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>peerType</code> property.
   * peerType determines which devices tokens will be
   * passed to
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getPeerType
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setPeerType
   */
  public static final Property peerType = newProperty(1, BPupPeerTypeEnum.fullAdminRoundRobin, null);
  
  /**
   * Get the <code>peerType</code> property.
   * peerType determines which devices tokens will be
   * passed to
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#peerType
   */
  public BPupPeerTypeEnum getPeerType() { return (BPupPeerTypeEnum)get(peerType); }
  
  /**
   * Set the <code>peerType</code> property.
   * peerType determines which devices tokens will be
   * passed to
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#peerType
   */
  public void setPeerType(BPupPeerTypeEnum v) { set(peerType, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "tokenRecovery"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tokenRecovery</code> property.
   * enable or disable token recovery
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getTokenRecovery
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setTokenRecovery
   */
  public static final Property tokenRecovery = newProperty(0, false, BFacets.makeBoolean("enabled", "disabled"));
  
  /**
   * Get the <code>tokenRecovery</code> property.
   * enable or disable token recovery
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenRecovery
   */
  public boolean getTokenRecovery() { return getBoolean(tokenRecovery); }
  
  /**
   * Set the <code>tokenRecovery</code> property.
   * enable or disable token recovery
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenRecovery
   */
  public void setTokenRecovery(boolean v) { setBoolean(tokenRecovery, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "tokenRecoveryType"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tokenRecoveryType</code> property.
   * true = recover if no token passes are detected
   * false = recover if no bus activity is detected
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getTokenRecoveryType
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setTokenRecoveryType
   */
  public static final Property tokenRecoveryType = newProperty(0, true, BFacets.makeBoolean("No Token Passes Detected", "No Bus Activity Detected"));
  
  /**
   * Get the <code>tokenRecoveryType</code> property.
   * true = recover if no token passes are detected
   * false = recover if no bus activity is detected
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenRecoveryType
   */
  public boolean getTokenRecoveryType() { return getBoolean(tokenRecoveryType); }
  
  /**
   * Set the <code>tokenRecoveryType</code> property.
   * true = recover if no token passes are detected
   * false = recover if no bus activity is detected
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenRecoveryType
   */
  public void setTokenRecoveryType(boolean v) { setBoolean(tokenRecoveryType, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "tokenRecoveryTimeout"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tokenRecoveryTimeout</code> property.
   * defines the maximum amount of time the network can be idle
   * before a token recovery is performed.  the amount of
   * time depends on the setting of tokenRecoveryType
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getTokenRecoveryTimeout
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setTokenRecoveryTimeout
   */
  public static final Property tokenRecoveryTimeout = newProperty(0, BRelTime.make(1000), BFacets.make("showMilliseconds", BBoolean.TRUE, "min", BRelTime.make(500), "max", BRelTime.make(Long.MAX_VALUE)));
  
  /**
   * Get the <code>tokenRecoveryTimeout</code> property.
   * defines the maximum amount of time the network can be idle
   * before a token recovery is performed.  the amount of
   * time depends on the setting of tokenRecoveryType
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenRecoveryTimeout
   */
  public BRelTime getTokenRecoveryTimeout() { return (BRelTime)get(tokenRecoveryTimeout); }
  
  /**
   * Set the <code>tokenRecoveryTimeout</code> property.
   * defines the maximum amount of time the network can be idle
   * before a token recovery is performed.  the amount of
   * time depends on the setting of tokenRecoveryType
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenRecoveryTimeout
   */
  public void setTokenRecoveryTimeout(BRelTime v) { set(tokenRecoveryTimeout, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "tokenRecoveryCount"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tokenRecoveryCount</code> property.
   * number of token recoveries on the network
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getTokenRecoveryCount
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setTokenRecoveryCount
   */
  public static final Property tokenRecoveryCount = newProperty(3, 0, null);
  
  /**
   * Get the <code>tokenRecoveryCount</code> property.
   * number of token recoveries on the network
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenRecoveryCount
   */
  public int getTokenRecoveryCount() { return getInt(tokenRecoveryCount); }
  
  /**
   * Set the <code>tokenRecoveryCount</code> property.
   * number of token recoveries on the network
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenRecoveryCount
   */
  public void setTokenRecoveryCount(int v) { setInt(tokenRecoveryCount, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "passTokenOnTransactionCount"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>passTokenOnTransactionCount</code> property.
   * set to true to cause tokens to be passed on transaction count.
   * the token will be passed once the device has completed a number
   * of transactions equal to transactionsPerToken.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getPassTokenOnTransactionCount
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setPassTokenOnTransactionCount
   */
  public static final Property passTokenOnTransactionCount = newProperty(0, true, BFacets.makeBoolean("enabled", "disabled"));
  
  /**
   * Get the <code>passTokenOnTransactionCount</code> property.
   * set to true to cause tokens to be passed on transaction count.
   * the token will be passed once the device has completed a number
   * of transactions equal to transactionsPerToken.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#passTokenOnTransactionCount
   */
  public boolean getPassTokenOnTransactionCount() { return getBoolean(passTokenOnTransactionCount); }
  
  /**
   * Set the <code>passTokenOnTransactionCount</code> property.
   * set to true to cause tokens to be passed on transaction count.
   * the token will be passed once the device has completed a number
   * of transactions equal to transactionsPerToken.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#passTokenOnTransactionCount
   */
  public void setPassTokenOnTransactionCount(boolean v) { setBoolean(passTokenOnTransactionCount, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "transactionsPerToken"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>transactionsPerToken</code> property.
   * number of transactions per token on this device
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getTransactionsPerToken
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setTransactionsPerToken
   */
  public static final Property transactionsPerToken = newProperty(0, 10, null);
  
  /**
   * Get the <code>transactionsPerToken</code> property.
   * number of transactions per token on this device
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#transactionsPerToken
   */
  public int getTransactionsPerToken() { return getInt(transactionsPerToken); }
  
  /**
   * Set the <code>transactionsPerToken</code> property.
   * number of transactions per token on this device
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#transactionsPerToken
   */
  public void setTransactionsPerToken(int v) { setInt(transactionsPerToken, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "passTokenOnTimeout"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>passTokenOnTimeout</code> property.
   * set to true to cause tokens to be passed on timeout.
   * the token will be passed if the devices token hold
   * time expires.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getPassTokenOnTimeout
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setPassTokenOnTimeout
   */
  public static final Property passTokenOnTimeout = newProperty(0, false, BFacets.makeBoolean("enabled", "disabled"));
  
  /**
   * Get the <code>passTokenOnTimeout</code> property.
   * set to true to cause tokens to be passed on timeout.
   * the token will be passed if the devices token hold
   * time expires.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#passTokenOnTimeout
   */
  public boolean getPassTokenOnTimeout() { return getBoolean(passTokenOnTimeout); }
  
  /**
   * Set the <code>passTokenOnTimeout</code> property.
   * set to true to cause tokens to be passed on timeout.
   * the token will be passed if the devices token hold
   * time expires.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#passTokenOnTimeout
   */
  public void setPassTokenOnTimeout(boolean v) { setBoolean(passTokenOnTimeout, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "timePerToken"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>timePerToken</code> property.
   * timeout before passing the token
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getTimePerToken
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setTimePerToken
   */
  public static final Property timePerToken = newProperty(0, BRelTime.make(1000), BFacets.make("showMilliseconds", BBoolean.TRUE, "min", BRelTime.make(200), "max", BRelTime.make(Long.MAX_VALUE)));
  
  /**
   * Get the <code>timePerToken</code> property.
   * timeout before passing the token
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#timePerToken
   */
  public BRelTime getTimePerToken() { return (BRelTime)get(timePerToken); }
  
  /**
   * Set the <code>timePerToken</code> property.
   * timeout before passing the token
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#timePerToken
   */
  public void setTimePerToken(BRelTime v) { set(timePerToken, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "tokenSnoop"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tokenSnoop</code> property.
   * Rolling list of recent token passes.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getTokenSnoop
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setTokenSnoop
   */
  public static final Property tokenSnoop = newProperty(3, "", BFacets.make("multiLine", BBoolean.TRUE, "fieldWidth", BInteger.make(64)));
  
  /**
   * Get the <code>tokenSnoop</code> property.
   * Rolling list of recent token passes.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenSnoop
   */
  public String getTokenSnoop() { return getString(tokenSnoop); }
  
  /**
   * Set the <code>tokenSnoop</code> property.
   * Rolling list of recent token passes.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#tokenSnoop
   */
  public void setTokenSnoop(String v) { setString(tokenSnoop, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "logTokenSnoopOnTokenRecovery"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>logTokenSnoopOnTokenRecovery</code> property.
   * Automatically send the tokenSnoop to the log when a token
   * recovery occurs.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#getLogTokenSnoopOnTokenRecovery
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#setLogTokenSnoopOnTokenRecovery
   */
  public static final Property logTokenSnoopOnTokenRecovery = newProperty(0, false, null);
  
  /**
   * Get the <code>logTokenSnoopOnTokenRecovery</code> property.
   * Automatically send the tokenSnoop to the log when a token
   * recovery occurs.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#logTokenSnoopOnTokenRecovery
   */
  public boolean getLogTokenSnoopOnTokenRecovery() { return getBoolean(logTokenSnoopOnTokenRecovery); }
  
  /**
   * Set the <code>logTokenSnoopOnTokenRecovery</code> property.
   * Automatically send the tokenSnoop to the log when a token
   * recovery occurs.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#logTokenSnoopOnTokenRecovery
   */
  public void setLogTokenSnoopOnTokenRecovery(boolean v) { setBoolean(logTokenSnoopOnTokenRecovery, v, null); }

  //////////////////////////////////////////////////////////////////
  // Action "resetTokenRecoveryCount"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>resetTokenRecoveryCount</code> action.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#resetTokenRecoveryCount()
   */
  public static final Action resetTokenRecoveryCount = newAction(0, null);
  
  /**
   * Invoke the <code>resetTokenRecoveryCount</code> action.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#resetTokenRecoveryCount
   */
  public void resetTokenRecoveryCount() { invoke(resetTokenRecoveryCount, null, null); }

  //////////////////////////////////////////////////////////////////
  // Action "logTokenSnoop"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>logTokenSnoop</code> action.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#logTokenSnoop()
   */
  public static final Action logTokenSnoop = newAction(0, null);
  
  /**
   * Invoke the <code>logTokenSnoop</code> action.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#logTokenSnoop
   */
  public void logTokenSnoop() { invoke(logTokenSnoop, null, null); }

  //////////////////////////////////////////////////////////////////
  // Action "clearTokenSnoop"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>clearTokenSnoop</code> action.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#clearTokenSnoop()
   */
  public static final Action clearTokenSnoop = newAction(0, null);
  
  /**
   * Invoke the <code>clearTokenSnoop</code> action.
   * @see com.tridium.aapup.datatypes.BPupTokenPassConfig#clearTokenSnoop
   */
  public void clearTokenSnoop() { invoke(clearTokenSnoop, null, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  /** Get the type */
  public Type getType() { return TYPE; }
  
  /**
   * The Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BPupTokenPassConfig.class);

  /**
   * The snoop buffer is created here rather than in the constructor. Until started has run, snoops
   * is null, and appendTokenSnoop or doClearTokenSnoop would throw a NullPointerException. Each
   * slot starts as an empty string so that the += in appendTokenSnoop never produces the text
   * "null".
   */
  @Override
  public void started() throws Exception
  {
    super.started();
    // There are TOKEN_SNOOP_SIZE (8) slots. Slot 0 collects the line currently being built, and
    // slots 1 to 7 hold completed lines, newest first.
    snoops = new String[TOKEN_SNOOP_SIZE];
    for (int i = 0; i < snoops.length; i++)
      snoops[i] = "";
  }

  /**
   * Keeps the network's token timers in step with edits to this component. Nothing is done until
   * the component is running and its parent is present. The parent is cast to BPupNetwork, so
   * placing this component under any other kind of parent throws a ClassCastException on the first
   * change.
   */
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Changes made while loading or before start must not start timers on a network that is not
    // yet running.
    if (!isRunning()) return;

    BPupNetwork pupNetwork = (BPupNetwork)getParent();
    if (pupNetwork == null) return;

    // Turning token passing on starts the token timer only when passTokenOnTimeout is also set.
    // Turning it off cancels both the token timer and the recovery timer.
    if (property == tokenPassingEnabled)
    {
      if (getTokenPassingEnabled())
      {
        if (getPassTokenOnTimeout())
        {
          if (this.getTokenPassingEnabled())
            pupNetwork.initializeTokenTimer();
          else
            pupNetwork.cancelTokenTimer();
        }
      }
      else
      {
        // The token timer and the recovery timer are both cancelled, so neither keeps firing while
        // token passing is disabled.
        pupNetwork.cancelTokenTimer();
        pupNetwork.cancelTokenRecoveryTimer();
      }
    }
    // This is a separate if rather than an else-if. A tokenPassingEnabled change never matches
    // here, so the two blocks cannot both act on one change.
    if (property == passTokenOnTimeout)
    {
      if (getPassTokenOnTimeout())
      {
        pupNetwork.initializeTokenTimer();
      }
      else
      {
        pupNetwork.cancelTokenTimer();
      }
    }
    else if (property == timePerToken)
    {
      // A new timePerToken restarts the token timer right away. This happens whatever the state of
      // tokenPassingEnabled or passTokenOnTimeout.
      pupNetwork.initializeTokenTimer();
    }
    else if ((property == tokenRecovery) || (property == tokenRecoveryTimeout))
    {
      // A change to either the enable flag or the timeout re-creates the recovery timer, so the
      // new timeout takes effect. It is cancelled when recovery is off.
      if (getTokenRecovery())
        pupNetwork.initializeTokenRecoveryTimer();
      else
        pupNetwork.cancelTokenRecoveryTimer();
    }
  }

  /**
   * Handler for the resetTokenRecoveryCount action.
   */
  public void doResetTokenRecoveryCount()
  {
    setTokenRecoveryCount(0);
  }

  /**
   * Counts one token recovery. The read and the write are separate steps, so two concurrent
   * callers can lose an increment.
   */
  public void incrementTokenRecoveryCount()
  {
    setTokenRecoveryCount(getTokenRecoveryCount() + 1);
  }

  /**
   * Adds text to the line being built in slot 0. That line is closed and scrolled down when the
   * text ends with a newline, ends with "*recover*", or the line grows past 60 characters.
   * Scrolling drops the oldest line in slot 7. The published tokenSnoop lists slots from 7 down to
   * 0, so the oldest line comes first and the partial line comes last. At most 7 completed lines
   * plus 1 partial line are shown.
   */
  public void appendTokenSnoop(String snoop)
  {
    snoops[0] += snoop;
    // The 60-character check is made after appending, so a single long snoop can leave a line
    // longer than 60 characters before it scrolls.
    if (snoop.endsWith("\n") || snoop.endsWith("*recover*") || (snoops[0].length() > 60))
    {
      // scroll older snoops down
      System.arraycopy(snoops, 0, snoops, 1, snoops.length - 1);
      // Slot 0 keeps its old reference after the arraycopy, so it is reset to start a fresh line.
      snoops[0] = "";
    }
    // The whole text is rebuilt on every call, so tokenSnoop always matches the buffer.
    StringBuffer sb = new StringBuffer();
    for (int i = TOKEN_SNOOP_SIZE; i > 0; i--)
      sb.append(snoops[i - 1]);
    setTokenSnoop(sb.toString());
  }

  /**
   * Writes the current snoop text to the network's pup log. Nothing is written when the component
   * has no parent.
   */
  public void doLogTokenSnoop()
  {
    BPupNetwork pupNetwork = (BPupNetwork)getParent();
    if (pupNetwork != null)
      pupNetwork.getPupLog().message("TokenSnoop:\n" + getTokenSnoop());
  }

  /**
   * Empties every slot and the published text together, so later appends start on a clean buffer.
   */
  public void doClearTokenSnoop()
  {
    for (int i = 0; i < TOKEN_SNOOP_SIZE; i++)
      snoops[i] = "";
    setTokenSnoop("");
  }

  /**
   * This is a runtime-only buffer. It is not a property, so it is not persisted and starts empty
   * again on every start.
   */
  private String[] snoops;
  /**
   * This sets the number of snoop lines kept. started, appendTokenSnoop and doClearTokenSnoop all
   * size their loops from it.
   */
  private static int TOKEN_SNOOP_SIZE = 8;
}
