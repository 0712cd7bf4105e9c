/*
 * Tests Config subclasses. The application configurations must read their typed values by name. A
 * Config with required keys must return an ordinary key such as name even while other required
 * keys are invalid. Each invalid or absent required key must fail only when it is itself
 * requested. The second test writes a properties file into a temporary folder and points an
 * anonymous Config at that file through getConfigFile.
 */
package dk.dortaren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dk.dortaren.util.Config;
import dk.dortaren.util.ConfigException;
import dk.dortaren.util.RequiredKey;
import dk.dortaren.util.Resource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void applicationConfigurationsLoadTheirPropertiesByName() throws Exception {
        ApplicationConfig.init("providertest");
        assertEquals(24, ApplicationConfig.ApplicationRequiredKey.ID_CARD_MAX_AGE_HOURS.getInteger());
        // getRelativeFile must resolve the keystore setting to the very file among the test
        // resources.
        assertEquals(Resource.getFile(ConfigTest.class, "jks/validVocesVault.jks"), ApplicationConfig.ApplicationRequiredKey.STS_KEYSTORE.getRelativeFile());
        ReducedApplicationConfig.init("providertest");
        assertEquals("1.0.1", ReducedApplicationConfig.ApplicationRequiredKey.ID_CARD_VERSION.getValue());
    }

    @Test
    public void requiredKeysMustBePresentAndOfTheirType() throws Exception {
        File file = folder.newFile("typed.properties");
        // level and flag hold values that are not an INTEGER and a BOOLEAN, and the required key
        // missing is absent from the file.
        Files.write(file.toPath(), "level=three\nflag=maybe\nname=x\n".getBytes("UTF-8"));
        Config config = new Config() {
            {
                // The exception messages start with this name followed by a colon, as the expected
                // texts below show.
                name = "typed";
                addRequiredKeys(new HashSet<RequiredKey>(Arrays.asList(new RequiredKey("level", DataType.INTEGER),
                        new RequiredKey("flag", DataType.BOOLEAN), new RequiredKey("missing", DataType.STRING))));
            }

            @Override
            public File getConfigFile() {
                return file;
            }
        };
        assertEquals("x", config.getProperty("name"));
        assertRefused(config, "level", "typed: Value of level is not a valid INTEGER");
        assertRefused(config, "flag", "typed: Value of flag is not a valid BOOLEAN");
        assertRefused(config, "missing", "typed: Required key missing is missing");
    }

    /**
     * Passes only when getProperty throws a ConfigException whose message is exactly the given
     * text.
     */
    private static void assertRefused(Config config, String key, String message) {
        try {
            config.getProperty(key);
            fail("Expected a ConfigException for " + key);
        } catch (ConfigException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
