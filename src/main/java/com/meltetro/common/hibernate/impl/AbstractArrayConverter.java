/*
 * Base class for converters that turn a JDBC Array into a typed Java array or List. Each subclass
 * lists the JDBC base type codes it accepts and supplies a cast for the array the driver returns.
 * toArray rejects other base types before casting, and toList wraps that result. The returned
 * array class is derived once, in the constructor, from the subclass's generic argument.
 */
package com.meltetro.common.hibernate.impl;

import com.google.common.collect.ImmutableSet;
import com.meltetro.common.hibernate.SqlArrayConverter;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.TypeMismatchException;

public abstract class AbstractArrayConverter<T> implements SqlArrayConverter<T> {
    private final Class<?> requiredClass;
    private final Set<Integer> supportedTypes;

    @SuppressWarnings("unchecked")
    protected AbstractArrayConverter() {
        ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
        // supportedTypes() runs here, before the subclass constructor; the shown subclasses return
        // literal arrays, so they need no subclass state.
        for (int i : supportedTypes()) {
            builder.add(i);
        }
        this.supportedTypes = builder.build();

        // Derive the java array class from the generic type argument of the subclass
        // Subclasses must extend this class directly with a concrete class argument; otherwise one
        // of these casts throws.
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();

        if (null == type) {
            requiredClass = Object[].class;
            return;
        }

        Type[] params = type.getActualTypeArguments();
        if (null == params || 0 == params.length) {
            requiredClass = Object[].class;
        } else {
            Class<?> compType = (Class<?>) params[0];
            // For a subclass declared with <Long>, this yields Long[].class, which returnedClass
            // reports.
            requiredClass = Array.newInstance(compType, 0).getClass();
        }
    }

    @Override
    public T[] toArray(final java.sql.Array array) 
            throws HibernateException, SQLException {
        int type = array.getBaseType();
        // For IntegerArrayConverter, a VARCHAR array fails here with a TypeMismatchException
        // naming the type code and the target class.
        if (!supportedTypes.contains(type)) {
            throw new TypeMismatchException("Cannot convert " + type + " to " 
                    + returnedClass());
        }

        Object javaArray = array.getArray();
        if (null == javaArray) 
            return null;

        return this.cast(javaArray, type);
    }

    @Override
    public List<T> toList(java.sql.Array array) throws HibernateException, SQLException {
        // The List is a fixed-size view over the converted array: set writes through to the array,
        // but add and remove throw.
        return Arrays.asList(toArray(array));
    }

    @Override
    public Class<?> returnedClass() {
        return requiredClass;
    }
    
    protected abstract T[] cast(Object object, int type);

    protected abstract int[] supportedTypes();

    @Override
    public abstract String typeCode();
}
