/*
 * Checks that AppInfo.getVersion() equals the build-supplied project.version system property.
 */
package melvavo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AppInfoTest {

    @Test
    void versionIsThePomVersion() {
        assertEquals(System.getProperty("project.version"), AppInfo.getVersion());
    }
}
