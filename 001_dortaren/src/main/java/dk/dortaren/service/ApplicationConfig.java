/*
 * Holds the application configuration as one shared instance, registers the keys it requires and
 * sets up log4j logging. Building INSTANCE registers each ApplicationRequiredKey constant with its
 * data type through the inherited addRequiredKeys. init must run with the application name first,
 * because the properties file is found on the classpath as that name plus ".properties". The key
 * constants read their values back through INSTANCE.
 */
package dk.dortaren.service;

import dk.dortaren.util.Config;
import dk.dortaren.util.RequiredKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Application configuration with the required keys and the logging setup.
 */
public class ApplicationConfig extends Config {
	public static final ApplicationConfig INSTANCE = new ApplicationConfig();

	/**
	 * Each constant pairs a property key with the type it is registered under; toString returns
	 * the raw key, so getInteger and addKeysFromEnum both look values up by that key string.
	 */
	public enum ApplicationRequiredKey {
		ID_CARD_MIN_SEC_LEVEL("idcard.min.sec.level",DataType.INTEGER),
		ID_CARD_VERSION("idcard.version",DataType.STRING),
		ID_CARD_MAX_AGE_HOURS("idcard.max.age.hours",DataType.INTEGER),
        STS_TEST_MODE("sts.test.mode",DataType.BOOLEAN),
        STS_KEYSTORE_PW("sts.keystore.password",DataType.STRING),
        STS_KEYSTORE("sts.keystore",DataType.STRING),
        WHITELIST_ID("whitelist.id",DataType.STRING),
		LOG_CONFIG_FILE("log.config.file",DataType.STRING);

		private String key;
		private DataType datatype;
		ApplicationRequiredKey(String key, DataType datatype) {
			this.key = key;
			this.datatype = datatype;
		}

		public String getValue() {
			return INSTANCE.getProperty(key);
		}
		
        public DataType getDataType() {
                return datatype;
        }

		/**
		 * Integer.parseInt throws NumberFormatException for a value such as "4h".
		 */
		public int getInteger() {
			return Integer.parseInt(INSTANCE.getProperty(this.toString()));
		}
		

		@Override
		public String toString() {
			return key;
		}

		public File getRelativeFile() {
			return INSTANCE.getRelativeFile(this);
		}
	}

	private ApplicationConfig() {
		addKeysFromEnum();
	}

	private void addKeysFromEnum() {
		Set<RequiredKey> requiredKeys = new HashSet<RequiredKey>();
		for (ApplicationRequiredKey key : EnumSet
				.allOf(ApplicationRequiredKey.class)) {
			requiredKeys.add(new RequiredKey(key.toString(), key.getDataType()));
		}
		addRequiredKeys(requiredKeys);
	}

	private static final Logger logger = Logger.getLogger(ApplicationConfig.class);
	private volatile File configFile = null;

	/**
	 * Console logging is configured first so that a failure while locating the real log
	 * configuration is still reported; on any exception the console setup stays in place.
	 */
	public static void init(String appName) {
		BasicConfigurator.configure(); // Initially configure the logging.
		INSTANCE.name = appName;
		try {
			PropertyConfigurator.configure(INSTANCE.getLogConfig()
					.getAbsolutePath());
		} catch (Exception e) {
			logger.info(
							"Unable to get configure logging. Logging to System out instead.",
							e);
		}
	}

	/**
	 * Reads the application properties as UTF-8 and resolves log.config.file against that file's
	 * directory, so app.properties in /etc/app with log.config.file=log4j.properties gives
	 * /etc/app/log4j.properties.
	 */
	private File getLogConfig() throws IOException {
		BufferedReader reader = null;
		Properties prop = new Properties();
		try {
            		reader = new BufferedReader(new InputStreamReader(new FileInputStream(getConfigFile()), Charset.forName("UTF-8")));
			prop.load(reader);
		} finally {
			close(reader);
		}
		return new File(getConfigFile().getParent(), prop
				.getProperty(ApplicationRequiredKey.LOG_CONFIG_FILE.toString()));
	}

	public File getConfigFile() {
		// The file is looked up once and cached in the volatile field; when the resource is
		// missing the field stays null, so later calls search again and the caller receives null.
		if (configFile == null) {
			String propName = name + ".properties";
			URL propertiesFile = ApplicationConfig.class.getClassLoader().getResource(propName);
			if (propertiesFile == null) {
				logger.fatal("Application properties for " + name
						+ " not available");
            }  else {
                // Taking the scheme-specific part turns a URL such as file:/opt/app/app.properties
                // into the path /opt/app/app.properties.
                configFile = new File(URI.create(propertiesFile.toString()).getSchemeSpecificPart());
            }
		}
		return configFile;
	}

}
