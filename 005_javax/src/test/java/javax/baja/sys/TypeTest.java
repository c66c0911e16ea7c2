package javax.baja.sys;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.baja.agent.AgentInfo;
import javax.baja.job.BJobState;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.util.BFolder;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tridium.sys.TestHome;
import com.tridium.sys.registry.NRegistry;
import com.tridium.sys.schema.SyntheticEnumType;

/**
 * The type registry: a type is found by its spec or class as one object, knows its module and
 * place in the hierarchy, and makes instances; the registry lists subtypes and ord schemes.
 */
public class TypeTest
{
  @BeforeClass public static void boot() throws Exception { TestHome.boot(); }

  @Test public void aTypeIsOneObjectBySpecOrClassAndKnowsItsModule()
  {
    assertSame(BInteger.TYPE, Sys.getType("baja:Integer"));
    assertSame(BInteger.TYPE, Sys.getType(BInteger.class));
    assertSame(BInteger.TYPE, BInteger.make(3).getType());
    assertEquals("baja:Integer", BInteger.TYPE.toString());
    assertEquals("Integer", BInteger.TYPE.getTypeName());
    assertEquals("baja", BInteger.TYPE.getModule().getModuleName());
    assertSame(BInteger.class, BInteger.TYPE.getTypeClass());
    assertSame(BFolder.TYPE, Sys.getType("baja:Folder"));

    try { Sys.getType("baja:NoSuchType"); fail(); } catch (TypeNotFoundException e) {}
    try { Sys.getType("noSuchModule:Integer"); fail(); } catch (ModuleNotFoundException e) {}
    try { Sys.getType("Integer"); fail(); } catch (TypeNotFoundException e) {}
  }

  @Test public void isFollowsSuperTypesAndInterfaces()
  {
    assertSame(BNumber.TYPE, BInteger.TYPE.getSuperType());
    assertTrue(BInteger.TYPE.is(BNumber.TYPE));
    assertTrue(BInteger.TYPE.is(BSimple.TYPE));
    assertTrue(BInteger.TYPE.is(BINumeric.TYPE));
    assertFalse(BInteger.TYPE.is(BString.TYPE));
    assertFalse(BNumber.TYPE.is(BInteger.TYPE));
    assertTrue(BFolder.TYPE.is(BComponent.TYPE));
    assertTrue(BComponent.TYPE.is(BComplex.TYPE));
    assertTrue(BINumeric.TYPE.isInterface());
    assertTrue(BNumber.TYPE.isAbstract());
    assertFalse(BInteger.TYPE.isAbstract());
    assertTrue(BInteger.TYPE.isDataType());
  }

  @Test public void getInstanceSharesSimplesAndMakesNewComplexes()
  {
    assertSame(BInteger.DEFAULT, BInteger.TYPE.getInstance());
    BObject a = BFolder.TYPE.getInstance(), b = BFolder.TYPE.getInstance();
    assertEquals(BFolder.class, a.getClass());
    assertNotSame(a, b);
    try { BNumber.TYPE.getInstance(); fail(); } catch (AbstractTypeException e) {}
  }

  @Test public void theRegistryListsConcreteSubtypesAndOrdSchemes()
  {
    Registry r = Sys.getRegistry();
    TypeInfo number = r.getType("baja:Number");
    assertEquals("baja:Number", number.getTypeSpec().toString());
    assertTrue(number.isAbstract());
    assertTrue(r.getType("baja:Integer").is(number));

    Set<String> concrete = new HashSet<>();
    for (TypeInfo t : r.getConcreteTypes(number)) concrete.add(t.getTypeSpec().toString());
    assertTrue(concrete.toString(), concrete.containsAll(Arrays.asList("baja:Integer", "baja:Double", "baja:Long", "baja:Float")));
    assertFalse(concrete.contains("baja:Number"));
    assertFalse(concrete.contains("baja:String"));

    assertTrue(r.isOrdScheme("slot"));
    assertFalse(r.isOrdScheme("nosuchscheme"));
    assertEquals("baja:SlotScheme", r.getOrdScheme("slot").getTypeSpec().toString());
    assertEquals("baja", r.getModule("baja").getModuleName());
  }

  @Test public void loadingAModuleWhoseJarCannotBeReadFails() throws Exception
  {
    NRegistry r = (NRegistry)Sys.getRegistry();
    r.getModule("baja");
    File jar = new File(TestHome.HOME, "modules/unreadable.jar");
    Files.write(jar.toPath(), "not a jar".getBytes("UTF-8"));
    try { r.loadModule("unreadable"); fail(); }
    catch (ModuleException e) { assertTrue(e.getMessage(), e.getMessage().contains("unreadable.jar")); }
    finally { jar.delete(); }
    try { r.getModule("unreadable"); fail(); } catch (ModuleNotFoundException e) {}
  }

  @Test public void frozenEnumsAreFoundByTagOrOrdinalAndRangeChecked()
  {
    BJobState running = BJobState.running;
    assertSame(running, BJobState.make(running.getOrdinal()));
    assertSame(running, BJobState.make("running"));
    assertSame(running, BJobState.DEFAULT.getRange().get("running"));
    assertTrue(BJobState.success.isComplete());
    assertFalse(running.isComplete());
    try { BJobState.make("nope"); fail(); } catch (InvalidEnumException e) {}
    try { BJobState.make(99); fail(); } catch (InvalidEnumException e) {}
  }

  @Test public void aRejectedEntryLeavesASynthesizedEnumsOrdinalsAsTheyWere()
  {
    NRegistry r = (NRegistry)Sys.getRegistry();
    r.synthesizeModule("synthEnumTest", new Version("1.0"), "test", new Version("1.0"), "test");
    SyntheticEnumType t = (SyntheticEnumType)r.synthesizeType(BTypeSpec.make("synthEnumTest:Color"),
      "auto.synthEnumTest.BColor", BFrozenEnum.TYPE.getTypeInfo(), new TypeInfo[0], new AgentInfo[0], false, true);
    t.addEntry(1, "red");
    try { t.addEntry(1, "blue"); fail(); } catch (IllegalArgumentException e) {}
    assertArrayEquals(new int[] { 1 }, t.getOrdinals());
  }
}
