/*
 * Collects text appended from other threads into one of two CharArrayWriters under a shared
 * monitor, and moves it into the editor's text model only during paint, so model edits happen on
 * the painting thread. Paint swaps the buffers, drains the filled one through an inner Writer that
 * inserts at the model's end, drops leading lines once the text passes maxSize, and scrolls to the
 * end when asked. A background thread, started in started() and ended in stopped(), asks for one
 * scroll-to-end repaint after output has been quiet for over 500 ticks.
 */
package com.tridium.nd.ui.sysdef;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import javax.baja.gx.Graphics;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Position;

/**
 * A simple outputPane to take in a stream and present it in a fairly efficient way
 */
public class BTextOutputPane extends BTextEditorPane
{
	public static final Type TYPE = Sys.loadType(BTextOutputPane.class);

	private boolean autoScroll;
	private Object monitor;
	/**
	 * output is the buffer appends write to; it always refers to outputA or outputB, and paint
	 * swaps it.
	 */
	private CharArrayWriter outputA, outputB, output;
	private TextModelWriter textModelWriter;
	/**
	 * currentSize is the model's text length as of the last flush or setText, compared against
	 * maxSize when trimming.
	 */
	private long maxSize, currentSize;
	/**
	 * Set when text was flushed or a scroll was requested; paint consumes it with one scroll.
	 */
	private boolean toEnd;
	private long lastUpdate;

	private AutoScrollThread autoScrollThread;

	/**
	 * @return The object's type loaded from BTextOutputPane.TYPE.
	 */
	public Type getType()
	{
		return TYPE;
	}

	public void started() throws Exception
	{
		super.started();
		// terminate only clears a flag, so an earlier thread exits after its current sleep rather
		// than looping alongside the new one.
		if (autoScrollThread != null)
			autoScrollThread.terminate();
		autoScrollThread = new AutoScrollThread();
		autoScrollThread.start();
	}

	public void stopped() throws Exception
	{
		super.stopped();
		if (autoScrollThread != null)
			autoScrollThread.terminate();
		autoScrollThread = null;
	}

	public void clear()
	{
		setText("");
	}

	public void setText(String s)
	{
		synchronized (monitor)
		{
			super.setText(s);
			// Text still waiting in the append buffers is not discarded here; the next paint adds
			// it after s.
			currentSize = s.length();
		}
	}

	public void append(Throwable t)
	{
		ByteArrayOutputStream bos;
		bos = new ByteArrayOutputStream();
		t.printStackTrace(new PrintStream(bos));
		append(bos.toString());
	}

	public void append(byte[] buffer, int start, int count)
	{
		append(new String(buffer, start, count));
	}

	public BTextOutputPane append(String s)
	{
		synchronized (monitor)
		{
			output.write(s, 0, s.length());
		}
		repaint();
		return this;
	}

	@Override
	public void paint(Graphics g)
	{
		CharArrayWriter input = null;
		// Read outside the monitor as a quick check; the locked swap below decides which buffer is
		// drained.
		boolean gotSomething = (output.size() > 0);
		if (gotSomething)
		{
			toEnd = true;
			// swap buffers so appends can continue while the filled one is flushed
			synchronized (monitor)
			{
				if (output == outputA)
				{
					output = outputB;
					input = outputA;
				}
				else
				{
					output = outputA;
					input = outputB;
				}
			}
			try
			{
				// reset empties the drained buffer so it can be reused when it next becomes
				// output.
				input.writeTo(textModelWriter);
				input.reset();
				currentSize = getEditor().getModel().getTextLength();
				// trim leading lines until the text is back under 95% of the limit
				if (currentSize > maxSize)
				{
					int i;
					// With the default maxSize of 32768 the loop stops once currentSize is at most
					// 31129; i then counts the leading lines removed below.
					for (i = 0; currentSize > (maxSize * 0.95); i++)
					{
						Line line = getEditor().getModel().getLine(i);
						currentSize -= line.getColumnCount();
					}
					getEditor().getModel().remove(new Position(0, 0), new Position(i, 0));
				}
			}
			catch (Exception e)
			{
				System.out.println("*** exception adding/removing data:");
				e.printStackTrace();
			}
			// The auto-scroll thread compares against this time to detect quiet output.
			lastUpdate = Clock.ticks();
		}

		if (autoScroll && toEnd)
		{
			getEditor().scrollToVisible(getEditor().getModel().getEndPosition());
			// Cleared so later paints without new text do not keep pulling the view to the end.
			toEnd = false;
		}
		super.paint(g);
	}

	public void scrollToEnd()
	{
		// Moves the caret too; paint scrolls only if autoScroll is on.
		getEditor().moveCaretPosition(getEditor().getModel().getEndPosition());
		toEnd = true;
		repaint();
	}

	public void setOutputBufferSize(int size)
	{
		this.maxSize = size;
	}

	public void setUseAutoScroll(boolean autoScroll)
	{
		this.autoScroll = autoScroll;
	}

	public boolean useAutoScroll()
	{
		return this.autoScroll;
	}

	///////////////////////////////////////////////////////////////////////////
	// TextModelWriter Helper Class
	///////////////////////////////////////////////////////////////////////////

	private class TextModelWriter extends Writer
	{
		@Override
		public void close() throws IOException
		{
		}

		@Override
		public void flush() throws IOException
		{
		}

		public void write(char[] synchCharArray, int offset, int length) throws IOException
		{
			// Every chunk goes at the current end, so text appears in the order it was written.
			getEditor().getModel().insert(getEditor().getModel().getEndPosition(), synchCharArray, offset, length);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Automatic Scrolling Thread
	///////////////////////////////////////////////////////////////////////////

	public class AutoScrollThread extends Thread
	{
		private boolean running;
		private boolean dirty;

		public void run()
		{
			while (running)
			{
				// scroll to the end once output has been quiet for a while
				if (Clock.ticks() - lastUpdate > 500)
				{
					if (dirty && autoScroll)
					{
						toEnd = true;
						repaint();
						dirty = false;
					}
				}
				else
				{
					dirty = true;
				}

				try
				{
					// Interrupts are ignored; the loop simply rechecks running.
					sleep(500);
				}
				catch (Exception e)
				{
				}
			}
		}

		public void terminate()
		{
			running = false;
		}

		{
			// dirty starts true so the first quiet check issues one scroll.
			running = true;
			dirty = true;
		}

		public AutoScrollThread()
		{
			super("tAutoScroll");
		}
	}

	{
		// Runs before every constructor body, so the monitor and buffers exist before any
		// constructor appends.
		autoScroll = false;
		monitor = new Object();
		outputA = new CharArrayWriter();
		outputB = new CharArrayWriter();
		output = outputA;
		textModelWriter = new TextModelWriter();
		maxSize = 32 * 1024;
		currentSize = 0;
		toEnd = false;
		lastUpdate = 0;
		autoScrollThread = null;
	}

	public BTextOutputPane(byte[] buffer, int start, int count)
	{
		this();
		// Appended text waits in the buffer until the first paint.
		append(buffer, start, count);
	}

	public BTextOutputPane(Throwable t)
	{
		this();
		append(t);
	}

	public BTextOutputPane(String s)
	{
		this();
		append(s);
	}

	public BTextOutputPane()
	{
		this(20, 80);
	}

	public BTextOutputPane(int rows, int columns, Throwable t)
	{
		this(rows, columns);
		append(t);
	}

	public BTextOutputPane(int rows, int columns, String s)
	{
		this(rows, columns);
		append(s);
	}

	public BTextOutputPane(int rows, int columns)
	{
		super("", rows, columns, false);
	}
}
