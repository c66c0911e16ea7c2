package com.tridium.videoDriver.ui.alarm;

import com.tridium.alarm.ui.SourceTableModel;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.videoDriver.alarm.AlarmConsoleExt;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.ui.alarm.monitoring.BConsoleRecipientMonitor;
import com.tridium.videoDriver.ui.display.BIVideoDisplayLayout;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.log.Log;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFrozenEnum;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * AlarmConsoleController manages actions on the video alarm console.
 *
 */
public class AlarmConsoleController
{
//region Construction

    protected AlarmConsoleController(BVideoAlarmConsole console) 
    {
        this.console = console;
    }

//endregion Construction

//region Thread Execution

    /**
     * Process an alarm record.  A layout is chosen and the alarm is loaded for playback.
     * @param rec
     * @param forceLoad - if the alarm passed in is to be forcefully loaded for playback.
     * If this value is false the system will verify the passed in alarm conditions before loading.
     */
    void processAlarm(BAlarmRecord rec, boolean forceLoad) 
    {
        // Either a valid video alarm or a forced load gets through, but nothing loads until
        // layout() has created the layout controller.
        if ( (isValidVideoAlarm(rec) || forceLoad) && layoutController != null)
        {
            layoutController.loadVideoAlarm(rec);
        }
    }
    
    protected void sendAlarmToVideoDisplay(final BAlarmRecord rec)
    {
        // Runs on its own thread so camera resolution and the display calls never block the
        // caller; the thread is started and not kept.
        new Thread() 
        {
        	public void run()
        	{
        		BComponent camera = getVideoCameraForAlarm(rec);
        		// Alarms whose ord resolves to a component that is not a video camera are dropped
        		// here.
        		if (camera == null || !(camera instanceof BIVideoCamera))
        		{
        			return;
        		}
        		else
        		{
        			BIVideoDisplay[] displays = ((BIVideoCamera)camera).getDvr().getDisplayExt().getAllDisplays();
        			BIVideoDisplay display = null;        			
        			// Only the first display of the camera's DVR is driven; a DVR with no
        			// displays, or a null first entry, does nothing.
        			if (displays.length > 0)
        			{
        				display = displays[0];
        				if (display != null)
        				{
        					// Switch to a single segment layout size
        					BFrozenEnum layoutOption = display.getVideoDisplayMultistream().getLayout();
        					// Layouts that are not video display layouts leave the display
        					// untouched, so neither camera mapping nor playback happens.
        					if (layoutOption instanceof BIVideoDisplayLayout)
        					{
        						BIVideoDisplayLayout singleSegmentLayout = ((BIVideoDisplayLayout)layoutOption).getSingleSegmentLayout();
        						display.switchToLayout(singleSegmentLayout);
        						// Add the camera into the first segment
        						BOrd cam = camera.getHandleOrd();
        						// The segment is mapped after the layout switch, so the single
        						// camera lands in that single-segment layout.
        						display.mapCamerasToLayout(new BOrd[] { cam }, singleSegmentLayout);
        						// Playback from the alarm time.
        						display.gotoPlaybackTime(rec.getTimestamp());
        					}
        				}
        			}
        		}
        	}
        }.start();
    }

    /**
     * Check if the passed in alarm is a video alarm and is valid.
     * @param rec
     * @return
     */
    protected boolean isValidVideoAlarm(BAlarmRecord rec) 
    {
        boolean b = false;
        // Checks run in order and stop at the first false, so the monitor and options lookups are
        // skipped for alarms without camera data.
        if(isVideoAlarm(rec) && isVideoAlarmStateValid(rec) && isVideoAlarmLoadable(rec) )
        {
            b = true;
        }
        return b;
    }

