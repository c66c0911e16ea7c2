package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BIJobService is the main service point for creating
 *  and scheduling jobs.
 *
 */
public interface BIJobService
  extends BInterface
{

  /**
   * Class Type.
   */
  public static final Type TYPE = Sys.loadType(BIJobServiceHelper.biJobServiceClass != null ? BIJobServiceHelper.biJobServiceClass : (BIJobServiceHelper.biJobServiceClass = BIJobServiceHelper.loadClass("[Ljavax.baja.job.BIJobService;", false)));

  /**
   * Job children.
   */
  public BJob[] getJobs();

  ////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////

  public BOrd submit(BJob job, Context cx);
}
