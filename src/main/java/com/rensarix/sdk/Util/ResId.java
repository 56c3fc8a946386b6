/*
 * Resolves Android resource ids from a type and name at runtime by reflecting over the app's
 * generated R class, and caches each hit in a static map keyed "type.name". init must run first
 * with the package name. getResId returns 0 when the class, nested type or field cannot be found,
 * and such misses are not cached, so they are looked up again on every call.
 */
package com.rensarix.sdk.Util;

import java.util.HashMap;

public class ResId {
    public static String s_packageName = "";
    public static HashMap<String, Integer> s_idMap = new HashMap<String, Integer>();

    public static void init(String packageName) {
        s_packageName = packageName;
    }

    public static int getResId(String className, String name) {
        String key = className + "." + name;
        Integer idInteger = s_idMap.get(key);
        int id = 0;
        if (idInteger != null && idInteger != 0) {
            return idInteger;
        }

        // look the id up in the app's generated R class by reflection
        try {
            Class<?> r = Class.forName(s_packageName + ".R");
            Class<?>[] classes = r.getClasses();
            for (int i = 0; i < classes.length; i++) {
                // Nested class names look like "pkg.R$layout", so the part after '$' is compared
                // with className.
                if ((classes[i].getName().split("\\$")[1]).equals(className)) {
                    Class<?> desireClass = classes[i];
                    id = desireClass.getField(name).getInt(desireClass) ;
                    s_idMap.put(key, id);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }
}
