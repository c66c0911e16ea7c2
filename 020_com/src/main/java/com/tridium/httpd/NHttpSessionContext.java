package com.tridium.httpd;

import com.tridium.sys.session.Ntoken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.baja.nre.util.TextUtil;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * NHttpSessionContext is hashtable of NHttpSession objects.
 * <p>
 * It also keeps the table of ntokens issued for http sessions.
 * <p>
 * A timer task cleans up the sessions (expired sessions are invalidated)
 * every 5 minutes.
 */
public class NHttpSessionContext
    implements HttpSessionContext
{
	/**
	 * Period of the cleanup timer in milliseconds (300000 ms = 5 minutes). It is also the initial
	 * delay, so the first sweep runs 5 minutes after construction.
	 */
	private static final int SESSION_CLEANUP_INTERVAL = 300000;				// 5 minutes

	/**
	 * Start the session table
	 */
	private final void initFields()
	{
		// Sessions use a synchronized Hashtable because the cleanup timer thread reads it
		// alongside request threads. Ntokens use a plain HashMap, so every access is guarded by
		// synchronized(ntokens).
		sessions = new Hashtable();
		ntokens  = new HashMap();
	}

	/**
	 *Create new instance
	 *
	 */
	public NHttpSessionContext(Httpd httpd)
	{
		initFields();
		this.httpd = httpd;
		startCleanup();
	}
	

	/**
	 * Create new http session using the agent name passed in (e.g platform, station)
	 */
	public HttpSession create(String s)
	{
		//create new session id and verify there no key collision with existing ids.
		String sessionId;
		// The id is the agent name followed by 25 random bytes as hex. A new value is drawn until
		// it is not already a key in the table.
		do {
			byte[] bytes = new byte[25];
			SecureRandom random = new SecureRandom();
			random.nextBytes(bytes);
			sessionId = s + TextUtil.bytesToHexString(bytes);
		} while (sessions.get(sessionId) != null);

		//create the new session and and put it on sessionTable
		NHttpSession nhs = new NHttpSession(sessionId, this);
		// Only sessions stored here can be found by getSession. evict removes them again.
		sessions.put(sessionId, nhs);
		return nhs;
	}

	/**
	 * Return all the session ids associated with this session context
	 */
	public Enumeration getIds()
	{
		return sessions.keys();
	}

	/**
	 * Verify if the session id is valid, it will be not valid if:
	 * <ul>
	 * <li>the session id does not exists on the session table
	 * <li>the session item associated to the session id is old
	 * </ul>
	 * @params sessionId the session id
	 * @return session returns the nSession object if it is valid; otherwise, returns null
	 */
	public HttpSession getSession(String sessionId)
	{
		// A null id makes Hashtable.get throw NullPointerException. Only an unknown id returns
		// null.
		NHttpSession session = (NHttpSession) sessions.get(sessionId);
		if (session == null)
			return null;

		// If not active, we need to clean up
		if (session.isExpired())
		{
			// An expired session is invalidated on lookup, and its last access time is not
			// refreshed.
			session.invalidate();
			return null;
		}

		// Lazy clean sessions
		validateSessions();

		// Update last access
		session.setLastAccessedTime(System.currentTimeMillis());
		return session;
	}
  
	/**
	 * Evict a session
	 *
	 */
	void evict(HttpSession session)
	{
		if ((sessions == null) || (session == null))
			return;

		sessions.remove(session.getId());
	}

	/**
	 * Evict all active sessions
	 */
	void evictAll()
	{
		if (sessions == null)
			return;

		int len = sessions.size();
		if (len == 0)
			return;

		// Keys are copied first so the table can change while sessions are invalidated. A key
		// removed meanwhile returns null, which the loop skips.
		String[] keys = new String[len];
		sessions.keySet().toArray(keys);
		for (int i = 0; i < keys.length; ++i)
		{
			NHttpSession nsession = (NHttpSession) sessions.get(keys[i]);
			if (nsession != null)
				nsession.invalidate();
		}
	}

	/**
	 * Validate all sessions, this will remove the sessions that are no longer valids
	 * according to the session item.
	 */
	public void validateSessions()
	{
		// The values are copied into an array sized from an earlier size(). If the table shrank,
		// the trailing slots are null. If it grew, a larger array is returned, but only the first
		// len entries are checked.
		Collection coll = sessions.values();
		int len = coll.size();

		NHttpSession[] values = new NHttpSession[len];
		Object[] array = coll.toArray(values);

		NHttpSession nsession = null;
		for (int i = 0; i < len; ++i )
		{
			nsession = (NHttpSession) array[i];
			if ((nsession != null) && nsession.isExpired())
				nsession.invalidate();
		}

	}

	/**
	* Create a Ntoken for the Http Session.
	*
	* @return the key of the new ntoken
	*/
	public String makeNtoken(String httpSessionId)
	{
		String ntoken = null;

		// The loop for a free key and the put run under one lock, so two callers cannot get the
		// same token.
		synchronized(ntokens)
		{
			//create new nsession id and verify there no key collision with existing ids.
			do
			{
				byte[] bytes = new byte[25];
				SecureRandom random = new SecureRandom();
				random.nextBytes(bytes);
				ntoken = TextUtil.bytesToHexString(bytes);
			} while (ntokens.get(ntoken) != null);

			// The returned token key is plain hex with no agent prefix. The Ntoken holds the
			// owning http session id.
			Ntoken token = new Ntoken(httpSessionId);
			ntokens.put(ntoken, token);
		}
		return ntoken;
	}


	/**
	 * Get the Http Session id from the Ntoken. Returns null if the ntoken
	 * is unknown or no longer valid; an invalid ntoken also invalidates
	 * its session and is removed.
	 */
	public String getSessionFromNtoken(String ntoken, String uri)
	{
		synchronized(ntokens)
		{
			// The uri is recorded through use() before validity is checked, so it is recorded even
			// for a token that turns out invalid.
			Ntoken token = (Ntoken)ntokens.get(ntoken);
			if (token == null) return null;

			//mark this uri as used
			token.use(uri);

			// If active, then return the active station
			String sessionId = token.getSessionId();

			// If not active, we need to clean completely
			// the token and the session
			if (!token.isValid())
			{
				// Make sure we invalidate the session
				HttpSession session = getSession(sessionId);
				// getSession can itself invalidate an expired session and return null, hence the
				// check.
				if(session != null)
					session.invalidate();
				// Dropping the invalid token makes later lookups for it return null at once.
				ntokens.remove(ntoken);
				return null;
			}
			return sessionId;
		}
	}
	
	/** 
	 *  Invalidate ntokens associated to the httpSessionId
	 *  @param httpSessionId ntoken request from a web client 
	 */
	public void invalidateNtokens(String httpSessionId)
	{
		synchronized(ntokens)
		{
			// Matching tokens are only invalidated and stay in the map. removeNtokens also deletes
			// them.
			Iterator iter = ntokens.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				if(((Ntoken) entry.getValue()).getSessionId().equals(httpSessionId))
				{
					((Ntoken) entry.getValue()).invalidate();
				}
			}		
		}					
	}


	/** 
	 *	Remove ntokens associated to the session Id passed in
	 *  @param httpSessionId ntoken request from a web client
	 */
	public void removeNtokens(String httpSessionId)
	{
		synchronized(ntokens)
		{
			// Keys are gathered and removed after the loop. Removing through the map during
			// entrySet iteration would throw ConcurrentModificationException.
			List remove = new ArrayList();
			Iterator iter = ntokens.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				if(((Ntoken) entry.getValue()).getSessionId().equals(httpSessionId))
				{
					((Ntoken) entry.getValue()).invalidate();	
					remove.add(entry.getKey());
				}
			}
			for(int i=0; i < remove.size(); i++)
			{
				ntokens.remove(remove.get(i));
			}
		}
	}


	/**
	 * Starts the cleanup timer
	 */
	private void startCleanup()
	{
		// new Timer() starts a non-daemon thread. The timer is not kept in a field, so this class
		// cannot cancel it.
		Timer cleanupTimer = new Timer();
		CleanupSessions cleanupSessions = new CleanupSessions();
		cleanupTimer.schedule(cleanupSessions, SESSION_CLEANUP_INTERVAL, SESSION_CLEANUP_INTERVAL);
	}

	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	//	Inner Classes
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * Cleanup timer.
	 * Runs every 5 minutes.
	 * Cleans up the Http session table.
	 * 
	 */
	class CleanupSessions extends TimerTask
	{
		public void run()
		{
			// Runs on the timer thread, concurrently with request threads calling getSession.
			validateSessions();
		}
	}
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	//	Fields
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	private Hashtable sessions;
	private Map ntokens;
	Httpd httpd;
}
