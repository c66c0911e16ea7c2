package com.tridium.videoDriver.ui.camera;

import com.tridium.ui.UiEnv;
import com.tridium.util.EscUtil;
import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.BVideoPlaybackChooser;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.ui.multistream.BVideoMultistreamViewer;
import com.tridium.videoDriver.ui.playback.BVideoPlayback;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.workbench.BWbEditor;

/**
 * A field editor that picks one camera from a drop down and saves it as a slot path string.
 */
public class BVideoCameraPickerFE extends BWbEditor {

/*+ ----------- BEGIN BAJA AUTO GENERATED CODE ----------- +*/

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code listActionPerformed} action.
   * @see #listActionPerformed()
   */
  public static final Action listActionPerformed = newAction(0,null);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Invoke the {@code listActionPerformed} action.
   * @see #listActionPerformed
   */
  public void listActionPerformed() { invoke(listActionPerformed,null,null); }

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

/*+ ----------- BEGIN BAJA AUTO GENERATED CODE ----------- +*/

  ////////////////////////////////////////////////////////////////
  // Topics
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code cameraChosen} topic.
   * @see #fireCameraChosen
   */
  public static final Topic cameraChosen = newTopic(0,null);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Fire an event for the {@code cameraChosen} topic.
   * @see #cameraChosen
   */
  public void fireCameraChosen(BOrd event) { fire(cameraChosen, event, null); }

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

