package javax.baja.sys;

// Namespace to host holder objects for *.class literals
final class ClassLiteralHelper
{
     // Helper method for resolving *.class literals
     static Class classFor(final String className, boolean isClazz)
     {
          try
          {
               final Class clazz = Class.forName(className);

               // When isClazz is false, className must name an array class. Its component type is
               // returned, and for a non-array class that would be null.
               return isClazz ? clazz : clazz.getComponentType();
          }
          catch (ClassNotFoundException e)
          {
               String message = e.getMessage();
               // A missing class is rethrown as NoClassDefFoundError, matching how an unresolvable
               // class literal fails.
               throw new NoClassDefFoundError(message);
          }
     }


     /**
      * Helper objects to cache *.class literals.
      */
     static Class bInterfaceClass;
}