    /**
     * Check if the passed in alarm contains video data.
     * @param rec
     * @return
     */
    protected boolean isVideoAlarm(BAlarmRecord rec) 
    {
        // Either key is enough; an alarm counts as video when it carries a camera ord or a camera
        // handle ord.
        String ord = rec.getAlarmData().gets("cameraOrd", null);
        String hOrd = rec.getAlarmData().gets("cameraHandleOrd", null);
        if(ord == null && hOrd == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Check if the alarm source state and ack state match the current filter.
     * @param rec
     * @return
     */
    protected boolean isVideoAlarmStateValid( BAlarmRecord rec ) 
    {
        BComponent c = getAlarmMonitor();
        if (c == null) 
        {
            return false;
        }
        // Both slots are read from the user's monitor mix-in and cast without a check, so they
        // must hold these types.
        BAlarmTransitionBits level = (BAlarmTransitionBits) c.get("alarmState");
        BAckState state = (BAckState) c.get("ackState");
        boolean status = false;
        // The source state must fall in the monitored transition bits and the ack state must equal
        // the configured one exactly.
        if(level.includes(rec.getSourceState()) && rec.getAckState().equals(state) )
        {
            status = true;
        }
        return status;
    }

    /**
     * Checks if the current options is set to load the alarm into playback.
     * @param rec
     * @return
     */
    protected boolean isVideoAlarmLoadable( BAlarmRecord rec ) 
    {
        boolean b = false;
        BVideoAlarmConsoleOptions options = getVideoAlarmConsoleOptions();
        if(options != null &&
           options.getActionOnNewAlarm().equals(BVideoAlarmActionEnum.loadVideo))
        {
            b = true;
        }
        return b;
    }

    /**
     * Deactive the layout controller
     */
    protected void deactivate() 
    {
        if(layoutController != null)
        {
            layoutController.deactivate();
        }
    }

    /**
     * Make the layout controller and perform layout.
     */
    protected void layout() 
    {
        if(layoutController==null)
        {
            // Created once on first layout and reused by later layout calls.
            layoutController = LayoutController.make(this);
        }
        layoutController.layout();
    }
    
    /**
     * Get the newest unacknowledged off-normal alarm record.
     * @return
     */
    BAlarmRecord getNewestUnackedOffnormalAlarm() 
    {
        int i = 0;
        SourceTableModel model = console.getSourceTableModel();
        // Starting at BAbsTime.DEFAULT, any record with a later timestamp can win the comparison.
        BAbsTime prev = BAbsTime.DEFAULT;
        // With no matching row this empty record is returned, never null.
        BAlarmRecord prevRecord = new BAlarmRecord();
        for (i=0; i<model.getRowCount(); i++) 
        {
            BAlarmRecord rec = model.getRecord(i);
            BAbsTime current = rec.getTimestamp();
            // Only a strictly later timestamp replaces the pick, so among equal timestamps the
            // earliest row stays.
            if(current.isAfter(prev))
            {
                if ( !rec.isNormal() && !rec.isAcknowledged() && !rec.isAckPending() )
                {
                    prev = current;
                    prevRecord = rec;
                }
            }
        }
        return prevRecord;
    }

    /**
     * Resolve the camera object for the given alarm.
     * @param rec - the alarm record.
     * @return - the leased camera component, or null if none is found.
     */
    public BComponent getVideoCameraForAlarm(BAlarmRecord rec)
    {
        BOrd cameraOrd = AlarmConsoleExt.resolveVideoCameraObject(console.getConsoleRecipient(), rec);
        if(cameraOrd == null || cameraOrd.isNull() )
        {
            //None found, so return null
            return null;
        }
        // The ord is resolved relative to the console recipient, the same base used to find it.
        BComponent c = cameraOrd.get(console.getConsoleRecipient()).asComponent();
        if ( c == null) 
        {
            return null;
        }
        // Leased before return so the camera's slots are available to the caller.
        c.lease();
        return c;
    }
    
    /**
     * Retrieve the console alarm monitor configuration.
     * @return
     */
    protected BComponent getAlarmMonitor()
    {
        BUser user = getUserForSession();
        // The user is leased before its mix-ins are read; the 10 is passed as given.
        user.lease(10);
        BComponent c = (BComponent)user.getMixIn(BConsoleRecipientMonitor.TYPE);
        if(c == null)
        {
            log.error("No alarm monitor detected for user");
            return null;
        }
        c.lease();
        return c;
    }
    
    protected BVideoAlarmConsoleOptions getVideoAlarmConsoleOptions()
    {
        BUser user = getUserForSession();
        user.lease(10);
        BVideoAlarmConsoleOptions options = (BVideoAlarmConsoleOptions) user.getMixIn(BVideoAlarmConsoleOptions.TYPE);
        if (options == null) 
        {
            log.error("No video alarm console options detected for user");
            return null;
        }
        options.lease();
        return options;
    }
    
    /**
     * Get the current user for the logged in session.
     * @return
     */
    protected BUser getUserForSession() 
    {
        BFoxSession session = getFoxSession();
        String username = session.getUsername();
        BUser user = getUser(username, session);
        return user;
    }
    
    /**
     * Get the Fox Session
     * @return
     */
    protected BFoxSession getFoxSession() 
    {
        BISession session = console.getCurrentValueSession();
        // Non-Fox sessions yield null, which getUserForSession then dereferences.
        if (!session.getType().is(BFoxSession.TYPE) ) 
        {
            return null;
        }
        return (BFoxSession) session;
    }
    
    /**
     * Extract the user object from the user service.
     * @param us
     * @param session
     * @return
     */
    protected BUser getUser(String us, BFoxSession session) 
    {
        BUserService service = (BUserService) session.getService(BUserService.TYPE);
        service.lease(10);
        // The lookup uses the session's username rather than the us argument.
        BUser user = service.getUser(session.getUsername());
        return user;
    }
//endregion Thread Execution
    
//region Package and instance daata structures

    private static Log log = Log.getLog("videoDriver.AlarmControlController");
    protected LayoutController layoutController;
    protected BVideoAlarmConsole console;
    
//endregion Package and instance data structures
}
