package com.tridium.oncall;

import com.tridium.alarm.user.BIUserAlarmRecipient;
import com.tridium.oncall.util.OnCallToolkit;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * BOnCallContact indicates a specific contact (a BUser or a BIUserAlarmRecipient) which
 * can receive an alarm.
 * BOnCallContact implements BIStatus in order to inform the user
 * of configuration errors (fault status).
 */
public final class BOnCallContact
        extends BComponent implements BIStatus, BOnCallService.UserListener {

    // Niagra meta tags
    public static final Property status = newProperty(67, BStatus.ok, null);
    /**
     * The flag value 67 is shared with status; updateName writes this text each time it sets
     * fault, so it holds the most recent cause only.
     */
    public static final Property lastFaultCause = newProperty(67, "", null);
    public static final Property enabled = newProperty(0, true, null);
    /**
     * The min facet keeps editors at 1 or more. setPriority itself does not check the range.
     */
    public static final Property priority = newProperty(0, 1,
              BFacets.make("min", BInteger.make(1)));
    /**
     * -1 means "no marker yet". updateRotationMarker assigns a real marker only while the value is
     * -1, unless it is forced.
     */
    public static final Property rotationMarker = newProperty(69, -1, null);
    public static final Property user = newProperty(0, BOrd.NULL, BFacets.make("fieldEditor", BString.make("wbutil:OrdSelectFE"),
    "queryOrd", BString.make("service:baja:UserService|bql:select icon.encodeToString, displayName, handleOrd, status.encodeToString from baja:User stop")));
    public static final Property userAlarmRecipient = newProperty(0, BOrd.NULL, BFacets.make("fieldEditor", BString.make("wbutil:OrdSelectFE"),
            "queryOrd", BString.make("station:|slot:|bql:select icon.encodeToString, displayName, handleOrd from alarm:IUserAlarmRecipient stop")));
    
    // get, set methods for all Niagra properties
    /**
     * Get the {@link #status} property.
     *
     * @return the value of the {@link #status} property.
     * @see #status
     */
    public final BStatus getStatus() {
        return (BStatus) get(status);
    }

    /**
     * Set the {@link #status} property.
     *
     * @param v the new value for the {@link #status} property.
     * @see #status
     */
    public final void setStatus(final BStatus v) {
        set(status, v, null);
    }

    /**
     * Get the {@link #lastFaultCause} property.
     *
     * @return the value of the {@link #lastFaultCause} property.
     * @see #lastFaultCause
     */
    public final String getLastFaultCause() {
        return getString(lastFaultCause);
    }

    /**
     * Set the {@link #lastFaultCause} property.
     *
     * @param v the new value for the {@link #lastFaultCause} property.
     * @see #lastFaultCause
     */
    public final void setLastFaultCause(final String v) {
        setString(lastFaultCause, v, null);
    }

    /**
    * Is this contact enabled for this list?
    * @return Boolean
    */
    public final boolean getEnabled() {
        return getBoolean(enabled);
    }

    public final void setEnabled(boolean value) {
        setBoolean(enabled, value, null);
    }

    /**
     * Get the {@link #priority} property.
     *
     * @return the value of the {@link #priority} property.
     * @see #priority
     */
    public final int getPriority() {
        return getInt(priority);
    }

    /**
     * Set the {@link #priority} property.
     *
     * @param v the new value for the {@link #priority} property.
     * @see #priority
     */
    public final void setPriority(int v) {
        setInt(priority, v, null);
    }

    /**
     * Get the {@link #rotationMarker} property.
     *
     * @return the value of the {@link #rotationMarker} property.
     * @see #rotationMarker
     */
    public final int getRotationMarker() {
        return getInt(rotationMarker);
    }

    /**
     * Set the {@link #rotationMarker} property.
     *
     * @param v the new value for the {@link #rotationMarker} property.
     * @see #rotationMarker
     */
    public final void setRotationMarker(int v) {
        setInt(rotationMarker, v, null);
    }


    /**
     * Get the {@link #user} property.
     *
     * @return the value of the {@link #user} property.
     * @see #user
     */
    public final BOrd getUser() {
        return (BOrd) get(user);
    }

    /**
     * Set the {@link #user} property.
     *
     * @param v the new value for the {@link #user} property.
     * @see #user
     */
    public final void setUser(BOrd v) {
        set(user, v, null);
    }


    /**
     * Get the {@link #userAlarmRecipient} property.
     *
     * @return the value of the {@link #userAlarmRecipient} property.
     * @see #userAlarmRecipient
     */
    public final BOrd getUserAlarmRecipient() {
        return (BOrd) get(userAlarmRecipient);
    }

    /**
     * Set the {@link #userAlarmRecipient} property.
     *
     * @param v the new value for the {@link #userAlarmRecipient} property.
     * @see #userAlarmRecipient
     */
    public final void setUserAlarmRecipient(BOrd v) {
        set(userAlarmRecipient, v, null);
    }

    //////////////////////////////////////////////////////////////////
    // Type
    //////////////////////////////////////////////////////////////////

    public final Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BOnCallContact.class);
    
    /**
     * Registering before updateName lets this contact hear about user removals from the moment it
     * starts.
     */
    @Override
    public final void started() throws Exception {
        
        // Register for notification of user changes
        BOnCallService.getInstance().addUserListener(this);
        // This resolves the user and recipient ords, sets fault or ok status, and renames the slot
        // to match.
        updateName();

    }

    /**
     * Unregistering stops the service from calling back into a stopped contact.
     */
    @Override
    public final void stopped() throws Exception {

        // unregister from user change notification
        BOnCallService.getInstance().removeUserListener(this);
    }

    /**
     * Priority changes written with ROTATE_CONTEXT are skipped. Reassigning the marker there would
     * undo the rotation that made the change. Other priority edits take a new marker and reorder
     * the list.
     */
    @Override
    public final void changed(Property p, Context cx) {
        // Rename on user or recipient changes, reassign the rotation marker on
        // priority changes, refresh the disabled status on enabled changes.
        if (isRunning()) {
            // A new ord changes the display name, so the name and fault status are rebuilt.
            if((p == user) || (p == userAlarmRecipient)){
                updateName();
            }
            else if ((p == priority) && (cx != ROTATE_CONTEXT)) {
                updateRotationMarker(true);
                getOnCallList().startReorderTimer();
            }
            else if(p == enabled){
                updateDisabledStatus();
            }            
        }
    }

    @Override
    public final boolean isParentLegal(BComponent parent) {
        // getOnCallList casts the parent to BOnCallList, so no other parent is allowed.
        return parent instanceof BOnCallList;
    }
    
    private final static BIcon icon = BIcon.make("module://onCall/res/onCallContact.png");
    
    public final BIcon getIcon() {
        return icon;
    }

    // We need a decent name for the slot display
    private final void updateName() {
        // The cached values are cleared first, so a failed or null lookup leaves them null or
        // "null" rather than stale.
        currentUser = null;
        currentUserName = "null";
        boolean userFound = false;
        try {
            if(!getUser().isNull()){
                currentUser = (BUser)getUser().get(this);
                currentUserName = currentUser.getName();
                userFound = true;
            }
            else{
                setStatus(BStatus.fault);
                setLastFaultCause("User is set to null");
                OnCallToolkit.log.error(getName() + ": " + getLastFaultCause());                
            }
        }
        catch (UnresolvedException e) {
            setStatus(BStatus.fault);
            setLastFaultCause("Could not find User");
            OnCallToolkit.log.error(getName() + ": " + getLastFaultCause());
        }
        // "null" is kept as the name part when there is no recipient, so the slot still gets a
        // name such as "u_null".
        String userAlarmRecipientName = "null";
        currentRec = null;
        try{
            if(!getUserAlarmRecipient().isNull()){
                currentRec = (BIUserAlarmRecipient)getUserAlarmRecipient().get(this);
                userAlarmRecipientName = ((BComponent)currentRec).getName();

                // Status goes to ok only when both ords resolved. A fault set for the user above
                // stays in place.
                if(userFound){
                    setStatus(BStatus.ok);
                }
            }
            else{
                setStatus(BStatus.fault);
                setLastFaultCause("Alarm Recipient is set to null");
                OnCallToolkit.log.error(getName() + ": " + getLastFaultCause());
            }
        }
        catch(UnresolvedException e){
            setStatus(BStatus.fault);
            setLastFaultCause("Could not find Alarm Recipient");
            OnCallToolkit.log.error(getName() + ": " + getLastFaultCause());
        }

        // The two names are joined with '_' and escaped for use as a slot name, for example user u
        // and recipient r give "u_r".
        String newName = SlotPath.escape(currentUserName + '_' + userAlarmRecipientName);
        // Renaming is skipped when the name is already right, so the contact's own slot is not
        // treated as a clash.
        if (!newName.equals(getName())) {
            int which = 0;
            String cur = newName;
            // Suffixes count up until a free slot name is found, for example "u_r" is taken, then
            // "u_r1" is tried, then "u_r2".
            while (true) {
                // if the name is already there, make a variant
                if (which > 0) cur = newName + String.valueOf(which);

                if (getParent().getSlot(cur) == null) {
                    getParent().asComponent().rename(getPropertyInParent(), cur);
                    break;
                }
                which++;
            }
        }
        // The list status is refreshed after this contact's status may have changed.
        getOnCallList().updateStatus();

    }

    private BUser currentUser;
    private String currentUserName;
    private BIUserAlarmRecipient currentRec;

    /**
     * Gets the name of the current user.
     *
     * @return String user name
     */
    final String getCurrentUserName() {
        return currentUserName;
    }

    final BUser getCurrentUser() {
        return currentUser;
    }

    final BIUserAlarmRecipient getCurrentUserAlarmRecipient() {
        return currentRec;
    }

    private final BOnCallList getOnCallList() {
        return (BOnCallList) getParent();
    }

   // The contact is disabled when the parent list, this contact
   // or its user is disabled.
   final void updateDisabledStatus() {
        
        // The user's disabled state counts only while that user is mounted.
        boolean useretc = false;
        if(currentUser != null)
            if(currentUser.isMounted())
                useretc = currentUser.getStatus().isDisabled();

         BStatus st = getStatus();
         boolean disValue = false;
         // The contact is disabled if any of these holds: the list is disabled, this contact is
         // disabled, or the user is disabled.
         if(getOnCallList().getStatus().isDisabled() || !getEnabled() || useretc){
             disValue = true;
         }
         
         // makeDisabled is built from the current status, so only the disabled bit changes.
         setStatus(BStatus.makeDisabled(st, disValue));
                   
      }

    /**
     * Only contacts whose user resolved earlier can match. The match is by user name, and a match
     * re-resolves the user, which usually ends in fault.
     */
    public final void userRemoved(String name){
        if(currentUser == null){
            return;
        }
        if( name.equals( currentUserName ) ) {
            updateName();
        }
    }
    
    public final void userEnabledChanged(String name){
        if(currentUser == null){
            return;
        }
        // A user that is no longer mounted has no status to read, so the event is ignored.
        if( !currentUser.isMounted() ){
            return;
        }
        if( name.equals( currentUserName ) ) {
            updateDisabledStatus();
        }        
    }

    /**
     * The new marker is one more than the largest marker among siblings at the same priority. For
     * example, peer markers 1 and 3 give 4, and no peers give 1.
     */
    final void updateRotationMarker(boolean force) {
        // If force then reassign rotation marker
        if (getRotationMarker() == -1 || force) {
            // get max known marker for contacts at this priotrity
            int max = 0;
            BOnCallList ocl = getOnCallList();
            BOnCallContact kids[] = (BOnCallContact[]) 
                ocl.getChildren(BOnCallContact.class);
            for (int i = 0; i < kids.length; ++i) {
                // This contact's own marker is left out, so a forced reassign does not simply
                // count up from itself.
                if (kids[i] == this) continue;
                if (kids[i].getPriority() != getPriority()) continue;
                if (kids[i].getRotationMarker() > max)
                    max = kids[i].getRotationMarker();
            }
            if (max <= -1) max = 0;
            setRotationMarker(max + 1);
        }
    }

    /**
     * This is compared by identity in changed. Setters must pass this exact instance to mark a
     * priority change as coming from rotation.
     */
    final static Context ROTATE_CONTEXT = new BasicContext();

    /**
     * The cache fields are not properties, so every constructor must set their starting values.
     */
    private final void initialize(){
        //Set transient variables
        currentUser =  null;
        currentUserName = "null";
        currentRec = null;
    }
    
    public BOnCallContact() {
        initialize();
    }

    /**
     * The priority is set before the contact starts, so changed does not react to it here.
     */
    public BOnCallContact(int p) {
        initialize();
        setPriority(p);
    }
}
