/*
 * Finds an entity class's public instance getters or setters by name prefix and parameter count,
 * and can read every getter's value from an entity into a map. Keys are either the property name
 * with its first letter lowered or the whole property name upper-cased. The upper-cased form
 * matches the upper-cased simple class name.
 */
package com.pelnetro.core.db.orm;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Description: 通过反射取得实体类的属性、getter和setter</p>
 */
public class ClassReflect
{
    /**
     * 实体类名的大写，用于和去掉下划线的表名比较
     * @param clazz Class
     * @return String
     */
    public static String getClassName(Class clazz)
    {
        // Only the simple name is used, so a class UserInfo in any package gives USERINFO.
        return clazz.getSimpleName().toUpperCase();
    }

    /**
     * 属性名到getter，getClass()不算属性
     */
    public static Map<String, Method> findPublicGetters(Class clazz)
    {
        return findPublicMethods(clazz, "get", 0, false);
    }

    public static Map<String, Method> findPublicSetters(Class clazz)
    {
        return findPublicMethods(clazz, "set", 1, false);
    }

    /**
     * 大写属性名到getter
     */
    public static Map<String, Method> findPublicGettersUpKey(Class clazz)
    {
        return findPublicMethods(clazz, "get", 0, true);
    }

    public static Map<String, Method> findPublicSettersUpKey(Class clazz)
    {
        return findPublicMethods(clazz, "set", 1, true);
    }

    /**
     * 大写属性名到属性值
     */
    public static Map getUpperCaseKeyMap(Object entity)
    {
        return getValues(findPublicGettersUpKey(entity.getClass()), entity);
    }

    /**
     * 属性名到属性值
     */
    public static Map getMap(Object entity)
    {
        return getValues(findPublicGetters(entity.getClass()), entity);
    }

    /**
     * A method qualifies when its name is longer than the prefix, it takes exactly paramCount
     * parameters and it is not static. getClass is excluded because every object has it. Methods
     * mapping to the same key overwrite one another, so only one is kept. Boolean is-getters are
     * never matched.
     */
    private static Map<String, Method> findPublicMethods(Class clazz, String prefix, int paramCount, boolean upperCaseKey)
    {
        Map<String, Method> methods = new HashMap<String, Method>();
        for (Method method : clazz.getMethods())
        {
            String name = method.getName();
            if (name.startsWith(prefix) && name.length() > prefix.length()
                && method.getParameterTypes().length == paramCount
                && !Modifier.isStatic(method.getModifiers()) && !"getClass".equals(name))
            {
                String property = name.substring(prefix.length());
                // getUserName maps to userName, or to USERNAME when upperCaseKey is set.
                methods.put(upperCaseKey ? property.toUpperCase() : StringUtils.uncapitalize(property), method);
            }
        }
        return methods;
    }

    private static Map<String, Object> getValues(Map<String, Method> getters, Object entity)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        try
        {
            for (Map.Entry<String, Method> getter : getters.entrySet())
            {
                // Each getter is invoked on the entity, and a null result is stored as a null
                // value.
                values.put(getter.getKey(), getter.getValue().invoke(entity));
            }
        }
        catch (Exception e)
        {
            // Any reflective failure aborts the whole map and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return values;
    }
}
