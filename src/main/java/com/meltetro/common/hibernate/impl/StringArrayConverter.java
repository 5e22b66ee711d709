/*
 * Converts VARCHAR or CHAR arrays by casting the driver's array to String[], and names the element
 * type "varchar" when ArrayType writes an array.
 */
package com.meltetro.common.hibernate.impl;

import java.sql.Types;

public class StringArrayConverter extends AbstractArrayConverter<String> {
    public static final StringArrayConverter INSTANCE = new StringArrayConverter();

    @Override
    protected String[] cast(Object object, int type) {
        return (String[]) object;
    }

    @Override
    protected int[] supportedTypes() {
        return new int[] { Types.VARCHAR, Types.CHAR };
    }

    @Override
    public String typeCode() {
        return "varchar";
    }
}
