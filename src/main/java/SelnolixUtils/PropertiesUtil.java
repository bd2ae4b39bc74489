package SelnolixUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the library's settings (pool sizes, memcached address, convert server) from
 * selnolix.properties on the classpath.
 */
public class PropertiesUtil {
	private static final Properties config = new Properties();

	static {
		try (InputStream is = PropertiesUtil.class.getClassLoader().getResourceAsStream("selnolix.properties")) {
			// A missing selnolix.properties is no error: config stays empty and every
			// getConfigValue answers null. A read error is only printed.
			if (is != null) {
				config.load(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getConfigValue(String key) {
		return config.getProperty(key);
	}
}
