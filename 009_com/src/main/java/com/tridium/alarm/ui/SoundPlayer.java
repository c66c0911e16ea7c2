package com.tridium.alarm.ui;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.util.Queue;

//
// This class is used for playing the sound alarms on a client console.
//
public class SoundPlayer
{

  /**
   * Default constructor.
   */
  public SoundPlayer()
  {
  }
  
  /**
   * Constructor.
   * @param delay the delay between playing the sounds.
   */
  public SoundPlayer( BRelTime delay )
  {
    this.delay = delay;
  }    
    
  /**** Public Methods ****/

  /**
   * Adds a media object to the sound player for alarm record.
   * @param src the alarm record source.
   * @param media the media object to add.
   * @return true if the media object was added; false if it was not added.
   */
  public boolean addMediaObject( BValue src, Object media )
  {
    // Update the map mapping media objects to alarm record sources
    Array sources = (Array)soundToSourcesMap.get( media );
    if( sources == null ) 
    {
      // The element class is looked up once and cached in bValueClass, so later calls reuse it.
      sources = new Array( bValueClass == null ? bValueClass =
        classForName( "javax.baja.sys.BValue" ) : bValueClass );
      sources.add( src );
      soundToSourcesMap.put( media, sources );
      sourceToSoundMap.put( src, media );
    }
    else
    {
       // A source already registered for this media is ignored and nothing is queued, so duplicate
       // adds do not put extra copies in the play queue.
       if( sources.contains( src ) )
         return false;
       else
       {
         sources.add( src );
         soundToSourcesMap.put( media, sources );
         sourceToSoundMap.put( src, media );
       }         
    }
      
    // Add the media object to the play queue
    this.media.enqueue( media );
    return true;
  }
  
  /**
   * Removes an alarm source and its media object.
   * @param src the alarm source to remove.
   */
  public void removeMediaObject( BValue src )
  {
    // Remove the alarm source from the source to sound map
    Object media = sourceToSoundMap.remove( src );
    
    // Remove the alarm source from the sound to sources map, and if
    // there are no longer any sources for this sound, remove the sound.
    Array sources = (Array)soundToSourcesMap.get( media );
    // A source that was never added, or was already cleared by stop(), has no list and is ignored.
    if( sources == null ) return;
    sources.remove( src );
    // The queue still holds the media, but the play loop skips media with no entry in
    // soundToSourcesMap, so removing the last source silences it.
    if( sources.size() == 0 )
      soundToSourcesMap.remove( media );
  }
  
  /**
   * Returns whether or not the sound player has media objects.
   * @return whether or not the sound player has media objects.
   */
  public boolean hasMediaObjects()
  {
    // Both checks are needed because the queue can still hold media whose sources have all been
    // removed.
    return media.size() > 0 && soundToSourcesMap.size() > 0;
  }

  /**
   * Sets the amount of delay between playing the sounds.  If the
   * specified delay is less than 1 sec, a 1 sec delay is used.
   * @param delay the delay between playing the sounds.
   */
  public void setDelay( BRelTime delay )
  {
    // Set the delay, min 1 sec
    if( delay.getMillis() < 1000L )
      this.delay = BRelTime.make( 1000L );
    else
      this.delay = delay;
  }
  
  /**
   * Returns the amount of delay between playing the sounds.
   * @return the amount of delay between playing the sounds.
   */
  public BRelTime getDelay()
  {
    return delay;
  }
  
  /**
   * Executes a default beep.
   */
  public void beep()
  {
    Toolkit.getDefaultToolkit().beep();
  }
    
/**
 * Process the next media object in the queue.
 */
protected void processMediaObject(Object o)
  throws Exception
{
  beep();
}

  /**** Play Thread ****/

  private static class PlayThread extends Thread {
    
