/*
 * Registers its parent station or obix client with the EasService so that the parent counts toward
 * the eas station limit, and mirrors the result in the status and faultCause properties. The
 * enabled flag drives the lifecycle: started registers, stopped unregisters, and changed calls one
 * or the other when enabled is toggled while running. A parent that is not a NiagaraStation is
 * subscribed to. When that parent's status slot changes, the subscriber reruns started, but only
 * if the last failure was the unaccepted-source one. Obix support is optional: the static
 * initializer finds the obix classes by reflection, and if any lookup fails it leaves
 * obixClientClass null, so every non-station parent is then rejected.
 */
package com.tridium.eas;

import com.tridium.fox.sys.NiagaraStation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.baja.driver.BDevice;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Mix-in for a station or obix client that registers its parent with the
 * EasService and reports the registration status.
 */
public final class BEasStationConfig extends BVector
    implements BIStatus, BIMixIn
{

    public BStatus getStatus() { return (BStatus)get(status); }
    public void setStatus(BStatus v) { set(status, v, null); }
    /**
     * Starts as down and becomes ok only after registerEasStation succeeds; fault and disabled are
     * set by register and by the lifecycle methods.
     */
    public static final Property status = newProperty(75, BStatus.down, null);

    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
    public static final Property enabled = newProperty(0, true, null);

    public String getFaultCause() { return getString(faultCause); }
    public void setFaultCause(String v) { setString(faultCause, v, null); }
    /**
     * The default text is the same text that unregister sets and that is used when no service is
     * found; a successful register clears it to an empty string.
     */
    public static final Property faultCause = newProperty(67, "Not registered with EasService", null);

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEasStationConfig.class);

    private static final BIcon icon = BIcon.make("module://eas/com/tridium/eas/ui/images/trend.png");

    /**
     * Also serves as a marker: the subscriber retries registration only when faultCause equals
     * this exact string, so the text must stay identical wherever it is compared.
     */
    private static final String UNACCEPTABLE_HISTORY_SOURCE =
      "Could not register (not a valid source for coverage under the eas station license limit).";

    BComplex registeredSource = null;

///////////////////////////////////////////////////////////
// Component Legalization
///////////////////////////////////////////////////////////

    public final boolean isParentLegal(BComponent component)
    {
        // A NiagaraStation is accepted without further checks; an obix client is accepted only
        // when the reflective setup succeeded.
        if (component instanceof NiagaraStation) return true;
        if (obixClientClass != null && obixClientClass.isAssignableFrom(component.getClass()))
            return true;
        return false;
    }

    /**
     * Decides whether a source can count under the license: a NiagaraStation always can, an obix
     * client only when its lobby's about object reports the expected vendor and product, and
     * anything else cannot.
     */
    final static boolean isAcceptedHistorySource(BComplex source)
    {
        if (source instanceof NiagaraStation)
            return true;

        if (obixClientClass != null &&
            obixClientClass.isAssignableFrom(source.getClass()))
        {
            try
            {
                BString lobby;
                String uri;
                lobby = (BString)source.get("lobby");
                uri = lobby.getString();
                if (!uri.endsWith("/"))
                    uri = uri + "/";

                Boolean isN2 = Boolean.FALSE;
                synchronized(obixSources)
                {
                    Boolean val = (Boolean)obixSources.get(uri);
                    // A cached answer is returned without contacting the remote server again.
                    if (val != null) return val.booleanValue();
                }
                
                BStatus status = (BStatus)source.get("status");
                // A down client returns false without caching anything. A later call after the
                // client comes up therefore queries the server again, and this is what lets the
                // subscriber's retry succeed.
                if (status.isDown()) return false;

                // The obix classes are optional, so they are reached through reflection.
                // Read the lobby, follow its "about" object and check vendor and product.
                Object uri2 = obixUriConstructor.newInstance(new Object[] {uri});

                // A null read of the lobby or a missing about child returns false before the cache
                // write, so these outcomes are not remembered.
                Object obj = obixRead.invoke(source, new Object[] {uri2});
                if (obj == null)
                    return false;

                Object about = obixObjGet.invoke(obj, new Object[] {"about"});
                if (about == null)
                    return false;

                // When about has no href, isN2 stays FALSE, and that negative result is cached for
                // this URI.
                if (obixObjGetHref.invoke(about, null) != null)
                {
                    obj = obixRead.invoke(source, new Object[] {obixObjGetNormalizedHref.invoke(about, null)});
                    // vendorName must contain a fixed substring and productName must equal another
                    // fixed string, ignoring case. A missing child or a non-string value throws,
                    // and the catch below turns that into an uncached false.
                    if (((String)obixObjGetStr.invoke(obixObjGet.invoke(obj, new Object[] {"vendorName"}), null)).indexOf("Tridium") >= 0)
                    {
                        if (((String)obixObjGetStr.invoke(obixObjGet.invoke(obj, new Object[] {"productName"}), null)).equalsIgnoreCase("Tridium Niagara Station"))
                            isN2 = Boolean.TRUE;
                    }
                }

                synchronized(obixSources)
                {
                    obixSources.put(uri, isN2);
                }
                return isN2.booleanValue();

            }
            catch (Throwable t) { return false; }
        }
        else
        {
            return false;
        }
    }

    /**
     * Maps a normalized lobby URI to a Boolean verdict. The map is static, so all configs share
     * it, and every access locks the map itself because HashMap is not synchronized.
     */
    private final static HashMap obixSources = new HashMap();

