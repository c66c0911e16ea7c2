package org.gardenor.ffmpeg;

/**
 * Base for Java objects that wrap a native ffmpeg structure by its long handle. A handle of 0
 * means no structure.
 */
public abstract class FfmpegNativeStruct extends Ffmpeg
{
	/** Handle of the native structure */
	private long nativeHandle;

	/**
	 * Print the values in this class to the console.
	 */
	public void dump() { System.out.println("nativeHandle=" + nativeHandle); }

	/**
	 * @return  true if the native handle is 0.
	 */
	public boolean isNull() { boolean retMe = false; if (nativeHandle == 0L) retMe = true; return retMe; }

  /**
   * @return  The native handle.
   */
	public long getNativeHandle() { return nativeHandle; }
  /**
   * Replaces the handle without touching the structure it pointed to.
   */
  public void setNativeHandle(long nativeHandle) { this.nativeHandle = nativeHandle; }

  protected FfmpegNativeStruct(long nativeHandle) { this.nativeHandle = nativeHandle; }
}
