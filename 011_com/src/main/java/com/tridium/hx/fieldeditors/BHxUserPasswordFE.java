/*
 * Saves a user's password only after checking it against the user service's strength rules and,
 * where password features apply to the user, against that user's password history. getTargetUser
 * climbs base ord targets from the op until it finds a BUser. save compares the stored value with
 * the one the parent password editor returns. The checks run when the password changed on a
 * writable op, or when the user is not mounted. A match in the history throws a
 * LocalizableException instead of returning the new value.
 */
package com.tridium.hx.fieldeditors;

import com.tridium.user.BUserPasswordConfiguration;
import com.tridium.user.BUserServicePasswordConfiguration;

import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * BHxUserPasswordFE is used to edit a user's BPassword, checking
 * password strength and password history on save.
 */
public class BHxUserPasswordFE
  extends BHxPasswordFE
{

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BHxUserPasswordFE.class);
  
  public BUser getTargetUser(HxOp op)
  {
    // The walk stops only at a BUser, so the op's base chain must contain one.
    OrdTarget ord = op;

    // get containing user
    while(! ((ord.get()) instanceof BUser))
    {
      // go up one depth
      ord = ord.getBaseOrdTarget();
    }

    return (BUser)ord.get();
  }

  /**
   * Override save(), and verify the password strength
   */
  public BObject save(HxOp op) throws Exception
  {
    BPassword value = (BPassword)op.get();

    BPassword newValue = (BPassword)super.save(op);

    BUser user = getTargetUser(op);
    boolean tuneProperties = false;
    
    // An unmounted user is checked even when the value has not changed or the op is read-only.
    if ((user != null) && !user.isMounted())
    {
      tuneProperties = true;
    }
    
    if (tuneProperties || 
        (op.canWrite() && !value.equals(newValue)))
    {
      BUserService service = (BUserService)Sys.getService(BUserService.TYPE);
      
      // Strength is judged on the plain text from getValue.
      service.getPasswordStrength().isPasswordValid(newValue.getValue());
  
      if (service.canUsePasswordFeatures(user))
      {
        if (user != null)
        {
          // History depth starts unlimited and is replaced by the service's configured history
          // length only when that mix-in is present.
          int historyDepth = Integer.MAX_VALUE;
          BUserServicePasswordConfiguration service_cfg = (BUserServicePasswordConfiguration) service.getMixIn(BUserServicePasswordConfiguration.TYPE);
          if (service_cfg != null)
          {
            historyDepth = service_cfg.getPasswordHistoryLength();
          }
          
          BUserPasswordConfiguration cfg = (BUserPasswordConfiguration) user.getMixIn(BUserPasswordConfiguration.TYPE);
          if (cfg != null)
          {
            // A new password that is already in this username's history, within historyDepth, is
            // rejected with the alreadyUsed message.
            if (cfg.getPasswordHistory().contains(user.getUsername(), newValue, historyDepth))
            {
              throw new LocalizableException("baja", "user.strongPassword.alreadyUsed");
            }
          }
        }
      }
    }

    return newValue;
  }

  ///////////////////////////////////////////////////////////////
  // Singletons
  ///////////////////////////////////////////////////////////////

  protected BHxUserPasswordFE() {}
  public static final BHxUserPasswordFE INSTANCE = new BHxUserPasswordFE();
}
