/*
 * Runs a demonstration against the database in the SetupUtils settings. DbSetup recreates the item
 * table and inserts row 1 from array and JSON literals, then Hibernate saves row 2 from Java
 * arrays, a list and a map, and both rows are printed. Each unit of work takes the current
 * session, begins a transaction and commits it, and the factory is closed in finally even when a
 * step throws.
 */
package com.meltetro.common.example;

import static com.ninja_squad.dbsetup.Operations.sequenceOf;

import com.google.common.collect.ImmutableMap;
import com.meltetro.common.test.SetupUtils;
import com.ninja_squad.dbsetup.DbSetup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Creates the item table with one row through DbSetup, saves a second item through Hibernate,
 * then reads both back in a new session.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws Exception {
        Properties prop = SetupUtils.loadProp();
        // Array values are given as PostgreSQL literals such as {1,2,3}; 10000000000 exceeds the
        // int range, so it only fits because counts is a bigint[] column.
        new DbSetup(SetupUtils.dbDestination(prop), sequenceOf(Item.CREATE_TABLE,
                Item.insert().values(1L, "{1,2,3}", "{10000000000}", "{true,false}", "{a,b}",
                        "{\"color\": \"red\", \"size\": {\"width\": 2}}").build())).launch();

        SessionFactory factory = SetupUtils.hibernateSessionFactory(prop, Item.class);
        try {
            Item second = new Item();
            second.id = 2L;
            second.numbers = new Integer[] { 4, 5 };
            second.counts = Arrays.asList(6L, 7L);
            second.flags = new Boolean[] { false };
            second.tags = new String[] { "c" };
            second.attributes = new HashMap<>(ImmutableMap.of("color", "blue"));

            Session session = factory.getCurrentSession();
            session.beginTransaction();
            session.save(second);
            session.getTransaction().commit();

            session = factory.getCurrentSession();
            session.beginTransaction();
            System.out.println(session.get(Item.class, 1L));
            System.out.println(session.get(Item.class, 2L));
            session.getTransaction().commit();
        } finally {
            factory.close();
        }
    }
}
