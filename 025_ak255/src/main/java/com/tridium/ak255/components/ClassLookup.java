package com.tridium.ak255.components;

final class ClassLookup {

   /**
    * Load a class from its array descriptor name. Unless keepArray is set,
    * the component type of the array class is returned.
    */
   static Class loadClass(String name, boolean keepArray) {
      // Class.forName on an array descriptor such as "[Lpkg.Name;" yields the array class. Its
      // component type is the named class itself.
      try {
         Class c = Class.forName(name);
         if (!keepArray) {
            c = c.getComponentType();
         }

         return c;
      } catch (ClassNotFoundException e) {
         String message = e.getMessage();
         throw new NoClassDefFoundError(message);
      }
   }
}
