/*
 * Integration tests for the array and JSON user types against the database in the SetupUtils
 * settings. One session factory is built per class over Item and two test-only entities, Variant
 * and Shape. Before each test DbSetup drops and recreates their tables with fixed rows, so every
 * test starts from the same data even after another test saved or changed rows. Each load or save
 * runs in its own transaction through inTransaction, so later reads see what earlier steps
 * committed.
 */
package com.meltetro.common.hibernate;

import static com.ninja_squad.dbsetup.Operations.insertInto;
import static com.ninja_squad.dbsetup.Operations.sequenceOf;
import static com.ninja_squad.dbsetup.Operations.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.google.common.collect.ImmutableMap;
import com.meltetro.common.example.Item;
import com.meltetro.common.test.SetupUtils;
import com.ninja_squad.dbsetup.DbSetup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.TypeMismatchException;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The array and JSON types as a caller maps them, on rows that DbSetup inserts.
 */
public class HibernateTypesTest {
    /**
     * Maps text[] columns with unusual baseType parameters; row 1 fills only the two string fields
     * and row 2 only mismatch, so each load meets one case.
     */
    @Entity
    @Table(name = "variant")
    public static class Variant {
        @Id
        public Long id;

        @Type(type = "com.meltetro.common.hibernate.ArrayType",
                parameters = @Parameter(name = "baseType", value = ""))
        public String[] emptyBase;

        @Type(type = "com.meltetro.common.hibernate.ArrayType",
                parameters = @Parameter(name = "baseType", value = "decimal"))
        public String[] unknownBase;

        /**
         * Declared integer while the column is text[]; the test expects loading a non-null value
         * here to fail with TypeMismatchException.
         */
        @Type(type = "com.meltetro.common.hibernate.ArrayType",
                parameters = @Parameter(name = "baseType", value = "integer"))
        public Integer[] mismatch;
    }

    public static class Point {
        public int x;
        public int y;
    }

    /**
     * Supplies Point as the type argument from which GenericJsonType's constructor builds the
     * Jackson type for the shape.point column.
     */
    public static class PointType extends GenericJsonType<Point> {
    }

    @Entity
    @Table(name = "shape")
    public static class Shape {
        @Id
        public Long id;

        @Type(type = "com.meltetro.common.hibernate.HibernateTypesTest$PointType")
        public Point point;
    }

    private static SessionFactory factory;
    private static Properties prop;

    @BeforeClass
    public static void setUpFactory() throws Exception {
        prop = SetupUtils.loadProp();
        factory = SetupUtils.hibernateSessionFactory(prop, Item.class, Variant.class,
                Shape.class);
    }

    @AfterClass
    public static void closeFactory() {
        factory.close();
    }

    @Before
    public void insertRows() {
        // Rows 2 and 3 of item hold SQL NULL in every array and JSON column, giving two separate
        // null loads for the empty-map test; shape row 2 carries a z property that Point lacks.
        new DbSetup(SetupUtils.dbDestination(prop), sequenceOf(
                Item.CREATE_TABLE,
                Item.insert()
                        .values(1L, "{1,2}", "{3}", "{true}", "{a}",
                                "{\"name\": \"a\", \"nested\": {\"list\": [1, 2]}}")
                        .values(2L, null, null, null, null, null)
                        .values(3L, null, null, null, null, null).build(),
                sql("DROP TABLE IF EXISTS variant"),
                sql("CREATE TABLE variant (id bigint PRIMARY KEY, emptyBase text[], "
                        + "unknownBase text[], mismatch text[])"),
                insertInto("variant").columns("id", "emptyBase", "unknownBase", "mismatch")
                        .withBinder(Item.AS_COLUMN_TYPE, "emptyBase", "unknownBase", "mismatch")
                        .values(1L, "{a}", "{b}", null)
                        .values(2L, null, null, "{x}").build(),
                sql("DROP TABLE IF EXISTS shape"),
                sql("CREATE TABLE shape (id bigint PRIMARY KEY, point json)"),
                insertInto("shape").columns("id", "point")
                        .withBinder(Item.AS_COLUMN_TYPE, "point")
                        .values(1L, "{\"x\": 1, \"y\": 2}")
                        .values(2L, "{\"x\": 3, \"y\": 4, \"z\": 5}").build())).launch();
    }

    /**
     * Commits on success; on a RuntimeException it rolls back before rethrowing, so a test that
     * expects a failed read does not leave a transaction open for its next call.
     */
    private static <T> T inTransaction(Function<Session, T> work) {
        Session session = factory.getCurrentSession();
        session.beginTransaction();
        try {
            T result = work.apply(session);
            session.getTransaction().commit();
            return result;
        } catch (RuntimeException e) {
            session.getTransaction().rollback();
            throw e;
        }
    }

    private static <T> T get(Class<T> clz, long id) {
        // clz.cast turns the Object that Session.get returns into T; a missing row yields null,
        // which cast passes through.
        return inTransaction(session -> clz.cast(session.get(clz, id)));
    }

