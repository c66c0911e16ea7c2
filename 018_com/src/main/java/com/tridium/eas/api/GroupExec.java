/*
 * Declares the group operations: lookup by id or name, updating, parent-child links with a
 * sequence number, creation and removal, listings by type or relation, and named properties. Lists
 * come back as raw Vectors and most changes return an int status; in GroupExecCli, -1 means no
 * reply or an unreadable one, and create returns the new id.
 */
package com.tridium.eas.api;

import java.util.Vector;

public interface GroupExec { 
	public Group getByName(String name,String userName);
	public Group load(int id, String userName);
	
	public boolean update(int id, String name, String userName, String info);
	
	public Vector loadChildren(int id, String userName);
	
	public int countChildren(int id, String userName);
	
	public int remChild(int parentId, int childId, String userName);
	
	public int remChildren(int id, String userName);
	
	public int addChild(int parentId, int childId, int seq_n, String userName);
	
	public int remove(int id, String userName);
	
	public int create(String groupName, char type, String userName, String info);
	
	public Vector getGroups(char type, String userName);
	
	public Vector getParents(int id, String userName);	
	
	public Vector getDataPointGroups(int id, String userName);
	
	public Property getProperty(int id, String name, String userName);

	public Property getProperty(Group g, String name, String userName);
	
	public String[] getPropertyNames(int id, String userName);
	
	public int addProperty(int id, Property prop, String userName);

	public int remProperty(int id, String name, String userName);

	public int setProperty(int id, Property prop, String userName);

}