/*+ ----------- BEGIN BAJA AUTO GENERATED CODE ----------- +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** @return Type. */
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(BVideoCameraPickerFE.class);

  /**
   * Shown in the label until a camera is chosen.
   */
  public static final BImage QUESTION_MARK_IMAGE = BImage.make(BIcon.std("questionMark.png"));

  protected BWidget parentWidget;
  protected BVideoPlaybackChooser videoPlaybackChooser;

  protected BDropDown      dropDown;
  protected BList          dropDownList;
  protected BLabel         dropDownDisplay;

  // caches the Item objects that contain the info to render each list-item
  protected Item[] items;

  // the slot path most recently loaded, kept when no item is selected
  private String loadedSlotPath = "";

  /**
   * Tracks the background threads that fill in camera list items, so stopped() can end them.
   */
  ListPopulatorThreadGroup listPopulatorThreads;

  /**
   * Constructor
   */
  public BVideoCameraPickerFE()
  {
    // Must run before any Item is built, since camera Items register their threads with this
    // group.
    initThreads();

    dropDownList = new BList();
    dropDownList.setMultipleSelection( false );

    dropDownDisplay = new BLabel("", BHalign.center);
    dropDownDisplay.setValign( BValign.center );

    dropDown = new BDropDown(new BBorderPane(dropDownDisplay, BBorder.none, BInsets.make(0, 4, 0, 4)), dropDownList);

    setContent( dropDown );

    // Links the drop down's events to this editor's modified and action slots, and the list's
    // action to listActionPerformed.
    this.linkTo( "la", dropDown, BDropDown.valueModified, setModified );
    this.linkTo( "lb", dropDown, BDropDown.actionPerformed, actionPerformed );
    this.linkTo( "lc", dropDownList, BList.actionPerformed, listActionPerformed );
    // Cancelling the list closes the drop down.
    dropDown.linkTo( "ld_r2d2_c3p0", dropDownList, BList.cancelled, BDropDown.closeDropDown );
  }

  private final void initThreads()
  {
    listPopulatorThreads = new ListPopulatorThreadGroup();
  }

  public BVideoCameraPickerFE(BWidget parentWidget, BVideoPlaybackChooser videoPlaybackChooser)
  {
    this();
    this.parentWidget = parentWidget;
    this.videoPlaybackChooser = videoPlaybackChooser;
  }

  protected void doSetReadonly(boolean state)
  {
    // Readonly disables opening the drop down.
    dropDown.setDropDownEnabled(state == false);
  }

  // Load the value into the drop down list.
  // todo - examine BValue return type to see if it's valid if not Get the default.
  protected void doLoadValue(BObject value, Context cx)
  {
    // The stored value is taken as a slot path string.
    String slotPath = value.toString();
    loadSlotPath( slotPath );
  }

  public void defaultLoad()
  {
    dropDownDisplay.setText("Choose a Camera");
    dropDownDisplay.setImage( QUESTION_MARK_IMAGE );
  }

  public void loadSlotPath( String slotPath )
  {
    loadedSlotPath = slotPath;
    // The label is reset before loading, so it stays on the prompt when no item matches.
    dropDownDisplay.setText(VideoDriverLexicon.LEX.getText("VideoPlaybackChooserView.ChooseCameraBox.ChooseCamera"));
    dropDownDisplay.setImage(QUESTION_MARK_IMAGE);

    dropDownList.removeAllItems();
    // Cleared first so a failure below leaves no stale items.
    items = null;

    try
    {
      BComponent[] components = list();

      try
      {
          // If filtering throws, the unfiltered component list is used.
          Array ar = new Array(components);
          
          // leave out components whose slot is hidden in their parent
          components = (BComponent[])ar.filter(new IFilter()
          {
              public final boolean accept(Object obj)
              {
                  BComponent toChk = (BComponent)obj;
                  BComplex parent = toChk.getParent();
                  
                  // A component with no parent is kept.
                  return !( parent != null && 
                            Flags.isHidden(parent, toChk.getPropertyInParent()));
              }
          }).trim();
      }
      catch (Exception e)
      {
          e.printStackTrace();
      }
      
      items = new Item[ components.length ];
      Item temp = null;

      for( int i = 0; i < items.length; i++ )
      {
        // Slots are loaded before an Item reads the slot path and display name.
        components[i].loadSlots();
        items[i] = new Item( components[i] );

        // Marks the item whose slot path equals the loaded value; if several match, the last one
        // wins.
        if( items[i].slotPath.equals( slotPath ) )
          temp = items[i];

        dropDownList.addItem( items[i].icon, items[i] );
      }

      // set up the appearance of the selected item
      if( temp != null )
      {
        dropDownList.setSelectedItem( temp );
        // Updates the label to show the matched camera.
        listActionPerformed();
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  // Save the persistent value out of the drop down list.
  protected BObject doSaveValue(BObject oldValue, Context cx)
  {
    // Saved as a plain string holding the slot path.
    return BString.make(saveSlotPath());
  }
  
  public void stopped()
  {
      try
      {         
          // Threads still alive after the wait stay in the group.
          listPopulatorThreads.stopAll();
      } 
      catch (InterruptedException e)
      {
          e.printStackTrace();
      }
  }

  public String saveSlotPath()
  {
    // With nothing selected, the slot path last loaded is saved.
    String s = loadedSlotPath;
    Item item = (Item) dropDownList.getSelectedItem();

    if (item != null)
      s = item.slotPath;

    return s;
  }

  public void doListActionPerformed()
  {
    syncLabelFromList();

    // Picking an item closes the drop down if it is open.
    if (isDropDownOpen()) UiEnv.get().closePopup(null);
  }

  protected void syncLabelFromList()
  {
    Object o = dropDownList.getSelectedItem();

    if (o != null && o instanceof Item)
    {
      Item item = (Item)o;
      dropDownDisplay.setText( item.displayName );
      dropDownDisplay.setImage( item.icon );
    }
  }

  /**
   * Get all {@link BIVideoCamera} instances known to the video playback chooser to use in the camera picker list.
   * @return the list of cameras
   */
  protected BComponent[] getVideoCameras()
  {
    BOrdList ords = null;
    // Users without admin write get the camera list through a remote call to the chooser; admins
    // read the cache directly.
    if(!videoPlaybackChooser.getPermissions(getCurrentContext()).hasAdminWrite())
    {
      ords = (BOrdList)videoPlaybackChooser.getComponentSpace().fw(109, videoPlaybackChooser, "reflect:getAllCamerasUsingCacheRPC", null, null);
    }
    else
    {
      ords = videoPlaybackChooser.getAllCamerasUsingCache();
    }
    BOrd[] cameraOrds = ords.toArray();
    BComponent[] cameras = new BComponent[cameraOrds.length];
    for (int i = 0; i < cameraOrds.length; i++)
    {
      // Each ord is resolved against the chooser; a result that is not a component fails the cast.
      cameras[i] = (BComponent)cameraOrds[i].get( videoPlaybackChooser );
    }
    return cameras;
  }

  // Returns a list of the possible components that can appear in the drop down list.
  // todo - List Widget should drill down so that a folder doesn't appear blank, but maybe this is just a special
  // case where you would have to more or less programmatically add them.
  public BComponent[] list()
  {
    return getVideoCameras();
  }

  // --------------------------------------------------------------------------------------------
  // Methods and constants used to deal with access to child widgets from subclasses.

  // convenience method
  public boolean isDropDownOpen()
  {
    // Checks whether this editor's list is the open popup.
    return UiEnv.get().isPopupOpen( dropDownList );
  }

  public void doCloseDropDown()
  {
    UiEnv.get().closePopup( null );
    repaint();
  }

  public BDropDown getDropDown()
  {
    return dropDown;
  }

  public BList getDropDownList()
  {
    return dropDownList;
  }

  public BLabel getDropDownDisplay()
  {
    return dropDownDisplay;
  }
  
////////////////////////////////////////////////////////////////
// ListPopulatorThreadGroup class
////////////////////////////////////////////////////////////////
  
  /**
   * Keeps track of the threads that populate a <code>BList</code>'s
   * list items.
   *
   */
  public class ListPopulatorThreadGroup
  {
      LinkedList threads;
      
      public synchronized void add(RetrieveListItemThread thread)
      {
          threads.add(thread);
      }
      
      /**
       * Waits up to 100 ms per live thread; threads that are already dead are never removed.
       */
      public synchronized void stopAll()
          throws InterruptedException
      {
          LinkedList stoppedThreads = new LinkedList();
          RetrieveListItemThread tempThread;
          
          for (Iterator i = threads.iterator(); i.hasNext(); )
          {
              tempThread = (RetrieveListItemThread) i.next();
              
              // Null or finished threads are skipped.
              if (tempThread != null && tempThread.isAlive())
              {
                  tempThread.pleaseStop();
                  tempThread.join(100);
                  
                  if (!tempThread.isAlive())
                  {
                      stoppedThreads.add(tempThread);
                  }
              }
          }
          
          threads.removeAll(stoppedThreads);
      }
      
      public ListPopulatorThreadGroup()
      {
          threads = new LinkedList();
      }
  }
  
////////////////////////////////////////////////////////////////
// RetrieveListItemThread class
////////////////////////////////////////////////////////////////
  
  /**
   * Spawned by an Item to set the text and image of a camera list item
   * while the rest of the list is already visible.
   *
   */
  public class RetrieveListItemThread extends Thread
  {
	  /**
	   * Resolved against the chooser on each retry.
	   */
	  BOrd cameraOrd;
	  boolean running;
	  Item cameraPickerListItem;
	  
	  public void pleaseStop()
	  {
	      running = false;
	  }
	  
	  public void run()
	  {
          BObject cameraObject = null;
          
          try
          {
              // The loop ends when the editor stops, when pleaseStop is called, or after one
              // successful update.
              while (BVideoCameraPickerFE.this.isRunning()
                      && running)
              {
				  /* On a RuntimeException the update is retried after a short delay. */
                  try
                  {
                      cameraObject = cameraOrd.get(videoPlaybackChooser);

                      // Display camera in drag and drop aware format.
                      String simpleCameraName = BVideoMultistreamViewer
                          .getCameraDragAndDropDescription(cameraObject);
                      
                      // Descriptions longer than 43 characters are cut to 40 plus an ellipsis, so
                      // a 50 character description becomes 43 characters.
                      String cameraDescription = "";
                      String dvrDescription = null;
                      BIVideoDvr dvr = ((BIVideoCamera)cameraObject).getDvr();
      
                      // the camera may have no dvr, or the dvr no description
                      if( dvr != null )
                        dvrDescription = dvr.getDvrDescription();

                      if (dvrDescription != null)
                      {
                          if (dvrDescription.length() > 43)
                          {
                              dvrDescription = new StringBuffer().append(dvrDescription.substring(0, 40)).append("...").toString();
                          }
                          cameraDescription = new StringBuffer().append(dvrDescription).append(" - ").append(simpleCameraName).toString();
                      }
                      else
                      {
                          cameraDescription = simpleCameraName;
                      }
            
                      cameraPickerListItem.description = cameraDescription;
                      cameraPickerListItem.displayName = simpleCameraName;
                      cameraPickerListItem.icon = BVideoMultistreamViewer
                          .getCameraDragAndDropImage(cameraObject);
  
                      // Set the text of the list item that
                      // is going to be updated.
                      int selectionIndex =
                          dropDownList.indexOfItem(cameraPickerListItem);
                      boolean wasSelected =
                          dropDownList.getSelectedItem() == cameraPickerListItem;
                      // The item is removed and put back at the same index so the list draws its
                      // new text and icon.
                      dropDownList.removeItem(cameraPickerListItem);
                      dropDownList.insertItem(selectionIndex,
                          cameraPickerListItem.icon,
                          cameraPickerListItem);
                      if (wasSelected)
                          dropDownList.setSelectedItem(cameraPickerListItem);
      
                      // Sync label from the list.
                      syncLabelFromList();
	                            	          
                      if (BVideoCameraPickerFE.this.isRunning()
                              && running)
                      {
                          // One successful update ends the thread.
                          running = false;
                      }
                  }
                  catch (RuntimeException e)
                  {
                      if (BVideoPlayback.log.isTraceOn())
                      {
                          BVideoPlayback.log.trace(new StringBuffer("Exception setting text of a list item.")
                          	.append("\n>> Ord = ").append(cameraOrd).append("\n>> Exception = ").append(e).toString(), e);
                      }
                      
                      // Waits one second before trying again; an interrupt here ends the thread.
                      Thread.sleep(1000);
                  }
              }
          }
          catch (java.lang.InterruptedException e)
          {
              if (BVideoPlayback.log.isTraceOn())
              {
                  BVideoPlayback.log.trace(
                      new StringBuffer("List populator thread interrupted and stopped. Ord = ")
                          .append(cameraOrd).toString(), e);              	
              }
          }
          finally
          {
              if (BVideoPlayback.log.isTraceOn())
              {
                  BVideoPlayback.log.trace("List populator thread stopped. Ord = " + cameraOrd);              	
              }
          }
      }
      
      public RetrieveListItemThread(BOrd cameraOrd, Item cameraPickerListItem)
      {
          // Every instance gets the same thread name.
          super("MultistreamViewer.RetrieveListItem");
          
          this.cameraOrd = cameraOrd;
          this.cameraPickerListItem = cameraPickerListItem;
          
          running = true;

          // The thread registers itself here, and Item adds it a second time, so it appears twice
          // in the group.
          listPopulatorThreads.add(this);
      }
  }
 
////////////////////////////////////////////////////////////////
// Item class
////////////////////////////////////////////////////////////////

  /**
   * Stores label UI properties for each <code>BComponent</code> in the drop down list.
   * These are instance objects so that they can overwrite their UI properties with information from threads
   * that retrieve the info asynchronously.
   */
  public class Item
  {
    public String slotPath;
    public String displayName;
    public String description;
    public BImage icon;
    public BComponent component;

    protected Item( BComponent c )
    {
      component = c;
      slotPath = c.getSlotPath().toString();

      if (!(c instanceof BIVideoCamera))
      {
    	  displayName = c.getDisplayName(null);
    	  // Skips the first six characters of the slot path before it is unescaped.
    	  String slotPathWithStationRemovedFromBeginning = slotPath.substring(6);

          // Must unescape SlotPath and then parse it to create a display name.
    	  String name = EscUtil.slot.unescape(slotPathWithStationRemovedFromBeginning);
          String lexName = null;
          StringTokenizer st = new StringTokenizer(name, "/");
          // Path segments are joined with arrows, so a/b/c gives "a -> b -> c".
          while (st.hasMoreTokens())
          {
              if (lexName == null)
              {
                lexName = st.nextToken();
              }
              else
              {
            	lexName = new StringBuffer().append(lexName).append(" -> ").append(st.nextToken()).toString();
              }

          }
          // The description is null for a path with no segments.
          description = lexName;
          icon = BImage.make( c.getIcon() );
      }
      else
      {
          // Cameras show a default name and a loading icon until the background thread fills in
          // the real values.
          displayName = description = BVideoMultistreamViewer.getDefaultCameraDragAndDropDescription(c, true);
          icon = BVideoMultistreamViewer.SMALL_LOADING_ICON;
          // The camera is resolved again through a station ord built from its slot path.
          RetrieveListItemThread t = new RetrieveListItemThread(BOrd.make(new StringBuffer().append("station:|").append(slotPath).toString()), this);
          listPopulatorThreads.add(t);
          t.start();
      }
    }

    public String toString()
    {
      // The list shows this text for the item.
      return description;
    }
  }
}
