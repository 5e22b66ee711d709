package com.meltetro.common.hibernate.impl;

import java.sql.Types;

/**
 * Converter of sql integer array to java integer array.
 */
public class IntegerArrayConverter extends AbstractArrayConverter<Integer> {
	public static final IntegerArrayConverter INSTANCE = new IntegerArrayConverter();

    @Override
    protected Integer[] cast(Object object, int type) {
        // Only INTEGER arrays are cast directly. SMALLINT and BIGINT elements go through intValue,
        // which keeps the low 32 bits of a BIGINT, so 4294967297 becomes 1.
        if(Types.INTEGER == type) {
            return (Integer[]) object;
        } else {
            Object[] arr = (Object[]) object;
            Integer[] ret = new Integer[arr.length];
            
            for(int i = 0; i < arr.length; i++) {
                ret[i] = ((Number)arr[i]).intValue();
            }
            return ret;
        }
    }

    @Override
    protected int[] supportedTypes() {
        return new int[] 
                { Types.INTEGER, Types.BIGINT, Types.SMALLINT };
    }

    @Override
    public String typeCode() {
        return "integer";
    }
}
