/*
 * Contract for handing jobs to something that runs or cancels them.
 */
package com.tridium.provisioning.job;

import javax.baja.job.BJob;
import javax.baja.sys.Context;

public interface IJobDispatcher
{
  public void dispatch(BJob job, Context cx); 
  
  public void cancel(BJob job, Context cx);
}
