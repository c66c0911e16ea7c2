package com.tridium.asm;

/**
 * Jvm turns Java classes into the names and descriptors that class
 * files use, and measures descriptors.
 */
public class Jvm
{
  /**
   * The field descriptor of a class: "I" for int, "Ljava/lang/String;"
   * for String, "[I" for int[].
   */
  public static String fieldDescriptor(Class cls)
  {
    if (cls.isPrimitive())
    {
      if (cls == int.class)     return "I";
      if (cls == long.class)    return "J";
      if (cls == boolean.class) return "Z";
      if (cls == byte.class)    return "B";
      if (cls == char.class)    return "C";
      if (cls == short.class)   return "S";
      if (cls == float.class)   return "F";
      if (cls == double.class)  return "D";
      if (cls == void.class)    return "V";
    }
    // Array class names are already descriptors apart from the dots, so "[Ljava.lang.String;"
    // becomes "[Ljava/lang/String;".
    if (cls.isArray()) return cls.getName().replace('.', '/');
    return "L" + cls.getName().replace('.', '/') + ";";
  }

  /**
   * The method descriptor for the parameter and return classes
   * (a null return is void).
   */
  public static String methodDescriptor(Class[] params, Class ret)
  {
    StringBuilder s = new StringBuilder("(");
    for (int i=0; i<params.length; ++i) s.append(fieldDescriptor(params[i]));
    s.append(')').append(ret == null ? "V" : fieldDescriptor(ret));
    return s.toString();
  }

  /**
   * The name a class has in the constant pool: "java/lang/String",
   * or the descriptor for an array class.
   */
  public static String internalName(Class cls)
  {
    if (cls.isPrimitive()) throw new IllegalArgumentException("primitive class " + cls);
    return cls.getName().replace('.', '/');
  }

  /**
   * Stack words a value of the field descriptor takes: 2 for J and D,
   * 0 for V, else 1.
   */
  public static int words(String fieldDesc)
  {
    char c = fieldDesc.charAt(0);
    if (c == 'J' || c == 'D') return 2;
    if (c == 'V') return 0;
    return 1;
  }

  /**
   * Stack words the parameters of a method descriptor take.
   */
  public static int paramWords(String methodDesc)
  {
    // For example, "(IJLjava/lang/String;[D)V" gives 1 + 2 + 1 + 1 = 5 words.
    int words = 0;
    int i = methodDesc.indexOf('(') + 1;
    // The descriptor must contain ')'. Without it the loop runs past the end and charAt throws.
    while (methodDesc.charAt(i) != ')')
    {
      char c = methodDesc.charAt(i);
      if (c == 'J' || c == 'D') { words += 2; i++; }
      else if (c == 'L') { words++; i = methodDesc.indexOf(';', i) + 1; }
      else if (c == '[')
      {
        while (methodDesc.charAt(i) == '[') i++;
        // An array is one word whatever its element type, so "[J" counts 1, not 2.
        if (methodDesc.charAt(i) == 'L') i = methodDesc.indexOf(';', i) + 1;
        else i++;
        words++;
      }
      else { words++; i++; }
    }
    return words;
  }

  /**
   * Stack words the return value of a method descriptor takes.
   */
  public static int returnWords(String methodDesc)
  {
    return words(methodDesc.substring(methodDesc.indexOf(')') + 1));
  }
}
