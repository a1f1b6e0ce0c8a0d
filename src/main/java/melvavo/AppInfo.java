/*
 * Works out the application's version string once and caches it for the life of the class. On
 * first use, getVersion calls detectVersion, which tries three sources in order: the
 * implementation version of the package's manifest, the Maven pom.properties resource on the
 * classpath, and then a pom.xml found by walking up from the working directory. If none of these
 * yields a value, it returns "dev". Blank values count as missing at every step, through
 * trimToNull.
 */
package melvavo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class AppInfo {
    private static final String GROUP_ID = "de.velometrik";
    private static final String ARTIFACT_ID = "melvavo";
    private static final String FALLBACK_VERSION = "dev";
    /**
     * This is volatile so that the unlocked read in getVersion sees a fully published value; null
     * means the version has not been detected yet.
     */
    private static volatile String cachedVersion;

    private AppInfo() {
    }

    public static String getVersion() {
        // Double-checked locking: the fast path reads the volatile field once, and the second
        // check under the lock stops two threads from both running detection. detectVersion never
        // returns null, so the value is computed at most once.
        String current = cachedVersion;
        if (current != null) {
            return current;
        }

        synchronized (AppInfo.class) {
            if (cachedVersion == null) {
                cachedVersion = detectVersion();
            }
            return cachedVersion;
        }
    }

    private static String detectVersion() {
        String version;

        version = readImplementationVersion();
        if (version != null) {
            return version;
        }

        version = readMavenPomProperties();
        if (version != null) {
            return version;
        }

        // If the user.dir property is unset, the search starts from ".", which is made absolute
        // before walking upward.
        version = readVersionFromPom(Paths.get(System.getProperty("user.dir", ".")));
        if (version != null) {
            return version;
        }

        return FALLBACK_VERSION;
    }

    private static String readImplementationVersion() {
        Package pkg = AppInfo.class.getPackage();
        if (pkg == null) {
            return null;
        }

        return trimToNull(pkg.getImplementationVersion());
    }

    private static String readMavenPomProperties() {
        String resource = "/META-INF/maven/" + GROUP_ID + "/" + ARTIFACT_ID + "/pom.properties";

        try (InputStream in = AppInfo.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }

            Properties props = new Properties();
            props.load(in);
            return trimToNull(props.getProperty("version"));
        } catch (IOException e) {
            return null;
        }
    }

    private static String readVersionFromPom(Path startDir) {
        Path current = startDir.toAbsolutePath();

        // The search looks at no more than six directories, the start directory and five
        // ancestors, and stops early at the filesystem root, where getParent returns null. For
        // example, /a/b/c checks /a/b/c, /a/b, /a and / and then stops.
        for (int i = 0; i < 6 && current != null; i++) {
            Path pom = current.resolve("pom.xml");
            if (Files.isRegularFile(pom)) {
                String version = parsePomVersion(pom);
                // A pom.xml without a readable version does not end the search; the parent
                // directory is tried next.
                if (version != null) {
                    return version;
                }
            }
            current = current.getParent();
        }

        return null;
    }

    private static String parsePomVersion(Path pomFile) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            // Entity expansion is off, and DOCTYPE declarations are rejected where the parser
            // supports that feature; if the feature is unsupported, the exception is swallowed and
            // parsing goes on.
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignore) {
            }

            Document doc = factory.newDocumentBuilder().parse(pomFile.toFile());
            Element root = doc.getDocumentElement();
            NodeList children = root.getChildNodes();

            // Only direct children of the root are scanned, so a version nested under parent or a
            // dependency is never picked. Namespace awareness is off, so the node name is the
            // literal tag "version". A pom that inherits its version has no such child and gives
            // null.
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE && "version".equals(node.getNodeName())) {
                    return trimToNull(node.getTextContent());
                }
            }
        } catch (Exception ignored) {
            return null;
        }

        return null;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
