/*
 * Test helpers that read database settings from a classpath properties file and turn them into a
 * Hibernate SessionFactory for PostgreSQL and a DbSetup destination. Call loadProp first, then
 * pass its Properties to the other two methods. Both read the url, username and password keys, so
 * DbSetup data lands in the same database the session factory uses.
 */
package com.meltetro.common.test;

import com.ninja_squad.dbsetup.destination.Destination;
import com.ninja_squad.dbsetup.destination.DriverManagerDestination;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Utils for test.
 */
public final class SetupUtils {
    private SetupUtils() {}

    /**
     * Load db properties from classpath settings according to environment.
     * 
     * @return properties file loaded from classpath under db configure
     * @throws Exception exception
     */
    public static Properties loadProp() throws Exception {
        String propFile;
        // A build.ci system property equal to the CI name switches to db-ci.properties; if it is
        // unset or has any other value, db.properties is used.
        if (StringUtils.equals(System.getProperty("build.ci"), "jenkins")) {
            propFile = "db-ci.properties";
        } else {
            propFile = "db.properties";
        }

        Properties prop = new Properties();
        InputStream is = null;

        try {
            is = SetupUtils.class.getResourceAsStream("/" + propFile);
            prop.load(is);
        } finally {
            if (null != is) {
                is.close();
            }
        }

        return prop;
    }

    /**
     * Extract session factory generation.
     * 
     * @param prop data source
     * @param entities entity classes
     * @return session factory
     */
    public static SessionFactory hibernateSessionFactory(final Properties prop,
            final Class<?>... entities) {
        // Driver and dialect are fixed to PostgreSQL. Disabling JDBC metadata defaults stops
        // Hibernate from querying the database for metadata while it builds, and the thread
        // context binds getCurrentSession to the calling thread.
        Configuration cfg = new Configuration()
                .setProperty("hibernate.temp.use_jdbc_metadata_defaults",
                        "false")
                .setProperty("hibernate.current_session_context_class",
                        "thread")
                .setProperty("hibernate.connection.driver_class",
                        "org.postgresql.Driver")
                .setProperty("hibernate.connection.url",
                        prop.getProperty("url"))
                .setProperty("hibernate.connection.username",
                        prop.getProperty("username"))
                .setProperty("hibernate.connection.password",
                        prop.getProperty("password"))
                .setProperty("hibernate.dialect",
                        "org.hibernate.dialect.PostgreSQL9Dialect")
                .setProperty("hibernate.show_sql", "true")
                .setProperty("hibernate.format_sql", "true");

        // Every entity must be registered before buildSessionFactory; classes added to cfg
        // afterwards are not mapped by the returned factory.
        for (Class<?> clz : entities) {
            cfg.addAnnotatedClass(clz);
        }

        return cfg.buildSessionFactory();
    }

    /**
     * Extract dbsetup data destination.
     * 
     * @param prop properties
     * @return destination
     */
    @SuppressWarnings("deprecation")
    public static Destination dbDestination(final Properties prop) {
        return DriverManagerDestination.with(prop.getProperty("url"),
                prop.getProperty("username"), prop.getProperty("password"));
    }
}
