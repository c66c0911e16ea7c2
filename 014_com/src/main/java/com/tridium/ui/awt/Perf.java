/*
 * Accumulates paint timing counters for one AwtShellManager and prints them as a text report.
 * Durations are in nanoseconds, matching now(), which reads Clock.nanoTicks. dump prints the paint
 * count and total time, then each phase as a share of total paint time, then per-paint averages,
 * and ends with settings read from Binder and BNiagaraWidgetApplication.
 */
package com.tridium.ui.awt;

import com.tridium.ui.BNiagaraWidgetApplication;
import com.tridium.ui.Binder;

import java.io.PrintWriter;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Clock;

public class Perf
{
  public static final boolean enabled = true;

  public void dump()
  {
    PrintWriter out = new PrintWriter(System.out);
    dump(out);
    out.flush();
  }

  public void dump(PrintWriter out)
  {
    // With no paints recorded nothing is printed, which also keeps the averages below from
    // dividing by zero.
    if (numShellPaint == 0) return;
    out.println("numShellPaint:     " + numShellPaint);
    out.println("durTotalPaint:     " + ns(durTotalPaint));
    out.println("durWidgetLayout:   " + percent(durWidgetLayout));
    out.println("durCreateBuffer:   " + percent(durCreateBuffer));
    out.println("durClearClip:      " + percent(durClearClip));
    out.println("durWidgetPaint:    " + percent(durWidgetPaint));
    out.println("durDrawBuffer:     " + percent(durDrawBuffer));
    // Averages use integer division, so 1,000,005 ns over 2 paints prints 500002ns.
    out.println("avgTotalPaint:     " + ns(durTotalPaint / numShellPaint));
    out.println("avgWidgetLayout:   " + ns(durWidgetLayout / numShellPaint));
    out.println("avgWidgetPaint:    " + ns(durWidgetPaint / numShellPaint));
  
    out.println("checkItemDelay:    " + Binder.checkItemsDelay);
    out.println("animateDelay:      " + BNiagaraWidgetApplication.animateDelay);
    out.println("runGc:             " + BNiagaraWidgetApplication.runGc);
  }
  
  public String percent(long dur)
  {
    String s = ns(dur);
    // Example: 250,000 ns of a 1,000,000 ns total gives 25.0, printed as 25% after truncation to
    // int, next to the duration padded to 8 characters.
    double p = (((double)dur) / ((double)durTotalPaint)) * 100.0;
    return TextUtil.pad(s, 8) + "  " + (int)p + '%';
  }
  
  public String ns(long dur)
  {
    // Values under 2,000,000 ns print as nanoseconds and larger ones as whole milliseconds,
    // truncated, so 1,500,000 prints 1500000ns and 5,300,000 prints 5ms.
    if (dur < (2000L * 1000L))
      return dur + "ns";       
    else
      return dur / (1000L * 1000L) + "ms"; 
  }
  
  public static long now() 
  { 
    return Clock.nanoTicks(); 
  }
  
//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  Perf(AwtShellManager mgr)
  {
    this.mgr = mgr;
  }
  
  public AwtShellManager mgr;

  public int  numShellPaint;    // total num paint on manager
  public long durTotalPaint;    // total paint time
  public long durWidgetLayout;  // total time laying out the widget
  public long durCreateBuffer;  // total time creating the buffer
  public long durClearClip;     // total time clearing old clip regions
  public long durWidgetPaint;   // total time spent painting widget
  public long durDrawBuffer;    // total time drawing buffer to screen

}
