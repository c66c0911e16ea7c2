/**
 * Build step of the stand-in fonts module: MicroFontWriter writes its micro font files into
 * the current directory (target/classes).  The writer's run() needs no booted runtime, so it
 * is called directly; its main only touches the registry first.
 */
public class MakeFonts
{
  public static void main(String[] args)
    throws Exception
  {
    new com.tridium.gx.micro.awt.MicroFontWriter().run();
  }
}