///////////////////////////////////////////////////////////
// Lifecycle
///////////////////////////////////////////////////////////

    /**
     * If disabled, report the disabled status.  Otherwise register this
     * config with the BEasService, subscribing to non-station parents so
     * registration can be retried when they come back up.
     */
    public final void started()
      throws Exception
    {

        if (!getEnabled())
        {
            setStatus(BStatus.disabled);
            setFaultCause("Disabled (this station will not count towards the Eas station limit).");
            return;
        }

        BEasService service = null;
        // A failed service lookup is handled the same way as an absent service.
        try { service = (BEasService)Sys.getService(BEasService.TYPE); }
        catch (Exception e) { service = null; }
        if (service == null)
        {
            setStatus(BStatus.down);
            setFaultCause("Not registered with EasService");
            return;
        }

        BComponent parent = getParent().asComponent();
        // Only non-station parents are watched. The isSubscribed check prevents a second
        // subscription when started runs again from changed or from the subscriber's retry.
        if (!(parent instanceof NiagaraStation))
        {
            if (!mySubscriber.isSubscribed(parent))
              mySubscriber.subscribe(parent);
        }

        register(service);
    }

    /**
     * Unsubscribe from the parent and unregister this config with the
     * BEasService.
     */
    public final void stopped()
      throws Exception
    {
        // Unsubscribing first keeps parent status events from rerunning started while the config
        // is being torn down.
        mySubscriber.unsubscribeAll();

        BEasService service = null;
        try { service = (BEasService)Sys.getService(BEasService.TYPE); }
        catch (Exception e) { service = null; }
        if (service == null)
        {
            setStatus(BStatus.down);
            setFaultCause("Not registered with EasService");
            return;
        }

        service.unregisterEasStation(this, null);
        // Disabled status is applied only after unregistering; an enabled config keeps whatever
        // status unregisterEasStation leaves.
        if (!getEnabled())
        {
            setStatus(BStatus.disabled);
            setFaultCause("Disabled (this station will not count towards the Eas station limit).");
        }
    }

    public final void changed(Property p, Context cx)
    {
        // started and stopped read enabled again themselves, so the new value must already be set
        // when this runs.
        if (p == enabled)
            if (isRunning())
            {
                try
                {
                    if (getEnabled())
                        started();
                    else
                        stopped();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
    }

///////////////////////////////////////////////////////////
// Implementation Methods
///////////////////////////////////////////////////////////

    final void register(BEasService service)
    {
        // When disabled, it returns without changing status, which leaves the disabled state set
        // by started in place.
        if (!getEnabled()) return;

        if (service.registerEasStation(this))
        {
            setStatus(BStatus.ok);
            setFaultCause("");
        }
        else
        {
            setStatus(BStatus.fault);
            // The fault text depends on the source check. An accepted source means the license
            // limit was hit; otherwise the unacceptable-source text is used, and that text arms
            // the subscriber's retry. For an uncached obix client, this check makes a remote read.
            if (isAcceptedHistorySource(getParent()))
                setFaultCause("Could not register this station (check eas station license limit).");
            else
                setFaultCause(UNACCEPTABLE_HISTORY_SOURCE);
        }
    }

    final void unregister(BEasService service, Context cx)
    {
        service.unregisterEasStation(this, cx);
        // The status is set to down with the default fault text, the same state a freshly created
        // config starts in.
        setStatus(BStatus.down);
        setFaultCause("Not registered with EasService");
    }

///////////////////////////////////////////////////////////
// Reflection Memebers (for optional obix classes)
///////////////////////////////////////////////////////////

    private static Class obixClientClass = null;
    private static Class obixObjClass = null;
    private static Constructor obixUriConstructor = null;
    private static Method obixRead = null;
    private static Method obixObjGet = null;
    private static Method obixObjGetHref = null;
    private static Method obixObjGetNormalizedHref = null;
    private static Method obixObjGetStr = null;

    /**
     * Lookups run in dependency order: the client class, then Uri and its String constructor, then
     * Obj and its methods.
     */
    static
    {
        try
        {
            obixClientClass = Sys.loadClass("obixDriver", "javax.baja.obix.driver.BObixClient");
            Class obixUriClass = Sys.loadClass("obix", "obix.Uri");
            obixUriConstructor = obixUriClass.getConstructor(new Class[] {String.class});
            obixObjClass = Sys.loadClass("obix", "obix.Obj");

            obixRead = obixClientClass.getMethod("obixRead", new Class[]{obixUriClass});
            obixObjGet = obixObjClass.getMethod("get", new Class[]{String.class});

            obixObjGetHref = obixObjClass.getMethod("getHref", null);
            obixObjGetNormalizedHref = obixObjClass.getMethod("getNormalizedHref", null);
            obixObjGetStr = obixObjClass.getMethod("getStr", null);

        }
        catch (Throwable t)
        {
            // obixClientClass may already have been assigned when a later lookup fails, so it is
            // cleared here. Every use of the other reflective fields is guarded by obixClientClass
            // being non-null.
            obixClientClass = null;
        }
    }

///////////////////////////////////////////////////////////
// Subscriber Class
///////////////////////////////////////////////////////////

    static class MySubscriber extends Subscriber
    {
        BEasStationConfig config;
        public MySubscriber(BEasStationConfig config)
        {
            this.config = config;
        }

        public void event(BComponentEvent e)
        {
            // 0 is the property changed event id
            if (e.getId() == 0 &&
                "status".equals(e.getSlotName()))
            {
                // Retry registration once the device is no longer down, disabled or in fatal fault
                BDevice device = (BDevice)e.getSourceComponent();
                // The cast assumes the subscribed parent is a BDevice; only non-station parents
                // are ever subscribed.
                boolean unregister = device.isDown() ||
                                     device.isDisabled() ||
                                     device.isFatalFault();

                // Retries happen only while the config is enabled, not yet registered ok, and the
                // device is up, enabled and not in fatal fault.
                if (config.getEnabled() && !config.getStatus().isOk() && !unregister)
                {
                    // Only the unaccepted-source failure is retried, because a down obix client is
                    // rejected without caching. A license-limit failure is not retried here.
                    if (UNACCEPTABLE_HISTORY_SOURCE.equals(config.getFaultCause()))
                    {
                        try { config.started(); }
                        catch (Exception ex)  { ex.printStackTrace(); }
                    }
                }
            }
        }
    }

///////////////////////////////////////////////////////////
// Misc
///////////////////////////////////////////////////////////

    public String toString(Context cx)
    {
        // Displays the config as its status value.
        return propertyValueToString(status, cx);
    }

    public String getDisplayNameInParent(Context cx)
    {
        Lexicon lexicon = Lexicon.make(TYPE.getModule(), cx);
        // The display name comes from the module lexicon key "easConfig", localized for the
        // caller's context.
        return lexicon.getText("easConfig");
    }

    public BIcon getIcon() { return icon; }

    /**
     * Each config owns one subscriber, which stopped clears with unsubscribeAll.
     */
    MySubscriber mySubscriber = new MySubscriber(this);
}
