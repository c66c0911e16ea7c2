package com.tridium.smartTableHx.export;

import com.tridium.hx.HxHyperlinkInfo;
import com.tridium.smartTableHx.BHxSmartTableView;

import javax.baja.email.BBlobPart;
import javax.baja.email.BEmail;
import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Emails a table export built from its first BExportData child, running as the user stored in
 * userHandle/username, fired on each false-to-true change of exportSchedule.
 */
public class BScheduledExport
   extends BComponent
{

////////////////////////////////////////////////////////////////
// Property:  username
////////////////////////////////////////////////////////////////

   /**
    * Slot for the {@code username} property.
    * The user who created this component
    * @see #getUsername
    * @see #setUsername
    */
   public static final Property username = newProperty(Flags.READONLY, "", null);
   
   /**
    * Get the {@code username} property.
    * The user who created this component
    * @see #username
    */
   public String getUsername() { return getString(username); }
   
   /**
    * Set the {@code username} property.
    * The user who created this component
    * @see #username
    */
   public void setUsername(String v) { setString(username, v, null); }

////////////////////////////////////////////////////////////////
// Property:  userHandle
////////////////////////////////////////////////////////////////

   /**
    * Slot for the {@code userHandle} property.
    * The user who created this component
    * @see #getUserHandle
    * @see #setUserHandle
    */
   public static final Property userHandle = newProperty(Flags.READONLY|Flags.HIDDEN, BOrd.DEFAULT, null);
   
   /**
    * Get the {@code userHandle} property.
    * The user who created this component
    * @see #userHandle
    */
   public BOrd getUserHandle() { return (BOrd)get(userHandle); }
   
   /**
    * Set the {@code userHandle} property.
    * The user who created this component
    * @see #userHandle
    */
   public void setUserHandle(BOrd v) { set(userHandle, v, null); }

////////////////////////////////////////////////////////////////
// Property:  exportSchedule
////////////////////////////////////////////////////////////////

   /**
    * Slot for the {@code exportSchedule} property.
    * @see #getExportSchedule
    * @see #setExportSchedule
    */
   public static final Property exportSchedule = newProperty(Integer.MIN_VALUE, new BStatusBoolean(false, BStatus.nullStatus),
           BFacets.make("fieldEditor", "entsec:SmartScheduleLinkFE"));
   
   /**
    * Get the {@code exportSchedule} property.
    * @see #exportSchedule
    */
   public BStatusBoolean getExportSchedule() { return (BStatusBoolean)get(exportSchedule); }
   
   /**
    * Set the {@code exportSchedule} property.
    * @see #exportSchedule
    */
   public void setExportSchedule(BStatusBoolean v) { set(exportSchedule, v, null); }

////////////////////////////////////////////////////////////////
// Property:  emailAccount
////////////////////////////////////////////////////////////////

   /**
    * Slot for the {@code emailAccount} property.
    * The email account to send the export to.
    * @see #getEmailAccount
    * @see #setEmailAccount
    */
   public static final Property emailAccount = newProperty(0, "",
           BFacets.make("fieldEditor", BString.make("email:OutgoingAccountFE")));
   
   /**
    * Get the {@code emailAccount} property.
    * The email account to send the export to.
    * @see #emailAccount
    */
   public String getEmailAccount() { return getString(emailAccount); }
   
   /**
    * Set the {@code emailAccount} property.
    * The email account to send the export to.
    * @see #emailAccount
    */
   public void setEmailAccount(String v) { setString(emailAccount, v, null); }

////////////////////////////////////////////////////////////////
// Property:  email
////////////////////////////////////////////////////////////////

   /**
    * Slot for the {@code email} property.
    * Who and what to send the Export to.
    * @see #getEmail
    * @see #setEmail
    */
   public static final Property email = newProperty(Flags.SUMMARY, new BEmail(), null);
   
   /**
    * Get the {@code email} property.
    * Who and what to send the Export to.
    * @see #email
    */
   public BEmail getEmail() { return (BEmail)get(email); }
   
   /**
    * Set the {@code email} property.
    * Who and what to send the Export to.
    * @see #email
    */
   public void setEmail(BEmail v) { set(email, v, null); }

////////////////////////////////////////////////////////////////
// Action "sendReport"
////////////////////////////////////////////////////////////////

   /**
    * Slot for the {@code sendReport} action.
    * @see #sendReport()
    */
   public static final Action sendReport = newAction(Flags.ASYNC, null);
   
   /**
    * Invoke the {@code sendReport} action.
    * @see #sendReport
    */
   public void sendReport() { invoke(sendReport, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BScheduledExport.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

   private boolean scheduleActive = false;

   private static String UNKNOWN_USER = "Unknown User";
   public static Log LOG  = Log.getLog("scheduledExport");

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  @Override
  public void started() throws Exception
  {
    super.started();
    // Seed the last seen schedule value so a schedule that is already true at startup does not
    // count as a rising edge and send a report.
    scheduleActive = getExportSchedule().getValue();
    // While the station is still starting, an export with no owner is given the admin user; once
    // running, a new one with no owner is marked Unknown User so doSendReport removes it.
    if((Sys.getStation() != null) && !Sys.isStationStarted())
    {
      if(getUserHandle().equals(BOrd.NULL) && (getUsername().length() == 0))
      {
        BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
        setUserHandle(userService.getAdmin().getHandleOrd());
        setUsername(userService.getAdmin().getName());
      }
    }
    else if((Sys.getStation() != null) && Sys.isStationStarted())
    {
      if(getUserHandle().equals(BOrd.NULL) && (getUsername().length() == 0))
      {
         setUsername(UNKNOWN_USER);
      }
    }
  }

  public void changed(Property property, Context context)
  {
    // Ignore changes made while not running, such as during decoding at load.
    if (!isRunning()) return;

    if (property.equals(exportSchedule))
    {
      //schedule just triggered me!
       if (getExportSchedule().getValue() != this.scheduleActive)
       {
          this.scheduleActive = getExportSchedule().getValue();
          // Send only on the false-to-true edge, never when the schedule turns false.
          if (this.scheduleActive)
          {
             this.sendReport();
          }
       }
    }
    else if (property.equals(userHandle)&&context!=null&&context.getUser()!=null&&!context.getUser().getHandleOrd().equals(getUserHandle()))
    {
      this.setUserHandle(context);
    }

  }

  /**
   * No-op when the context carries no user, so the stored owner is kept.
   */
  public void setUserHandle(Context context)
  {
    if(context != null && context.getUser() != null)
    {
      setUserHandle(context.getUser().getHandleOrd());
      setUsername(context.getUser().getUsername());
    }
  }

  /**
   * Every action, not only sendReport, runs on a new thread so a slow export or mail send does not
   * block the caller; no future is returned.
   */
  public IFuture post(Action action,BValue arg,Context cx)
  {
     final Invocation it = new Invocation(BScheduledExport.this,action,arg,cx);
     new Thread() { public final void run() {  it.run(); }}.start();
     return null;
  }

  public void doSendReport(Context context) throws Exception
  {
    // One lock shared by all instances, so only one scheduled export runs at a time in this VM.
    synchronized(staticLock)
    {
      // With no BExportData child there is nothing to export, so the action silently does nothing.
      if (getChildren(BExportData.class).length == 0)
      {
        return;
      }
      BExportData pdfData = getChildren(BExportData.class)[0];
      try
      {
        // get the BOutgoingAccount
        BEmailService service = (BEmailService)Sys.getService(BEmailService.TYPE);
        String mailAccount = getEmailAccount();
        BOutgoingAccount account = (BOutgoingAccount)service.loadSlots().get(mailAccount);

        // The exported view is the parent component, resolved under the station scheme.
        BOrd navORD = BOrd.make("station:|"+getParent().asComponent().getSlotPathOrd());
        // An export with no real owner deletes itself rather than sending with unknown rights.
        if(getUsername().length() == 0 || getUsername().equals(UNKNOWN_USER))
        {
          LOG.error("sendReport: No User Assigned, removing Scheduled Export: "+getSlotPathOrd());
          getParent().asComponent().remove(getName());
          return;
        }
        if (account==null)
        {
          LOG.error("sendReport: cannot find email account '"+mailAccount+".");
          return;
          }
        // Also deletes itself when the owner can be found neither by handle nor by name.
        BUser scheduledExportUser = getStoredUser();
        if(scheduledExportUser == null)
        {
          LOG.error("sendReport: User "+getUsername()+" is no longer available, removing Scheduled Export: "+getSlotPathOrd());
          getParent().asComponent().remove(getName());
          return;
        }
        // The view is rendered on behalf of the stored user, so the export holds only what that
        // user may see.
        ProxyHxOp proxyOp = new ProxyHxOp(navORD.resolve(), scheduledExportUser);
        String fileSuffix = pdfData.getFileName();
        String mimeType = pdfData.getMimeType();
        proxyOp = (ProxyHxOp) proxyOp.mergeFacets(BHxSmartTableView.exportTableFacets);

        ExportCommand.validate(pdfData, (BHxSmartTableView) HxHyperlinkInfo.getView(proxyOp), proxyOp);

        BExportFileWrapper wrapper = ExportCommand.makeExportFile(pdfData, proxyOp);

        // Copy the export bytes out of the wrapper before closing its input.
        byte[] bytes = wrapper.getBytes();
        // The bytes are copied before closing, as the attachment is built from them afterwards.
        wrapper.closeInput();

        BBlob blob = BBlob.make(bytes);
        BBlobPart emailPart = new BBlobPart(fileSuffix, blob);
        emailPart.setMimeType(mimeType);

        // Attach to a copy so the stored email template does not gather an attachment on every
        // send.
        BEmail email = (BEmail)getEmail().newCopy();
        // The file name is escaped for use as a slot name; the unescaped name stays the part's
        // file name.
        email.getAttachments().add(SlotPath.escape(fileSuffix), emailPart);
        account.send(email);
      }
      finally
      {
        // Table contents are cleared even on failure so the rows do not stay held in the child.
        if(pdfData != null)
          pdfData.removeTableContents();
      }
    }
  }

  public BPermissions getPermissions(Context cx)
  {
    BPermissions perms = super.getPermissions(cx);

    // The stored user's permissions replace the normal ones only for a caller with a user and
    // admin write on an export that has an owner handle.
    if(cx == null || cx.getUser() == null || !perms.hasAdminWrite()
         || getUserHandle().equals(BOrd.NULL))
    {
      return perms;
    }

    if(!isMounted() || !isRunning())
    {
      return perms;
    }

    try
    {
      if(getUsername().equals(UNKNOWN_USER))
      {
        return perms;
      }

      BUser user = getStoredUser();

      if (user == null)
      {
        return perms;
      }

      // The owner keeps normal permissions; any other admin is capped to what the owner may do.
      if( user == cx.getUser())
      {
        return perms;
      }

      return perms.and(user.getPermissionsFor(this));
    }
    catch(Exception e)
    {
      LOG.trace("Error getting permissions", e);
    }

    return perms;
  }

  /**
   * Finds the owner by handle ord first, then by name in the UserService, and writes back
   * whichever of name or handle has drifted. Returns null when both lookups fail.
   */
  private final BUser getStoredUser()
  {
      BOrd ord; //look up the user by its handle ord first
      try
      {
          ord = BOrd.make("station:|" + getUserHandle());

          BUser user = (BUser) ord.get();

          if (!user.getName().equals(getUsername()))
              setUsername(user.getName());
          
          return user;
      }
      catch(Exception e) {}

      try
      {
          // Unknown User is a marker, not a real user name, so it is never looked up.
          if (getUsername().equals(UNKNOWN_USER))
              return null;
          
          // fall back to looking the user up by name in the UserService
          ord = BOrd.make("station:|service:baja:UserService|slot:" + getUsername());
          
          BUser user = (BUser) ord.get();

          if (!user.getHandleOrd().equals(getUserHandle()))
              setUserHandle(user.getHandleOrd());
          
          return user;
      }
      catch(Exception e) {}

      return null;
  }

  private static Object staticLock = new Object();
}
