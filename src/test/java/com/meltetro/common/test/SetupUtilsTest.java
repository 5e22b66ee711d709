package com.meltetro.common.test;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The settings file chosen by build.ci; the default file is read by every other test.
 */
public class SetupUtilsTest {
    @Test
    public void jenkinsBuildLoadsCiSettings() throws Exception {
        System.setProperty("build.ci", "jenkins");
        try {
            assertNotNull(SetupUtils.loadProp().getProperty("url"));
        } finally {
            System.clearProperty("build.ci");
        }
    }
}
