package javax.baja.sys;

/**
 * TypeIntrospectionException is thrown
 * if there is a problem performing run time
 * type introspection of a class.
 *
 */
public class TypeIntrospectionException
  extends BajaRuntimeException
{

  public Class getIntrospectedClass() { return cls; }

  public TypeIntrospectionException(Class cls, String msg)
  {
    super(msg + " [" + cls.getName() + ']');
    this.cls = cls;
  }

  private Class cls;

}
