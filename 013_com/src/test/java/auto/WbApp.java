package auto;

import com.tridium.ui.BNiagaraWidgetApplication;
import com.tridium.ui.UiEnv;

import javax.baja.ui.options.BOptions;
import javax.baja.ui.options.OptionsManager;

/**
 * The widget application the shell's widgets mount in.  The desktop shell provides one when it
 * runs; the tests, which use its parts without it, install this one.  It lives in the package
 * "auto", as the core tests' own components do: a class there may use its base class's type.
 */
public class WbApp
  extends BNiagaraWidgetApplication
{
  public OptionsManager getOptionsManager() { return BOptions.getOptionsManager(); }

  public static void install()
  {
    synchronized (UiEnv.appLock)
    {
      if (UiEnv.app == null)
      {
        UiEnv.app = new WbApp();
        UiEnv.app.start();
      }
    }
  }
}
