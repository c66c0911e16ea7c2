package com.tridium.sys.transfer;

import com.tridium.util.ObjectUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.sys.BObject;
import javax.baja.util.Lexicon;

/**
 * FileToFile transfers from one BIFile to another.
 *
 */
public class FileToFile extends TransferStrategy
{ 

//////////////////////////////////////////////////////////////////////////
// Initialization
//////////////////////////////////////////////////////////////////////////

  public TransferResult transfer() throws Exception
  {
    // Names must be resolved before anything is copied, because copy() reads insertNames and
    // remove() deletes sources only after every copy has returned without throwing.
    init();
    name();
    copy();
    remove();
    return makeResult();
  }

  protected void init() throws Exception
  {
    if (isDebugOn()) debug("init");

    // Throws ClassCastException unless the target resolved to a directory; file-to-file transfers
    // only land inside a folder.
    targetDir = (BDirectory)target;

    BObject[] source = mark.getValues();
    sourceFiles = new BIFile[source.length];
    for(int i=0; i<source.length; ++i)
    {
      BIFile src = (BIFile)source[i];
      sourceFiles[i] = src;
      // Refuses to copy a folder into itself or into any folder nested below it.
      if (src == targetDir)
        throw new IllegalStateException("Source == destination: " + targetDir.getFilePath());
      if (src instanceof BDirectory && src.getFileSpace() == targetDir.getFileSpace() &&
          targetDir.getFilePath().toString().startsWith(src.getFilePath().toString() + "/"))
        throw new IllegalStateException("Source contains destination: " + targetDir.getFilePath());
    }

    lex = Lexicon.make("baja", this.context);
    lexCopying = lex.getText("file.copying");
    lexMoving  = lex.getText("file.moving");
    lexDeleting = lex.getText("file.deleting");
  }

//////////////////////////////////////////////////////////////////////////
// Name
//////////////////////////////////////////////////////////////////////////

  /**
   * Name resolves the new name of each file in the target folder.
   * If a file with same name already exists, then a unique name
   * is generated.
   */
  protected void name() throws Exception
  {
    if (isDebugOn()) debug("name");

    // Each chosen name is added to the set so two marked items with the same name get distinct
    // targets, e.g. "a.txt" twice gives "a.txt" then a generated variant.
    HashMap namesInUse = namesToHashMap(targetDir);
    String[] names = mark.getNames();
    insertNames = new String[names.length];
    for(int i=0; i<names.length; ++i)
    {
      insertNames[i] = getUniqueFilename(namesInUse, names[i]);
      if (isDebugOn()) debug("  " + names[i] + " -> " + insertNames[i]);
      namesInUse.put(insertNames[i], "x");
    }
  }
  
  /**
   * Return a map containing all the names in the dest dir.
   */
  public static HashMap namesToHashMap(BDirectory destDir)
  {
    HashMap map = new HashMap();
    BIFile[] kids = destDir.listFiles();
    for(int i=0; i<kids.length; ++i)
    {
      // The value is a placeholder; only key presence matters to callers.
      map.put(kids[i].getFileName(), "x");
    }
    return map;
  }
  

  /**
   * @return a unique file name in destDir 
   * @param  destDir : the directory were the files will be copied into 
   * @param  name : original file name. 
   */  
  public static String getUniqueFilename(BDirectory destDir, String name)
  {
    return getUniqueFilename( namesToHashMap(destDir), name);
  }  
  
  /**
   * Verifies if the file name is unique in the destDir.
   * @param   destDir  : the directory where the files will be copied into. 
   * @param   name     : original file name.
   * @return  true; if the file name is unique in the destDir.
   */     
  public static boolean isUniqueFilename(BDirectory destDir, String name)
  {
    boolean bRet = false;
    HashMap map = namesToHashMap(destDir);
    if( map.get(name) == null )
      bRet = true;
    return bRet;
  }
      
  
  /**
   * @return a unique file name
   * @param  map : map that contains all the names in the dest dir
   * @param  name : original file name. 
   */
  public static String getUniqueFilename(HashMap map, String name)
  {
    // A name not already present is returned unchanged, so no suffix is added in the common case.
    if (!map.containsKey(name)) return name;

    String base = name;
    String ext = "";
    int dot = name.lastIndexOf('.');
    // dot > 0 keeps a leading-dot name such as ".cfg" whole, so its uniqueness check runs on the
    // full name with no extension split.
    if (dot > 0)
    {
      ext = base.substring(dot);
      base = base.substring(0, dot);
    }

    // The generated base is checked with the extension re-appended, so "a.txt" is tested as
    // "<candidate>.txt" rather than the bare base.
    base = ObjectUtil.generateUniqueName(base, new MapNameContainer(map, ext));

    return base + ext;
  }

  static class MapNameContainer implements ObjectUtil.NameContainer
  {
    MapNameContainer(Map m, String ext)
    {
      this.map = m;
      this.ext = ext;
    }

    public boolean contains(String n)
    {
      boolean  bRet = false;
      // Lookup is on base plus extension, matching how names were stored in the map.
      Object c = map.get(n + ext);
      if (c != null)
        bRet = true;
      return bRet;
    }

