package com.tridium.platHwScan;

import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.pciCards.BPciCard;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.util.UsbInfoQnx;
import com.tridium.platform.BOperatingSystemEnum;
import com.tridium.platform.BPlatformService;
import com.tridium.sys.Nre;
import com.tridium.sys.service.BServiceEvent;
import com.tridium.sys.service.ServiceListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.file.BIFile;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * BHardwareScanService is a service which manages the hardware subtree.
 */
public class BHardwareScanService
  extends BPlatformService
{

    ///////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    public static final Property baseBoardType = newProperty(3, new BBaseBoard(), null);

    public BBaseBoard getBaseBoardType() {
        return (BBaseBoard) get(baseBoardType);
    }

    public void setBaseBoardType(BBaseBoard v) {
        set(baseBoardType, v, null);
    }

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////////////
// Actions
///////////////////////////////////////////////////////////////////

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    public static final Action scan = newAction(4, null);

    public void scan() {
        invoke(scan, null, null);
    }

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    public static final Action simulateQnxCodes = newAction(4, BString.make("01 FF FF FF FF FF FF FF FF"), null);

    public void simulateQnxCodes(BString parameter) {
        invoke(simulateQnxCodes, parameter, null);
    }

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    public static final Action simulateWindowsCode = newAction(4, BString.make("JNXT"), null);

    public void simulateWindowsCode(BString parameter) {
        invoke(simulateWindowsCode, parameter, null);
    }

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    //////////////////////////////////////////////////////////////////////////
// BService
//////////////////////////////////////////////////////////////////////////

    public Type getType() {
        return TYPE;
    }

    public void serviceStarted()
            throws Exception
    {
        super.serviceStarted();

        // The scan runs before any listener is attached, so listener events always find the ports
        // of the current layout.
        doScan();

        Nre.serviceManager.addServiceListener(serviceListener);

        try {
            // Looks up the serial port platform service by its resolved type; when it cannot be
            // resolved or loaded, the hardware layout is still built but serial owner changes are
            // not tracked.
            BPlatformService platformService = (BPlatformService)Sys.getService(serialPortSvcTypeSpec.getResolvedType());
            platformService.checkPropertiesLoaded();
            // Subscribes two levels deep so that the COM port children of the serial service
            // deliver owner changes as well.
            serialPortServiceListener.subscribe(platformService, 2);
        } catch (Exception e) {
            log.error(lex.getText("HardwareScanService.serialPortPlatformServiceNotFound"));
        }

        try {
            // Every LonNetwork present at start is tracked for enable and config changes. Its
            // parent is tracked for renames, since a rename event comes from the parent slot.
            BComponent[] services = Sys.getServices(lonTypeSpec.getResolvedType());
            for (int i = 0; i < services.length; i++)
            {
                lonListener.subscribe(services[i]);
                lonNameChangeListener.subscribe((BComponent) services[i].getParent());
            }
        } catch (Exception e) { /*ignore*/ }
    }

    /**
     * Return the service types this service is registered as.
     */
    public Type[] getServiceTypes()
    {
        return new Type[]{ TYPE };
    }

    public void doPoll(Context cx)
    {
        super.doPoll(cx);
        // Each poll rebuilds the card catalogs and rereads the OS, which also undoes any operating
        // system set by a simulation.
        init();
    }

    public int getSlotFlags() {
        return 0;
    }

    /**
     * A HardwareScanService is only valid on
     * QNX platforms or
     * on Windows platforms with models that start with "JNX".
     */
    public boolean isValidPlatform() {
        if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.windows)) {
            // Upper-casing makes the "JNX" prefix check case-insensitive, so a "jnxt" model also
            // passes.
            return Nre.getHostModel().toUpperCase().startsWith("JNX");
        }
        if (BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx)) {
            return true;
        }
        return false;
    }

