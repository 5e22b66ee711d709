/*
 * A Hibernate user type that maps one SQL ARRAY column either to a typed Java array or, when the
 * container parameter is "list", to a List. The baseType parameter picks a SqlArrayConverter from
 * TYPE_MAP. On a read, the JDBC Array passes through that converter. On a write, the value is
 * unwrapped to Object[] and rebuilt as an Array on the statement's connection, using the
 * converter's typeCode. setParameterValues must run before the other calls, because isArray and
 * converter() depend on the stored properties.
 */
package com.meltetro.common.hibernate;

import com.google.common.collect.ImmutableMap;
import com.meltetro.common.hibernate.impl.BooleanArrayConverter;
import com.meltetro.common.hibernate.impl.IntegerArrayConverter;
import com.meltetro.common.hibernate.impl.LongArrayConverter;
import com.meltetro.common.hibernate.impl.StringArrayConverter;

import java.io.Serializable;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

public class ArrayType implements UserType, ParameterizedType {
    private Properties props;

    /**
     * Defaults to true, so with no parameters, values are Java arrays.
     */
    private boolean isArray = true;

    @Override
    public void setParameterValues(Properties parameters) {
        props = parameters;
        // The container value is matched case-insensitively; any other value, or none, keeps array
        // mode.
        if (null != props && StringUtils.equalsIgnoreCase(
                props.getProperty("container"), "list")) {
            isArray = false;
        }
    }

    private boolean isArray() {
        return isArray;
    }

    /**
     * Keys are lowercase aliases, and lookups lowercase baseType first, so "Integer" and "INT"
     * both find IntegerArrayConverter.
     */
    private static final Map<String, SqlArrayConverter<?>> TYPE_MAP = ImmutableMap
            .<String, SqlArrayConverter<?>> builder()
            .put("integer", IntegerArrayConverter.INSTANCE)
            .put("int", IntegerArrayConverter.INSTANCE)
            .put("string", StringArrayConverter.INSTANCE)
            .put("text", StringArrayConverter.INSTANCE)
            .put("long", LongArrayConverter.INSTANCE)
            .put("boolean", BooleanArrayConverter.INSTANCE)
            .build();

    private SqlArrayConverter<?> converter() {
        // A missing or empty baseType, or one absent from TYPE_MAP such as "float", falls back to
        // StringArrayConverter.
        if (null == props || StringUtils.isEmpty(props.getProperty("baseType"))) {
            return StringArrayConverter.INSTANCE;
        } else {
            SqlArrayConverter<?> conv = TYPE_MAP.get(props.getProperty("baseType").toLowerCase());
            if (null == conv) {
                return StringArrayConverter.INSTANCE;
            } else {
                return conv;
            }
        }
    }

    @Override
    public int[] sqlTypes() {
        return new int[] { Types.ARRAY };
    }

    @Override
    public Class returnedClass() {
        if (isArray()) {
            // In array mode the mapped class is the converter's array class, for example Long[]
            // for baseType long.
            return converter().returnedClass();
        } else {
            return List.class;
        }
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        if (null == x) {
            return null == y;
        }

        // Arrays and Lists both compare element by element.
        return Objects.deepEquals(x, y);
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        // Arrays are hashed by element so the hash agrees with deepEquals in equals; Lists already
        // hash by content.
        return x instanceof Object[] ? Arrays.hashCode((Object[]) x) : x.hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names,
            SessionImplementor session, Object owner)
            throws HibernateException, SQLException {
        // Only the first column name is read, matching the single ARRAY entry from sqlTypes.
        Array array = rs.getArray(names[0]);
        if (null == array) {
            return null;
        }

        SqlArrayConverter<?> conv = converter();
        if(isArray()) {
            return conv.toArray(array);
        } else {
            return conv.toList(array);
        }
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index,
            SessionImplementor session) throws HibernateException, SQLException {
        if (null == value) {
            st.setNull(index, Types.ARRAY);
            return;
        }

        Object[] elements;
        if(isArray()) {
            // In array mode the value must be an Object[] subtype; a primitive int[] would fail
            // this cast.
            elements = (Object[])value;
        } else {
            elements = ((List<?>)value).toArray();
        }

        Connection connection = st.getConnection();
        // The converter's typeCode names the SQL element type of the new array, for example
        // "bigint" for baseType long.
        Array array = connection.createArrayOf(converter().typeCode(), elements);
        st.setArray(index, array);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        // The elements are immutable, so a copy of the array or List is deep.
        if (value instanceof Object[]) {
            return ((Object[]) value).clone();
        } else if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return value;
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // This relies on deepCopy returning an array or an ArrayList, both of which are
        // Serializable.
        return (Serializable) this.deepCopy(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner)
            throws HibernateException {
        return this.deepCopy(cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner)
            throws HibernateException {
        // Merge returns the detached value itself, not a copy.
        return original;
    }
}
