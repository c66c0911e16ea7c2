/*
 * Holds a fixed snapshot of one user's name, prototype name and version, taken either from three
 * strings or from a BUser when it is built. There are no setters, so the values never change
 * afterwards, and toString renders them as name(prototype): version, for example op(base): 2.
 */
package com.tridium.nd.user;

import javax.baja.user.BUser;

public class UserStatus {
    private String userName;
    private String prototypeName;
    private String version;

    public String getUserName() {
        return userName;
    }

    public String getPrototypeName() {
        return prototypeName;
    }

    public String getVersion() {
        return version;
    }

    public String toString() {
        return this.userName + '(' + this.prototypeName + "): " + version;
    }

    public UserStatus(String userName, String prototypeName, String version) {
        this.userName = userName;
        this.prototypeName = prototypeName;
        this.version = version;
    }

    public UserStatus(BUser user) {
        this.userName = user.getName();
        this.prototypeName = user.getPrototypeName();
        this.version = user.getVersion();
    }
}
