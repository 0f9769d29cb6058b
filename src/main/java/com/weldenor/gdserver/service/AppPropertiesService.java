/*
 * Reads the application version from the package's implementation version once at startup and,
 * when there is one, loads the matching jar manifest so the build time can be served later. init
 * logs the start, then scans every META-INF/MANIFEST.MF on the classpath and keeps the first whose
 * path contains commserver-<version>.jar, ignoring case. Any failure is logged and leaves manifest
 * null.
 */
package com.weldenor.gdserver.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class AppPropertiesService {

    private static Logger log = Logger.getLogger(AppPropertiesService.class);

    private String version;
    private Manifest manifest;

    private static final String BUILD_TIME = "X-Build-Timestamp";

    @PostConstruct
    public void init() {
        // Null when the package has no implementation version; then no manifest is searched and
        // getBuildTime returns null.
        version = getClass().getPackage().getImplementationVersion();
        log.info("CommServer " + (version != null ? version : "") + " started");
        if (version == null) {
            log.debug("Implementation version not found. Skipping MANIFEST.MF search");
            return;
        }
        try {
            Enumeration<URL> resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                // Example: version 1.4.0 matches a path containing CommServer-1.4.0.jar, since
                // both sides are lower-cased.
                if (url.getPath().toLowerCase().contains(("commserver-" + version + ".jar").toLowerCase())) {
                    try (InputStream stream = url.openStream()) {
                        manifest = new Manifest(stream);
                        return;
                    } catch (IOException e) {
                        throw e;
                    }
                }
            }
        } catch (Exception ex) {
            log.error(String.format("Cannot read manifest file, caught exception of class=%s with message=%s", ex.getClass(), ex.getMessage()));
        }
    }

    public String getBuildTime() {
        // Null when no manifest was loaded or it has no X-Build-Timestamp attribute.
        return manifest != null ? manifest.getMainAttributes().getValue(BUILD_TIME) : null;
    }

    public String getVersion() {
        return version;
    }

}
