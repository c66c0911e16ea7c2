package com.tridium.platHwScan;

import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.optionCards.BOptionSlot;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.util.BHardwareRef;
import com.tridium.platform.BPlatformService;
import com.tridium.platform.BPlatformServiceContainer;
import com.tridium.sys.Nre;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 *BBaseBoard is the base class that represents all different types of baseboards. 
 */
public class BBaseBoard extends BComponent
{
	/**
	 * Base product's model name.
	 */
	public static final Property productModel = newProperty(1, "", null);

	public Type getType() {return TYPE;}
	public static final Type TYPE = Sys.loadType(BBaseBoard.class);

	protected static final int FLAGS = 3;

	protected Array configParms = null;

	protected boolean simulation = false;
	public boolean isSimulation()
	{
		return simulation;
	}
	/**
	 * Get the product model name:
	 * @return String  Product model name
	 */
	public String getProductModel() {return getString(productModel);}
	/**
	 * Set the product model name:
	 * @param model  Product model name
	 */
	public void setProductModel(String model) {setString(productModel, model, null);}

	/**
	 * Setup the board (ok normally to do nothing).
	 * @param configParms properties to configure with
	 * @param simulation  true if running in simulation.
	 */
	public void autoConfig (Array configParms, boolean simulation) {
		this.simulation = simulation;
		// Model name is looked up in the lexicon using the host model as key.
		setProductModel(BHardwareScanService.lex.getText(Nre.getHostModel()));
	}

	/**
	 * Return the code identifying which baseboard is modeled by a
	 * particular instance of this baseboard class.  Should be unique
	 * within the category of boards described by this system.
	 * @return String boardCode unique within "platform" category
	 */
	public String getBoardCode() {return null;}

	/**
	 * Return a Vector of the BHardwareRef objects identifying the
	 * annotations for all of the hardware on this board, in the
     * order that they occur on the board.
	 * @return Vector<BHardwareRef> annotation vector
	 */
	public Vector getHardwareRefs() {return new Vector();}

    /**
     * Returns the view to be paired with this board such that
     * this board can and include the view within the canvas.
     *
     * @param obj A proposed obj to be passed into the view.
     */
    public String getView(BObject obj)
    {
        return BHardwareScanService.lex.getText("pxView");
    }

    /**
     * If this board provides its own set of images for the canvas. Return
     * the path to the desired images directory remembering that if
     * this is a module type reference that you must include the module://
     * prefix.
     *
     * @return Returns an image path that is different from the default
     * or null if the default images are to be used.
     */
    public String getImagesDirectory()
    {
        return null;
    }

	///////////////////////////////////////////////////////////////////////////
	// lookup service
	///////////////////////////////////////////////////////
	
	private static Hashtable boardTypes = new Hashtable();
	private static Hashtable platJars = new Hashtable();
	private static String[] jarFiles = {
		"module://platHwScan/rc/platHwScanPlatformJars.xml",
		"file:!lib/platHwScanPlatformJars.xml"
	};

	/**
	 * Lookup static method.
	 * @param boardCode  Unique code for a board.
	 * @return BBaseBoard implementation class for boardCode.
	 */
	public static BBaseBoard lookup(String boardCode)
	{
		// The registry is queried lazily on first lookup; if no concrete type has a non-null board
		// code the table stays empty and every lookup queries again.
		if (boardTypes.isEmpty()) {
			queryRegistry();
		}
		// Board codes are stored upper-cased by queryRegistry, so the lookup is case-insensitive;
		// an unknown code returns null, and a null code throws.
		Object bb = boardTypes.get(boardCode.toUpperCase());
		if (bb == null) {
			return null;
		}
		return (BBaseBoard)bb;
	}

