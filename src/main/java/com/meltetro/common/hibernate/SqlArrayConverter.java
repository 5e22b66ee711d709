package com.meltetro.common.hibernate;

import java.sql.Array;
import java.sql.SQLException;
import java.util.List;

import org.hibernate.HibernateException;

/**
 * An interface defining a generic conversion operation between 
 * a {@link java.sql.Types#ARRAY} sql type and a 
 * type-specific java array type.
 */
public interface SqlArrayConverter<T> {
	/**
	 * Convert array 
	 * @param array sql array
	 * @return java array
	 * @throws HibernateException hibernate exception
	 * @throws SQLException sql exception
	 */
	T[] toArray(Array array) throws HibernateException, SQLException;

    /**
     * Same conversion as toArray, returned as a List.
     */
    List<T> toList(Array array) throws HibernateException, SQLException;

	/**
	 * The Java array class produced, e.g. Long[].class.
	 */
	Class<?> returnedClass();

	/**
	 * @return The base type name of the sql array.
	 */
	String typeCode();
}
