package javax.baja.file;

import javax.baja.agent.AgentList;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * BDirectory is a default directory implementation.
 *
 */
public class BDirectory
  extends BAbstractFile
  implements BIDirectory
{
  /**
   * Construct with backend file lexicon handle.
   */
  public BDirectory(BIFileStore store, LexiconText text)
  {
    super(store);
    this.lexText = text;
  }
  
  /**
   * Construct without a lexicon handle.
   */
  public BDirectory(BIFileStore store)
  {
    super(store);
  }

  /**
   * Constructor for system default.
   */
  public BDirectory()
  {
  }

////////////////////////////////////////////////////////////////
// BIDirectory
////////////////////////////////////////////////////////////////

  /**
   * Call getFileSpace().getChildren(this)
   */
  public BIFile[] listFiles()
  {
    return getFileSpace().getChildren(this);
  }

////////////////////////////////////////////////////////////////
// File
////////////////////////////////////////////////////////////////

  /**
   * The mime type for directories is "application/x-baja-directory".
   */
  @Override
  public String getMimeType()
  {
    return "application/x-baja-directory";
  }

////////////////////////////////////////////////////////////////
// Lexicon
////////////////////////////////////////////////////////////////

  /**
   * If non-null this returns the lexicon handle
   * used to derive the directory's display name.
   */
  public LexiconText getLexiconText() { return lexText; }

  /**
   *  Set the lexicon text.
   */
  public void setLexiconText(LexiconText lexText) { this.lexText = lexText; }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  @Override
  public String getNavDisplayName(Context cx)
  {
    // The lexicon text takes priority over the file name when one is set.
    if (lexText != null) return lexText.getText(cx);
    return getNavName();
  }

  @Override
  public String getNavDescription(Context cx)
  {
    if (lexText != null)
      return Lexicon.make(lexText.module, cx).get(lexText.key+".description", null);
    return null;
  }

  /**
   * If {@code navParent} has been set, then use it here.
   * Otherwise ask the super class to compute the nav parent.
   */
  @Override
  public BINavNode getNavParent()
  {
    // An explicitly assigned navParent overrides the parent derived from the file path.
    if (navParent != null) return navParent;
    return super.getNavParent();
  }

  @Override
  public boolean hasNavChildren() { return true; }

  /**
   * Call getFileSpace().getChild(this, name).
   */
  @Override
  public BINavNode getNavChild(String name)
    { return getFileSpace().getChild(this, name); }

  /**
   * Call getFileSpace().getChildren(this).
   */
  @Override
  public BINavNode[] getNavChildren()
    { return getFileSpace().getChildren(this); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return icon != null ? icon : defaultIcon; }
  
  public void setIcon(BIcon icon) { this.icon = icon; }

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // The later toTop call wins, so HxDirectoryView ends up above DirectoryList. The upload view
    // is moved to the end of the list.
    list.toTop("workbench:DirectoryList");
    list.toTop("hx:HxDirectoryView");
    list.toBottom("web:FileUploadView");
    return list;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BDirectory.class);
  /**
   * @return the ObjectType representing the Java class: {@code BDirectory}
   */
  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private LexiconText lexText;
  private static final BIcon defaultIcon = BIcon.std("folder.png");
  /**
   * Package-visible so code in this package can assign it directly.
   */
  BIcon icon;
  BINavNode navParent;
}
