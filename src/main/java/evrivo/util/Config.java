package evrivo.util;

import evrivo.messages.Messenger;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The translator's settings, read once from config/config_en.properties in the working
 * directory. A missing or unreadable file is reported with Messenger.NO_CONFIGURATION_FILE.
 */
public class Config {

	public static String CONFIGURATION_FILE = "config/config_en.properties";

	private static Config instance;

	private Properties properties = new Properties();

	private Config() {
		try (InputStream in = new FileInputStream(CONFIGURATION_FILE)) {
			properties.load(in);
		} catch (IOException e) {
			throw new RuntimeException(Messenger.NO_CONFIGURATION_FILE, e);
		}
	}

	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	/** The value of key, or null when the file does not set it. */
	public String getConfig(String key) {
		return properties.getProperty(key);
	}
}
