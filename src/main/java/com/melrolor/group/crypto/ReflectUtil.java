/*
 * Creates objects and calls methods by class name through reflection, returning null whenever a
 * class, constructor or method cannot be found or throws.
 */
package com.melrolor.group.crypto;

import java.lang.reflect.Method;

public class ReflectUtil {

    public static Object createInstance(String className) {
        Object instance = null;
        try {
            // Needs an accessible no-argument constructor; any failure yields null.
            Class<?> clz = Class.forName(className);
            instance = clz.newInstance();
        } catch (Exception e) {
        }
        return instance;
    }

    public static Object invokeMethod(String className, String method, Class[] paramClazz, Object[] param) {
        Object returnObj = null;
        Object instance = createInstance(className);
        if (instance != null) {
            Class<?> clz = instance.getClass();
            Method m;
            try {
                // A new instance is built for every call; getDeclaredMethod finds any method
                // declared on the class itself, and the getMethod fallback also finds inherited
                // public ones.
                m = clz.getDeclaredMethod(method, paramClazz);
                m.setAccessible(true);
                returnObj = m.invoke(instance, param); // 执行方法并获取返回结果
            } catch (Exception e) {
                try {
                    m = clz.getMethod(method, paramClazz);
                    returnObj = m.invoke(instance, param);
                } catch (Exception e1) {
                }
            }
        }
        return returnObj;
    }
}
