package com.meltetro.common.hibernate;

import com.fasterxml.jackson.databind.JavaType;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate user type that maps a json or jsonb column to T through the shared mapper of
 * {@link ObjectMapperInstance}.
 */
public abstract class GenericJsonType<T> implements UserType {
    private final JavaType javaType;

    protected GenericJsonType() {
        // T comes from the generic type argument of the subclass, which must extend this class
        // directly with a concrete argument; it may be parameterized, e.g. Map<String, Object>.
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        javaType = ObjectMapperInstance.instance().getTypeFactory()
                .constructType(type.getActualTypeArguments()[0]);
    }

    /**
     * @return what a SQL NULL column loads as
     */
    protected Object emptyValue() {
        return null;
    }

    private String toJson(Object value) {
        try {
            return ObjectMapperInstance.instance().writeValueAsString(value);
        } catch (IOException e) {
            throw new HibernateException("Cannot write " + javaType + " as json", e);
        }
    }

    private Object fromJson(String json) {
        try {
            return ObjectMapperInstance.instance().readValue(json, javaType);
        } catch (IOException e) {
            throw new HibernateException("Cannot read json as " + javaType, e);
        }
    }

    @Override
    public int[] sqlTypes() {
        return new int[] { Types.OTHER };
    }

    @Override
    public Class returnedClass() {
        return javaType.getRawClass();
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        if (null == x || null == y) {
            return x == y;
        }

        // Compared as JSON trees, so values are equal even where T has no equals of its own.
        return ObjectMapperInstance.instance().valueToTree(x)
                .equals(ObjectMapperInstance.instance().valueToTree(y));
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return ObjectMapperInstance.instance().valueToTree(x).hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names,
            SessionImplementor session, Object owner)
            throws HibernateException, SQLException {
        String json = rs.getString(names[0]);
        if (null == json) {
            return emptyValue();
        }

        return fromJson(json);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index,
            SessionImplementor session) throws HibernateException, SQLException {
        if (null == value) {
            st.setNull(index, Types.OTHER);
            return;
        }

        // Types.OTHER lets PostgreSQL take the text into a json or jsonb column.
        st.setObject(index, toJson(value), Types.OTHER);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        if (null == value) {
            return null;
        }

        return fromJson(toJson(value));
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        return null == value ? null : toJson(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner)
            throws HibernateException {
        return null == cached ? null : fromJson((String) cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner)
            throws HibernateException {
        return deepCopy(original);
    }
}
