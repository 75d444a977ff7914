/*
 * Looks up settings by key. A JVM system property of that name wins; otherwise the value comes
 * from /config.properties on the classpath, loaded once on first need.
 */
package wfc.service.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import wfc.service.log.Log;

/** 读取类路径上的 config.properties，同名的系统属性优先. */
public class Config {
	private static Properties props = null;

	public static String get(String key) {
		// System properties are read on every call, so setting one at run time takes effect at
		// once.
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		return getProperties().getProperty(key);
	}

	/**
	 * Synchronized so that only one thread loads the file. If the resource is missing, the empty
	 * Properties make every lookup return null.
	 */
	private static synchronized Properties getProperties() {
		if (props == null) {
			props = new Properties();
			InputStream is = Config.class.getResourceAsStream("/config.properties");
			if (is != null) {
				try {
					props.load(is);
					is.close();
				} catch (IOException ex) {
					Log.error(ex);
				}
			}
		}
		return props;
	}
}
