package com.alvilin.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of this build, from the resource build.properties that the build fills in.
 */
public class BuildIdentifier {

    private BuildIdentifier() {
    }

    public static String getVersion() {
        Properties build = new Properties();
        try {
            // The name is resolved relative to this class's package, and the file is read again on
            // every call.
            InputStream in = BuildIdentifier.class.getResourceAsStream("build.properties");
            try {
                build.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        }
        // Null when the file has no version key.
        return build.getProperty("version");
    }
}
