package ch.cydarel.iee.cmpg.pgdspider.resource;

import java.io.InputStream;

/**
 * Gives access to the default configuration bundled with PGDSpider.
 */
public class ConfigResource {

	// The default configuration, relative to this package
	private static final String DEFAULT_CONFIG = "config/spider.conf.xml";

	/**
	 * Not to be instantiated; all methods are static.
	 */
	private ConfigResource() {
	}

	/**
	 * Returns the default configuration as Properties XML.
	 *
	 * @return An open stream on the default configuration; never null.
	 * @throws IllegalStateException If the default configuration is missing from the classpath.
	 */
	public static InputStream getDefaultConfig() {
		InputStream in = ConfigResource.class.getResourceAsStream(DEFAULT_CONFIG);
		if (in == null) {
			throw new IllegalStateException("Default configuration not found: " + DEFAULT_CONFIG);
		}
		return in;
	}
}
