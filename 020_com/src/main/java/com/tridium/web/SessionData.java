package com.tridium.web;

import javax.baja.security.BICredentials;

/**
 * SessionData is used internally to store per session data.
 *
 */
public class SessionData
{

/*+ ---------- BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.web.SessionData(506055272)1.0$ @*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BICredentials credentials;

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
