/*
 * Converts SQL integer-family arrays to Long[]; BIGINT arrays are cast directly, and writes name
 * the element type "bigint".
 */
package com.meltetro.common.hibernate.impl;

import java.sql.Types;

public class LongArrayConverter extends AbstractArrayConverter<Long> {
    public static final LongArrayConverter INSTANCE = new LongArrayConverter();

    @Override
    protected Long[] cast(Object object, int type) {
        if (Types.BIGINT == type) {
            return (Long[]) object;
        } else {
            // INTEGER and SMALLINT elements widen without loss through longValue, so an Integer 7
            // becomes 7L.
            Object[] arr = (Object[]) object;
            Long[] ret = new Long[arr.length];
            for (int i = 0; i < arr.length; i++) {
                ret[i] = ((Number) arr[i]).longValue();
            }
            return ret;
        }
    }

    @Override
    protected int[] supportedTypes() {
        return new int[] { Types.BIGINT, Types.INTEGER, Types.SMALLINT };
    }

    @Override
    public String typeCode() {
        return "bigint";
    }
}
