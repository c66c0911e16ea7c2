/*
 * Requests installation of one installable, described by a spec, on a station's remote platform.
 * Rather than naming the software directly, updateInstallScenario adds the spec as an unmet
 * dependency, leaving commitScenario's solve to find local software that satisfies it, or to fail
 * the step if none does. The step also encodes and decodes as its spec alone.
 */
package com.tridium.provisioning.software;

import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.job.BStationStepRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.io.BIEncodable;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/**
 * BInstallBySpecStep is used to upload and install one installable
 * to one remote platform.
 *
 */
public class BInstallBySpecStep
  extends BAbstractSoftwareStep
  implements BIEncodable
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  // toInstall
  public static final Property toInstall = newProperty( 0, new BInstallableSpec(), null );
  public BInstallableSpec getToInstall() { return (BInstallableSpec) get( toInstall ); }
  public void setToInstall( BInstallableSpec v ) { set( toInstall, v, null ); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BInstallBySpecStep.class );

  // Default Constructor
  public BInstallBySpecStep()
  {
    super();
  }

  public BInstallBySpecStep( BInstallableSpec spec )
  {
    super();
    // Stores a copy, so later changes to the caller's spec do not alter this step.
    setToInstall( (BInstallableSpec)spec.newCopy() );
  }

  public InstallScenario updateInstallScenario( BStationStepRecord record,
                                                DaemonSessionTaskListener listener,
                                                InstallScenario original )
    throws Exception
  {
    Array unmetDeps = new Array( original.getUnmetDependencies() );
    // Existing install entries pass through unchanged; only the dependency list grows by this
    // spec.
    unmetDeps.add( getToInstall().asDependency() );

    return new InstallScenario(
      original.getTargetPlatform(),
      listener,
      original.getModulesToUninstall(),
      (BDependency[])unmetDeps.trim(),
      original.getToInstall(),
      LocalInstallableRegistry.getInstance() );
  }

  public BIcon getIcon()
  {
    // A spec without an installable type is shown with the module icon.
    if ( getToInstall().getInstallableType().isNull() )
    {
      return BModuleInstallable.TYPE.getTypeInfo().getIcon( null );
    }
    else
    {
      return getToInstall().getInstallableType().getTypeInfo().getIcon( null );
    }
  }

  public String toString( Context cx )
  {
    return lex.getText( "InstallBySpecStep.display",
      new Object[] { getToInstall().toString( cx ) } );
  }

////////////////////////////////////////////////////////////////
// BIEncodable
////////////////////////////////////////////////////////////////

  public void encode( DataOutput out )
    throws IOException
  {
    // Only the spec is encoded; combined steps and record state are not part of the encoding.
    getToInstall().encode( out );
  }

  public BObject decode( DataInput in )
    throws IOException
  {
    // The receiver is left unchanged; a new step is built from the decoded spec, and its
    // constructor copies the spec again.
    BInstallableSpec spec = (BInstallableSpec)BInstallableSpec.DEFAULT.decode( in );
    return new BInstallBySpecStep( spec );
  }

  public String encodeToString()
    throws IOException
  {
    return getToInstall().encodeToString();
  }

  public BObject decodeFromString( String s )
    throws IOException
  {
    BInstallableSpec spec = (BInstallableSpec)BInstallableSpec.DEFAULT.decodeFromString( s );
    return new BInstallBySpecStep( spec );
  }

  public static final Lexicon lex = Lexicon.make( "provisioning" );
}
