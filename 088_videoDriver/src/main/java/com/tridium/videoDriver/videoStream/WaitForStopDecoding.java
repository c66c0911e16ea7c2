/*
 * A one-way stop flag guarded by this object's monitor; setStopped also wakes waiting threads.
 */
package com.tridium.videoDriver.videoStream;

public class WaitForStopDecoding
{
	protected boolean stopped;

	public synchronized boolean isStopped()
	{
		return stopped;
	}

	public synchronized void setStopped()
	{
		stopped = true;
		notifyAll();
	}
}
