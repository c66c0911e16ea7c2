package auto;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.user.BUser;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * A manager of the users under a folder, as the manager tests use it: name, full name, e-mail
 * (hidden at first) and type columns; it creates users, and learns "login:Full Name" accounts.
 */
public class UserManager
  extends BAbstractManager
{
  protected MgrModel makeModel() { return new Model(this); }

  protected MgrLearn makeLearn() { return new Learn(this); }

  public static class Model
    extends MgrModel
  {
    public Model(BAbstractManager m) { super(m); }

    public final MgrColumn name = new MgrColumn.Name(MgrColumn.EDITABLE);
    public final MgrColumn fullName = new MgrColumn.Prop(BUser.fullName, MgrColumn.EDITABLE);
    /**
     * UNSEEN only starts the column hidden; it stays editable once shown.
     */
    public final MgrColumn email = new MgrColumn.Prop(BUser.email, MgrColumn.EDITABLE | MgrColumn.UNSEEN);
    public final MgrColumn type = new MgrColumn.Type();

    protected MgrColumn[] makeColumns() { return new MgrColumn[] { name, fullName, email, type }; }

    public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(BUser.TYPE); }
  }

  public static class Learn
    extends MgrLearn
  {
    public Learn(BAbstractManager m) { super(m); }

    /**
     * One column showing each discovered item as its string, "login:Full Name".
     */
    protected MgrColumn[] makeColumns() { return new MgrColumn[] { new MgrColumn.ToString("Account", 0) }; }

    public MgrTypeInfo[] toTypes(Object d) { return MgrTypeInfo.makeArray(BUser.TYPE); }

    public void toRow(Object d, MgrEditRow row)
    {
      // An item must hold a colon or p[1] throws; a full name with another colon is cut there, as
      // only p[1] is used.
      String[] p = ((String)d).split(":");
      row.setName(p[0]);
      row.setCell(((Model)getManager().getModel()).fullName, BString.make(p[1]));
    }

    public boolean isExisting(Object d, BComponent c)
    {
      // Matches on the login alone, so a learned account whose name is taken counts as existing,
      // whatever its full name.
      return c.getName().equals(((String)d).split(":")[0]);
    }
  }
}
