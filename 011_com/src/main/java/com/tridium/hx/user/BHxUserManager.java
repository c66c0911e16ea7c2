/*
 * Provides a browser-based table view of user components in which each request operation gets its
 * own Model, and that Model defines the columns, the allowed types and the New, Edit and Delete
 * commands. The commands are bound to the shared INSTANCE. New rows are built by copying the user
 * service's default prototype. Two custom columns change only how the user name and expiration
 * values are displayed.
 */
package com.tridium.hx.user;

import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.table.view.BTableView;
import javax.baja.hx.table.view.CompTableViewCol;
import javax.baja.hx.table.view.CompTableViewCommands;
import javax.baja.hx.table.view.CompTableViewModel;
import javax.baja.hx.table.view.TableViewModel;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

public class BHxUserManager extends BTableView
{

  /**
   * The New, Edit and Delete commands in makeCommands all point at this shared instance.
   */
  public static final BHxUserManager INSTANCE = new BHxUserManager();

////////////////////////////////////////////////////////////////
// BTableView
////////////////////////////////////////////////////////////////
  
  public TableViewModel makeModel(HxOp op) throws Exception
  {
    // A fresh model is built for each operation, so no model state carries over between requests.
    return new Model(op);

  }
////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////
  
  class Model extends CompTableViewModel
  {
    public Model(HxOp op) throws Exception
    { 
      super(op); 
    }

    public String getTableTitle(HxOp op) { return TYPE.getDisplayName(null); }
    
    public Type[] getNewTypes() { return new Type[] {  BUser.TYPE }; }
    /**
     * Rows are limited to BUser components, and New offers only BUser.
     */
    public Type[] getIncludeTypes() { return new Type[] {  BUser.TYPE }; }

    public CompTableViewCol[] makeColumns(HxOp op)
    {
      return new CompTableViewCol[] 
        {
           new UserNameColumn(), 
           new CompTableViewCol.Prop(BUser.fullName, 1), 
           new CompTableViewCol.Prop(BUser.enabled , 1), 
           new ExpirationColumn(), 
           new CompTableViewCol.Prop(BUser.password, 3),
           new CompTableViewCol.Prop(BUser.email   , 1)
        };
    }
    
    public Command[] makeCommands(HxOp op) { return new Command[]
    {
      new CompTableViewCommands.New(INSTANCE),
      new CompTableViewCommands.Edit(INSTANCE),
      new CompTableViewCommands.Delete(INSTANCE)
    }; }

    public BComponent newInstance(Type type) throws Exception 
    { 
      try
      {
        // Copying the default prototype gives new users that prototype's preset property values.
        // If the service lookup or the copy throws, the stack trace is printed and the superclass
        // builds an instance of the requested type instead.
        return (BUser)((BUserService)Sys.getService(BUserService.TYPE)).getUserPrototypes().getDefaultPrototype().newCopy();
      }
      catch (Exception e)
      { 
        e.printStackTrace();
      }
      
      return super.newInstance(type); 
    }
  }
  
////////////////////////////////////////////////////////////////
// class UserNameColumn
////////////////////////////////////////////////////////////////
  
  class UserNameColumn extends CompTableViewCol.Name
  {
    public Object get(Object obj) 
    {
      // This assumes the inherited name column yields a BString, so any other value would throw a
      // ClassCastException.
      BString name = (BString)super.get(obj);
      // The match is exact and case-sensitive. For example, "Admin" is shown as "admin", while
      // "ADMIN" is left unchanged.
      if (name.getString().equals("Admin")) return BString.make("admin");
      if (name.getString().equals("Guest")) return BString.make("guest");
      return name;
    }
  }
  
////////////////////////////////////////////////////////////////
// class ExpirationColumn
////////////////////////////////////////////////////////////////
  
  class ExpirationColumn extends CompTableViewCol.Prop
  {
    ExpirationColumn() { super(BUser.expiration, 1); }
    
    public String toDisplayString(Object obj, Object value, Context cx)
    { 
      BAbsTime t = (BAbsTime)value;
      // A null time is checked before expiry, so a user with no expiration shows "Never" rather
      // than being tested with BUser.isExpired.
      if (t.isNull()) return "Never";
      if (BUser.isExpired(t)) return "Expired";
      return t.toDateString(cx); 
    }
  }

////////////////////////////////////////////////////////////////
// BObject overrides
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxUserManager.class);

  protected BHxUserManager() {}
}
