package io.ixmevo.agent.core.util;

import java.lang.reflect.Field;

/**
 * Field access helpers. Fields are searched in the class of the object and its superclasses.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    private static Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Look up in the superclass
            }
        }
        throw new NoSuchFieldException(fieldName + " in " + clazz.getName());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getObjectField(Object obj, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        return (T) getField(obj.getClass(), fieldName).get(obj);
    }

    /**
     * Also works for final instance fields, as the field is made accessible.
     */
    public static void setObjectField(Object obj, String fieldName, Object fieldValue)
            throws NoSuchFieldException, IllegalAccessException {
        getField(obj.getClass(), fieldName).set(obj, fieldValue);
    }

}
