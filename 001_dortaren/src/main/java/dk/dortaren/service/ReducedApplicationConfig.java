/*
 * Loads one shared set of application settings, registering three required keys with its base
 * class when the instance is built. init must be called first: it sets the application name,
 * locates name + ".properties" on the classpath, and configures log4j from the file named by
 * log.config.file in that same directory, keeping console logging if any step fails. The enum
 * names each key with its data type and reads values through the shared instance.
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

public class ReducedApplicationConfig extends Config {
	
	public static final ReducedApplicationConfig INSTANCE = new ReducedApplicationConfig();	
	private static final Logger logger = Logger.getLogger(ReducedApplicationConfig.class);
	/**
	 * Resolved lazily by getConfigFile; it stays null while the properties resource is missing, so
	 * each later call searches the classpath again.
	 */
	private volatile File configFile = null;
	
	public enum ApplicationRequiredKey {
		ID_CARD_VERSION("idcard.version", DataType.STRING),
		STS_TEST_MODE("sts.test.mode", DataType.BOOLEAN),
		LOG_CONFIG_FILE("log.config.file", DataType.STRING);
		
		private String key;
		private DataType datatype;
		
		ApplicationRequiredKey(String key, DataType datatype){
			this.key = key;
			this.datatype = datatype;			
		}
		
		public String getValue() {
			return INSTANCE.getProperty(key);
		}
		
		public int getInteger() {
			return Integer.parseInt(INSTANCE.getProperty(this.toString()));
		}

		public DataType getDataType() {
			return datatype;
		}
		
		@Override
		public String toString() {
			return key;
		}
		
		public File getRelativeFile() {
			return INSTANCE.getRelativeFile(this);
		}
	}

	private ReducedApplicationConfig() {
		addKeysFromEnum();
	}
	
	private void addKeysFromEnum() {
		Set<RequiredKey> requiredKeys = new HashSet<>();
		for (ApplicationRequiredKey key : EnumSet.allOf(ApplicationRequiredKey.class)) {
			requiredKeys.add(new RequiredKey(key.toString(), key.getDataType()));
		}
		addRequiredKeys(requiredKeys);
	}
	
	public static void init(String appName){
		// Console logging is set up first so the fallback message below has somewhere to go if the
		// file-based setup fails.
		BasicConfigurator.configure();
		INSTANCE.name = appName; 
		try {        	
        	PropertyConfigurator.configure(INSTANCE.getLogConfig().getAbsolutePath());
        } catch (Exception e){
            logger.info("Unable to get configure logging. Logging to System out instead.", e);
        }
	}
	
	private File getLogConfig() throws IOException{
        BufferedReader reader = null;
        Properties prop = new Properties();
        try{
        	reader = new BufferedReader(new InputStreamReader(new FileInputStream(getConfigFile()), Charset.forName("UTF-8"))); 
        	prop.load(reader);
        }finally{
        	close(reader);
        }

        // The log file name is taken relative to the properties file's directory: with
        // /opt/app/dortaren.properties and log.config.file=log4j.xml this gives
        // /opt/app/log4j.xml; a missing key makes the File constructor throw NullPointerException,
        // which init catches.
        return new File(getConfigFile().getParent(), prop.getProperty(ApplicationRequiredKey.LOG_CONFIG_FILE.toString()));
    }

	public File getConfigFile() {
		if (configFile == null) {
			String propName = name + ".properties";
			URL propertiesFile = ReducedApplicationConfig.class.getClassLoader().getResource(propName);
			if (propertiesFile == null) {
				logger.fatal("Properties for " + name + " not available");
			}
			else {
				// Taking the scheme-specific part turns a URL such as
				// file:/opt/app/dortaren.properties into the path /opt/app/dortaren.properties.
				configFile = new File(URI.create(propertiesFile.toString()).getSchemeSpecificPart());
			}
		}
		return configFile;
	}


}
