package com.tridium.eas.ui.dbconfig;

/**
 * This is the interface for an object that will be actively
 * managing the navigation between sites and groups on behalf of the nodes
 * managed by the DbConfigApplication directly.
 */

public interface DbConfigNavigator {
    /**
     * Navigate to this object.
     */
    public void navigateTo(Object object);
    
    /**
     * Navigate to the group indicated by groupId.
     */
    public void navigateGroup(long groupId);

    /**
     * Navigate to the site indicated by siteId.
     */
    public void navigateSite(long siteId);
}