///////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////

    /**
     * Scan hardware to auto discover options and their ports. This method starts the scan of the baseboard for expansion/option card types.
     *
     * @param isSimulation A simulation uses a string to generate ports whereas a non simulation
     *                     generates ports from data collected by a scan of the hardware.
     */
    public void scanHardware(boolean isSimulation) {
        // Clears the previous layout so that a rescan or simulation never leaves stale cards or
        // ports next to the new ones.
        removeAll();

        // The cases depend on the ordinal order of the operating system enum, 0 for windows and 1
        // for qnx. Reordering that enum would send a platform to the wrong scan.
        switch (operatingSystem.getOrdinal()) {
            case 0: // windows
                scanWindowsPlatform(isSimulation);
                break;
            case 1: // qnx
                scanQnxPlatform(isSimulation);
                break;
            default:
                log.warning(lex.getText(
                        "HardwareScanService.operatingSystemNotSupported",
                        new Object[]{BOperatingSystemEnum.getOS().getTag().toUpperCase(),
                                getName()}));
        }
    }

    /**
     * Scan the hardware and generate a layout of the baseboard, option cards and ports.
     */
    public void doScan() {
        init();
        scanHardware(false);
    }

    /**
     * Generate a layout of the baseboard, option cards and ports from a QNX option card array of hex codes that include
     * the baseboard product code.
     *
     * @param sim The hex array with product code of the baseboard and option boards.
     */
    public void doSimulateQnxCodes(BString sim) {
        doSimulation(sim, BOperatingSystemEnum.qnx);
    }

    /**
     * Generate a layout of the baseboard, option cards and ports for a product code.
     *
     * @param sim The product code of the baseboard.
     */
    public void doSimulateWindowsCode(BString sim) {
        doSimulation(sim, BOperatingSystemEnum.windows);
    }

    private final void doSimulation(BString sim, BOperatingSystemEnum os) {
        // The simulated operating system overrides the detected one until the next init, which
        // runs on doScan or doPoll.
        simulationString = sim.getString();
        operatingSystem = os;
        scanHardware(true);
    }

    /**
     * Iterate through the specified Port array in search of the port requiring processing. The
     * port identifier is used to process the Port.
     *
     * @param portName – String with the logical name of the port that requires processing. E.g. LON1,
     *                 NDIO, etc.
     * @return the first port that matches portName and is not unavailable; otherwise null.
     */
    protected BPort filterPortsByName(BPort[] ports, String portName) {
        // If no port name matches, or only unavailable ones do, null is returned.
        BPort port = null;
        for (int i = 0; i < ports.length; i++) {
            port = ports[i];
            if (port.getName().equalsIgnoreCase(portName)) {
                // A matching but unavailable port does not stop the loop, so a later available
                // duplicate with the same name is preferred.
                if (!port.getStatus().equals(BHwScanStatusEnum.unavailable)) {
                    return port;
                }
            }
        }
        return null;
    }

    /**
     * Return all ports on this platform. This is not a list of available ports.
     */
    public BPort[] getAllPorts() {
        return getPorts(
                BOrd.make(
                        getOrdInSession(), "bql:select parent.ordInSession, name from platHwScan:Port"));
    }

    /**
     * Return the port with the given name.
     *
     * @param name – The name of the port
     */
    public BPort getPort(String name) {
        return filterPortsByName(getAllPorts(), name);
    }

    /**
     * Return all ports matching the specified port-type.
     *
     * @param bpte – The PortType
     */
    public BPort[] getPorts(BPortTypeEnum bpte) {
        StringBuffer bql = new StringBuffer();
        // The port type is placed inside the quotes of the query string. A value holding a quote
        // would change the query.
        bql.append("bql:select parent.ordInSession, name from platHwScan:Port where portType like '");
        bql.append(bpte);
        bql.append('\'');
        return getPorts(BOrd.make(getOrdInSession(), bql.toString()));
    }

    private final BPort[] getPorts(BOrd ord) {
        // Leases the subtree for a short time so that the query sees loaded children.
        lease(5);
        BITable t = (BITable) ord.get(this);
        int s = t.size();
        if (s == 0) {
            return new BPort[0];
        }
        BPort[] ports = new BPort[s];
        int i = 0;
        ColumnList cols = t.getColumns();
        for (TableCursor c = (TableCursor) t.cursor(); c.next(); i++) {
            // Column 0 holds the ord of the port's parent and column 1 holds the slot name. The
            // port is fetched through its parent by that name.
            BComplex ports2 = (BComplex) BOrd.make(c.getString(cols.get(0))).get(this);
            BPort port = (BPort) ports2.get(c.getString(cols.get(1)));
            ports[i] = port;
        }
        return ports;
    }

    private final String readOptCardCodes(boolean isSimulation) throws Exception {
        BIFile file = null;
        BufferedReader buff = null;
        try {
            if (isSimulation) {
                // A simulation never reads the device file. The codes come straight from the
                // action argument.
                return simulationString;
            }
            file = (BIFile) BOrd.make("file:/dev/shmem/optcardcodes").get();
            buff = new BufferedReader(new InputStreamReader(file.getInputStream()));
            String codes = buff.readLine();
            return codes;
        } catch (Exception e) {
            // Fall back to the USB information when the codes file cannot be read
            try {
                UsbInfoQnx usbInfoQnx = new UsbInfoQnx();
                String optCardCodes = usbInfoQnx.toOptCardCodes();
                return optCardCodes;
            } catch (Exception e2) {
                // When both the file and the USB fallback fail, the first error is rethrown, so
                // the log shows the file failure.
                throw e;
            }
        } finally {
            if (buff != null) {
                try {
                    buff.close();
                } catch (Exception e3) {
                    //ignore
                }
            }
        }
    }

    private final void scanQnxPlatform(boolean isSimulation) {

        String line = "";
        try {
            line = readOptCardCodes(isSimulation);

            // The first token is the baseboard code and the rest are option card codes. With the
            // default simulation "01 FF FF FF FF FF FF FF FF", "01" is the baseboard code,
            // followed by eight option codes.
            StringTokenizer st = new StringTokenizer(line);

            /*
             *  After this next call, st contains
             *  only the option card codes
             */
            String start = st.nextToken();

            /*
             * If the baseboard is not recognized, then
             * add a basic platform for the code.
             */
            BBaseBoard b = BBaseBoard.lookup(start);
            if (b == null) {
                addBasicPlatform(start);
                return;
            }

            try {
                // Looks up a shared catalog instance, so a deep copy is installed, keeping
                // autoConfig from changing the catalog entry.
                b = (BBaseBoard) b.newCopy(true);
                setBaseBoardType(b);

                Array codes = new Array();

                while (st.hasMoreTokens()) {
                    codes.add(st.nextToken().trim());
                }

                log.trace(lex.getText("HardwareScanService.optCodeArray", new Object[]{codes}));
                b.autoConfig(codes, isSimulation);
            } catch (Exception ignore) {
                log.trace(ignore.getMessage());
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    private final void scanWindowsPlatform(boolean isSimulation) {

        String model = Nre.getHostModel();
        if (isSimulation) {
            model = simulationString;
        }

        BBaseBoard b = BBaseBoard.lookup(model);
        if (b == null) {
            addBasicPlatform(model);
            return;
        }

        /*
         * Use a copy of the looked up baseboard.
         */
        b = (BBaseBoard) b.newCopy(true);
        setBaseBoardType(b);
        b.autoConfig(null, isSimulation);
    }

    /**
     * Sets the productModel for the baseboard properties.
     * If not recognized, the base board will still function, but without any ports.
     * Set the productModel with possible reasons for scan failure.
     *
     * @param model the model or product code of the baseboard, e.g. JNXT.
     */
    private final void addBasicPlatform(String model) {
        // A recognized subtype left from an earlier scan is replaced with a plain baseboard, so no
        // stale ports remain.
        if (!getBaseBoardType().getType().equals(BBaseBoard.TYPE)) {
            setBaseBoardType(new BBaseBoard());
        }

        // A non-null jar means the model is known but its module is not installed, and the message
        // names the jar to add.
        String jar = (String) BBaseBoard.lookupModelJar(model);

        if (jar != null) {
            getBaseBoardType().setProductModel(lex.getText("HardwareScanService.jarRequired", new Object[]{jar}));
        } else {
            getBaseBoardType().setProductModel(lex.getText("HardwareScanService.baseboardNotRecognized", new Object[]{model, getName()}));
        }

        log.warning(getBaseBoardType().getProductModel());
    }

    /**
     * Loads the catalogs of option cards and PCI cards
     * and the current OS.
     */
    private final void init() {
        //Read in the list of catalog types for OptionCards and PciCards
        BOptionCard.buildCardCatalog();
        BPciCard.buildCardCatalog();

        // Store the operating system
        operatingSystem = BOperatingSystemEnum.getOS();
    }

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    public static final Type TYPE;

    private final static BIcon ICON = BIcon.std("glasses.png");

    // Cached class, read by the static initializer below.
    static Class cachedClass;

    static {
        Class cl = cachedClass;
        if (cl == null) {
            // Loads the array class name and takes its component type, yielding
            // BHardwareScanService itself. The same class serves both TYPE and the lexicon.
            cl = loadClass("[Lcom.tridium.platHwScan.BHardwareScanService;", false);
            cachedClass = cl;
        }
        TYPE = Sys.loadType(cl);

        cl = cachedClass;
        if (cl == null) {
            cl = loadClass("[Lcom.tridium.platHwScan.BHardwareScanService;", false);
            cachedClass = cl;
        }
        lex = Lexicon.make(cl);
    }

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////////////
// BComponent overrides
///////////////////////////////////////////////////////////////////

    public BIcon getIcon() {
        return ICON;
    }

    static Class loadClass(String className, boolean element) {
        try {
            Class cl = Class.forName(className);
            return element ? cl : cl.getComponentType();
        } catch (ClassNotFoundException e) {
            String s = e.getMessage();
            throw new NoClassDefFoundError(s);
        }
    }

    // Logger
    public final static Log log = Log.getLog("platHwScan");

    private final void initListeners() {
        lonListener = new Subscriber() {
            public final void event(BComponentEvent event) {
                String slotName = event.getSlotName();
                //detect LON net enable
                if (slotName.equals("lonCommConfig")) {
                    BComponent lon = event.getSourceComponent();
                    // Owner is claimed only when the network is enabled and not faulted. Any other
                    // port still owned by this network is released to "none", so a device rename
                    // moves ownership.
                    boolean enabled = ((BBoolean) lon.get("enabled")).getBoolean();
                    BStatus lonStatus = (BStatus) lon.get("status");
                    if (enabled && !lonStatus.isFault()) {
                        String lonOwner = lon.getName();
                        BStruct lonCommConfig = (BStruct) lon.get("lonCommConfig");
                        String lonName = ((BString) lonCommConfig.get("deviceName")).toString();

                        BPort[] ports = getAllPorts();
                        for (int i = 0; i < ports.length; i++) {
                            BPort port = ports[i];
                            if (port.getName().equals(lonName)) {
                                port.updateOwnerAndStatus(lonOwner);
                                // The port that matches the device name is skipped by the release
                                // check below, so it is not reset right after being claimed.
                                continue;
                            }
                            if (port.getOwner().equals(lonOwner)) {
                                port.updateOwnerAndStatus("none");
                            }
                        }
                    }
                } else if (slotName.equals("enabled")) {
                    BComponent lon = event.getSourceComponent();
                    BStruct lonCommConfig = (BStruct) lon.get("lonCommConfig");
                    String lonName = ((BString) lonCommConfig.get("deviceName")).toString();
                    BPort port = getPort(lonName);
                    if (port != null) {
                        boolean enabled = ((BBoolean) event.getValue()).getBoolean();
                        BStatus lonStatus = (BStatus) lon.get("status");
                        if (enabled && !lonStatus.isFault()) {
                            port.updateOwnerAndStatus(lon.getName());
                        } else {
                            port.updateOwnerAndStatus("none");
                        }
                    }
                }
            }
        };

        /*
         * Tracks renames of LonNetwork components so that the owner
         * of their port reflects the new name.
         */
        lonNameChangeListener = new Subscriber() {
            public final void event(BComponentEvent event) {
                // 3: property renamed
                if (event.getId() != 3) return;

                Slot s = event.getSlot();
                // Only renames of LonNetwork-typed slots matter here. Renames of other children of
                // the same parent are ignored.
                if (!s.asProperty().getType().getTypeSpec().equals(lonTypeSpec)) return;

                BComponent lon = (BComponent) event.getSourceComponent().get(event.getSlotName());
                boolean enabled = ((BBoolean) lon.get("enabled")).getBoolean();
                BStatus lonStatus = (BStatus) lon.get("status");
                if (enabled && !lonStatus.isFault()) {
                    // Leases the renamed network so that its lonCommConfig is loaded before it is
                    // read.
                    lon.lease(2);
                    BStruct lonCommConfig = (BStruct) lon.get("lonCommConfig");

                    BPort port = getPort(((BString) lonCommConfig.get("deviceName")).getString());
                    if (port != null) port.updateOwnerAndStatus(lon.getName());
                }
            }
        };


        /*
         * Subscribes to added COM ports and passes owner
         * changes of serial ports on to the matching port.
         */
        serialPortServiceListener = new Subscriber() {

            public final void event(BComponentEvent event) {
                // 1: property added, 0: property changed
                if (event.getId() == 1 && event.getSlotName().startsWith("COM")) {
                    subscribe((BComponent) event.getSourceComponent().get(event.getSlotName()));
                } else if (event.getId() == 0 && event.getSlotName().equals("owner")) {
                    BPort port = getPort(event.getSourceComponent().getName());
                    if (port != null) port.updateOwnerAndStatus(((BString) event.getValue()).getString());
                }
            } // event-method
        }; //anonymous inner class

        /*
         * This ServiceListener will add and remove the LonNetwork subscriptions
         */
        serviceListener = new ServiceListener() {
            public final void serviceEvent(BServiceEvent e) {
                if (!e.getServiceType().getTypeSpec().equals(lonTypeSpec)) {
                    return;
                }

                // Serializes add and remove handling so that subscribe and unsubscribe for a
                // service never interleave.
                synchronized (serviceListener) {
                    BComponent service = (BComponent) e.getService();

                    // 0: service added, 1: service removed
                    if (e.getId() == 0) {
                        lonListener.subscribe(service);
                        lonNameChangeListener.subscribe((BComponent) service.getParent());
                    } else if (e.getId() == 1) {
                        BStruct lonCommConfig = (BStruct) service.get("lonCommConfig");
                        String lonName = ((BString) lonCommConfig.get("deviceName")).toString();
                        // On removal the port is released before unsubscribing. The parent rename
                        // subscription stays in place.
                        BPort port = getPort(lonName);
                        if (port != null) port.updateOwnerAndStatus("none");
                        lonListener.unsubscribe(service);
                    }
                }
            }
        }; // serviceListener

    }

    public BHardwareScanService() {
        initListeners();
        setPlatformServiceDescription(lex.getText("HardwareScanService.description"));
    }

    //
// Members
//
    Subscriber lonListener;
    Subscriber lonNameChangeListener;
    private Subscriber serialPortServiceListener;
    ServiceListener serviceListener;
    private String simulationString;
    private BOperatingSystemEnum operatingSystem;
    public final static Lexicon lex;

    public final static BTypeSpec lonTypeSpec = BTypeSpec.make("lonworks:LonNetwork");
    public final static BTypeSpec serialPortSvcTypeSpec = BTypeSpec.make("platSerial:SerialPortPlatformService");
    public final static BTypeSpec tcpPlatformSvcTypeSpec = BTypeSpec.make("platform:TcpIpPlatformService");
}
