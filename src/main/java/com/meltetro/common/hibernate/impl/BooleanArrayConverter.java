/*
 * Converts SQL boolean arrays, reported as BOOLEAN or BIT, by casting the driver's array to
 * Boolean[]; writes use the element type name "boolean".
 */
package com.meltetro.common.hibernate.impl;

import java.sql.Types;

public class BooleanArrayConverter extends AbstractArrayConverter<Boolean> {
    public static final BooleanArrayConverter INSTANCE = new BooleanArrayConverter();

    @Override
    protected Boolean[] cast(Object object, int type) {
        return (Boolean[]) object;
    }

    @Override
    protected int[] supportedTypes() {
        return new int[] { Types.BOOLEAN, Types.BIT };
    }

    @Override
    public String typeCode() {
        return "boolean";
    }
}
