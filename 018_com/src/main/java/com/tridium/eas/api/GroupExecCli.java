/*
 * Implements GroupExec as a client. Each call becomes an XmlMessage tagged with request eas,
 * classname Group and a command name, which is sent through the shared EasClientSession before the
 * reply is read. Group replies are rebuilt field by field into Group objects bound to the same
 * session, while status replies are read as an int or boolean. A missing reply or a parse failure
 * never throws: it gives null, -1, false or a partial result, and the stack trace is printed. Only
 * update and create put the userName argument into the message.
 */
package com.tridium.eas.api;

import com.tridium.eas.xml.XmlMessage;
import com.tridium.eas.xml.XmlSupport;

import java.util.Vector;

public class GroupExecCli implements GroupExec {
	/**
	 * Session that carries every request and is handed to each Group and Property built from a
	 * reply.
	 */
	private EasClientSession mgr;
	
	public GroupExecCli(EasClientSession mgr) {
		this.mgr=mgr;
	}

	/**
	 * Returns null when there is no reply, when the reply does not hold exactly one child object,
	 * or when reading its fields fails.
	 */
	public Group load(int id, String userName) {
  	XmlMessage msg = new XmlMessage("load"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","load");
  	msg.add("id",id);
      
  	XmlMessage rmsg = mgr.sendRequest(msg);
  	if (rmsg == null) 
  		return null;
    
    XmlSupport[] os = rmsg.getChildObjects(); 
    int l = os!=null?os.length:0;
        
    if (l!=1) return null; 
  	XmlMessage so = (XmlMessage)os[0];
  	Group grp = null;
    
  	try {
    	int i = so.getInt("idIndex");
	    String nam = so.getString("nameIndex");
    	// The type travels as an int and is narrowed to char.
    	char tp = (char)so.getInt("typeIndex");
	    boolean hidden = so.getBoolean("hiddenIndex");
      
	    String pwd = so.getString("userIndex");			
	    // Every group reader in this class passes the trailing true and the session to Group.get
	    // the same way.
	    grp = Group.get(i,nam,pwd,tp,hidden,true, mgr);
  	} catch (Exception e) {
			e.printStackTrace();
  	}
    
  	return grp;
	}   
	
	/**
	 * Same reply handling as load; only the command and the name key differ.
	 */
	public Group getByName(String groupName, String userName) {
  	XmlMessage msg = new XmlMessage("getByName"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","getByName");
  	msg.add("name",groupName);
      
  	XmlMessage rmsg = mgr.sendRequest(msg);
  	if (rmsg == null) 
  		return null;
    
    XmlSupport[] os = rmsg.getChildObjects();
    int l = os!=null?os.length:0;
    
    if (l != 1) return null; 
  	XmlMessage so = (XmlMessage)os[0];
  	Group grp = null;
    
  	try {
    	int i = so.getInt("idIndex");
	    String nam = so.getString("nameIndex");
    	char tp = (char)so.getInt("typeIndex");
	    boolean hidden = so.getBoolean("hiddenIndex");
      
	    String pwd = so.getString("userIndex");			
	    grp = Group.get(i,nam,pwd,tp,hidden,true,mgr);
  	} catch (Exception e) {
			e.printStackTrace();
  	}
    
  	return grp;
	 }   

  /**
   * Sends the id, the new name and userName; info is accepted but not put into the message.
   * Returns false for no reply or an unreadable status, and otherwise the boolean status field.
   */
  public boolean update(int id, String name, String userName, String info) {
        boolean success = false;
  	XmlMessage msg = new XmlMessage("update"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","update");
  	msg.add("id",id);
  	msg.add("name",name);
  	msg.add("user",userName);
  	XmlMessage rmsg = mgr.sendRequest(msg);       
  	if (rmsg != null) {     
  		try {
				success = rmsg.getBoolean("status");
			} catch (Exception e) {
				e.printStackTrace();
			}
  	}
    
		return success;
	} 
 
	/**
	 * Returns null for no reply but an empty Vector when the reply has no child objects. A field
	 * that fails to parse stops the loop, so the groups before it are kept and the rest are
	 * dropped; for example, a failure on the third child returns two groups.
	 */
	public Vector loadChildren(int id, String userName) {
  	XmlMessage msg = new XmlMessage("loadChildren"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","loadChildren");
  	msg.add("id",id);
    
  	XmlMessage rmsg = mgr.sendRequest(msg);
  	if (rmsg == null) 
  		return null;
        
    XmlSupport[] os = rmsg.getChildObjects();
    int l = os!=null?os.length:0;
    Vector xs = new Vector(l);
        
    try {
    	for (int x = 0; x < l; x++) {   
      	XmlMessage so = (XmlMessage)os[x]; 
  			int i = so.getInt("idIndex");
      	String nam = so.getString("nameIndex");
      	char tp = (char)so.getInt("typeIndex");
				boolean hidden = so.getBoolean("hiddenIndex");
        String pwd = so.getString("userIndex");
        Group ch = Group.get(i,nam,pwd,tp,hidden,true,mgr);         
				xs.addElement(ch);
      }
  	} catch (Exception e) {
			e.printStackTrace();
   	}
        
  	return xs;  
	}   
	
  /**
   * Returns the count field, or -1 when there is no reply or the field cannot be read.
   */
  public int countChildren(int id, String userName) {
       
  	XmlMessage msg = new XmlMessage("countChildren"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","countChildren");
  	msg.add("id",id);
    
    int stat = -1;
    
  	XmlMessage rmsg = mgr.sendRequest(msg);
  	try {
    	stat = rmsg!=null?rmsg.getInt("count"): -1;
		} catch (Exception e) {
			e.printStackTrace();
   	}
	  return stat;        
	}  
	  
 // remove a single child from group table

  public int remChild(int parentId, int childId, String userName) { 
 
    // -1 stands for no reply or an unreadable status; any other value is the status the reply
    // carries.
    int stat = -1;   
    
  	XmlMessage msg = new XmlMessage("remChild"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","remChild");
  	msg.add("parent",parentId);
    msg.add("child",childId);
  	XmlMessage rmsg = mgr.sendRequest(msg);
  	try {
    	stat = rmsg!=null?rmsg.getInt("status"):-1;
		} catch (Exception e) {
			e.printStackTrace();
   	}
	  return stat;
  }
 
	// removeChildren from group table	
  
  public int remChildren(int id, String userName) {
	    
    // Sends only the parent id; the status is read the same way as in remChild.
    int stat = -1;
    
  	XmlMessage msg = new XmlMessage("remChildren"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","remChildren");
  	msg.add("id",id);
  	
  	XmlMessage rmsg = mgr.sendRequest(msg);
  	try {
    	stat = rmsg!=null?rmsg.getInt("status"):-1;
		} catch (Exception e) {
			e.printStackTrace();
   	}
	  return stat;
  }
  
	// add child to group table
  public int addChild(int parentId, int childId, int seq_n, String userName) {
    
    // seq_n is sent alongside the parent and child ids; status handling matches remChild.
    int stat = -1;
    
  	XmlMessage msg = new XmlMessage("addChild"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","addChild");
  	msg.add("parent",parentId);
        msg.add("child",childId);
  	msg.add("seq_n",seq_n);
   
  	XmlMessage rmsg = mgr.sendRequest(msg);
  	try {
    	stat = rmsg!=null?rmsg.getInt("status"):-1;
		} catch (Exception e) {
			e.printStackTrace();
   	}
	  return stat;
  }
 

  // remove from group table
  public int remove(int id, String userName) {
    // Removes by id only and returns -1 or the reply's status, as in remChild.
    int stat = -1;
    
  	XmlMessage msg = new XmlMessage("remove"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","remove");
  	msg.add("id",id);
   
  	XmlMessage rmsg = mgr.sendRequest(msg);
  	try {
    	stat = rmsg!=null?rmsg.getInt("status"):-1;
		} catch (Exception e) {
			e.printStackTrace();
   	}
	  return stat;
  }
  
  // add to group table; returns the new group id or -1
  public int create(String groupName, char type, String userName, String info ) {
    
    // Stays -1 unless the reply holds exactly one child object with a readable idIndex.
    int gid = -1;
    
  	// The command sent is createStaticGroup, whatever type is passed.
  	XmlMessage msg = new XmlMessage("createStaticGroup"); 
  	msg.add("request","eas");
  	msg.add("classname","Group");
  	msg.add("command","createStaticGroup");
  	msg.add("name",groupName);
   	msg.add("type",type);
   	msg.add("userName",userName);
   
  	XmlMessage rmsg = mgr.sendRequest(msg);
  	
  	if (rmsg == null) 
  		return gid;
     	
   	XmlSupport[] os = rmsg.getChildObjects();
    
    int l = os!=null?os.length:0;
    
    if (l != 1) return gid; 
  	XmlMessage so = (XmlMessage)os[0];

  	// The name, type and hidden flag are read but not used. Because gid is set first, a failure on
  	// a later field still returns the new id.
  	try {
    	gid = so.getInt("idIndex");
	    String nam = so.getString("nameIndex");
    	char tp = (char)so.getInt("typeIndex");
	    boolean hiddn = so.getBoolean("hiddenIndex");
	  } catch (Exception e) {
			e.printStackTrace();
    }
    return gid; 
 
 	} 


  // retrieve a list of groups of the given type
 
	public Vector getGroups(char type, String userName) {
		// Same result rules as loadChildren: null for no reply, otherwise the groups read before
		// any parse failure.
		XmlMessage msg = new XmlMessage("getGroups"); 
		msg.add("request","eas");
		msg.add("classname","Group");
		msg.add("command","getGroups");
		msg.add("type",type);
		
		XmlMessage rmsg = mgr.sendRequest(msg);
		if (rmsg == null) 
			return null;
		
		XmlSupport[] os = rmsg.getChildObjects(); 
		int l = os!=null?os.length:0;
		Vector xs = new Vector(l);
		
		try {
			for (int x = 0; x < l; x++) {   
				XmlMessage so = (XmlMessage)os[x]; 
				
				int i = so.getInt("idIndex");
				String nam = so.getString("nameIndex");
      	char tp = (char)so.getInt("typeIndex");
				boolean hidden = so.getBoolean("hiddenIndex");
              
				String pwd = so.getString("userIndex");			
				Group grp = Group.get(i,nam,pwd,tp,hidden,true, mgr);         
				xs.addElement(grp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xs;
	}
       
	/**
	 * Sends the id and follows the same result rules as loadChildren.
	 */
	public Vector getParents(int id, String userName) {
		XmlMessage msg = new XmlMessage("getParents"); 
		msg.add("request","eas");
		msg.add("classname","Group");
		msg.add("command","getParents");
        msg.add("id",id);
		XmlMessage rmsg = mgr.sendRequest(msg);
		if (rmsg == null) 
			return null;
		
		XmlSupport[] os = rmsg.getChildObjects(); 
		int l = os!=null?os.length:0;
		Vector xs = new Vector(l);
		
		try {
			for (int x = 0; x < l; x++) {   
				XmlMessage so = (XmlMessage)os[x]; 
				
				int i = so.getInt("idIndex");
				String nam = so.getString("nameIndex");
      	char tp = (char)so.getInt("typeIndex");
				boolean hidden = so.getBoolean("hiddenIndex");        
				String pwd = so.getString("userIndex");						
				Group grp = Group.get(i,nam,pwd,tp,hidden,true,mgr);  
        xs.addElement(grp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xs;
	}
	
    /**
     * Same as getParents apart from the command; the result is a Vector of Group objects.
     */
    public Vector getDataPointGroups(int id, String userName) {
			XmlMessage msg = new XmlMessage("getDataPointGroups"); 
			msg.add("request","eas");
			msg.add("classname","Group");
			msg.add("command","getDataPointGroups");
            msg.add("id",id);
			XmlMessage rmsg = mgr.sendRequest(msg);
			if (rmsg == null) 
				return null;
			
			XmlSupport[] os = rmsg.getChildObjects(); 
			int l = os!=null?os.length:0;
			Vector v = new Vector(l);
			
			try {
				for (int x = 0; x < l; x++) {   
					XmlMessage so = (XmlMessage)os[x]; 
					int i = so.getInt("idIndex");
					String nam = so.getString("nameIndex");
          char tp = (char)so.getInt("typeIndex");
					boolean hidden = so.getBoolean("hiddenIndex");
		              
					String pwd = so.getString("userIndex");			
					Group grp = Group.get(i,nam,pwd,tp,hidden,true, mgr);         
					v.addElement(grp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return v;
	}


    //{{{ getProperty() - get single property value from database
    
  	public Property getProperty(Group g, String name, String userName) {
  	    // A null group sends id -1 and, because g is null, yields a Property bound by id and
  	    // session rather than to a group.
  	    return getProperty(g !=null? g.getId() : -1, g, name, userName);
  	}	
        
  	public Property getProperty(int id, String name, String userName) {
  	    return getProperty(id, null, name, userName);
  	}	
        
  	/**
  	 * Shared by both public overloads. Returns null for no reply, for anything other than exactly
  	 * one child object, or when a field fails to read.
  	 */
  	private Property getProperty(int id, Group g, String name, String userName) {
  		XmlMessage msg = new XmlMessage("getProperty"); 
  		msg.add("request","eas");
  		msg.add("classname","Group");
  		msg.add("command","getProperty");
  		msg.add("id",id);
  		msg.add("name",name);
  		
  		XmlMessage rmsg = mgr.sendRequest(msg);
  		if (rmsg == null)
  			return null;  
  		
  		XmlSupport[] os = rmsg.getChildObjects();    
  		int l = os!=null?os.length:0;      
  		if (l!=1)
  			return null;
  		
  		Property prop = null;
  		try {
  			XmlMessage so = (XmlMessage)os[0]; 
  			String nam = so.getString("propNameIndex");
  			String type = so.getString("propTypeIndex");
  			String v = so.getString("propValIndex");
  			double nv = so.getDouble("propNValIndex");
  			String unit = so.getString("propUnitIndex");
  			
  			// Without a group the Property keeps the id and the session; with one it is bound to
  			// the group object.
  			if (g == null)
  			    prop = new Property(id, nam, v, nv, type, unit, this.mgr);
  			else
  			    prop = new Property(g, nam, v, nv, type, unit);
  			
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  		
  		return prop;
  	} 
  	//}}}

  	public int remProperty(int id, String name, String userName) {
  		// Returns -1 or the reply's status, as in remChild.
  		int status = -1;
  		
  		XmlMessage msg = new XmlMessage("remProperty"); 
  		msg.add("request","eas");
  		msg.add("classname","Group");
  		msg.add("command","remProperty");
  		msg.add("id",id);
  		msg.add("name",name);
  		
  		XmlMessage rmsg = mgr.sendRequest(msg);
  		
  		try {
				status = rmsg!=null?rmsg.getInt("status"):-1;
			} catch (Exception e) {
				e.printStackTrace();
			}
  		return status;
  	}   

  	//{{{ setProperty() - set value for group property
  	public int setProperty(int id, Property prop, String userName) {
  		// prop must be non-null, because its name, value, numeric value, type and unit are read
  		// into the message before sending.
  		int status = -1;
  		
  		XmlMessage msg = new XmlMessage("setProperty"); 
  		msg.add("request","eas");
  		msg.add("classname","Group");
  		msg.add("command","setProperty");
  		msg.add("id",id);
  		msg.add("name", prop.getName());
  		msg.add("val", prop.getValue());
  		msg.add("nval", prop.getDouble());
  		msg.add("vtype", prop.getType());
  		msg.add("vunit", prop.getUnit());    
  		
  		XmlMessage rmsg = mgr.sendRequest(msg);
  		
  		try {
				status = rmsg!=null?rmsg.getInt("status"):-1;
			} catch (Exception e) {
				e.printStackTrace();
			}
  		return status;
  	} 
  	//}}}

  	public String[] getPropertyNames(int id, String userName) {
  		// Returns null for no reply. Otherwise the array length is the number of child objects,
  		// but the names come from the reply's own fields name0, name1 and so on; for example,
  		// three children read name0 to name2.
  		XmlMessage msg = new XmlMessage("getPropertyNames"); 
  		msg.add("request","eas");
  		msg.add("classname","Group");
  		msg.add("command","getPropertyNames");
  		msg.add("id",id);
  		
  		XmlMessage rmsg = mgr.sendRequest(msg);
  		if (rmsg == null)
  			return null;  
  		
  		XmlSupport[] os = rmsg.getChildObjects();
  		int l = os!=null?os.length:0;		
  		String names[]= new String[l];
  		
  		// A read failure leaves that entry and all later ones null.
  		try {
  			for (int i = 0; i < l; i++) {
  				String s = "name"+i;
  				names[i] = rmsg.getString(s);
  			}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  		return names;
  	}   

  	//{{{ addProperty() - add property to database
  	public int addProperty(int id, Property prop, String userName) {
  		// Builds the same fields as setProperty and differs only in the command name; prop must be
  		// non-null.
  		int status = -1;
  		
  		XmlMessage msg = new XmlMessage("addProperty"); 
  		msg.add("request","eas");
  		msg.add("classname","Group");
  		msg.add("command","addProperty");
  		msg.add("id",id);
  		msg.add("name", prop.getName());
  		msg.add("val", prop.getValue());
  		msg.add("nval", prop.getDouble());
  		msg.add("vtype", prop.getType());
  		msg.add("vunit", prop.getUnit());    
  		
  		XmlMessage rmsg = mgr.sendRequest(msg);
  		
  		try {
				status = rmsg!=null?rmsg.getInt("status"):-1;
			} catch (Exception e) {
				e.printStackTrace();
			}
  		return status;
  	} 
  	//}}}
                  
}
