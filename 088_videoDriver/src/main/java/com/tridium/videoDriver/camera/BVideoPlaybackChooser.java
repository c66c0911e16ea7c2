package com.tridium.videoDriver.camera;

import java.util.Hashtable;
import java.util.ListIterator;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;

/**
 * The BVideoPlaybackChooser "chooses" a video camera source for playback.
 *
 */


public class BVideoPlaybackChooser
  extends BComponent
{


////////////////////////////////////////////////////////////////////////////////////////////////////////////////
////  CONSTANT PROPERTY MOSTRECENTCAMERAVIEWED
////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>mostRecentCameraViewed</code> property.
   *
   */

  public static final Property mostRecentCameraViewed =
      newProperty(0, BOrd.NULL, null);

  /**
   * Get the <code>mostRecentCameraViewed</code> property.
   *
   */

  public BOrd getMostRecentCameraViewed()
  {
    return (BOrd)get(mostRecentCameraViewed);
  }

  /**
   * Set the <code>mostRecentCameraViewed</code> property.
   *
   */

  public void setMostRecentCameraViewed(BOrd cam)
  {
    set(mostRecentCameraViewed, cam, null);
  }


////////////////////////////////////////////////////////////////////////////////////////////////////////////////
////  CONSTANT PROPERTY EXCLUDECAMERAS
////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>excludeCameras</code> property.
   *
   */

  public static final Property excludeCameras =
      newProperty(0, BOrdList.NULL, BFacets.make("multiLine", BBoolean.TRUE));

  /**
   * Get the <code>excludeCameras</code> property.
   *
   */

  public BOrdList getExcludeCameras()
  {
    return (BOrdList)get(excludeCameras);
  }

  /**
   * Set the <code>excludeCameras</code> property.
   *
   */

  public void setExcludeCameras(BOrdList partialIgnoreList)
  {
    set(excludeCameras, partialIgnoreList, null);
  }


////////////////////////////////////////////////////////////////////////////////////////////////////////////////
////  getAll
////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>getAllCameras</code> action.
   * Returns the slot ORDs of the video cameras in the station,
   * leaving out the excluded ones.
   *
   */
  public static final Action getAllCameras = newAction(2048, (BFacets)null);

  /**
   * @return a list of the <code>BIVideoCamera</code> cameras in this station
   */

  public BOrdList getAllCameras()
  {
    return (BOrdList)invoke(getAllCameras, null, null);
  }

  public Type getType()
  {
    return TYPE;
  }

  protected BOrdList cachedCameras;
  protected long cachedCamerasTime;
  protected Object gettingCachedCameres;

  /**
   * Get a list of the <code>BIVideoCamera</code>s in this station.
   * We cache the list to avoid walking the station on every call.
   * The cached list will last for 30 seconds before refreshing.
   *
   * @return a list of the <code>BIVideoCamera</code> cameras in this station
   */

  public BOrdList getAllCamerasUsingCache()
  {
    // The lock object is created in initFields, which the constructor runs, so it is never null
    // here; the check and the refresh run as one step, so concurrent callers never walk the
    // station twice at once.
    synchronized (gettingCachedCameres)
    {
      // Clock.ticks() is in milliseconds. For example, a list fetched at tick 100000 is reused
      // until the tick count passes 130000. A null list always forces a fetch.
      if (cachedCameras == null || Clock.ticks() - cachedCamerasTime > 30000)
      {
        // This goes through the action, so the walk runs as doGetAllCameras with the current
        // excludeCameras list.
        cachedCameras = getAllCameras();
        cachedCamerasTime = Clock.ticks();
      }
      return cachedCameras;
    }
  }

  /**
   * The RPC entry point ignores its argument and context and serves the cached list.
   */
  public BOrdList getAllCamerasUsingCacheRPC(Object argument, Context cx)
  {
    return getAllCamerasUsingCache();
  }

//////////////////////////////////////////////////////////////////
// List all Video Cameras - returns ORDS to them.
//////////////////////////////////////////////////////////////////

  /**
   * Collect all <code>BIVideoCamera</code>s in the station.
   *
   * @return a list of the <code>BIVideoCamera</code>s in this station
   */

  public BOrdList doGetAllCameras()
  {

    // The walk is depth-first from the station, so a node's own cameras come before cameras
    // further down its subtree.
    Array<BIVideoCamera> accumulator = new Array<BIVideoCamera>(BIVideoCamera.class);
    getVideoCameras(null, accumulator);

    ListIterator li = accumulator.iterator();

    // Create an array of camera ORDs.
    Array<BOrd> camOrds = new Array<BOrd>(BOrd.class);

    // Cameras to leave out of the list
    BOrdList excludeMe =  getExcludeCameras();

    // Resolve the excluded ORDs to their components
    Hashtable<BObject, BObject> excludes = new Hashtable<BObject, BObject>();
    // Excluded ORDs are resolved against this component. An empty list excludes nothing, and a
    // duplicate entry just maps the same key again.
    for (int i=0; i < excludeMe.size(); i++)
    {
      BOrd cord = excludeMe.get(i);
      try
      {
        // Resolving to the component lets the containsKey check below match a camera by object
        // rather than by ORD text.
        BObject comp = cord.get(this);
        excludes.put(comp, comp);
      }
      catch (Exception e)
      {
        // Unresolvable ORDs are ignored
      }
    }

    while (li.hasNext())
    {
      BIVideoCamera camera = (BIVideoCamera)li.next();

      // Cameras that are not BComponents are never added, since they have no parent slot to check
      // or slot path to return.
      if (!excludes.containsKey(camera)) {
        if (camera instanceof BComponent) {

          BComponent parent = (BComponent)((BComponent)camera).getParent();
          parent.lease();

          // The flags come from the camera's slot on its parent, not from the camera itself.
          int p = parent.getFlags(parent.getSlot(((BComponent)camera).getName()));

          // leave out cameras whose slot in the parent has flag 4 set
         if ((p & 4) == 0)
         {
           // The result holds slot-path ORDs, in walk order.
           camOrds.add(((BComponent)camera).getSlotPathOrd());
         }
        }

      }
    }

    // The array is trimmed to its used length before building the list. If no camera qualifies,
    // the result is an empty list.
    return BOrdList.make(camOrds.trim());
  }



//////////////////////////////////////////////////////////////////
// Walk the Tree for Video Cams.
//////////////////////////////////////////////////////////////////

  protected void getVideoCameras(BComponent component, Array accumulator)
  {
    // If the component is null, assume it is the station
    if (component == null)
    {
      // A null start means the walk covers the whole station.
      component = Sys.getStation();
    }

    // If the component is a service container, skip it
    // this if-statement skips all service components!
    if (component instanceof BServiceContainer)
    {
      // Everything under a service container is pruned, including any cameras inside it.
      return;
    }

    // Add all cameras on this node to the accumulator
    BIVideoCamera[] cams = (BIVideoCamera[])component.getChildren(BIVideoCamera.class);


    if (cams != null)
    {
      if (cams.length > 0)
      {
        // A camera that is also a BComponent is added here and recursed into below, so cameras
        // nested inside cameras are found too.
        accumulator.addAll(cams);
      }
    }


    // Go through the children, looking for nodes
    BComponent[] comps = (BComponent[])component.getChildren(BComponent.class);

    if (comps != null)
    {
      if (comps.length > 0)
      {
        for(int i = 0; i < comps.length; i++)
        {
          // The recursion has no depth limit; it follows the component tree as deep as it goes.
          getVideoCameras(comps[i], accumulator);
        }
      }
    }



  }

  /**
   * RPC entry point that sets <code>mostRecentCameraViewed</code>.
   *
   */

  public void setMostRecentViewedRpc(Object argument, Context context)
  {
    // The argument must be a BOrd, or the cast throws ClassCastException.
    setMostRecentCameraViewed((BOrd)argument);
  }

  /**
   * To get the type of this BVideoPlaybackChooser
   *
   */
  public static final Type TYPE;

  // Cached class used to load the type

  static Class chooserClass;


  // Create a type instance, and build a local ICON instance

  static
  {
    Class C;
    if (chooserClass != null)
    {
      C = chooserClass;
    }
    else
    {
      // Class.forName on the array descriptor "[L...;" loads the array class. Passing false makes
      // classForName return its component type, which is this class itself.
      C = classForName("[Lcom.tridium.videoDriver.camera.BVideoPlaybackChooser;", false);
      chooserClass = C;
    }
    // TYPE is set once, at class initialization, so getType() can always return it.
    TYPE = Sys.loadType(C);
  }


  private static final BIcon icon = BIcon.make("module://videoDriver/icons/playback.png");

  /**
   * Return the icon used for this class
   *
   */

  public BIcon getIcon()
  {
    return icon;
  }

  static Class classForName(String argv, boolean bool)
  {
    try
    {
      // The class is loaded through Class.forName(String), using the caller's class loader.
      Class clas = Class.forName(argv);
      if (!bool)
      {
        // This is only reached when bool is false; it turns an array class into its element class.
        // For a non-array class it would return null.
        clas = clas.getComponentType();
      }
      return clas;
    }
    catch (ClassNotFoundException ex)
    {
      // A missing class is rethrown as an Error, so it fails static initialization instead of
      // being caught as a checked exception.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private final void initFields()
  {
////////////////////////////////////////////////
//// Non-Default Initialization of Fields and transients.
////////////////////////////////////////////////
    this.gettingCachedCameres = new Object();
    // A null list makes the first cache call fetch straight away, whatever the tick count.
    this.cachedCameras = null;
    this.cachedCamerasTime = 0L;
  }

  public BVideoPlaybackChooser()
  {
    initFields();
  }


}
