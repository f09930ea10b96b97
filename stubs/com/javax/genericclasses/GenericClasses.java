/*
 * Stand-in for the small GenericClasses utility (no Maven registry serves it). It hands on to
 * net.jodah:typetools.
 */
package com.javax.genericclasses;

import net.jodah.typetools.TypeResolver;

public class GenericClasses {

    /**
     * Returns the raw classes of the type arguments that the class of object gives to genericType,
     * in declaration order. An argument that can't be resolved comes back as TypeResolver.Unknown.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Class<T>[] resolveRawArguments(Class<?> genericType, Object object) {
        return (Class<T>[]) TypeResolver.resolveRawArguments((Class) genericType, (Class) object.getClass());
    }
}
