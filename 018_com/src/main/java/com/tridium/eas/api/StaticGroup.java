package com.tridium.eas.api;

/**
 * Access protected facility
 *
 */
public class StaticGroup extends Group implements EasProtected
{

// ************************************************************************
// StaticGroups
// ************************************************************************
    /**
     * Implements EasProtected method
     *
     * @return
     */
    public int getProtectedType()
    {
        return 3;
    }

    /**
     * Implements EasProtected method
     *
     * @return
     */
    public String getProtectedIdentifier()
    {
        return String.valueOf(getId());
    }

// ************************************************************************
// Support methods
// ************************************************************************

    public static StaticGroup getStaticGroup(int id, EasSession session) throws EasException
    {
        if(session == null)
            session = Manager.get();
	    // A null session falls back to Manager.get(). The new StaticGroup only serves as a lookup
	    // key, and the result is cast to StaticGroup.
	    return (StaticGroup)session.get(new StaticGroup(id, session));
    }

    /**
     * Returns all static groups in this group's session
     * @return
     */
    public Group[] getGroups()
    {
        // 'S' is the group type code for static groups; create uses the same code.
        return getGroups('S', session);
    }

    /**
     * Returns all static groups in the specified session
     * @param session
     * @return
     */
    public static Group[] getGroups(EasSession session)
    {
        return getGroups('S', session);
    }

    /**
     * Creates a StaticGroup in the specified session and returns it.  Does not support descriptions.  To
     * specify a description, see {@link #create(String, String, EasSession)} below.
     *
     * @param name Name of the StaticGroup
     * @return
     */
    public static Group create(String name, EasSession session)
    {
        // An empty description is passed, which the two-argument overload documents as meaning no
        // description.
        return create(name, "", 'S', session);
    }

    /**
     * Creates a StaticGroup in the specified session and returns it.  The difference between this an {@link #create(String, EasSession)}
     * is that this method supports descriptions.
     *
     * @param name Name of the StaticGroup
     * @param description Description of the StaticGroup.  A description of "" (the empty string) or null will result in no description.
     * @return
     */
    public static Group create(String name, String description, EasSession session)
    {
        // The 'S' type code makes the created group a static group.
        return create(name, description, 'S', session);
    }

    public int getType()
    {
        return 83;
	}

// ************************************************************************
// Constructors
// ************************************************************************

    protected StaticGroup(int id, EasSession session)
    {
        super(id, session);
    }

    /*package*/ StaticGroup(int id, String name, String description, char type, boolean isInserted, boolean isModified, EasSession session)
    {
        super(id, name, description, type, isInserted, isModified, session);
    }
}
