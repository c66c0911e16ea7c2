/*
 * Empty type for the objects a session manager stores under generated ids.
 */
package com.tridium.sys.session;

public interface ISession {
}