    @Test
    public void arraysOfEachBaseTypeRoundTrip() {
        Item one = get(Item.class, 1L);
        assertArrayEquals(new Integer[] { 1, 2 }, one.numbers);
        assertEquals(Arrays.asList(3L), one.counts);
        assertArrayEquals(new Boolean[] { true }, one.flags);
        assertArrayEquals(new String[] { "a" }, one.tags);

        Item two = get(Item.class, 2L);
        assertNull(two.numbers);
        assertNull(two.counts);
        assertNull(two.flags);
        assertNull(two.tags);

        Item saved = new Item();
        saved.id = 4L;
        saved.numbers = new Integer[] { 5, -6 };
        saved.counts = Arrays.asList(7000000000L, 8L);
        saved.flags = new Boolean[] { false, true };
        // Leaves tags and attributes null, so the reload also checks that null arrays come back as
        // null; 7000000000 exceeds the int range and exercises the long base type.
        inTransaction(session -> session.save(saved));

        Item loaded = get(Item.class, 4L);
        assertArrayEquals(saved.numbers, loaded.numbers);
        assertEquals(saved.counts, loaded.counts);
        assertArrayEquals(saved.flags, loaded.flags);
        assertNull(loaded.tags);
    }

    @Test
    public void arraysChangedInPlaceAreSavedAndArraysCache() {
        // Returns whether the freshly loaded entity already counted as dirty, which must be false.
        // The edits that follow change elements in place without any setter, so the reload below
        // only sees them if the type detects changes by comparing copies.
        assertFalse(inTransaction(session -> {
            Item item = session.get(Item.class, 1L);
            boolean dirtyAsLoaded = session.isDirty();
            item.numbers[0] = 9;
            item.counts.set(0, 4L);
            return dirtyAsLoaded;
        }));
        Item one = get(Item.class, 1L);
        assertArrayEquals(new Integer[] { 9, 2 }, one.numbers);
        assertEquals(Arrays.asList(4L), one.counts);

        // Calls ArrayType directly, outside Hibernate, to check that disassemble followed by
        // assemble gives back an equal array.
        Properties integer = new Properties();
        integer.setProperty("baseType", "integer");
        ArrayType type = new ArrayType();
        type.setParameterValues(integer);
        assertArrayEquals(one.numbers, (Object[]) type.assemble(type.disassemble(one.numbers),
                one));
    }

    @Test
    public void emptyOrUnknownBaseTypeUsesStringsAndMismatchIsRefused() {
        Variant one = get(Variant.class, 1L);
        assertArrayEquals(new String[] { "a" }, one.emptyBase);
        assertArrayEquals(new String[] { "b" }, one.unknownBase);

        Variant saved = new Variant();
        saved.id = 3L;
        saved.emptyBase = new String[] { "c", "d" };
        saved.unknownBase = new String[] { "e" };
        inTransaction(session -> session.save(saved));
        Variant loaded = get(Variant.class, 3L);
        assertArrayEquals(saved.emptyBase, loaded.emptyBase);
        assertArrayEquals(saved.unknownBase, loaded.unknownBase);

        // Row 2 of variant has a value only in mismatch, so loading it reaches the integer-typed
        // field.
        try {
            get(Variant.class, 2L);
            fail("integer read from a text[] column");
        } catch (TypeMismatchException expected) {
        }
    }

    @Test
    public void jsonObjectLoadsAsMapAndNullAsNewEmptyMap() {
        Item one = get(Item.class, 1L);
        assertEquals(ImmutableMap.of("name", "a",
                "nested", ImmutableMap.of("list", Arrays.asList(1, 2))), one.attributes);

        // Both rows hold SQL NULL in attributes; each is expected to load as an empty map, and
        // assertNotSame requires distinct instances so that changing one entity's map cannot
        // affect another.
        Map<String, Object> second = get(Item.class, 2L).attributes;
        Map<String, Object> third = get(Item.class, 3L).attributes;
        assertTrue(second.isEmpty());
        assertTrue(third.isEmpty());
        assertNotSame(second, third);
    }

    @Test
    public void jsonMapsChangedInPlaceOrNewAreSaved() {
        // Only mutates the loaded map and never calls save; the change is expected to reach the
        // database at commit through dirty checking.
        inTransaction(session -> session.get(Item.class, 1L).attributes.put("added", true));

        Item saved = new Item();
        saved.id = 4L;
        saved.attributes = new HashMap<>(ImmutableMap.of("k", Arrays.asList(1, 2)));
        inTransaction(session -> session.save(saved));

        assertEquals(true, get(Item.class, 1L).attributes.get("added"));
        assertEquals(saved.attributes, get(Item.class, 4L).attributes);
    }

    @Test
    public void ownJsonTypeReadsThroughSharedMapper() {
        Point point = get(Shape.class, 1L).point;
        assertEquals(1, point.x);
        assertEquals(2, point.y);

        // The test expects this read to fail while the shared mapper rejects unknown properties;
        // GenericJsonType wraps the Jackson IOException in a HibernateException.
        try {
            get(Shape.class, 2L);
            fail("unknown property z read");
        } catch (HibernateException expected) {
        }

        // GenericJsonType asks ObjectMapperInstance for the mapper on each call, so this change
        // applies to every JSON type at once; the finally block sets the feature back to true for
        // later tests.
        ObjectMapperInstance.instance().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            assertEquals(3, get(Shape.class, 2L).point.x);
        } finally {
            ObjectMapperInstance.instance().configure(
                    DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        }
    }
}
