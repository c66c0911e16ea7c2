/*
 * Holds the output of one export with its file name, MIME type, UUID and timestamp, and presents
 * itself as a leaf nav node whose ord is "exportFile:/<uuid>". Bytes are kept in a temp file or in
 * an in-memory buffer. init picks a temp file when the host model is "Workstation" and the buffer
 * otherwise. A writer takes getOutputStream, writes and calls closeOutput, which records the
 * length. A reader then uses getInputStream or getBytes, and closeInput closes the stream and
 * deletes any temp file. Both streams are created once and cached, so repeated calls return the
 * same stream objects.
 */
package com.tridium.smartTableHx.export;

import com.tridium.sys.Nre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.file.FileUtil;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * Temporary Object housing the output data of an export
 */
public class BExportFileWrapper
  extends BStruct
  implements BINavNode 
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
  
  public static final Property uuid           = newProperty(0, BUuid.DEFAULT, null);
  public static final Property fileName       = newProperty(0, "", null);
  public static final Property contentType    = newProperty(0, "", null);
  /**
   * BExportFileScheme sets and reads this stamp to decide when the wrapper expires from its map.
   */
  public static final Property timestamp      = newProperty(0, BAbsTime.DEFAULT, null);

////////////////////////////////////////////////////////////////
// Property Accessors
////////////////////////////////////////////////////////////////

  public BUuid getUuid() { return (BUuid) get(uuid); }
  public void setUuid(BUuid u) { set(uuid, u, null); }
  
  public String getFileName() { return getString(fileName); }
  public void setFileName(String n) { setString(fileName, n, null); }
  
  public String getContentType() { return getString(contentType); }
  public void setContentType(String n) { setString(contentType, n, null); }
  
  public BAbsTime getTimestamp() { return (BAbsTime) get(timestamp); }
  public void setTimestamp(BAbsTime t) { set(timestamp, t, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportFileWrapper.class);
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
  
  public BExportFileWrapper()
  {
    // Each wrapper gets a fresh UUID, which serves as the scheme's map key, part of the nav ord
    // and the temp file prefix.
    setUuid(BUuid.make());
  }
  
  public BExportFileWrapper(String filename)
  {
    this();
    setFileName(filename);
    try
    {
      // The extension picks a registered file type, and an instance of it supplies the MIME type;
      // for example, "report.csv" is looked up under "csv".
      setContentType(((BIFile)Sys.getRegistry().getFileTypeForExtension(FileUtil.getExtension(filename)).getTypeSpec().getInstance()).getMimeType());
    }
    catch (Exception e)
    {
      // Any failure, such as no extension, no registered type or an instance that is not a BIFile,
      // falls back to the generic data file MIME type.
      setContentType(new BDataFile().getMimeType());
    }
  }
  
  /**
   * Gets an ouput stream for the wrapper
   * @throws Exception
   */
  
  public OutputStream getOutputStream() throws Exception
  {
    if(outputStream != null) return outputStream;
    // When a temp file exists, writes go to it. Otherwise a byte buffer is used even if init was
    // never called.
    if(tempFile != null) 
    { 
      outputStream = new FileOutputStream(tempFile); 
      return outputStream; 
    } 
    outputStream = new ByteArrayOutputStream();
    return outputStream;
  }
  
  /**
   * Gets an array of bytes representing the entire file
   * @throws Exception
   */
  
  public byte[] getBytes() throws Exception
  {
    // The array size comes from length, which closeOutput or getInputStream must already have set;
    // otherwise the array is empty.
    byte[] data = new byte[length];
    getInputStream().read(data);
    return data;
  }
  
  public File getFile()
  {
    return tempFile;
  }
  
  /**
   * close the output stream
   * @throws Exception
   */
  
  public void closeOutput() throws Exception
  {
    // Flushing and closing finish the output. For the buffer, its size becomes the length.
    if (outputStream != null)
    {
      outputStream.flush();
      outputStream.close();
      if (outputStream instanceof ByteArrayOutputStream)
      {
        length = ((ByteArrayOutputStream)outputStream).size();
      }
    }
    // For a temp file, the file's size on disk becomes the length, cast to int.
    if (tempFile != null)
      length = (int) tempFile.length();
  }
  
  /**
   * close the input stream and delete the temp file
   * @throws Exception
   */
  
  public void closeInput() throws Exception
  {
    if (inputStream != null)
      inputStream.close();
    // If the file cannot be deleted now, it is scheduled for deletion when the JVM exits.
    if (tempFile != null) 
      if (!tempFile.delete()) tempFile.deleteOnExit();
  }
  
  /**
   * Gets an input stream for the wrapper
   * @throws Exception
   */
  
  public InputStream getInputStream() throws Exception
  {
    if( inputStream != null ) return inputStream;
    // A temp file is read from its start through a new file stream.
    if( tempFile != null) { inputStream = new FileInputStream(tempFile); return inputStream; } 
    // The buffer path casts the output stream, so getOutputStream or initBuffer must have run
    // first. The length is refreshed from the copied bytes.
    byte[] data = ((ByteArrayOutputStream)outputStream).toByteArray();
    length = data.length;
    inputStream = new ByteArrayInputStream(data);
    return inputStream;
  }
  
  /**
   * Init in the right env.
   * @throws Exception
   */
  
  public void init() throws Exception
  {
    // Only the "Workstation" host model uses a temp file; every other model keeps the data in
    // memory.
    if (Nre.getHostModel().equals("Workstation"))
      initTempFile();
    else
      initBuffer();
  }
  
  /**
   * init the byte buffer
   * @throws Exception
   */
  
  public void initBuffer() throws Exception
  {
    // Calling this again keeps the existing buffer.
    if (outputStream == null)
    	outputStream = new ByteArrayOutputStream();
  }
  
  /**
   * init the temp file buffer
   * @throws Exception
   */
  
  public void initTempFile() throws Exception
  {
    // Created once in the default temp directory, named from the UUID text with the suffix
    // ".tempExport".
    if (tempFile == null)
      tempFile = File.createTempFile(getUuid() + "", ".tempExport");
  }
  
  public String getNavName() 
  { 
    return getFileName(); 
  }
  
  public String getNavDisplayName(Context cx) 
  { 
    return getNavName(); 
  }
  
  public BINavNode getNavParent()
  {
    // Returns the containing component, or null if the wrapper has no parent.
    BComponent parent = (BComponent)getParent();
    if (parent != null)  return parent;
    return null;
  }
  
  public boolean hasNavChildren() { return false; }
  public BINavNode getNavChild(String name) { return null; }
  /**
   * Having no children, every name lookup fails.
   */
  public BINavNode resolveNavChild(String name) { throw new UnresolvedException(name); }
  public BINavNode[] getNavChildren() { return new BINavNode[0]; }
  public boolean isNavChild() { return true; }
  public String getNavDescription(Context cx) { return getType().toString(); }
  public BOrd getNavOrd() 
  { 
    // Builds "exportFile:/" plus the UUID text, which routes back through the scheme named
    // "exportFile" in BExportFileScheme.
    return BOrd.make(new StringBuffer("exportFile:")
      .append('/').append(getUuid()).toString()); 
  }
  
  public BIcon getNavIcon()
  {
    return getIcon();
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private OutputStream outputStream;
  private InputStream inputStream;
  private File tempFile;
  /**
   * Byte count of the finished output, set by closeOutput or by getInputStream on the buffer path.
   */
  private int length;
  
}
