/*
 * Fills a new object from the current row of a ResultSet by matching column names to the entity
 * class's getter properties. The constructor builds one PropertyMapping per getter found by
 * ClassReflect, using the UpKey finders when keyType is "UpperCase". In that mode createEntity
 * also strips underscores from column names before lookup. PropertyMapping.set converts each JDBC
 * value before calling the setter: strings are trimmed, Clob and Blob are read as text, numbers
 * are narrowed to the setter's parameter type, and strings are turned into enum constants.
 */
package com.pelnetro.core.db.orm;

import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class EntityOperation<T>
{
    /**
     * Holds only properties that have a getter, keyed as the chosen ClassReflect finder returns
     * them.
     */
    final Map<String, PropertyMapping> mappings;
    final Class<T> entityClass;
    /**
     * Only the exact value "UpperCase" changes behaviour; any other value, null included, uses the
     * plain finders and raw column names.
     */
    final String keyType;
    public EntityOperation(Class<T> entityClass,String keyType)
    {
        this.entityClass = entityClass;
        this.keyType = keyType;
        Map<String, Method> getters = null;
        Map<String, Method> setters = null;
        if ("UpperCase".equals(keyType))
        {
            getters = ClassReflect.findPublicGettersUpKey(entityClass);
            setters = ClassReflect.findPublicSettersUpKey(entityClass);
        }
        else
        {
            getters = ClassReflect.findPublicGetters(entityClass);
            setters = ClassReflect.findPublicSetters(entityClass);
        }
        this.mappings = getPropertyMappings(getters, setters);
    }

    /**
     *
     * @param clazz Class
     * @param rs ResultSet
     * @return Object
     * @throws SQLException
     */
    public <T> T createEntity(Class<T> clazz, ResultSet rs) throws SQLException
    {
        try
        {
            // The class needs a no-argument constructor that can be reached; any exception here or
            // in the loop is rethrown as SQLException at the catch.
            T t = clazz.newInstance();
            ResultSetMetaData meta = rs.getMetaData();
            int columns = meta.getColumnCount();
            for (int i = 1; i <= columns; i++)
            {
                Object value = rs.getObject(i);
                // Null columns are skipped, so those properties keep the values the constructor
                // gave them.
                if (value != null)
                {
                    String columnName = null;
                    if ("UpperCase".equals(keyType))
                    {
                        // Removing underscores turns a column such as USER_NAME into USERNAME
                        // before lookup; otherwise the name must match the key exactly.
                        columnName = meta.getColumnName(i).replaceAll("_", "");
                    }
                    else
                    {
                        columnName = meta.getColumnName(i);
                    }
                    PropertyMapping pm = mappings.get(columnName);
                    // Columns with no matching property are ignored.
                    if (pm != null)
                        pm.set(t, value);
                }
            }
            return t;
        }
        catch (Exception e)
        {
            throw new SQLException(e.toString(), e);
        }
    }

    /**
     *
     * @param getters Map
     * @param setters Map
     * @return Map
     */
    Map<String, PropertyMapping> getPropertyMappings(Map<String, Method> getters, Map<String, Method> setters)
    {
        Map<String, PropertyMapping> mappings = new HashMap<String, PropertyMapping>();
        // Iterates getters only, so a setter without a getter gets no mapping.
        for (String property: getters.keySet())
        {
            Method getter = getters.get(property);
            Method setter = setters.get(property);
            // The mapping is still stored, with a null setter.
            if (setter == null)
                System.out.println("Missing setter while getter " + getter.getName() + " found.");
            mappings.put(property, new PropertyMapping(getter, setter));
        }
        return mappings;
    }

    class PropertyMapping
    {
        final Method getter;
        final Method setter;
        final Class enumClass; // non null if getter returns an enum.

        /**
         *
         * @param getter Method
         * @param setter Method
         */
        @SuppressWarnings("unchecked")
		public PropertyMapping(Method getter, Method setter)
        {
            this.getter = getter;
            this.setter = setter;
            // The enum type is taken from the getter's return type and then used to convert values
            // in both directions.
            this.enumClass = getter.getReturnType().isEnum() ? getter
                .getReturnType() : null;
        }

        /**
         *
         * @param target Object
         * @return Object
         * @throws Exception
         */
        Object get(Object target) throws Exception
        {
            Object r = getter.invoke(target);
            return enumClass == null ? r : Enum.valueOf(enumClass, (String) r);
        }

        /**
         *
         * @param target Object
         * @param value Object
         * @throws Exception
         */
        @SuppressWarnings("unchecked")
		void set(Object target, Object value) throws Exception
        {
            // For an enum property the column value must be a String naming a constant, for
            // example "ACTIVE" becomes the constant ACTIVE of that enum.
            if (enumClass != null && value != null)
            {
                value = Enum.valueOf(enumClass, (String) value);
                setter.invoke(target, value);
            }
            else
            {
            	if (value instanceof String)
                {
                	// Trimming removes the blank padding that CHAR columns return.
                	setter.invoke(target, ((String) value).trim());
                }
                else if (value instanceof Integer)
                {
                	setter.invoke(target, ((Integer) value).intValue());
                }
                else if (value instanceof Long)
                {
                	setter.invoke(target, ((Long) value).longValue());
                }
                else if (value instanceof Float)
                {
                	setter.invoke(target, ((Float) value).floatValue());
                }
                else if (value instanceof Clob)
                { 
                	Clob clob = (Clob)value;
                	if(clob != null){
                		// Reads the whole Clob into a String, starting at position 1 because Clob
                		// positions start at 1, so the setter must accept a String.
                		setter.invoke(target, clob.getSubString(1, (int)clob.length()));
                    }
                }
                else if (value instanceof Blob)
                {
                	String content = "";
                	Blob blob = (Blob)value;
                	// The Blob bytes are decoded with the platform default charset and passed as a
                	// String.
                	content = new String(blob.getBytes(1, (int)blob.length()));
                	setter.invoke(target, content);
                }
                else if (value instanceof Number)
                {
                	// Covers other numbers such as BigDecimal from Oracle NUMBER; for example 42
                	// with an int setter becomes the int 42.
                	setter.invoke(target, toType((Number) value, setter.getParameterTypes()[0]));
                }
                else if (!(value instanceof Timestamp))
                {
                	setter.invoke(target, value);
                }
            }         
            if (value instanceof Timestamp)
            {
            	setter.invoke(target, value);
            }
        }

        /**
         * 数字（如Oracle NUMBER返回的BigDecimal）转成setter的参数类型
         * @param value Number
         * @param type Class
         * @return Object
         */
        Object toType(Number value, Class type)
        {
            // Checks both the wrapper and the primitive class, since the setter's parameter may be
            // either; intValue drops the fraction, so 3.7 becomes 3.
            if (type == Integer.class || type == int.class)
                return value.intValue();
            if (type == Long.class || type == long.class)
                return value.longValue();
            if (type == Double.class || type == double.class)
                return value.doubleValue();
            if (type == Float.class || type == float.class)
                return value.floatValue();
            if (type == Short.class || type == short.class)
                return value.shortValue();
            if (type == String.class)
                return value.toString();
            // Parameter types not listed here, such as BigDecimal or Object, receive the original
            // Number.
            return value;
        }
    }
}