	/**
	 * Query the registry for all concrete board types
	 * and register them by board code.
	 */
	private static final void queryRegistry()
	{
		// Replaces the table rather than adding to it, so a repeated query never leaves entries
		// from an earlier pass.
		boardTypes = new Hashtable();
		TypeInfo[] infos = Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo());
		for (int i = 0; i < infos.length; i++) {
			// One instance of each concrete subclass is kept and shared by every lookup of its
			// code, so callers get the same object each time.
			BBaseBoard type = (BBaseBoard)infos[i].getInstance();
			try {
				String key = type.getBoardCode();
				// Types returning null, as this base class does, are left unregistered and cannot
				// be found by lookup.
				if (key != null) {
					boardTypes.put(key.toUpperCase(), type);
				}
			}
			catch (Exception e) {
				BHardwareScanService.log.error(BHardwareScanService.lex.getText("BaseBoard.registrationError", new Object[]{type}));
			}
		}
	}

	/**
	 * If the hashtable of available board platform models is empty,
	 *  then parse the platform jar files for Platform Models.
	 *  
	 * @param modelCode The model code of a controller.
	 * @return                   If the module for the specified modelCode
	 *                           is found, it returns the name of the module.
	 */
	public static Object lookupModelJar(String modelCode)
	{
		// Both files are read only while the table is empty; if neither file yields an entry,
		// every call parses them again.
		if (platJars.isEmpty()) {
			for (int i = 0; i < jarFiles.length; i++) {
				try {
					Hashtable ht = parsePlatformJarsFile(jarFiles[i]);
					if (ht == null) {
						continue;
					}
					Enumeration keys = ht.keys();
					while (keys.hasMoreElements()) {
						String key = ((String)keys.nextElement()).toUpperCase();
						// Later files in jarFiles win: a code from the lib file overrides the same
						// code from the module file, with a warning.
						if (platJars.get(key) != null) { // duplicate key found
							BHardwareScanService.log.warning(BHardwareScanService.lex.getText("BaseBoard.duplicatePlatformCode", new Object[]{key, jarFiles[i]}));
						}
						platJars.put(key, ht.get(key));
					}
				}
				catch (Exception e) { // on error
					BHardwareScanService.log.error(BHardwareScanService.lex.getText("parsingError", new Object[]{e.getClass().getName(), jarFiles[i]}));
					e.printStackTrace();
				}
			}
		}

		// Keys were upper-cased on insert, so modelCode matches case-insensitively; a null
		// modelCode throws.
		return platJars.get(modelCode.toUpperCase());
	}

	/**
	 * Parse and return the Hashtable of supported Platform Board models.
	 * @param filename  Filename of platform model associations file.
	 * @return Hashtable  A Hashtable of the Platform Model to Jar Association.
	 * @exception Exception  Errors relating to the file or parsing.
	 */
	private final static Hashtable parsePlatformJarsFile(String filename) throws Exception {
		BHardwareScanService.log.trace(BHardwareScanService.lex.getText("parsingNotification", new Object[]{filename}));
		XElem xPattern = null;
		try {
			BOrd ord = BOrd.make(filename);
			BIFile file = (BIFile) ord.get();
			xPattern = XParser.make(file.getInputStream()).parse();
		} catch (Exception e) {
			// A missing file is an expected case and only traced, so the caller skips it; any
			// other error except EOF is rethrown to lookupModelJar, which logs it.
			if (e instanceof UnresolvedException) { // ok if file doesn't exist
				BHardwareScanService.log.trace(BHardwareScanService.lex.getText("fileDoesNotExist", new Object[]{filename}));
				return null;
			} else if (e instanceof EOFException) {
				BHardwareScanService.log.error(BHardwareScanService.lex.getText("unexpectedEof", new Object[]{filename}));
				return null;
			} else {
				throw e;
			}
		}
		String name = xPattern.name();
		String knownName = "hwScanPlatformJars";
		// The root element must be named hwScanPlatformJars, ignoring case, or the whole file is
		// rejected.
		if (!name.equalsIgnoreCase(knownName)) {
			BHardwareScanService.log.error(BHardwareScanService.lex.getText("fileFormatError", new Object[]{filename,name,knownName}));
			return null;
		}
		Hashtable ht = new Hashtable();
		XElem[] xEls = xPattern.elems();
		for (int n = 0; n < xEls.length; n++) {
			XElem xEl = xEls[n];
			name = xEl.name();
			knownName = "platform";
			// Child elements other than platform are ignored silently.
			if (!name.equalsIgnoreCase(knownName)) {
				continue;
			}
			try {
				String key = xEl.get("code");
				String value = xEl.get("module");
				// A platform element without a code attribute fails here, is logged and skipped;
				// the rest of the file is still read.
				ht.put(key.toUpperCase(), value);
			} catch (Exception e) {
				BHardwareScanService.log.error(BHardwareScanService.lex.getText("parsingError", new Object[]{xEl.toString()}));
			}
		}
		return ht;
	}

	///////////////////////////////////////////////////////
	// constraint methods (abstract base methods)
	///////////////////////////////////////////////////////
	
	/**
	 * Make a port name based on pre-configuration and dependant slot location. 
	 * @param slotLoc If the particular port were a part of a cards option slot, 
	 * then it would have this slotLoc. This input is either the slot location
	 * or the counting number of all other like type ports which exist or will
	 * exist of the baseboard and cards.
	 * @param portType A string representing the port type ie."LAN", "LON",..."
	 * @return The port name.
	 */
	protected String makePortName(int slotLoc, String portType)
	{
		String name;
		int loc = slotLoc;
		// COM, LON and LAN ports ignore slotLoc and take the next number from a per-board counter,
		// so the counters must be reset before a scan or names keep climbing; other types use
		// slotLoc as is. With nextSerialPort at 1, "COM" gives "COM1" and leaves the counter at 2.
		if (portType.startsWith("COM")) {
			loc = this.nextSerialPort;
			this.nextSerialPort++;
		}
		else if (portType.startsWith("LON")) {
			loc = this.nextLonPort;
			this.nextLonPort++;
		}
		else if (portType.startsWith("LAN")) {
			loc = this.nextLanPort;
			this.nextLanPort++;
		}
		name = portType.concat(String.valueOf(loc));
		return name;
	}
	protected int nextLanPort;
	protected int nextLonPort;
	protected int nextSerialPort;

	/**
	 * Build the hardware ref description based on the port type
	 * @param  port The port type
	 * @return the description String
	 */
	protected String buildPortRefDescription(BPort port)
	{
		StringBuffer description = new StringBuffer(port.getName());
		if (port.getHasConnector() == false) { // no port connector
			description.append(" ").append(BHardwareScanService.lex.getText("HardwareRef.noConnector"));
		}
		return description.toString();
	}
	/**
	 * @return the localized String for "Base Unit"
	 */
	protected String getBaseUnitText()
	{
		return BHardwareScanService.lex.getText("HardwareRef.baseUnit");
	}

	/**
	 * Tells whether COM1 is owned by the serial shell debug jumper.
	 */
	public boolean isSerialShellJumperPresent() {
		try {
			// wait for platform serial port enums to be loaded from config
			BPlatformService[] sps = null;
			BComplex p = getParent();
			// Walks up until a platform service container is found; if none is an ancestor, p
			// becomes null and the exception is caught, giving false.
			while (!(p instanceof BPlatformServiceContainer)) {
				 p = p.getParent();
			}
			BPlatformServiceContainer serialSvcCont = (BPlatformServiceContainer)p;
			// Leasing the container and then the serial service to depth 2 makes sure the COM1
			// child and its owner property are loaded before they are read.
			serialSvcCont.lease();
			sps = (BPlatformService[])serialSvcCont.getChildren(BHardwareScanService.serialPortSvcTypeSpec.getResolvedType().getTypeClass());
			// Only the first serial port service is consulted; if there are none, the index throws
			// and the method returns false.
			sps[0].checkPropertiesLoaded();
			
			// wait for COM1 serial port enum to be loaded from config for COM1 enable property
			sps[0].lease(2);
			BComponent com1 = (BComponent)sps[0].get("COM1");
			BString owner = (BString)com1.get("owner");
			String ownerString = owner.getString().trim();

			// COM1 counts as held by the jumper only when its owner, trimmed and ignoring case, is
			// "dbgjmpr".
			return (ownerString.equalsIgnoreCase("dbgjmpr"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
		

	///////////////////////////////////////////////////////////////////////////
	// common ref creation methods
	///////////////////////////////////////////////////////

	/**
	 * Make the baseboard hardware ref for the jumper port.
	 * @param portNum port number of the jumper port
	 * @return BHardwareRef for the jumper port.
	 */
	protected BHardwareRef makeJumperRef(int portNum)
	{
		// display in UI with status and annotation
		BHardwareRef ref = new BHardwareRef (
			portNum,
			this.getBaseUnitText(),
			BHardwareScanService.lex.getText("HardwareRef.serialShellJumper"),
			BPortTypeEnum.noPort,
			isSerialShellJumperPresent() ? BHwScanStatusEnum.serialShell : BHwScanStatusEnum.normalOperation);
		return ref;
	}

	/**
	 * Make the baseboard hardware ref for the serial port.
	 * @param portNum port number of the serial port
	 * @param serialPort serial port BComponent
	 * @return BHardwareRef for the serial port.
	 */
	protected BHardwareRef makeBaseboardCommRef(int portNum, BPort serialPort)
	{
		// display in UI with status and annotation
		BHardwareRef ref = new BHardwareRef(
			portNum,
			this.getBaseUnitText(),
			this.buildPortRefDescription(serialPort),
			serialPort.getPortType(),
			serialPort.getStatus());
		return ref;
	}


	/**
	 * Make a hardware ref for a port found in an option card in an option slot.
	 * @param unit
	 * @param portNum
	 * @param port the port
	 */
	protected BHardwareRef makePortRef(int unit, int portNum, BPort port)
	{
		return makePortRef(String.valueOf(unit), portNum, port);
	}

	/**
	 * Make a hardware ref for a port found in an option card in an option slot.
	 * @param unit if the port was located on an expansion card, unit would be
	 *  "n". String describing the base or expansion unit on which the port
	 *  is located. "0" for the base unit, text for expansion units.
	 * @param portNum if the port was located on an option slot,
	 *  portNum would be associated with the number located on the silk-screen.
	 * @param port the port BComponent
	 */
	protected BHardwareRef makePortRef(String unit, int portNum, BPort port)
	{
		BHardwareRef ref;
		{
			String baseUnitText = this.getBaseUnitText();
			// if port in option slot, description of the slot gives location
			BComplex parent = port.getParent();
			// The nearest option slot ancestor replaces "Base Unit" as the location; ports not
			// inside a slot keep the base unit text.
			for (; parent != null; parent = parent.getParent()) {
				if (parent instanceof BOptionSlot) {
					baseUnitText = parent.getDisplayName(null);
					break;
				}
			}
			// display in UI with status and annotation
			ref = new BHardwareRef (
				// unit + '-' + slot number
				new StringBuffer().append(unit).append ('-').append(portNum).toString(),
				baseUnitText,
				this.buildPortRefDescription(port),
				port.getPortType(),
				port.getStatus());
		}
		return ref;
	}


	/**
	 * Make a hardware ref for an option slot that
	 * a card can be put into.
	 * @param location result in display: "Slot -location-" 
	 * @param slot
	 * @return BHardwareRef
	 */
	protected BHardwareRef makeSlotRef(int location, BOptionSlot slot)
	{
		BHardwareRef ref = new BHardwareRef();
	  	ref.setReference(String.valueOf(location));
		ref.setLocation(slot.getDisplayName(null));
	  	// An empty slot shows the localized text for the empty status tag; otherwise the contents
	  	// are assumed to be a BOptionCard, and other contents throw a ClassCastException.
	  	if (slot.isEmpty()) {
			ref.setDescription(BHardwareScanService.lex.getText(BHwScanStatusEnum.empty.getTag()));
	  	} else {
			BOptionCard card = (BOptionCard)slot.getContents();
		  	ref.setDescription(card.getDescription());
	  	}
		return ref;
	}}
