/*
 * Implements MeterExec on the client by building one XmlMessage per call, tagged request=eas,
 * classname=Meter and a command name, sending it through the EasClientSession, and reading named
 * fields from the reply. A null reply or a failure while reading fields never throws. License
 * queries fall back to 0 or false. create, update and erase return -1, load returns null, and
 * getSiteMeters returns an empty vector or null. Meters described in a reply become Meter objects
 * through Meter.get, so they pass through the session's get lookup.
 */
package com.tridium.eas.api;

import com.tridium.eas.xml.XmlMessage;
import com.tridium.eas.xml.XmlSupport;

import java.util.Vector;

public class MeterExecCli implements MeterExec {
	/**
	 * Sends every request, and in load and getSiteMeters it is also handed to Meter.get as the
	 * session that new Meter objects belong to.
	 */
	private EasClientSession mgr;
	public MeterExecCli(EasClientSession mgr){
		this.mgr=mgr;
	}

	/**
	 * Reads the reply's "count" field and returns 0 both when none are available and when the
	 * request or the read fails.
	 */
	public final int getAvailableLicensedMeterCount() {
		int licensedMeterPoints = 0;

		XmlMessage requestMessage = new XmlMessage("availableLicensed");
		requestMessage.add("request", "eas");
		requestMessage.add("classname", "Meter");
		requestMessage.add("command", "availableLicensed");

		XmlMessage replyMessage = mgr.sendRequest(requestMessage);
		if (replyMessage != null) {
			try {
				licensedMeterPoints = replyMessage.getInt("count");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return licensedMeterPoints;
	}

	/**
	 * Returns false when there is no reply or the "licensed" field can't be read.
	 */
	public final boolean isEasE2Licensed() {
		boolean licensed = false;

		XmlMessage requestMessage = new XmlMessage("easE2Licensed");
		requestMessage.add("request", "eas");
		requestMessage.add("classname", "Meter");
		requestMessage.add("command", "easE2Licensed");

		XmlMessage replyMessage = mgr.sendRequest(requestMessage);
		if (replyMessage != null) {
			try {
				licensed = replyMessage.getBoolean("licensed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return licensed;
	}

	public final boolean isEasCostLicensed() {
		boolean licensed = false;

		XmlMessage requestMessage = new XmlMessage("easCostLicensed");
		requestMessage.add("request", "eas");
		requestMessage.add("classname", "Meter");
		requestMessage.add("command", "easCostLicensed");

		XmlMessage replyMessage = mgr.sendRequest(requestMessage);
		if (replyMessage != null) {
			try {
				licensed = replyMessage.getBoolean("licensed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return licensed;
	}
    
    /**
     * The report name travels as its own "report" field. The result is false on a missing reply or
     * an unreadable field.
     */
    public final boolean isReportLicensed(String report) {
    	boolean licensed = false;
       
    	XmlMessage requestMessage = new XmlMessage("easReportLicensed");
    	requestMessage.add("request", "eas");
    	requestMessage.add("classname", "Meter");
    	requestMessage.add("command", "easReportLicensed");
    	requestMessage.add("report",report);
    	
    	XmlMessage replyMessage = mgr.sendRequest(requestMessage);
		if (replyMessage != null) {
			try {
				licensed = replyMessage.getBoolean("licensed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        return licensed;
     }
    
	public boolean isCustomRateComponentUnlocked(String customClassName) {
		
		// A null class name answers false without sending any request.
		if(customClassName == null){
			return false;
		}
		
		boolean licensed = false;
       
    	XmlMessage requestMessage = new XmlMessage("customRateComponentUnlocked");
    	requestMessage.add("request", "eas");
    	requestMessage.add("classname", "Meter");
    	requestMessage.add("command", "customRateComponentUnlocked");
    	requestMessage.add("customClassName",customClassName);
    	
    	XmlMessage replyMessage = mgr.sendRequest(requestMessage);
		if (replyMessage != null) {
			try {
				// This command's reply carries its answer in "unlocked", not in "licensed" as the
				// other license queries do.
				licensed = replyMessage.getBoolean("unlocked");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        return licensed;
	}

    /**
     * Meter.load calls this. The reply's fields go to Meter.get with fields_set true. A Meter
     * already known to the session under that id therefore has its fields overwritten and its
     * out-of-date flag cleared in place. Only the site id is kept, so Meter.getSite resolves the
     * Site object later.
     */
    public Meter load(int id) {
    	Meter m = null;
    	XmlMessage req_msg = new XmlMessage("load");
    	req_msg.add("request", "eas");
    	req_msg.add("classname", "Meter");
    	req_msg.add("command", "load");
    	req_msg.add("meterId",id);

    	XmlMessage reply_msg = mgr.sendRequest(req_msg);
		if (reply_msg == null) return m;
		try {
			// The id comes from the reply's "meterId", not from the argument. If any field is
			// missing, the exception leaves m null.
			m=Meter.get(reply_msg.getInt("meterId"),reply_msg.getString("name"),reply_msg.getString("descr")
					,reply_msg.getInt("rc_type"),reply_msg.getBoolean("is_main"),reply_msg.getInt("site"), reply_msg.getString("floorarea_vunit"),
					reply_msg.getDouble("floorarea_value"),true,mgr);
		} catch (Exception e) {
			e.printStackTrace();
		}
                

        return m;
    }

    /**
     * Returns the id the server assigned, or -1. Meter.save throws an EasException when it gets
     * -1.
     */
    public int create(String name, String descr,
    		int rc_type, boolean is_main,
            int site, String unit, double fvalue){
    	XmlMessage req_msg = new XmlMessage("create");
    	req_msg.add("request", "eas");
    	req_msg.add("classname", "Meter");
    	req_msg.add("command", "create");        
    	req_msg.add("name", name);
    	req_msg.add("descr", descr);
    	req_msg.add("rc_type", rc_type);
    	req_msg.add("is_main", is_main);
    	req_msg.add("site", site);
    	req_msg.add("floorarea_vunit",unit);
    	req_msg.add("floorarea_value",fvalue);

    	XmlMessage reply_msg = mgr.sendRequest(req_msg);
		if (reply_msg == null) return -1;
		try {
			return reply_msg.getInt("meterId");
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

    }

    /**
     * Returns the reply's "status" field, or -1 when there is no reply or that field can't be
     * read.
     */
    public int update(int id, String name, String descr,
    		int rc_type, boolean is_main,
            int site_id, String unit, double fvalue){
    	XmlMessage req_msg = new XmlMessage("update");
    	req_msg.add("request", "eas");
    	req_msg.add("classname", "Meter");
    	req_msg.add("command", "update");        
    	req_msg.add("meterId", id);
    	req_msg.add("name", name);
    	req_msg.add("descr", descr);
    	req_msg.add("rc_type", rc_type);
    	req_msg.add("is_main", is_main);
    	req_msg.add("site", site_id);
    	req_msg.add("floorarea_vunit",unit);
    	req_msg.add("floorarea_value",fvalue);

    	XmlMessage reply_msg = mgr.sendRequest(req_msg);
		if (reply_msg == null) return -1;
		try {
			return reply_msg.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
    }

    /**
     * Same result convention as update: the reply's "status" field, or -1 on a missing reply or
     * read failure.
     */
    public int erase(int id){
    	XmlMessage req_msg = new XmlMessage("erase");
    	req_msg.add("request", "eas");
    	req_msg.add("classname", "Meter");
    	req_msg.add("command", "erase");        
    	req_msg.add("meterId", id);

    	XmlMessage reply_msg = mgr.sendRequest(req_msg);
		if (reply_msg == null) return -1;
		try {
			return reply_msg.getInt("status");
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
    }
    
    /**
     * A null site maps to id -1, which the private overload answers with an empty vector and no
     * request.
     */
    public Vector getSiteMeters(Site site) {
    	return getSiteMeters(site == null ? -1 : site.getId(), site);
    }
    
    public Vector getSiteMeters(int siteid) {
    	return getSiteMeters(siteid, null);
    }

    /**
     * When a Site object is given, the Site variant of Meter.get binds it straight into each
     * meter. Otherwise only the numeric id is stored. The reply's per-meter fields use
     * "Idx"-suffixed names, unlike load's reply.
     */
    private Vector getSiteMeters(int siteid, Site site) {
        
        Vector v = new Vector();
        if (siteid == -1) return v;
        int meterId;
        String name;
        String descr;
        int rcType;
        boolean main;
        String funit;
        double fvalue;

        XmlMessage req_msg = new XmlMessage("getSiteMeters");
        req_msg.add("request", "eas");
        req_msg.add("classname", "Meter");
        req_msg.add("command", "getSiteMeters");
        req_msg.add("site", siteid);

        XmlMessage reply_msg = mgr.sendRequest(req_msg);
		if (reply_msg == null) return v;
		XmlSupport fields[] = reply_msg.getChildObjects();
		// A reply with no child objects yields zero meters, not an error.
		int len = fields != null ? fields.length : 0;
		try {
			for (int i = 0; i < len; i++) {
				XmlMessage m = (XmlMessage) fields[i];
				meterId = m.getInt("meterIdx");
				name = m.getString("nameIdx");
				descr = m.getString("descrIdx");
				rcType = m.getInt("rctypeIdx");
				main = m.getBoolean("ismainIdx");
				funit = m.getString("funitIdx");
				fvalue = m.getDouble("fvalueIdx");

				Meter mtr = (site == null) ? 
						Meter.get(meterId, name, descr, rcType, main, siteid, funit, fvalue, true, mgr) :
						Meter.get(meterId, name, descr, rcType, main, site, funit, fvalue, true);

				v.addElement(mtr);
			}
			return v;

		} catch (Exception e) {
			e.printStackTrace();
			// A failure on any one meter discards those already built and returns null rather than
			// a partial vector.
			return null;
		}
	}

    
}
