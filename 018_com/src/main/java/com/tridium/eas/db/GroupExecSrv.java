package com.tridium.eas.db;

import com.tridium.eas.BEasService;
import com.tridium.eas.EasDatabase;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.GroupExec;
import com.tridium.eas.api.Property;
import com.tridium.eas.util.Dbx;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.baja.security.BPermissions;
import javax.baja.user.BUser;

public class GroupExecSrv implements GroupExec
{
	private EasDatabase easDb;
	private EasSession session;

	public GroupExecSrv(EasSession session, EasDatabase easDb)
	{
		this.easDb = easDb;
		this.session = session;
	}

	private boolean isOwner(Connection c, int groupID, String username)
	{
		PreparedStatement s = null;
		ResultSet r = null;
		boolean owner = false;
		try
		{
			s = c.prepareStatement("select ID from " +
					easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
					" where ID=? and USERID=?");
			s.setInt(1, groupID);
			s.setString(2, username);
			r = s.executeQuery();
			owner = r.next();
		}
		catch(SQLException ignore) { ignore.printStackTrace(); }
		try { if(r != null) r.close(); } catch(SQLException ignore) { }
		try { if(s != null) s.close(); } catch(SQLException ignore) { }
		return owner;
	}

	public Property getProperty(Group g, String name, String userId)
	{
		return getProperty(g == null? -1 : g.getId(), g, name, userId);
	}

	
	public Property getProperty(int groupID, String name, String userId)
	{
		return getProperty(groupID, null, name, userId);
	}

