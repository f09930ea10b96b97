package com.solvelin.appsupport.helper;

import java.lang.reflect.Field;

/**
 * Reflection helper.
 */
public class RH {

    /**
     * Reads the field declared by cls (private too) from object.
     */
    public static Object getField(Class<?> cls, Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(object);
    }
}
