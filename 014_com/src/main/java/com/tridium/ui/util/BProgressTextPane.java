package com.tridium.ui.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.TextModel;

/**
 * BProgressTextPane is just a TextEditorPane which is designed
 * to be used for its add method.  The add method will include
 * a newline on the end of the specify line.
 */
public final class BProgressTextPane 
  extends BTextEditorPane
{

  /**
   * Add the specified text and if we've filled up an acceptable amount
   * of the box, remove lines from the top to free up more space.
   */
  public final void add(String text)
  {
    // Worker threads reach this method only through invokeLater in WorkerRunnable.
    TextModel model = getEditor().getModel();
    
    // append the text on the end
    model.insert(model.getEndPosition(), text+'\n');
    
    // check the size
    long size = model.getTextLength();
    // Trimming starts only after the text passes 32768 characters. Whole lines are then dropped
    // from the top until the count is at most (long)(32768*0.95) = 31129, so trimming does not
    // repeat on every add.
    if (size > maxSize)
    {
      int line = 0;
      for(long to = (long)(maxSize*0.95);size>to;line++)
        size -= model.getLine(line).getColumnCount();
      // Removes lines 0 through line-1 completely and keeps line `line` from its first column.
      model.remove(new Position(0,0), new Position(line,0));
    }
    
    // repaint
    repaint();    
  }
  
  /**
   * Print the specified Throwable into the text buffer.
   */
  public final void add(Throwable e)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    e.printStackTrace(new PrintStream(out));
    add(out.toString());
  }

   /** Add the data in the byte buffer. */
   public final void add(byte[] buf, int off, int len)
   {
      // Decodes the bytes with the platform default charset.
      add(new String(buf, off, len));
   }
  
  /**
   * Clear all text from the editor
   */
  public final void clear()
  {
    setText("");
    repaint();
  }

////////////////////////////////////////////////////////////////
// Worker
////////////////////////////////////////////////////////////////

  /** Set the runnable to invoke when it's time to do work. */
  public final void setWorkerRunnable(WorkerRunnable wr)
  {
    // Sets the back reference that WorkerRunnable dereferences without a null check. A runnable
    // must get here before startWorker runs it.
    if (wr != null) wr.progressTextBox = this;
    workerRunnable = wr;
  }
  
  /** 
   * Start a new worker thread to run the runnable
   * set via setWorkerRunnable().
   */
  public final void startWorker()
  {
    // Each call starts a new thread and replaces the stored reference. An earlier worker keeps
    // running and is no longer reached by stopped().
    worker = new Thread(workerRunnable, "ProgressTextBox.Worker");
    worker.start();
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////
  
  public final void started()
    throws Exception
  {
    startWorker();
  }
  
  public final void stopped()
    throws Exception
  {
    // Interrupting only signals the worker. doRun must check isInterrupted() or throw
    // InterruptedException to stop.
    if (worker != null) worker.interrupt();
    scrollTicket.cancel();
  }
  
 /** Invoked from a timer.*/ 
  public final void doScrollToBottom()
  {
    // Runs from the timer and from the worker's finally block, so the caret move is posted to the
    // UI thread.
    invokeLater(new Runnable()
    {
      public final void run()
      {
        getEditor().moveCaretPosition(
          new Position(getEditor().getModel().getLineCount()-1, 0));
        relayout();
      }
    });
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Action scrollToBottom = newAction(0, null);
  /**
   * The periodic timer in WorkerRunnable.run fires this action once per second.
   */
  public final void scrollToBottom() { invoke(scrollToBottom, null, null); }

  public final static Type TYPE = Sys.loadType(BProgressTextPane.class);
  public final Type getType() { return TYPE; }
   
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private final void initialize()
  {
    // An expired ticket lets stopped() and run() call cancel() before anything has been scheduled.
    this.scrollTicket = Clock.expiredTicket;
  }

  public BProgressTextPane(){
     this(null);  
  }

  public BProgressTextPane(WorkerRunnable wr)
  {
    initialize();
    if (wr != null) setWorkerRunnable(wr);
    // The pane is read-only, so text arrives only through add().
    getEditor().setEditable(false);
  }
  
////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////
  
  private final static long maxSize = 32768;
  private WorkerRunnable workerRunnable; // runnable to run when worker is executed
  private Thread worker;                 // worker thread 
  /**
   * Volatile because the worker thread replaces the ticket and stopped() cancels it from another
   * thread.
   */
  private volatile Clock.Ticket scrollTicket;         //ticket for scrolling
     
////////////////////////////////////////////////////////////////
// WorkerRunnable
////////////////////////////////////////////////////////////////  

  /** 
   * WorkerRunnable manages an asynchronous process with access to
   * a ProgressTextBox.
   */
  public static abstract class WorkerRunnable
    implements Runnable
  {
    
    /** Run the subclass implementation. */
    public final void run()
    {
      // An InterruptedException from doRun counts as a normal stop with no dialog. Any other
      // Throwable is printed and shown in an error dialog.
      try
      {
        // Cancels any earlier ticket first, so running again does not stack scroll timers.
        progressTextBox.scrollTicket.cancel();
        progressTextBox.scrollTicket = Clock.schedulePeriodically(
                                         progressTextBox, 
                                         BRelTime.make(1000L), 
                                         scrollToBottom, 
                                         null
                                       );
        
        // clear() is queued through invokeLater ahead of anything doRun adds.
        clear();
        doRun();
      }
      catch(InterruptedException e)
      {
      }
      catch(Throwable e)
      {
        e.printStackTrace();
        BDialog.error(progressTextBox, "Progress Text Pane Worker Failed", e);
      }
      finally
      {
        // Stops the scroll timer and scrolls one last time, so the final output is visible.
        progressTextBox.scrollTicket.cancel();
        progressTextBox.doScrollToBottom();
      }
    }
    
    /** Subclass implementation of what to run in background. */
    public abstract void doRun() throws Exception;

    /** Add the specified string */
    public final void add(final String text)
    {
      BWidget.invokeLater(new Runnable()
      {
        public final void run()
        {
          progressTextBox.add(text);  
        }
      });
    }
    
    /**
     * Add the specified throwable.
     */
    protected final void add(final Throwable e)
    {
      BWidget.invokeLater(new Runnable()
      {
        public final void run()
        {
          progressTextBox.add(e);  
        }
      });
    }

    /** Add the data in the byte buffer. */
    protected final void add(final byte[] buf, final int off, final int len)
    {
      BWidget.invokeLater(new Runnable()
      {
        public final void run()
        {
          progressTextBox.add(buf, off, len);
        }
      });
    }


    /**
     * Clear all text from the editor
     */
    protected final void clear()
    {
      BWidget.invokeLater(new Runnable()
      {
        public final void run() { progressTextBox.clear(); }
      });
    }
    
    /** 
     * Get the progress pane this worker 
     * runnable is doing work on.
     */
    protected BProgressTextPane getProgressTextBox()
    {
      return progressTextBox;
    }
    
    /** 
     * Convenience for getThread().isInterrupted().
     */
    protected boolean isInterrupted()
    {
      return getThread().isInterrupted();
    }
    
    /** Get the worker thread running this runnable. */
    protected final Thread getThread() 
    { 
      return progressTextBox.worker; 
    }
    
    /** The textbox running the worker. */
    private BProgressTextPane progressTextBox;
  }

}
