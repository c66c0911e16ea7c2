/*
 * Checks every ord found in a Px view tag's views by trying to resolve it, and logs one success,
 * warning or failure per ord. run leases the tag's parent component and passes it as the base for
 * relative ords. It then hands a visitor to the tag's startProcessPx. The visitor's handlers
 * resolve each kind of ord and add to one shared failure count. After the walk returns, a count
 * above zero makes the job throw.
 */
package com.tridium.exporttags.tags.px;

import com.tridium.exporttags.util.ExportTagException;

import javax.baja.control.BControlPoint;
import javax.baja.history.HistoryQuery;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.util.BConverter;
import javax.baja.workbench.view.BWbViewBinding;

/**
 * BPxViewTagValidationJob is a job which allows the
 * user to validate the px view ords
 */
public final class BPxViewTagValidationJob
  extends BSimpleJob
{
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
  * Default constructor.
  */
  public BPxViewTagValidationJob()
  {
  }

  /**
   * run reads the tag set here, so the job must be built with this constructor before it runs.
   */
  public BPxViewTagValidationJob(BPxViewTag tag)
  {
    this.tag = tag;
  }


////////////////////////////////////////////////////////////////
// Data Members
////////////////////////////////////////////////////////////////
  private BPxViewTag tag;


  /**
   * Loaded in the static block below so that getType returns the same Type for every instance.
   */
  public static final Type TYPE;

  public Type getType() { return TYPE; }

  static
  {
    TYPE=Sys.loadType(BPxViewTagValidationJob.class);
  }



  public void run(Context cx)
    throws Exception
  {
    // The tag's parent is the base for every relative ord, so it must be a BComponent or the cast
    // fails.
    BComponent basePoint = (BComponent)tag.getParent();
    basePoint.lease();
    ValidatePxOrdVisitor validatePxOrdVisitor = new ValidatePxOrdVisitor(basePoint);
    tag.startProcessPx(validatePxOrdVisitor);

    // Any count above zero fails the whole job, passing the count as text. Example: two
    // unresolvable file ords plus one unknown ord give count 3 and the argument "3".
    if(validatePxOrdVisitor.failureCount > 0)
      throw new ExportTagException("pxValJob.valFailed",
                                   String.valueOf(validatePxOrdVisitor.failureCount));
  }



  /**
   * An inner class, so its handlers can call the job's log() and getType() directly.
   */
  private class ValidatePxOrdVisitor
      implements BPxViewTag.IPxOrdVisitor
  {
    private BComponent base;
    /**
     * Raised once per failed resolution or unknown ord. Warnings and override notices never change
     * it.
     */
    private int failureCount = 0;

    ValidatePxOrdVisitor(BComponent base)
    {
      this.base = base;
    }

    public boolean handlePreprocessOrd(BComplex src, Property srcProperty, BOrd ord)
      throws Exception
    {
      // Accepts every ord unchecked. Resolution is tried only in the handler methods below.
      return true;

    }

    /* Resolve all virtual ords. */
    public void handleVirtualOrd(BComplex src, Property srcProperty, BOrd ord)
      throws Exception
    {
      try
      {
        // Resolving against base makes relative ords resolve from the tagged component. Any
        // exception goes to the catch and counts as a failure.
        BObject srcObject = ord.get(base);

        // the ord has resolved
        log().success(getType().getModule().getModuleName(),
                      "pxValJob.resolvedOrd",
                      ord.toString());

        // Workbench view bindings get only an informational message, not the converter check,
        // after the success already logged.
        if (((Object)src) instanceof BWbViewBinding)
        {
          log().message(getType().getModule().getModuleName(),
                        "pxValJob.wbViewBindingWarning",
                        ord.toString());
        }
        else if (srcObject instanceof BComponent &&
                 !(srcObject instanceof BControlPoint) &&
                 src instanceof BBinding)
        {
          BBinding b = (BBinding)src;

          // The warning applies only when the ord reached a plain component, not a control point,
          // through a binding that has converter children.
          if(b.getChildren(BConverter.class).length > 0)
          {
            log().message(getType().getModule().getModuleName(),
                          "pxValJob.virtualOrdWarning",
                          ord.toString());

          }

        }
      }
      catch (Exception e)
      {
        // The exception is handed to the log, and checking goes on with the next ord instead of
        // stopping the job.
        failureCount++;
        log().failed(getType().getModule().getModuleName(),
                     "pxValJob.unableResolveOrd",
                     ord.toString()
                     , e);
      }
    }

    /* Do not try to resolve any hyperlinks */
    public void handleHyperlinkOrd(BComplex src, Property srcProperty, BOrd ord)
      throws Exception
    {
    }

    /* Try to resolve the file ord */
    public void handleFileOrd(BComplex src, Property srcProperty, BOrd ord, OrdQuery[] ordQueries, int index)
      throws Exception
    {
      try
      {
        // File ords resolve relative to the tagged component, like virtual ords.
        ord.resolve(base);

        // the file has resolved
        log().success(getType().getModule().getModuleName(),
                      "pxValJob.resolvedFileOrd",
                      ord.toString());
      }
      catch (Exception e)
      {
        failureCount++;
        log().failed(getType().getModule().getModuleName(),
                     "pxValJob.unableResolveFileOrd",
                     ord.toString()
                     , e);
      }
    }

    /* Try to resolve the module ords */
    public void handleModuleOrd(BComplex src, Property srcProperty, BOrd ord, OrdQuery[] ordQueries, int index)
      throws Exception
    {
      try
      {
        // Module ords are resolved with no base, unlike the other handlers.
        ord.resolve();

        // module ord resolved
        log().success(getType().getModule().getModuleName(),
                      "pxValJob.resolveModuleOrd",
                      ord.toString());
      }
      catch (Exception e)
      {
        failureCount++;
        log().failed(getType().getModule().getModuleName(),
                     "pxValJob.unableResolveModuleOrd",
                     ord.toString()
                     , e);
      }
    }

    /* Try to resolve the history ords */
    public void handleHistoryOrd(BComplex src, Property srcProperty, BOrd ord, OrdQuery[] ordQueries, int index)
      throws Exception
    {
      try
      {
        // Only the history query at the given index is kept. Any other queries in the original ord
        // are dropped before resolution against base.
        BOrd hisOrd = BOrd.make((HistoryQuery)ordQueries[index]);
        hisOrd.resolve(base);

        // we resolved the history ord
        log().success(getType().getModule().getModuleName(),
                      "pxValJob.resolvedHistoryOrd",
                      ord.toString());
      }
      catch (Exception e)
      {
        failureCount++;
        log().failed(getType().getModule().getModuleName(),
                     "pxValJob.unableResolveHistoryOrd",
                     ord.toString()
                     , e);
      }
    }

    /* Ords that have no known ord handler count as failures */
    public void handleUnknownOrd(BComplex src, Property srcProperty, BOrd ord)
      throws Exception
    {
      // No resolution is attempted. Every ord routed here counts as a failure.
      failureCount++;
      log().failed(getType().getModule().getModuleName(),
                   "pxValJob.unsupportedOrd",
                   ord.toString());
    }

    /* Notify the user that the old ord will be overridden by the new ord */
    public void handleOverrideOrd(BComplex src, Property srcProperty, BOrd ord, BOrd resolvedOrd)
      throws Exception
    {
      // Both the replaced ord and its replacement are logged as successes, and the failure count
      // is left as it is.
      log().success(getType().getModule().getModuleName(),
                    "pxValJob.overridingOldOrd",
                    ord.toString());

      log().success(getType().getModule().getModuleName(),
                    "pxValJob.overridingNewOrd",
                    resolvedOrd.toString());
    }
  }
}