    Map map;
    String ext;
  }

//////////////////////////////////////////////////////////////////////////
// Copy
//////////////////////////////////////////////////////////////////////////

  /**
   * Copy copies the source files to the target folder
   */
  protected void copy() throws Exception
  {
    if (isDebugOn()) debug("copy");
    for(int i=0; i<sourceFiles.length; ++i)
    {
      copy( sourceFiles[i], targetDir, insertNames[i] );
    } 
  }

  private final void copy(BIFile src, BDirectory toDir, String name) throws Exception
  {
    if (src instanceof BDirectory)
      copyDir( (BDirectory)src, toDir, name );
    else
      copyFile(src, toDir, name);
  }

  private final void copyDir(BDirectory fromDir, BDirectory toDir, String name) throws Exception
  {
    if (isDebugOn()) debug("  copyDir: " + fromDir.getFilePath());

    // The new folder is made in the destination's own file space, so the copy may cross spaces.
    BFileSpace toSpace   = toDir.getFileSpace();
    BDirectory tempDir   = toSpace.makeDir(toDir.getFilePath().merge(name), getContext());
    BIFile[] kids        = fromDir.listFiles();
    
    // Children keep their original names; uniqueness is only enforced at the top level, where the
    // new folder is freshly made.
    for(int i=0; i<kids.length; ++i)
      copy(kids[i], tempDir, kids[i].getFileName() );
    
    // Set after the children are written, since adding files would otherwise update the folder's
    // timestamp.
    tempDir.setLastModified( fromDir.getLastModified() );     
  }

  private final void copyFile(BIFile src, BDirectory originalDestDir, String name) throws Exception
  {
    if (isDebugOn())
    {
      debug("    copyFile: " + src.getFilePath() );
      debug("       isMove: " + isMove() );
      debug("       dest: " + originalDestDir );
    }
	
    // Copying into the trash folder or any folder below it is reported as a delete rather than a
    // copy or move.
    if( (originalDestDir.toString(null).equals("file:!trash")) ||
        (originalDestDir.toString(null).startsWith("file:!trash/") ) )	
	{
	  updateStatus( lexDeleting + " \"" + name + "\"...");
	}
	else
	{ 
      if (isMove()) updateStatus( lexMoving + " \"" + name + "\"...");
      else          updateStatus( lexCopying + " \"" + name + "\"...");
	}

    //  Create the new file
    BFileSpace toSpace = originalDestDir.getFileSpace();
    BIFile tempFile = toSpace.makeFile(originalDestDir.getFilePath().merge(name), getContext());
	
	// Files with a "bog" extension are piped through explicit streams; the output is closed after the
	// pipe so its failure propagates, and close failures in finally are swallowed so they cannot mask a pipe error.
	if( src.getExtension().equalsIgnoreCase("bog") )
	{
	  // get source file stream
      InputStream fromInStream = null;
      OutputStream toOutStream = null;
      
      try
      {
        fromInStream = src.getInputStream();
        toOutStream = tempFile.getOutputStream();
        FileUtil.pipe(fromInStream, toOutStream);
        toOutStream.close();
        toOutStream = null;
      }
      finally
      {
        try { if (fromInStream != null)fromInStream.close(); } catch(Exception e) {}
        try { if (toOutStream != null) toOutStream.close(); } catch(Exception e) {}
      }	  
	}
	else
	{
      FileUtil.pipe(src, tempFile);	
	}

    // Only abstract files expose a timestamp setter; other file types keep whatever time the space
    // gave them.
    if (tempFile instanceof BAbstractFile)
      ((BAbstractFile)tempFile).setLastModified(src.getLastModified());
  }

//////////////////////////////////////////////////////////////////////////
// Remove
//////////////////////////////////////////////////////////////////////////

  protected void remove() throws Exception
  {
    // Sources are deleted only for a move, and only after every copy succeeded, so a failed copy
    // leaves the originals in place.
    if (!isMove())  return;
    if (isDebugOn()) debug("remove");

    for(int i=0; i<sourceFiles.length; ++i)
    {
      BIFile src = sourceFiles[i];
      BFileSpace fs = src.getFileSpace();
      FilePath path = src.getFilePath();

      // Unlike copyFile, this matches any path starting with "file:!trash", not only the trash
      // folder and its children.
      if (targetDir.toString(null).startsWith("file:!trash"))
	  {
        updateStatus(lexDeleting + " \"" + path.getName() + "\"...");
	  }
      else
      {
        updateStatus(lexMoving + " \"" + path.getName() + "\"...");
      }  
	  
      fs.delete(path, getContext());
    }
  }

//////////////////////////////////////////////////////////////////////////
// Result
//////////////////////////////////////////////////////////////////////////

  protected TransferResult makeResult() throws Exception
  {
    // Returns null, so this strategy offers no undo result.
    return null;
  }

  BIFile[] sourceFiles;
  BDirectory targetDir;
  String[] insertNames;
  Lexicon lex;
  String   lexCopying;
  String   lexMoving; 
  String   lexDeleting;
}
