/*
 * Reads one row of int2[], int4[] and int8[] literals over a plain JDBC connection, with no
 * Hibernate involved, and checks that the integer and long converters return boxed arrays or lists
 * for each width.
 */
package com.meltetro.common.hibernate.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.meltetro.common.test.SetupUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * The converters on arrays that the PostgreSQL driver returns.
 */
public class ArrayConvertersTest {
    @Test
    public void integerAndLongConvertersReadEachIntegerWidth() throws Exception {
        Properties prop = SetupUtils.loadProp();
        try (Connection connection = DriverManager.getConnection(prop.getProperty("url"),
                prop.getProperty("username"), prop.getProperty("password"));
                ResultSet rs = connection.createStatement().executeQuery(
                        "SELECT '{1,2}'::int2[], '{3}'::int4[], '{4294967297}'::int8[]")) {
            rs.next();
            assertArrayEquals(new Integer[] { 1, 2 },
                    IntegerArrayConverter.INSTANCE.toArray(rs.getArray(1)));
            assertArrayEquals(new Integer[] { 3 },
                    IntegerArrayConverter.INSTANCE.toArray(rs.getArray(2)));
            // 4294967297 is 2^32 + 1; the expected list [1] matches narrowing to int, which keeps
            // only the low 32 bits.
            assertEquals(Arrays.asList(1),
                    IntegerArrayConverter.INSTANCE.toList(rs.getArray(3)));
            // The same int2 column read through the long converter is expected to widen 1 and 2 to
            // Long.
            assertArrayEquals(new Long[] { 1L, 2L },
                    LongArrayConverter.INSTANCE.toArray(rs.getArray(1)));
            assertEquals(Arrays.asList(3L), LongArrayConverter.INSTANCE.toList(rs.getArray(2)));
        }
    }
}