	private Property getProperty(int groupID, Group g, String name, String userId)
	{
		Property current = null;
		if(groupID != -1)
		{
			Connection c = easDb.getConnection();
			Statement s = null;
			ResultSet r = null;

			try
			{
				s = c.createStatement();
				r = s.executeQuery("select VALUE, VUNIT, NVALUE from " +
						easDb.getDBSpecific().getFullTableName("EAS", "GROUP_PROP") +
						" where GROUP_ID=" + groupID + " and NAME="+Dbx.str2db(name));
				if(r.next())
				{
					String user = "";
					if(g == null)
						current = new Property(groupID, name, r.getString(1), r.getDouble(3), user, r.getString(2), session);
					else
						current = new Property(g, name, r.getString(1), r.getDouble(3), user, r.getString(2));
				}
			}
			catch(SQLException ignore)
					{ System.out.println(ignore); ignore.printStackTrace(); }

			try { if(r != null) r.close(); } catch(SQLException ignore) { }
			try { if(s != null) s.close(); } catch(SQLException ignore) { }
			easDb.freeConnection(c);
		}
		return current;
	}
	/**
	 Delete a property of a group.
	 @param groupID is the id of the group who's properties are to be removed.
	 @param propName is the name of the property to be removed.
	 @returns 0 on success, -2 if groupID==-1, the property name is empty,
	 the user lacks write permission or there is an exception.
	**/
	public int remProperty(int groupID, String propName, String userId)
	{
		int errCode = -2;
		if((groupID != -1) && (propName != null) && (propName.length() != 0))
		{
			Connection c = easDb.getConnection();
			Statement s = null;
			String req = "delete from " +
						easDb.getDBSpecific().getFullTableName("EAS", "GROUP_PROP") +
						" where GROUP_ID="+groupID + " and NAME="+Dbx.str2db(propName);

			// check to see if the userId is the owner
			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminWrite())
				if(! perm.hasOperatorWrite())
				{
					System.out.println("must have at least operator.write priveleges to update a group");
					easDb.freeConnection(c); // free before returning
					return errCode;
				} else if(! isOwner(c, groupID, user.getUsername()))
				{
					easDb.freeConnection(c); // free before returning
					return errCode;
				}

			try
			{
				s = c.createStatement();
				s.executeUpdate(req);
				errCode = 0;
			}
			catch(SQLException ignore)
					{ System.out.println(req); ignore.printStackTrace(); }

			if(s != null)
				try { s.close(); } catch(SQLException ignore) { }
			try
			{ c.commit(); } catch(SQLException ignore) { }
			easDb.freeConnection(c);
		}
		return errCode;
	}

	public int setProperty(int groupID, Property property, String userId)
	{
		int retVal = -2;
		if(groupID != -1)
		{
			Connection c = easDb.getConnection();
			Statement s = null;

			String unit = property.getUnit();
			String req = "update " +
							easDb.getDBSpecific().getFullTableName("EAS", "GROUP_PROP") +
							" set VUNIT="+Dbx.str2db(unit)+", ";

			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminWrite())
				if(! perm.hasOperatorWrite())
				{
					System.out.println("must have at least operator.write priveleges to update a group");
					easDb.freeConnection(c); // free connection before return
					return retVal;
				} else if(! isOwner(c, groupID, user.getUsername()))
				{
					easDb.freeConnection(c); // free connection before return
					return retVal;
				}

			try
			{
				s = c.createStatement();
				if((unit != null) && !unit.equals("null"))
					req += "VALUE=null, NVALUE=" + property.getDouble()+ " where GROUP_ID=" + groupID + " and NAME="+Dbx.str2db(property.getName());
				else
					req += "VALUE=" + Dbx.str2db(property.getValue()) + ", NVALUE=null where GROUP_ID=" + groupID + " and NAME="+Dbx.str2db(property.getName());
				
				int numRows = s.executeUpdate(req);

				if(numRows == 1)
					retVal = 0;
				else if(numRows == 0)
					retVal = -6; // no rows updated
				else if(numRows > 1)
					retVal = -4;
			}
			catch(SQLException ignore)
					{ System.out.println(req); ignore.printStackTrace(); retVal = -1; }
			catch(Exception e)
			 { e.printStackTrace(); retVal=-1; }

			if(s != null)
				try { s.close(); } catch(SQLException ignore) { }
			try
			{ c.commit(); } catch(SQLException ignore)  { }
			easDb.freeConnection(c);
		}
		return retVal;
	}

	public String[] getPropertyNames(int groupID, String userId)
	{
		String[] entries = null;
		Vector v = new Vector();
		if(groupID != -1)
		{
			Connection c = easDb.getConnection();
			Statement s = null;
			ResultSet r = null;

			try
			{
				s = c.createStatement();
				r = s.executeQuery("select NAME from " +
						easDb.getDBSpecific().getFullTableName("EAS", "GROUP_PROP") +
						" where GROUP_ID=" + groupID);

				while(r.next())
				{
					String temp = r.getString(1);
					v.addElement(new String(temp));
				}
			}
			catch(SQLException ignore)
					{ System.out.println(ignore); ignore.printStackTrace(); }

			if(r != null)
				try { r.close(); } catch(SQLException ignore) { }
			if(s != null)
				try { s.close(); } catch(SQLException ignore) { }
			easDb.freeConnection(c);
		}
		entries = new String[v.size()];
		for(int i=entries.length; --i>=0; )
			entries[i] = (String)v.elementAt(i);

		return entries;
	}

	public int addProperty(int groupID, Property property, String userId)
	{
		int retVal = -2;
		if(groupID != -1)
		{
			Connection c = easDb.getConnection();
			Statement s = null;
			String value, unit = property.getUnit();
			if((unit == null) || unit.equals("null"))
				value = property.getValue();
			else
				value = null;

			String req = "insert into " +
					easDb.getDBSpecific().getFullTableName("EAS", "GROUP_PROP") +
					" (GROUP_ID,NAME,VALUE,VUNIT,NVALUE) values (" +
					groupID +
					"," + Dbx.str2db(property.getName()) +
					"," + Dbx.str2db(value) +
					"," + Dbx.str2db(property.getUnit()) +
					"," + ((unit == null) || unit.equals("null")? "null":
								Double.toString(property.getDouble())) + ")";

			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminWrite())
				if(! perm.hasOperatorWrite())
				{
					System.out.println("must have at least operator.write priveleges to update a group");
					easDb.freeConnection(c); // free connection before return
					return retVal;
				} else if(! isOwner(c, groupID, user.getUsername()))
				{
					easDb.freeConnection(c); // free connection before return
					return retVal;
				}

			try
			{
				s = c.createStatement();
				retVal = (s.executeUpdate(req)==1? 0: -4);
			}
			catch(SQLException ignore)
					{ System.out.println(req); ignore.printStackTrace(); }

			if(s != null)
				try { s.close(); } catch(SQLException ignore) { }
			try
			{ c.commit(); } catch(SQLException ignore) { }
			easDb.freeConnection(c);
		}
		return retVal;
	}

	public Vector getDataPointGroups(int dpId, String userId)
	{
		// return a vector which will contain the groups of the data point
		Vector v = new Vector();

		if(dpId == -1) // if dpId is invalid, return empty vector
			return v;
		
		Connection c = easDb.getConnection();
		Statement s = null;
		ResultSet r = null;
		String req = null;

		try
		{
			s = c.createStatement();
			req = "select g.ID, g.NAME, g.TYPE, g.HIDDEN, g.USERID from " +
							easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
							" g, " +
							easDb.getDBSpecific().getFullTableName("EAS", "STATIC_DP_GROUP") +
							" p where g.ID=p.GROUP_ID and p.DP_ID=" + dpId;
			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminRead())
				if(! perm.hasOperatorRead())
				{
					System.out.println("must have at least operator.read priveleges to access a group");
					easDb.freeConnection(c); // free connection before return
					return null;
				} else
					req += " and ( g.USERID is null or g.USERID in ('',"+Dbx.no0str(user.getUsername())+"))";

			r = s.executeQuery( req );

			while (r.next())
			{
				int id = r.getInt(1);
				String name = r.getString(2);
				char t = Dbx.getChar(r, 3);
				int h = r.getInt(4);
				boolean hidden = (h == 1);

				v.addElement(Group.get(id, name, r.getString(5), t, hidden, true, session));
			}
		}
		catch(SQLException ignore)
				{ System.out.println(req); ignore.printStackTrace(); }
		if(r!=null) try { r.close(); } catch(SQLException ignore) { }
		if(s!=null) try { s.close(); } catch(SQLException ignore) { }
		easDb.freeConnection(c);

		return v;
	}

	/**
	 Get a list of group which have the child in them.
	 @param childId is the id of the child to check for parents.
	 @returns a list of parent groups.
	**/
	public Vector getParents(int childId, String userId)
	{
		Vector v = new Vector();
		// if childId is invalid, return empty vector
		if(childId == -1)
			return v;
		
		Connection c = easDb.getConnection();
		Statement s = null;
		ResultSet r = null;
	
		try
		{
			s = c.createStatement();
			String req;
			req = "select P.ID, P.NAME, P.TYPE, p.HIDDEN, P.USERID from " +
							easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
							" P, " +
							easDb.getDBSpecific().getFullTableName("EAS", "STATIC_GROUP") +
							" L where P.ID=L.PARENT_ID and L.CHILD_ID=" + childId;

			// check permissions
			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminRead())
				if(! perm.hasOperatorRead())
				{
					System.out.println("must have at least operator.read priveleges to access a group");
					easDb.freeConnection(c); // free connection before return
					return null;
				} else
					req += " and ( p.USERID is null or p.USERID in ('',"+Dbx.no0str(user.getUsername())+"))";

			r = s.executeQuery( req );

			while(r.next())
			{
				int id = r.getInt(1);
				String name = r.getString(2);
				char t = Dbx.getChar(r, 3);
				int h = r.getInt(4);
				boolean hidden = (h == 1);

				v.addElement(Group.get(id, name, r.getString(5), t, hidden, true, session));
			}
		}
		catch(SQLException ignore)
				{ System.out.println(ignore); ignore.printStackTrace(); }
		if(r!=null) try { r.close(); } catch(SQLException ignore) { }
		if(s!=null) try { s.close(); } catch(SQLException ignore) { }
		easDb.freeConnection(c);
		return v;
	}

	/**
	 Create a new group.
	 @param name is the name of the new group.
	 @param type is the type of the new group.
	 @returns the id of the new group, -1 if the group could not be created.
	**/
	public int create(String name, char type, String owner, String userId)
	{
		Connection c = easDb.getConnection();
		Statement s;
		int newId = -1;
		boolean retry = true;
		String req = null;
		int tryCount = 10;
		try
		{
			s = c.createStatement();
		}
		catch(Exception ignore)
		{
			easDb.freeConnection(c);
			return -1;
		}

		while(retry && (--tryCount >= 0))
		{
			try
			{
				newId = easDb.getNewId();
				BUser user = BEasService.getUser(userId);
				BPermissions perm = user.getPermissionsFor(easDb.getService());
				if(perm.hasAdminWrite() || (perm.hasOperatorWrite() && (owner != null && owner.length()!=0 && owner.equals(user.getUsername()))))
				{
					req = "insert into " +
						easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
						" (ID, name, TYPE, USERID) values (" +
						newId + ",'_" + newId + "',"+Dbx.chr2db(type)+","+Dbx.str2db(owner) + ")";
					retry = (s.executeUpdate(req)==1? false: true);
				} else
				{
					System.out.println("must have at least operator.write priveleges to create a group: "+perm.hasOperatorWrite()+" "+owner+"' '"+user.getUsername()+"'");
					easDb.freeConnection(c);
					return -1;
				}
			}
			catch(SQLException ignore)
			{ if(tryCount==0) { System.out.println(req); ignore.printStackTrace(); } }
		}

		if(retry)
		{
			easDb.freeConnection(c); // free connection before return
			return -1;
		}

		try
		{
			if(name == null)
				name = "_" + Long.toString(newId);
			req = "update " +
						easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
						" set NAME=" + Dbx.str2db(name) + " where ID=" + newId;
			s.executeUpdate(req);
		}
		catch(SQLException e)
		{
			System.out.println(req);
			e.printStackTrace();
			try { c.rollback(); } catch(SQLException ignore) { }
			easDb.freeConnection(c);
			return -1;
		}

		if(s != null)
			try { s.close(); } catch(SQLException ignore) { }
		try
		{ c.commit(); } catch(SQLException ignore) { }
		easDb.freeConnection(c);
		return newId;
	}

	/**
	 Remove a group from the data base.  This also removes the group from any
	 parent groups and from any data points that the group is associated with.
	 @param groupID is the id of the group to be removed.
	 @returns 0 if successful, -2 if the groupID is invalid or the user lacks
	 write permission, -3 if an error occurred.
	**/
	public int remove(int groupID, String userId)
	{
		int retVal = -2;
		if(groupID != -1)
		{
			Connection c = easDb.getConnection();
			Statement s = null;

			String req = "delete from " +
						easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
						" where ID="+groupID;

			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminWrite())
				if(! perm.hasOperatorWrite())
				{
					System.out.println("must have at least operator.write priveleges to delete a group");
					easDb.freeConnection(c); // free connection before return
					return retVal;
				} 
				else if(! isOwner(c, groupID, user.getUsername()))
				{
					easDb.freeConnection(c); // free connection before return
					return retVal;
				}
				else
					req = req + " and USERID="+Dbx.no0str(user.getUsername());
			

			try
			{
				if(BEasService.log.isTraceOn())
					BEasService.log.trace("Delete group " + groupID);
				s = c.createStatement();
				s.executeUpdate("delete from " +
						easDb.getDBSpecific().getFullTableName("EAS", "STATIC_GROUP") +
						" where PARENT_ID=" + groupID);
				s.executeUpdate("delete from " +
						easDb.getDBSpecific().getFullTableName("EAS", "GROUP_PROP") +
						" where GROUP_ID=" + groupID);
				s.executeUpdate("delete from " +
						easDb.getDBSpecific().getFullTableName("EAS", "STATIC_DP_GROUP") +
						" where GROUP_ID=" + groupID);
				s.executeUpdate(req);
				retVal = 0;
			}
			catch(SQLException ignore)				
					{ System.out.println(ignore); ignore.printStackTrace(); retVal = -3; }

			if(s != null)
				try { s.close(); } catch(SQLException ignore) { }
			try
			{
				if(retVal == 0)
					c.commit();
				else
					c.rollback();
			} catch(SQLException ignore) { ignore.printStackTrace(); }
			easDb.freeConnection(c);
		}
		return retVal;
	}

	/**
	 Add a child to a group.
	 @param parentID is the id of the group.
	 @param childID is the id of the group to be added to the group.
	 @param seqNum is the sequence number with which this group will be added.
	 @returns 0 if successful, -5 if the row was not inserted,
		-3 if there is an exception, -2 if an id is invalid or the user
		lacks write permission on the parent group.
	**/
	public int addChild(int parentID, int childID, int seqNum, String userId)
	{
		int retVal = -2;
		if((parentID != -1) && (childID != -1))
		{
			Connection c = easDb.getConnection();
			Statement s = null;
			String req;

			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminWrite())
				if(! perm.hasOperatorWrite())
				{
					System.out.println("must have at least operator.write priveleges to update a group");
					easDb.freeConnection(c); // free connection before return
					return retVal;
				} else if(! isOwner(c, parentID, user.getUsername()))
				{
					easDb.freeConnection(c); // free connection before return
					return retVal;
				}

			try
			{
				s = c.createStatement();
				req = "insert into " +
							easDb.getDBSpecific().getFullTableName("EAS", "STATIC_GROUP") +
							" (PARENT_ID,CHILD_ID,SEQ_N) values (" +
							parentID + "," + childID + "," + seqNum + ")";
				retVal = (s.executeUpdate(req)== 1? 0 : -5);
			}
			catch(SQLException ignore)
			{ retVal = -3; }

			if(s != null)
				try { s.close(); } catch(SQLException ignore) { }
			try
			{ c.commit(); } catch(SQLException ignore) { }
			easDb.freeConnection(c);
		}
		return retVal;
	}

	/**
	 Remove all child groups from a parent group.
	 @param parentID is parent whose children are to be removed.
	 @returns -2 if parent ID is invalid or the user lacks write
	 permission on it, -3 if there was an exception, 0 on success.
	**/
	public int remChildren(int parentID, String userId)
	{
		int retVal = -2;
		if(parentID != -1)
		{
			Connection c = easDb.getConnection();
			Statement s = null;

			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminWrite())
				if(! perm.hasOperatorWrite())
				{
					System.out.println("must have at least operator.write priveleges to update a group");
					easDb.freeConnection(c); // free connection before return
					return retVal;
				} else if(! isOwner(c, parentID, user.getUsername()))
				{
					easDb.freeConnection(c); // free connection before return
					return retVal;
				}

			try
			{
				s = c.createStatement();
				String req = "delete from " +
										easDb.getDBSpecific().getFullTableName("EAS", "STATIC_GROUP") +
										" where PARENT_ID=" + parentID;
				retVal = (s.executeUpdate(req)>= 0? 0 : -3);
			}
			catch(SQLException ignore)
			{ ignore.printStackTrace(); retVal = -3; }

			if(s != null)
				try { s.close(); } catch(SQLException ignore) { }
			try
			{ c.commit(); } catch(SQLException ignore) { }
			easDb.freeConnection(c);
		}
		return retVal;
	}

	/**
	 Remove a child from a parent group.
	 @param parentID is parent whose children is to be removed.
	 @param childID is the id of the group to remove as a child of the parent.
	 @returns -2 if parent ID is invalid or the user lacks write
	 permission on it, -3 if there was an exception 
	 -4 if there is no child in the group, 0 on success.
	**/
	public int remChild(int parentID, int childID, String userId)
	{
		int retVal = -2;
		if((parentID != -1) && (childID != -1))
		{
			Connection c = easDb.getConnection();
			Statement s = null;

			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminWrite())
				if(! perm.hasOperatorWrite())
				{
					System.out.println("must have at least operator.write priveleges to update a group");
					easDb.freeConnection(c); // free connection before return
					return retVal;
				} else if(! isOwner(c, parentID, user.getUsername()))
				{
					easDb.freeConnection(c); // free connection before return
					return retVal;
				}

			try
			{
				s = c.createStatement();
				String req = "delete from " +
										easDb.getDBSpecific().getFullTableName("EAS", "STATIC_GROUP") +
										" where PARENT_ID=" + parentID +
										" and CHILD_ID=" + childID;
				retVal = (s.executeUpdate(req)==1? 0 : -4);
			}
			catch(SQLException ignore)
			{ ignore.printStackTrace(); retVal = -3; }

			if(s != null)
				try { s.close(); } catch(SQLException ignore) { }
			try
			{ c.commit(); } catch(SQLException ignore) { }
			easDb.freeConnection(c);
		}
		return retVal;
	}

	/**
	 Retrieve all the groups which are children of a specified group.
	 @param parentID is the id of the parent group to get the children of.
	*/
	public Vector loadChildren(int parentID, String userId)
	{
		// return a vector containing the child groups
		Vector v = new Vector();
		Connection c = easDb.getConnection();
		Statement s = null;
		ResultSet r = null;
		
		try
		{
			s = c.createStatement();
			String req = "select C.ID, C.NAME, C.TYPE, C.HIDDEN, L.SEQ_N, C.USERID from " +
								easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
								" C, " +
								easDb.getDBSpecific().getFullTableName("EAS", "STATIC_GROUP") +
								" L where C.ID=L.CHILD_ID and L.PARENT_ID=" + parentID;
			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminRead())
				if(! perm.hasOperatorRead())
				{
					System.out.println("must have at least operator.read priveleges to access a group");
					easDb.freeConnection(c); // free connection before return
					return null;
				} else
					req += " and ( C.USERID is null or C.USERID in ('',"+Dbx.no0str(user.getUsername())+"))";

			r = s.executeQuery( req + " order by L.SEQ_N" );

			while(r.next())
			{
				int id = r.getInt(1);
				String name = r.getString(2);
				char t = Dbx.getChar(r, 3);
				int h = r.getInt(4);
				boolean hidden = (h == 1);

				v.addElement(Group.get(id, name, r.getString(6), t, hidden, true, session));
			}
		}
		catch(SQLException ignore)
					{ System.out.println(ignore); ignore.printStackTrace(); }

		if(r != null)
			try { r.close(); } catch(SQLException ignore) { }
		if(s != null)
			try { s.close(); } catch(SQLException ignore) { }
		easDb.freeConnection(c);
		return v;
	}

	/**
	 Count all the child groups of a specified groups.
	 @param parentID is the id of the group to be count children for.
	*/
	public int countChildren(int parentID, String userId)
	{
		Connection c = easDb.getConnection();
		Statement s = null;
		ResultSet r = null;
		String req;
		int count = 0;

		req = "select count(*) from " +
							easDb.getDBSpecific().getFullTableName("EAS", "STATIC_GROUP") +
							" L, " +
							easDb.getDBSpecific().getFullTableName("EAS", "STATIC_GROUP") +
							" C where C.ID=L.CHILD_ID and L.PARENT_ID=" + parentID;
		try
		{
			s = c.createStatement();

			// check permissions
			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			if(! perm.hasAdminRead())
				if(! perm.hasOperatorRead())
				{
					System.out.println("must have at least operator.read priveleges to access a group");
					easDb.freeConnection(c); // free connection before return
					return 0;
				} else
					req += " and ( C.USERID is null or C.USERID in ('',"+Dbx.no0str(user.getUsername())+"))";
			
			r = s.executeQuery(req);
			if(r.next())
				count = r.getInt(1);
		}
		catch(SQLException ignore)
					{ System.out.println(req); ignore.printStackTrace(); }

		if(r != null)
			try { r.close(); } catch(SQLException ignore) { }
		if(s != null)
			try { s.close(); } catch(SQLException ignore) { }
		easDb.freeConnection(c);
		return count;
	}

	/**
	 Update the givien groups name.
	 @param groupId is the groups id.
	 @param groupName is the name of the group to be updated as.
	 @param owner is the owner of the group.
	 @param userId is the user making the change.
	 @return true if succesful.
	**/
	public boolean update(int groupId, String groupName, String owner, String userId)
	{
		boolean retVal = false;
		BUser user = BEasService.getUser(userId);
		BPermissions perm = user.getPermissionsFor(easDb.getService());
		if(! perm.hasOperatorWrite())
			return retVal;
		
		if((groupId != -1) && (groupName != null) && (groupName.length() != 0))
		{
			Connection c = easDb.getConnection();
			Statement s = null;
			String req = "update " +
							easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
							" set NAME=" + Dbx.str2db(groupName) + ", USERID="+Dbx.str2db(owner) +" where ID=" + groupId;
	
			if(! perm.hasAdminWrite())
				if(! perm.hasOperatorWrite())
				{
					System.out.println("must have at least operator.write priveleges to update a group");
					easDb.freeConnection(c); // free connection before return
					return retVal;
				} else
					req += " and USERID="+Dbx.no0str(user.getUsername());
			
			try
			{
				s = c.createStatement();
				retVal = (s.executeUpdate(req) == 1);
			}
			catch(SQLException ignore)
					{ System.out.println(req); ignore.printStackTrace(); }

			if(s != null)
				try { s.close(); } catch(SQLException ignore) { }
			try
			{ c.commit(); } catch(SQLException ignore) { retVal = false; }
			easDb.freeConnection(c);
		}
		return retVal;
	}
	/**
	 Get a vector of the groups of the given type in the data base,
	 or of all groups if type is 0.
	 @returns a vector of the matching groups.
	**/
	public Vector getGroups(char type, String userId)
	{
		Connection c = easDb.getConnection();
		Statement s = null;
		ResultSet r = null;
		Vector v = new Vector();
		String req = null;

		try
		{
			s = c.createStatement();
			req = "select ID, NAME, TYPE, HIDDEN, USERID from " +
					easDb.getDBSpecific().getFullTableName("EAS", "GROUPS");
			
			// check permissions
			BUser user = BEasService.getUser(userId);
			BPermissions perm = user.getPermissionsFor(easDb.getService());
			
			if(type != (char)0)
			{
				req += " where TYPE='" + type + "'";
				if(! perm.hasAdminRead())
					req += " and ( USERID is null or USERID in ('',"+Dbx.no0str(user.getUsername())+") )";
			} else
				if(! perm.hasAdminRead())
					req += " where ( USERID is null or USERID in ('',"+Dbx.no0str(user.getUsername())+") )";

			r = s.executeQuery( req );

			while(r.next())
			{
				int id = r.getInt(1);
				String name = r.getString(2);
				char t = Dbx.getChar(r, 3);
				int h = r.getInt(4);
				boolean hidden = (h == 1);

				v.addElement(Group.get(id, name, r.getString(5), t, hidden, true, session));
			}
		}
		catch(SQLException ignore)
					{ System.out.println(req); ignore.printStackTrace(); }

		if(r != null)
			try { r.close(); } catch(SQLException ignore) { }
		if(s != null)
			try { s.close(); } catch(SQLException ignore) { }
		easDb.freeConnection(c);
		return v;
	}

	/**
	 Return a group object based on the id.
	 @param id is the id of the group to get.
	**/
	public Group load(int id, String userId)
	{
		Group g = null;
		Connection c = easDb.getConnection();
		Statement s = null;
		ResultSet r = null;
		String req;

		req = "select NAME, TYPE, HIDDEN, USERID from " +
				easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
				" where ID=" + id;
		try
		{
			s = c.createStatement();
			r = s.executeQuery( req );
			if(r.next())
			{
				int h = r.getInt(3);
				boolean hidden = (h == 1);
				g = Group.get(id, r.getString(1), r.getString(4), Dbx.getChar(r, 2), hidden, true, session);
			}
		}
		catch(Exception ignore)
					{ System.out.println(req); ignore.printStackTrace(); }

		if(r != null)
			try { r.close(); } catch(SQLException ignore) { }
		if(s != null)
			try { s.close(); } catch(SQLException ignore) { }
		easDb.freeConnection(c);
		return g;
	}

	/**
	 Retrieve a group by name from the server.
	 @param name is the name of the group to get.
	**/
	
	public Group getByName(String name, String userId)
	{
		Group g = null;
		Connection c = easDb.getConnection();
		Statement s = null;
		ResultSet r = null;

		String req = "select ID, TYPE, HIDDEN, USERID from " +
					easDb.getDBSpecific().getFullTableName("EAS", "GROUPS") +
					" where NAME ="+Dbx.str2db(name);

		// check to see if the user has permissions to view a non public group
		BUser user = BEasService.getUser(userId);
		BPermissions perm = user.getPermissionsFor(easDb.getService());
		if(! perm.hasAdminRead())
			req += " and ( USERID is null or USERID in ('',"+Dbx.no0str(user.getUsername())+") )";
		
		try
		{
			s = c.createStatement();
			r = s.executeQuery( req );
			if(r.next())
			{
				int h = r.getInt(3);
				boolean hidden = (h == 1);
				g = Group.get(r.getInt(1), name, r.getString(4), Dbx.getChar(r, 2), hidden, true, session);
			}
		}
		catch(Exception ignore)
					{ System.out.println(req); ignore.printStackTrace(); }

		if(r != null)
			try { r.close(); } catch(SQLException ignore) { }
		if(s != null)
			try { s.close(); } catch(SQLException ignore) { }
		easDb.freeConnection(c);
		return g;
	}
}