    /**
     * PlayThread Constructor.
     * @param player The parent SoundPlayer.
     * @param continuous The player operating mode.
     * <ul>
     * <li>If true, then after each MediaObject is played, the object is
     * added back at the end of the queue.</li>
     * <li>If false, the object is not requeued and will remain empty.</li>
     */
    PlayThread( SoundPlayer player, boolean continuous ) {
      super( "Alarm: MediaPlayer" );
      this.player = player;
      this.continuous = continuous;
    }
    public void run() {
      try {
        // The loop ends when the queue drains, which in non-continuous mode happens after each
        // queued entry has been taken once; in continuous mode played entries are put back, so
        // only stop() or skipped entries empty it.
        while( !player.media.isEmpty() ) {
          // isPlaying is set inside the loop, after the thread has started, so a second play()
          // arriving before the first pass can start another thread.
          player.isPlaying = true;
          
          // Dequeue the next media object
          Object o = player.media.dequeue();

          // If we're no longer playing, stop
          if( player.stopRequest ) break;
          
          // If the alarms for this media are cleared, don't play
          if( player.soundToSourcesMap.get( o ) != null ) {
            // Play the next object
            try {
              player.processMediaObject( o );
            } catch( Exception e ) {
              logger.error( "BAlarmConsole.soundAlarm: failed to play alarm sound: " + e );
            }

            // Requeue 
            if( continuous )
              player.media.enqueue( o );
          }

          // Delay
          try {
            // The sleep runs after every dequeue, including entries skipped because their sources
            // were cleared, so each pass through the queue costs one delay per queued entry.
            Thread.currentThread().sleep( player.delay.getMillis() );
          } catch( Exception e ) {
            e.printStackTrace();
          }
        }
      } catch( Exception e ) {
        // An exception raised outside the playing of a single sound ends the whole play loop.
        logger.error( "BAlarmConsole.soundAlarm: failed to play alarm sound: " + e );
      }

      // Fire playing stopped
      if( player.stopRequest || ( !continuous && player.media.isEmpty() ) )
        player.fireMediaPlayerStopped();
        
      // Cleanup runs however the loop ended, including after an exception, so a later play() is
      // not blocked by a stale isPlaying flag or a leftover stop request.
      synchronized( player ) {
        // Media added while the thread was finishing is handed to a new play thread; otherwise
        // the queue is cleared and the next play() throws until media is added again.
        if( !player.stopRequest && !player.media.isEmpty() ) {
          new PlayThread( player, continuous ).start();
          return;
        }
        player.stopRequest = false;
        player.isPlaying = false;
        player.media.clear();
      }
    }
    
    private boolean continuous;
    private final SoundPlayer player;
  }

/**
 * Returns whether or not the play queue is currently in play mode.
 * @return whether or not the play queue is currently in play mode.
 */
public boolean isPlaying() { return isPlaying; }  

/**
 * Starts playing of the media objects.
 */
public void play()
  throws Exception
{
  play( true );
}
  
/**
 * Starts playing of the media objects.
 * @param continuous The continuous option.
 * <ul>
 * <li>If true, then after each MediaObject is played, the object is
 * added back at the end of the queue.</li>
 * <li>If false, the object is not requeued and will remain empty.</li>
 */
public void play( boolean continuous )
  throws Exception
{  
  play( continuous, delay );
}

/**
 * Starts playing of the media objects.
 * @param continuous The continuous option.
 * <ul>
 * <li>If true, then after each MediaObject is played, the object is
 * added back at the end of the queue.</li>
 * <li>If false, the object is not requeued and will remain empty.</li>
 * @param delay the delay between playing the sounds.
 */
public void play(boolean continuous, BRelTime delay)
  throws Exception
{
  // Set the delay
  this.delay = delay;
  
  // Validate
  if( media.isEmpty() )
    throw new Exception( "Cannot play: Media File(s) not specified." );
  // A player that is already running keeps its own continuous mode, but the new delay is already
  // stored and is used by the running loop.
  synchronized( this ) {
    if( isPlaying ) return;
  }
  stopRequest = false;
  
  // Start playing
  new PlayThread( this, continuous ).start();
}

/**
 * Stops playing of the media objects.
 */
public void stop() {
  // The running thread sees this flag only after its next dequeue, so one more sleep can pass
  // before it stops and fires the listeners.
  stopRequest = true;
  
  soundToSourcesMap.clear();
  sourceToSoundMap.clear();
  media.clear();
}
  
/**** Listeners ****/
  
/**
 * MediaPlayerListener
 */
public static interface MediaPlayerListener {
   public void mediaPlayerStopped();
}
  
/**
 * Fires media player stopped.
 */
public void fireMediaPlayerStopped()
{
  // Listeners are called on the play thread when it is the one that fires them, not on the
  // caller's thread.
  for( int i=0; i<listeners.size(); ++i )
    ((MediaPlayerListener)listeners.get( i )).mediaPlayerStopped();
}

/**
 * Adds a listener.
 */
  public void addListener( MediaPlayerListener listener )
    { listeners.add( listener ); }

/**
 * Removes a listener.
 */
  public void removeListener( MediaPlayerListener listener )
    { listeners.remove( listener ); }
  
/**** Protected Variables ****/

  protected boolean stopRequest = false;
  protected Queue   media       = new Queue();
  protected HashMap  soundToSourcesMap = new HashMap();
  protected HashMap  sourceToSoundMap  = new HashMap();
  protected boolean isPlaying   = false;
  protected BRelTime delay       = BRelTime.make( 1000L );

  public static final Log logger = Log.getLog( "bajaui" );

  private ArrayList listeners = new ArrayList();

  static java.lang.Class bValueClass;

  static java.lang.Class classForName(String name)
  {
    try {
      return java.lang.Class.forName(name);
    }
    catch (java.lang.ClassNotFoundException e) {
      // A missing class becomes an Error rather than a checked exception, so addMediaObject
      // callers need no handler.
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
}
