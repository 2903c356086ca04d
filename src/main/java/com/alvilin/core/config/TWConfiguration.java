/*
 * Loads TWConfiguration.xml from the class path on the first getInstance call and keeps that one
 * parsed result for later calls. The only setting read is the max-length-of-string-columns text
 * under performance-server, parsed as an int into a PerformanceServer.
 */
package com.alvilin.core.config;

import com.alvilin.core.TeamWorksRuntimeException;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * The Teamworks configuration, read once from the resource TWConfiguration.xml.
 */
public class TWConfiguration {
    private static TWConfiguration instance;

    private final PerformanceServer performanceServer;

    private TWConfiguration(Document config) {
        performanceServer = new PerformanceServer(Integer.parseInt(
                config.getRootElement().getChild("performance-server").getChildTextTrim("max-length-of-string-columns")));
    }

    /**
     * Synchronized so two first calls cannot both parse; any failure, such as a missing resource
     * or element or a non-numeric value, becomes a TeamWorksRuntimeException and leaves instance
     * null, so the next call tries again.
     */
    public static synchronized TWConfiguration getInstance() {
        if (instance == null) {
            try {
                instance = new TWConfiguration(new SAXBuilder().build(
                        TWConfiguration.class.getClassLoader().getResource("TWConfiguration.xml")));
            } catch (Exception e) {
                throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
            }
        }
        return instance;
    }

    public PerformanceServer getPerformanceServer() {
        return performanceServer;
    }

    /**
     * The &lt;performance-server&gt; settings.
     */
    public static class PerformanceServer {
        private final int maxLengthOfStringColumns;

        private PerformanceServer(int maxLengthOfStringColumns) {
            this.maxLengthOfStringColumns = maxLengthOfStringColumns;
        }

        public int getMaxLengthOfStringColumns() {
            return maxLengthOfStringColumns;
        }
    }
}
