/*
 * Adds a single file copy to the shared install scenario of a station's software step. The
 * two-argument constructor records the source ord, file name, destination directory body and the
 * source's session. prepareStep copies a source from another session into a temporary file on the
 * provisioning service and marks that copy for deletion. updateInstallScenario appends a file
 * installable whose destination is rewritten under the station's directory when station-home
 * relative, and jobComplete deletes the temporary copy.
 */
package com.tridium.provisioning.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BFileInstallable;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioning.job.BStationStepRecord;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/**
 * Uploads one file to one station in one directory with a specified name.
 * Intended to be combined with others later.
 *
 */
public class BFileCopyStep
  extends BAbstractSoftwareStep
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  // sourceFileOrd
  public static final Property sourceFileOrd = newProperty( Flags.READONLY, BOrd.NULL, null );
  public BOrd getSourceFileOrd() { return (BOrd) get( sourceFileOrd ); }
  public void setSourceFileOrd( BOrd v ) { set( sourceFileOrd, v, null ); }

  // destinationFileName
  public static final Property destinationFileName = newProperty( Flags.READONLY, "", null );
  public String getDestinationFileName() { return getString( destinationFileName ); }
  public void setDestinationFileName( String v ) { setString( destinationFileName, v, null ); }

  // destinationDirPathBody
  public static final Property destinationDirPathBody = newProperty( Flags.READONLY, "!", null );
  public String getDestinationDirPathBody() { return getString( destinationDirPathBody ); }
  public void setDestinationDirPathBody( String v ) { setString( destinationDirPathBody, v, null ); }

  // shouldCleanUp
  public static final Property shouldCleanUp = newProperty( Flags.READONLY | Flags.HIDDEN, false, null );
  public boolean getShouldCleanUp() { return getBoolean( shouldCleanUp ); }
  public void setShouldCleanUp( boolean v ) { setBoolean( shouldCleanUp, v, null ); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BFileCopyStep.class );

  /**
   * Plain field rather than a property; only the two-argument constructor sets it, so a step made
   * with the default constructor always skips the copy in prepareStep.
   */
  private BISession fileSession;

  // Default constructor
  public BFileCopyStep()
  {
    super();
    fileSession = null;
  }

  public BFileCopyStep( BIFile sourceFile, FilePath destDir )
  {
    super();
    setSourceFileOrd( sourceFile.getOrdInSession() );
    setDestinationFileName( sourceFile.getFileName() );
    setDestinationDirPathBody( destDir.getBody() );
    fileSession = sourceFile.getFileSpace().getSession();
  }

  public void prepareStep( BObject context )
    throws Exception
  {
    // Copying happens only when the source's session differs from the session of the given
    // context.
    if ( fileSession != null && !BOrd.toSession( context ).equals( fileSession ) )
    {
      // Source file is remote, so copy it to the provisioning server
      BIFile sourceFile = (BIFile)getSourceFileOrd().get( (BObject)fileSession );
      BProvisioningService service = (BProvisioningService)
        BOrd.make( "service:provisioning:ProvisioningService" ).get( context );
      // The temporary file keeps the source's extension, so getIcon and file-type handling still
      // match the original.
      BIFile tempFile = service.makeTempFile( sourceFile.getExtension() );
      FileUtil.pipe( sourceFile, tempFile );
      // From here on the ord names the temporary copy, and the cleanup flag makes sure jobComplete
      // deletes only that copy, never a file it did not create.
      setSourceFileOrd( tempFile.getOrdInSession() );
      setShouldCleanUp( true );
    }
  }

  public InstallScenario updateInstallScenario( BStationStepRecord record,
                                                DaemonSessionTaskListener listener,
                                                InstallScenario original )
    throws Exception
  {
    BIFile sourceFile = (BIFile)getSourceFileOrd().get();
    FilePath destDir = new FilePath( getDestinationDirPathBody() );

    // For station home relative destinations, convert to a path under the station's directory
    if ( destDir.isStationHomeAbsolute() )
    {
      // For station S and a station-home path with names a then b, the result is "!stations"
      // merged with S, then a, then b.
      FilePath relPath = new FilePath( "!stations" ).merge( record.getStationName() );

      // For more complicated file paths, copy the paths over
      for ( int i = 0; i < destDir.depth(); ++i )
      {
        relPath = relPath.merge( destDir.nameAt( i ) );
      }
      destDir = relPath;
    }

    // The original scenario's installables are copied into a new array with this file appended;
    // uninstalls and unmet dependencies carry over unchanged.
    Array toInstall = new Array( original.getToInstall() );
    toInstall.add(
      new BFileInstallable( sourceFile, getDestinationFileName(), destDir ) );

    return new InstallScenario(
      original.getTargetPlatform(),
      listener,
      original.getModulesToUninstall(),
      original.getUnmetDependencies(),
      (BInstallable[])toInstall.trim(),
      LocalInstallableRegistry.getInstance() );
  }

  //Overriding jobComplete to clean up any temp files
  public void jobComplete()
  {
    // A failed delete is only printed, not rethrown, so super still forwards completion to every
    // combined step.
    if ( getShouldCleanUp() )
    {
      BIFile sourceFile = (BIFile)getSourceFileOrd().get();
      try
      {
        sourceFile.delete();
      }
      catch ( Exception e )
      {
        e.printStackTrace();
      }
    }
    super.jobComplete();
  }

  public BIcon getIcon()
  {
    try
    {
      // The icon follows the registered file type for the destination's extension; a missing
      // extension or any lookup failure falls back to the standard file icon.
      String ext = FileUtil.getExtension( getDestinationFileName() );
      if ( ext != null && ext.length() > 0 )
      {
        return Sys.getRegistry()
          .getFileTypeForExtension( ext ).getInstance().getIcon();
      }
      else
      {
        return icon;
      }
    }
    catch ( Exception e )
    {
      return icon;
    }
  }

  public String toString( Context cx )
  {
    return lex.getText( "FileCopyStep.display",
      new Object[] { getDestinationFileName(), getDestinationDirPathBody() } );
  }

  private static final BIcon icon = BIcon.std( "file.png" );

  public static final Lexicon lex = Lexicon.make( "provisioning" );
}
