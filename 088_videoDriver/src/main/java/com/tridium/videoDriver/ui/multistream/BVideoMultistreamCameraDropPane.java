/*
 * Makes a widget that fills its area with one content widget and accepts drags whose string data
 * starts with "dragFromChooserList:", tinting itself green while such a drag hovers. On drop it
 * starts a DropProcessor thread that rebinds the video player found inside the pane to the dropped
 * camera. The thread resolves the new and old cameras against the enclosing viewer's playback
 * multistream component and checks whether each sits under a DVR that supports multistream. It
 * then moves the player between standalone use and shared multistream panes, keeping the viewer's
 * pane-to-binding table in step. The switch runs under the viewer's switcherSynchronizer, after
 * which the thread keeps retrying to configure the player from the camera's video source. Mouse
 * handlers show a hand cursor over a bound player and hyperlink to its camera on a single click.
 */
package com.tridium.videoDriver.ui.multistream;

import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.ui.BIVideoPlayer;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BVideoMultistreamBinding;
import com.tridium.videoDriver.videoStream.BVideoStreamBinding;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.transfer.UnsupportedFormatException;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;

public class BVideoMultistreamCameraDropPane extends BTransferWidget 
{
  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget v) { set(content, v, null); }
////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Property content = newProperty(0, new BNullWidget(), null);


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BVideoMultistreamCameraDropPane.class);
  
  /**
   * Starts with no drag highlight; multistreamViewerId stays 0 unless the int constructor is used.
   */
  public BVideoMultistreamCameraDropPane() {init();}
  
  private final void init()
  {
	  draggingOver = false;
  }

  
  /**
   * The id is passed back to the viewer through updateCameraOrd after each drop, so the viewer
   * knows which of its panes changed camera.
   */
  public BVideoMultistreamCameraDropPane(int multistreamViewerId)
  {
	  this();
	  this.multistreamViewerId = multistreamViewerId;
  }
  
  /**
   * Walks up the widget tree to the first BVideoMultistreamViewer ancestor; the loop has no other
   * stop, so the pane must be nested inside a viewer.
   */
  public BVideoMultistreamViewer findVideoMultistreamViewer()
  {
	BWidget parent = getParentWidget();
	while(!(parent instanceof BVideoMultistreamViewer))
		 parent = parent.getParentWidget();
	return (BVideoMultistreamViewer)parent;
  }
  
  
  /**
   * Stretches the content to the pane's full size, so the pane's area and its content's area are
   * the same for painting and drop hit-testing.
   */
  public void doLayout( BWidget[] widgets )
  {
      BWidget content = getContent();
      content.computePreferredSize();
      content.setBounds( 0, 0, getWidth(), getHeight() );
  }

  public Point translateToChild( BWidget widget, Point point )
  {
      return super.translateToChild( widget, point );
  }

  /**
   * getTransferData
   *
   * @return TransferEnvelope
   */
  public javax.baja.ui.transfer.TransferEnvelope getTransferData() throws 
      Exception
  {
     // The pane only acts as a drop target; it never supplies, inserts or removes transfer data
     // itself.
     throw new UnsupportedOperationException();
  }

  /**
   * insertTransferData
   *
   * @return CommandArtifact
   */
  public CommandArtifact insertTransferData(TransferContext cx) throws 
      Exception
  {
     throw new UnsupportedOperationException();
  }

  /**
   * removeTransferData
   *
   * @return CommandArtifact
   */
  public CommandArtifact removeTransferData(TransferContext cx) throws 
      Exception
  {
     throw new UnsupportedOperationException();
  }
  
  /**
   * True only when the envelope offers string data starting with the chooser prefix; an envelope
   * without a string form raises UnsupportedFormatException and counts as no match.
   */
  protected boolean isDraggingSpecialMultistreamCameraWidget( TransferContext cx )
  {
	  TransferEnvelope env = cx.getEnvelope();
	  try
	  {
		  String def = (String) env.getData(TransferFormat.string);
		  if(!def.startsWith("dragFromChooserList:"))
    	  return false;
	  }
	  catch(UnsupportedFormatException ufe)		    	  
	  {
		  return false;
	  }
	  return true;
  }
  
  /**
   * Returns 16 for chooser-list drags and 0 for any other drag.
   */
  public int dragOver( TransferContext cx )
  {
	  if(isDraggingSpecialMultistreamCameraWidget(cx))
		  return 16;
	  return 0;
  }

  
  /**
   * The flag makes paint draw the green overlay; the superclass is notified whether or not the
   * drag matches.
   */
  public void dragEnter( TransferContext cx )
  {
	  if(isDraggingSpecialMultistreamCameraWidget(cx))
	  {
		  draggingOver = true;
		  repaint();
	  }
  
      super.dragEnter( cx );
  }
  
  
  /**
   * Clears the overlay only for matching drags, mirroring dragEnter.
   */
  public void dragExit( TransferContext cx )
  {
	  if(isDraggingSpecialMultistreamCameraWidget(cx))
	  {
		  draggingOver = false;
		  repaint();
	  }
	  super.dragExit(cx);	
  }
  
  
  /**
   * Strips the chooser prefix and makes the rest station-relative, e.g.
   * "dragFromChooserList:slot:/Video/Cam1" becomes "slot:/Video/Cam1" and then
   * "station:|slot:/Video/Cam1"; text already starting with "station:|" is kept as is, and any
   * failure, including a bad ord, yields null.
   */
  public BOrd getCameraOrd( TransferContext cx )
  {
	  TransferEnvelope env = cx.getEnvelope();
	  BOrd cameraOrd = null;
	  try
	  {
		  String def = (String)env.getData( TransferFormat.string );
		  if(!def.startsWith("dragFromChooserList:"))
			  return null;
		  def = def.substring("dragFromChooserList:".length());
		  if(!def.startsWith("station:|"))
			  def = new StringBuffer().append("station:|").append(def).toString();
		  cameraOrd = BOrd.make(def);
		  return cameraOrd;
	  }
	  catch(Exception e)
	  {
		  return null;
	  }
  }
  
  
  /**
   * One thread per drop: prepareForRun fills the fields below, and the change methods then read
   * and update them, so an instance handles a single drop and is not reused.
   */
  public class DropProcessor
      extends Thread
  {
	   public DropProcessor( BOrd newVideoCameraStationOrd)
	   {
		   super("MultistreamViewer.DropProcessor");
		   this.newVideoCameraStationOrd = newVideoCameraStationOrd;
	   }
	   
	   /**
	    * Resolves everything the change methods need and throws on the first missing piece, before
	    * any binding is touched. The old camera is resolved only when the player's binding ord is
	    * not BOrd.NULL, so for an empty player oldVideoCamera stays null and
	    * isOldCameraMultistream reports false.
	    */
	   public void prepareForRun()
	   {
		   multistreamViewer = findVideoMultistreamViewer();
		   
		   if(multistreamViewer == null)
            throw new IllegalStateException("Expected for this BVideoCameraDropPane to be a descendant widget of a BVideoMultistreamViewer.");

           objectMountedInStation = findVideoMultistreamViewer().getVideoPlaybackMultistream();

           if(objectMountedInStation == null)
        	throw new IllegalStateException("Expected for this BVideoCameraDropPane's parent BVidoeMultistreamViewer's video playback multistream component to not be null.");
        	
        	   // Ords are resolved against the component mounted in the station, so the
        	   // "station:|" ords built by getCameraOrd can be looked up from here.
        	   BObject cameraComp = newVideoCameraStationOrd.get(objectMountedInStation);
               if((cameraComp == null) || !(cameraComp instanceof BIVideoCamera))
            	    throw new IllegalArgumentException("This given 'videoCameraStationOrd' does not resolve to a BIVideoCamera.");
        	
           newVideoCamera = (BIVideoCamera)cameraComp;
           // Pairs the camera component with its ord so resolveAncestorComponent can search upward
           // from it for the owning DVR.
           newCameraInfo  = new BVideoMultistreamViewer.ComponentAndSlotPath((BComponent)cameraComp, newVideoCameraStationOrd);
        	   
           videoPlayer = findVideoPlayer();
        	   
           if(videoPlayer == null)
        	  throw new IllegalStateException("Unable to find video player for BVideoCameraDropPane.");
               
           // The player's stream binding lives in the "cameraBinding" slot; the change methods
           // remove it from that slot and add replacements back under the same name.
           oldVideoStreamBinding = (BVideoStreamBinding)videoPlayer.get("cameraBinding");
               
           if(oldVideoStreamBinding == null)
        	  throw new IllegalStateException("Unable to find 'cameraBinding' for the videoPlayer.");
        	   
           oldVideoCameraOrd = oldVideoStreamBinding.getOrd();
           
           if(!oldVideoCameraOrd.equals(BOrd.NULL))
           {
               BObject oldVideoCameraComp = oldVideoCameraOrd.get(objectMountedInStation);
               if((oldVideoCameraComp == null) || !(oldVideoCameraComp instanceof BIVideoCamera))
                  throw new IllegalStateException("The video camera that is bound to the video player does not resolve to a BIVideoCamera.");
               oldVideoCamera = (BIVideoCamera)oldVideoCameraComp;
               oldCameraInfo = new BVideoMultistreamViewer.ComponentAndSlotPath((BComponent)oldVideoCameraComp, oldVideoCameraOrd);
           }
	   }
	   
	   /**
	    * Finds the nearest BIVideoDvr ancestor of the new camera and applies the multistream test
	    * to it.
	    */
	   public boolean isNewCameraMultistream()
	   {
		   // The DVR interface class is loaded once and cached in the static dvrClassCache;
		   // loadClass with false turns the array class name into its component type, BIVideoDvr.
		   return isMultistreamDvr(BVideoMultistreamViewer.resolveAncestorComponent(newCameraInfo, dvrClassCache != null ? dvrClassCache : (dvrClassCache = BVideoMultistreamCameraDropPane.loadClass("[Lcom.tridium.videoDriver.dvr.BIVideoDvr;", false) ) ));
	   }
	   
	   /**
	    * The old camera counts as multistreamed only when its DVR qualifies and the player
	    * currently belongs to a multistream pane, so a standalone camera on a capable DVR is
	    * treated as non-multistream.
	    */
	   public boolean isOldCameraMultistream()
	   {
		   if(oldVideoCamera == null)
			   return false;
		   BVideoMultistreamViewer.ComponentAndSlotPath dvr = BVideoMultistreamViewer.resolveAncestorComponent(oldCameraInfo, dvrClassCache != null ? dvrClassCache : (dvrClassCache = BVideoMultistreamCameraDropPane.loadClass("[Lcom.tridium.videoDriver.dvr.BIVideoDvr;", false) ) );
		   boolean old_multistream = false;
		   if(isMultistreamDvr(dvr) && (videoPlayer.getMultistreamPaneForView() != null) )
			   old_multistream = true;
		   return old_multistream;
	   }
	   
	   /**
	    * Null paths and non-DVR components give false, and so does a DVR that has an ancestor of
	    * the remote video source type, looked up by class name; otherwise the DVR's own
	    * supportsMultistream answer is used.
	    */
	   protected boolean isMultistreamDvr( BVideoMultistreamViewer.ComponentAndSlotPath cap )
	   {
		    if(cap == null)
		    	return false;
			if(cap.c == null)
				return false;
			if(cap.c instanceof BIVideoDvr)
			{
				if(BVideoMultistreamViewer.resolveAncestorComponent(cap, "com.tridium.remoteVideo.BRemoteVideoSource") != null)
			       return false;
                boolean supports = ((BIVideoDvr)cap.c).supportsMultistream();
				return supports;
			}
			return false;
	   }
       
	   // Many cameras.
       //   -> Pairs the new camera with another camera of the same DVR that is not yet multistreamed, in a new multistream pane.
	   public void multistreamCameraWithExistingMultistreamableCameraThatIsCurrentlyNotMultistreamed( BVideoMultistreamCameraDropPane cameraWithWhichToPairUp)
	   {
		   // Builds a new pane for the new camera's DVR holding two players, the partner first and
		   // this one second.
		   BVideoMultistreamPaneForView mstreamPane = multistreamViewer.makeMultistreamPane(newVideoCamera.getDvr());
		   
		   BVideoMultistreamBinding binding = new BVideoMultistreamBinding();
		   // The multistream binding points at the DVR's slot path, not at a camera;
		   // getMultistreamPaneForNewCamera later matches panes to DVRs through this ord.
		   binding.setOrd(((BComponent)newVideoCamera.getDvr()).getSlotPathOrd());

		   BVideoPlayer otherVideoPlayer = cameraWithWhichToPairUp.findVideoPlayer();
		   mstreamPane.setVideoPlayersForView( new BIVideoPlayer[]{otherVideoPlayer, videoPlayer} );

		   BVideoStreamBinding other_binding = (BVideoStreamBinding)otherVideoPlayer.get("cameraBinding");
		   if(other_binding == null)
			  throw new IllegalStateException("Unable to find 'cameraBinding' for the other videoPlayer.");
		   // The partner's binding is stopped, detached and parked, then a fresh copy is re-added
		   // after the partner is linked to the pane, so its stream restarts as part of the pane.
		   stopBinding(other_binding);
		   otherVideoPlayer.remove(other_binding);
		   otherVideoPlayer.resetImage();
		   // Parking gives the detached binding a throwaway BNullWidget parent; the change methods
		   // test for that parent to tell that a binding has already been removed from its player.
		   new BNullWidget().add("pawnBinding", other_binding);
		   
           // A copy is needed because the original is now parented under the BNullWidget and
           // cannot be added to the player again.
           other_binding = (BVideoStreamBinding)other_binding.newCopy();
           otherVideoPlayer.setMultistreamPaneForView( mstreamPane );
		   otherVideoPlayer.add( "cameraBinding", other_binding );
		   
		   videoPlayer.setMultistreamPaneForView( mstreamPane );
		   BVideoStreamBinding neww = new BVideoStreamBinding();
		   neww.setOrd(newVideoCameraStationOrd);
		   videoPlayer.add("cameraBinding", neww);
		   
		   // The table entry is what later drops use to find this pane by DVR, so it must be kept
		   // equal to the binding attached to the pane.
		   multistreamViewer.getMultistreamPanesAndTheirBindings().put(mstreamPane, binding);
		   multistreamViewer.add("multistreamPaneForView?", mstreamPane);
		   mstreamPane.add("multistreamVideoBinding", binding);
	   }
	   
	   /**
	    * Takes this player out of a pane. With two or more players left the pane survives with a
	    * fresh copy of its binding; with one left, e.g. [A, B] minus B, player A goes back to
	    * standalone with a restarted binding and the pane is removed from both the table and the
	    * viewer. It leaves this player's own pane link for the caller to reset.
	    */
	   protected void removeCameraFromMultistreamPane( BVideoMultistreamPaneForView mstreamPane )
	   {
		      BVideoMultistreamBinding old_binding = (BVideoMultistreamBinding)mstreamPane.get("multistreamVideoBinding");
		      // The pane's multistream binding is stopped and parked first, so the remaining
		      // players are never left streaming through a binding built for the old player set.
		      stopBinding(old_binding);
		      mstreamPane.remove(old_binding);
		      mstreamPane.resetImage();
		      new BNullWidget().add( "pawnBinding", old_binding );
		      
		      // Works on a copy of the player list, so the pane's own list changes only through
		      // setVideoPlayersForView.
		      Array array = new Array(mstreamPane.getVideoPlayers());
		      array.remove(videoPlayer);
		      if(array.size() > 1)
		      {
                  mstreamPane.setVideoPlayersForView( (BIVideoPlayer[])array.trim() );
                  BVideoMultistreamBinding neww = (BVideoMultistreamBinding)old_binding.newCopy();
                  mstreamPane.add("multistreamVideoBinding", neww);
                  multistreamViewer.getMultistreamPanesAndTheirBindings().put(mstreamPane, neww);
		      }
		  	  else if(array.size() == 1)
		  	  {
 		      	  BVideoPlayer other_videoPlayer = (BVideoPlayer)array.pop();
				  BVideoStreamBinding other_binding = (BVideoStreamBinding)other_videoPlayer.get("cameraBinding");
				  stopBinding(other_binding);
				  other_videoPlayer.remove( other_binding );
				  other_videoPlayer.setMultistreamPaneForView( null );
				  other_binding = (BVideoStreamBinding)other_binding.newCopy();
				  other_videoPlayer.add( "cameraBinding", other_binding );
				  
				  multistreamViewer.getMultistreamPanesAndTheirBindings().remove(mstreamPane);
				  multistreamViewer.remove(mstreamPane);
		  	  }
		  	  else
		  		throw new IllegalStateException("Empty multistream pane! Empty multistream panes should not have happened in the first place!");
	   }

	   //   -> Working between multistreamable and not multistreamable 
	   public void changeCameraFromMultistreamToNonMultistream()
	   {
		   // Leaves the shared pane first; the standalone switch then replaces the old camera
		   // binding and clears this player's pane link.
		   removeCameraFromMultistreamPane(videoPlayer.getMultistreamPaneForView());
		   changeCameraFromNonMultistreamToNonMultistream();
	   }

       //   -> Working between multistreamable and multistreamable, with the same DVR
       //   -> Working between multistreamable and multistreamable, with different DVRs
	   public void changeCameraFromMultistreamToMultistream()
	   {
			// The old camera binding is detached and parked before deciding between panes, so
			// changeCameraFromNonMultistreamToMultistream later sees the BNullWidget parent and
			// does not remove it a second time.
			stopBinding(oldVideoStreamBinding);
			videoPlayer.remove(oldVideoStreamBinding);
			videoPlayer.resetImage(); // remove the paint - if necessary
		   
		    new BNullWidget().add( "pawnBinding", oldVideoStreamBinding );
		    
		    BVideoMultistreamPaneForView oldMultistreamPane = videoPlayer.getMultistreamPaneForView();
		    
		    Hashtable table = multistreamViewer.getMultistreamPanesAndTheirBindings();
		    
		    BVideoMultistreamPaneForView newMultistreamPane = getMultistreamPaneForNewCamera( table );
		    
    		BVideoMultistreamBinding old_binding = null;

    	    // Same DVR, same pane: only the camera changes, so the parked binding is re-pointed at
    	    // the new ord and a copy is added back, and the pane's multistream binding is
    	    // restarted as a fresh copy with the table updated to match.
    	    if(newMultistreamPane == oldMultistreamPane)
    	    {
                old_binding = (BVideoMultistreamBinding)oldMultistreamPane.get("multistreamVideoBinding");
                stopBinding(old_binding);
                oldMultistreamPane.remove(old_binding);
    	      
                oldVideoStreamBinding.setOrd(newVideoCameraStationOrd);
                videoPlayer.add( "cameraBinding", (BVideoStreamBinding)oldVideoStreamBinding.newCopy()  );
                BVideoMultistreamBinding neww = (BVideoMultistreamBinding)old_binding.newCopy();
                oldMultistreamPane.add("multistreamVideoBinding", neww);
                multistreamViewer.getMultistreamPanesAndTheirBindings().put(oldMultistreamPane, neww);
    	    }
    	    else
    	    {
    	    	// Different DVR: leave the old pane, then join the pane already open for the new
    	    	// DVR or, when none exists, try pairing or fall back to standalone.
    	    	removeCameraFromMultistreamPane( oldMultistreamPane );
    	    	if( newMultistreamPane == null )
    		        changeCameraFromNonMultistreamToMultistream();
			    else
			    {
                    multistreamCameraWithExistingMultistreamPane( newMultistreamPane );
			    }
    	    }

	   }
	      
       /**
        * The single place where bindings are stopped before being detached.
        */
       public void stopBinding( BVideoStreamBinding binding )
	   {
    	  binding.stop();
	   }   


	   //   -> Working between non-multistreamable and multistreamable, with different DVRs
	   //   -> Working between non-multistreamable and multistreamable, with the same DVR
	   public void changeCameraFromNonMultistreamToMultistream()
	   {
	    // If the old binding's parent is a BNullWidget it has already been removed from the video player and parked there.
	    if(!(oldVideoStreamBinding.getParent() instanceof BNullWidget))
	    {
	       stopBinding(oldVideoStreamBinding);
	       videoPlayer.remove(oldVideoStreamBinding);
		   videoPlayer.resetImage(); // remove the paint - if necessary
	       new BNullWidget().add( "pawnBinding", oldVideoStreamBinding );
	    }
	     
	    BVideoMultistreamPaneForView existingMultistreamPane = getMultistreamPaneForNewCamera( multistreamViewer.getMultistreamPanesAndTheirBindings() );

	    if(existingMultistreamPane == null)
	    {
	       BVideoMultistreamCameraDropPane other_camera_drop_pane = getMultistreamableCameraForSameDvrThatIsNotUnderMultistreamPane();
	       if(other_camera_drop_pane == null)
	    	   changeCameraFromNonMultistreamToNonMultistream();
	       else
	    	   multistreamCameraWithExistingMultistreamableCameraThatIsCurrentlyNotMultistreamed(other_camera_drop_pane);
	    }
	    else
	       multistreamCameraWithExistingMultistreamPane(existingMultistreamPane);
	   }
	   
	   /**
	    * Appends this player to an open pane, e.g. [A, B] becomes [A, B, this], links the player
	    * to the pane and binds it to the new camera. The pane's multistream binding is stopped and
	    * parked first and re-added as a fresh copy only after the player list is set; the table is
	    * then updated to point at that copy.
	    */
	   protected void multistreamCameraWithExistingMultistreamPane( BVideoMultistreamPaneForView existingMultistreamPane)
	   {
	      BVideoMultistreamBinding old_binding = (BVideoMultistreamBinding)existingMultistreamPane.get("multistreamVideoBinding");

	      stopBinding(old_binding);
	      existingMultistreamPane.remove(old_binding);
		  existingMultistreamPane.resetImage(); // remove the paint - if necessary
	      new BNullWidget().add( "pawnBinding", old_binding );
	      
	      BIVideoPlayer[] videoPlayers = existingMultistreamPane.getVideoPlayers();
	      BIVideoPlayer[] copy = new BIVideoPlayer[videoPlayers.length+1];
	      System.arraycopy(videoPlayers, 0, copy, 0, videoPlayers.length);
	      copy[copy.length-1] = videoPlayer;
	      existingMultistreamPane.setVideoPlayersForView(copy);
	      
	      videoPlayer.setMultistreamPaneForView(existingMultistreamPane);
	      
	      BVideoStreamBinding neww = new BVideoStreamBinding();
	      neww.setOrd(newVideoCameraStationOrd);
	      videoPlayer.add( "cameraBinding", neww  );
	      
	      BVideoMultistreamBinding newwww = (BVideoMultistreamBinding) old_binding.newCopy();
	      existingMultistreamPane.add("multistreamVideoBinding", newwww);
	      multistreamViewer.getMultistreamPanesAndTheirBindings().put(existingMultistreamPane, newwww);

	   }


       /**
        * Scans the viewer's drop panes in use, skipping this one, for a player that is not in any
        * pane and whose bound camera's DVR supports multistream, is a BComponent and has the same
        * slot path ord as the new camera's DVR. The first match is returned and null means none.
        */
       protected BVideoMultistreamCameraDropPane getMultistreamableCameraForSameDvrThatIsNotUnderMultistreamPane()
	   {
	      BIVideoDvr newDvr = newVideoCamera.getDvr();
	     
	      if(!(newDvr instanceof BComponent))
		     throw new IllegalStateException("Expected for the new camera's dvr to be a BComponent.");
	     
	      BComponent newDvrComponent = (BComponent)newDvr;
	      BVideoMultistreamCameraDropPane other_camera_drop_pane = null;

	      Iterator iterator = multistreamViewer.getDropPanesInUse().iterator();

	      while( iterator.hasNext() )
	      {    	 
	    	 other_camera_drop_pane = (BVideoMultistreamCameraDropPane)iterator.next();
	    	 // The outer-instance reference refers to the drop pane this processor was started
	    	 // from, so the dropped-on player is never paired with itself.
	    	 if(other_camera_drop_pane != BVideoMultistreamCameraDropPane.this)
	    	 {
			    BVideoPlayer otherVideoPlayer = other_camera_drop_pane.findVideoPlayer();
			    
			    if(otherVideoPlayer.getMultistreamPaneForView() == null) 
			    {
			       // Players without a usable "cameraBinding" give null here and are passed over.
			       BIVideoCamera video_camera = BVideoMultistreamCameraDropPane.this.getVideoCamera(otherVideoPlayer);
			       if(video_camera != null)
			       {
				      BIVideoDvr otherDvr = video_camera.getDvr();
				       
				      if(otherDvr == null)
					     continue;
				      
				      if((!otherDvr.supportsMultistream()) || (!(otherDvr instanceof BComponent)) )
				    	  continue;
				      
			          if(((BComponent)otherDvr).getSlotPathOrd().equals(newDvrComponent.getSlotPathOrd()))
			    	     return other_camera_drop_pane;
			       }
			    }
			}
	      }
	      return null;
	   }
	   
	   
	   /**
	    * Returns the pane whose multistream binding points at the new camera's DVR, or null. Both
	    * ords are made station-relative before comparing, so "slot:/Video/Dvr1" and
	    * "station:|slot:/Video/Dvr1" match. Panes with a BOrd.NULL binding are skipped, and the
	    * loop stops at the first match in the Hashtable's enumeration order.
	    */
	   protected BVideoMultistreamPaneForView getMultistreamPaneForNewCamera( Hashtable table ) 
	   {

	       BIVideoDvr newDvr = newVideoCamera.getDvr();
	     
	       if(newDvr instanceof BComponent)
	       {
	    	   BVideoMultistreamPaneForView thePane = null;
	    	   BOrd newDvrOrd = ((BComponent)newDvr).getSlotPathOrd();
	    	   if(!newDvrOrd.toString().startsWith("station:|"))
	    		 newDvrOrd = BOrd.make(new StringBuffer().append("station:|").append(newDvrOrd.toString()).toString());
               for(Enumeration e = table.keys();((e.hasMoreElements()) && (thePane==null));)
               {
                  BVideoMultistreamPaneForView pane = (BVideoMultistreamPaneForView)e.nextElement();
                  BOrd slotPathOrd = ((BVideoMultistreamBinding)table.get(pane)).getOrd();
                  if(!BOrd.NULL.equals(slotPathOrd))
                  {
                	 if(!slotPathOrd.toString().startsWith("station:|"))
                		 slotPathOrd = BOrd.make(new StringBuffer().append("station:|").append(slotPathOrd.toString()).toString());

                	 if(slotPathOrd.equals(newDvrOrd))
		   		        thePane = pane;
                  }
               }
		       return thePane;
	       }
	       else
	          throw new IllegalStateException(new StringBuffer().append("Expected new DVR to be a BComponent: ").append(newDvr).toString());
	   }
	   
	   
	   /**
	    * Makes the player standalone on the new camera. The old binding is detached and parked
	    * only when it is still on the player and running; otherwise it is left where it is.
	    */
	   public void changeCameraFromNonMultistreamToNonMultistream()
	   {		   
		   // If the old binding's parent is a BNullWidget it has already been removed from the video player and parked there.
		    if(!(oldVideoStreamBinding.getParent() instanceof BNullWidget) && oldVideoStreamBinding.isRunning())
		    {
		       stopBinding(oldVideoStreamBinding);
		       videoPlayer.remove(oldVideoStreamBinding);
			   videoPlayer.resetImage(); // remove the paint - if necessary
		       new BNullWidget().add( "pawnBinding", oldVideoStreamBinding );
		    }
		    
		    BVideoStreamBinding newVideoStreamBinding = new BVideoStreamBinding();
			newVideoStreamBinding.setOrd(newVideoCameraStationOrd);

		    // Clearing the pane link here is what makes the player standalone again after
		    // removeCameraFromMultistreamPane, which leaves this player's link alone.
		    videoPlayer.setMultistreamPaneForView(null);
		    videoPlayer.add( "cameraBinding", newVideoStreamBinding );
			// Sends fw the value 303 together with the new camera resolved against the station
			// object.
			newVideoStreamBinding.fw(303, newVideoCameraStationOrd.resolve(objectMountedInStation), null, null, null);
	   }
	   
	   
	   /**
	    * Exceptions from prepareForRun end the thread before any binding changes. The decision and
	    * all pane and table edits run under the viewer's switcherSynchronizer, so two drops cannot
	    * interleave changes to shared panes.
	    */
	   public void run()
	   {
		  prepareForRun();
		  
	      synchronized(multistreamViewer.switcherSynchronizer)
	      {
	         // Old and new multistream go MultistreamToMultistream; old only goes
	         // MultistreamToNonMultistream; new only goes NonMultistreamToMultistream; neither
	         // goes NonMultistreamToNonMultistream.
	         if(isOldCameraMultistream())
	         {
	           if(isNewCameraMultistream())
   		          changeCameraFromMultistreamToMultistream();		           
   		       else
   		    	 changeCameraFromMultistreamToNonMultistream();
	         }
		     else 
   		     if(isNewCameraMultistream())
		         changeCameraFromNonMultistreamToMultistream();
			 else
			     changeCameraFromNonMultistreamToNonMultistream();
	         
  	         multistreamViewer.updateCameraOrd( multistreamViewerId, newVideoCameraStationOrd );
	      }
	      
	      // Now we have to resolve the metadata of the videoSource. It may be slow, but this will allow the UI to instantly respond to changes.
	      
	      boolean resolved = false;
	      
	      // Runs outside the lock. Configuration is retried once a second for as long as the
	      // source stays unresolved and the player is running; an interrupt, a CannotSaveException
	      // or any other exception ends the thread.
	      if(this.newVideoCamera != null && this.videoPlayer != null)
         while(!resolved && videoPlayer.isRunning()) // Keep trying to resolve it while the videoSource cannot yet be resolved
         {		     
	      	 try
	    	 {
	      	   multistreamViewer.configureVideoPlayerFromVideoSource(videoPlayer, (BIVideoSource)newVideoCamera);
	      	   resolved = true;
	    	 }
	      	 catch(UnresolvedException ue)
	      	 { 
	          	try
	      	    {
	          		Thread.sleep(1000); // wait before the next attempt
	      	    }
	      	    catch(InterruptedException ie)
	    	    {
	      		   return;
	    	    }
	    	 }
	      	 catch(CannotSaveException cse)
	      	 {
	      		cse.printStackTrace();
	      		return;
	    	 }
	      	 catch(Exception e)
	    	 {
	      		e.printStackTrace();
	      		return;
	    	 }
	     }
	   }
	   
	   
	    /**
	     * Old camera fields stay null when the player had no camera bound at drop time.
	     */
	    BVideoMultistreamViewer.ComponentAndSlotPath oldCameraInfo;
	    BVideoMultistreamViewer.ComponentAndSlotPath newCameraInfo;
	    BVideoMultistreamViewer multistreamViewer;
	    BObject objectMountedInStation;
	    BIVideoCamera newVideoCamera;
	    BIVideoCamera oldVideoCamera;
	    BOrd newVideoCameraStationOrd;
	    BOrd oldVideoCameraOrd;
	    BVideoPlayer videoPlayer;
	    BVideoStreamBinding oldVideoStreamBinding;
   }   

     
   /**
    * The switch runs on its own thread, so drop returns at once and clears the highlight without
    * waiting; super.drop is called for every drop, matching or not.
    */
   public CommandArtifact drop( TransferContext cx )
      throws Exception
   {
	   if(isDraggingSpecialMultistreamCameraWidget(cx))
	   {
		  BOrd newVideoCameraStationOrd = getCameraOrd(cx);
		  DropProcessor p = new DropProcessor(newVideoCameraStationOrd);
		  p.start();
		  draggingOver = false;
		  repaint();
	   }
	   return super.drop(cx);
	   
   }

   /**
    * The hand cursor is set on the pane and on its player only when the player has a stream
    * binding with a real ord.
    */
   protected void maybeChangeCursorToHand( BMouseEvent e )
   {
	  BVideoStreamBinding binding = findVideoPlayerBinding();
	  if( (binding != null) && (binding.getOrd() != null)  && !(binding.getOrd().equals(BOrd.NULL)) )
	  {
		  setMouseCursor(MouseCursor.hand);
		  findVideoPlayer().setMouseCursor(MouseCursor.hand);
	  }	  
   }
  
   
   public void mouseEntered( BMouseEvent e )
   {
	  maybeChangeCursorToHand(e); 
   }
   
  
   /**
    * Both cursors are reset even when they were never changed.
    */
   public void mouseExited( BMouseEvent e )
   {
      setMouseCursor(MouseCursor.normal);
      findVideoPlayer().setMouseCursor(MouseCursor.normal);
   }
   
   
   /**
    * A single button-1 click on a bound player opens the camera ord in the workbench shell; with
    * no binding, no ord or no shell nothing happens.
    */
   public void mouseReleased( BMouseEvent e )
   {
      if(e.isButton1Down() && e.getClickCount()==1)
      {
          BVideoStreamBinding binding = findVideoPlayerBinding();
          if(binding != null)
          {
             BOrd ord = binding.getOrd();
             if( (ord != null) && (!ord.equals(BOrd.NULL)) )
             {
               BWbShell shell = BWbShell.getWbShell(BVideoMultistreamCameraDropPane.this);
               
               if(shell != null)
                  shell.hyperlink(new HyperlinkInfo(ord, e));
             }
          }
      }
   }
	   
	   
   /**
    * Searches this pane's own widget subtree.
    */
   public BVideoPlayer findVideoPlayer()
   {
	  return findVideoPlayer(BVideoMultistreamCameraDropPane.this);
   }
	  

   /**
    * Returns the first BVideoStreamBinding among the player's bindings, or null when there is no
    * player or no such binding.
    */
   public BVideoStreamBinding findVideoPlayerBinding()
   {	  
	  BVideoPlayer videoPlayer = findVideoPlayer();
	  if(videoPlayer == null)
		  return null;
	  BBinding[] bindings = videoPlayer.getBindings();
      if(bindings == null)
    	 return null;
      for(int i=0;i<bindings.length;i++)
        if((bindings[i] != null) && (bindings[i] instanceof BVideoStreamBinding))
           return (BVideoStreamBinding)bindings[i];
      return null;
   }
	  
	  
   /**
    *
    * @param component BComplex
    * @return BDeviceNetwork
    */
   public BDeviceNetwork findNetwork(BComplex component)
   {
      // Recurses through parents to the nearest BDeviceNetwork, returning the component itself if
      // it is one and null once the root is passed.
      if(component == null)
         return null;
      if(component instanceof BDeviceNetwork)
         return (BDeviceNetwork)component;
      return findNetwork(component.getParent());
   }
   
   
   /**
    * Depth-first, pre-order: the widget itself is checked before its children in order, and the
    * first player found wins.
    */
   public static BVideoPlayer findVideoPlayer( BWidget widget)
   {	  
      if(widget == null)
    	  return null;
	  if( widget instanceof BVideoPlayer)
	      return (BVideoPlayer)widget;
	  BWidget[] children = widget.getChildWidgets();
      for(int i=0;i<children.length;i++)
      {
    	 BVideoPlayer player = findVideoPlayer(children[i]);
    	 if(player != null)
    		 return player;
      }
      return null;
   }
	  
   /**
    * Resolves the player's "cameraBinding" ord against the viewer's playback multistream
    * component; a missing player or binding, a BOrd.NULL ord, or a target that is not a camera all
    * give null.
    */
   protected BIVideoCamera getVideoCamera( BVideoPlayer videoPlayer ) 
   {
	   if(videoPlayer == null)
		   return null;
	   BVideoStreamBinding videoStreamBinding = (BVideoStreamBinding)videoPlayer.get("cameraBinding");
	   if(videoStreamBinding == null)
		   return null;
	   BOrd ord = videoStreamBinding.getOrd();
	   if(ord.equals(BOrd.NULL))
	     return null;
	   BObject video_playback_multistream = findVideoMultistreamViewer().getVideoPlaybackMultistream();
	   BObject obj = ord.get(video_playback_multistream);
	   if(obj == null)
		   return null;
	   if(!(obj instanceof BIVideoCamera))
		   return null;
	   return (BIVideoCamera) obj;
   }
   
   public void paint( Graphics g )
   {
	  // The overlay is drawn after the superclass paint, so it covers the content during a drag.
	  super.paint(g);
	  
	  if(draggingOver)
	  {
		  g.setBrush( HALF_TRANSPARENT_GREEN );
		  g.fillRect( 0, 0, this.getWidth(), this.getHeight());
	  }
  }
   
	    /**
	     * Lime green with alpha 128 out of 255, so the content still shows through the tint.
	     */
	    public static BBrush HALF_TRANSPARENT_GREEN = BBrush.makeSolid( BColor.make( BColor.limeGreen.getRed(), BColor.limeGreen.getGreen(), BColor.limeGreen.getBlue(), 128 ) );
	    /**
	     * Set by dragEnter and cleared by dragExit and drop.
	     */
	    protected boolean draggingOver;
	    /**
	     * Only set through the int constructor and passed to updateCameraOrd.
	     */
	    protected int multistreamViewerId;		  
		
		   //////////////////////////////////////////////////////////////
		  // Reflection
		  ////////////////////////////////////////////////////////////////
		   
		    static Class dvrClassCache;		  
		   
		    /**
		     * With clazz false the name must denote an array class and its component type is
		     * returned, so "[Lcom.tridium.videoDriver.dvr.BIVideoDvr;" yields the BIVideoDvr
		     * interface; a missing class is rethrown as NoClassDefFoundError with the same
		     * message.
		     */
		    static Class loadClass(String s, boolean clazz) 
		    {   
			   try 
			   {     
				  Class theClass = Class.forName(s);
				  if(!clazz)
					 theClass = theClass.getComponentType();
				  return theClass;
			   } 
				catch (ClassNotFoundException e) 
			   { 
				  String message = e.getMessage(); 
				  throw new NoClassDefFoundError(message);
			   } 
		    } 
}
