/*
 * Creates the whitelist table once before the tests and inserts one row, which allows CVR 30808460
 * under service key test. The tests show that both the CVR and the key must match, and that a null
 * CVR is refused with IllegalArgumentException.
 */
package dk.dortaren.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.dortaren.util.Resource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Whitelist.isAllowed through the JNDI data source java:/WhitelistDS (simple-jndi, in-memory HSQLDB),
 * with the shipped whitelist_config schema.
 */
public class WhitelistTest {

    @BeforeClass
    public static void createWhitelist() throws Exception {
        // simple-jndi reads its context definitions from this resource folder, so the property
        // must be set before the InitialContext is created.
        System.setProperty("org.osjava.sj.root", Resource.getAbsolutePath(WhitelistTest.class, "jndi"));
        DataSource dataSource = (DataSource) new InitialContext().lookup("java:/WhitelistDS");
        try (Connection connection = dataSource.getConnection();
                InputStream schema = Resource.getURL(WhitelistTest.class, "whitelist_config.sql").openStream()) {
            // Runs the whole schema script as a single statement.
            connection.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            PreparedStatement insert = connection.prepareStatement("insert into whitelist_config (service_key, service_type, cvr) values (?, ?, ?)");
            insert.setString(1, "test");
            // The row has an empty service type; isAllowed is given only the CVR and the key.
            insert.setString(2, "");
            insert.setString(3, "30808460");
            insert.executeUpdate();
        }
    }

    @Test
    public void allowsOnlyACvrListedUnderTheKey() {
        assertTrue(Whitelist.isAllowed("30808460", "test"));
        // The same CVR under another key, and then another CVR under the right key, must both be
        // refused.
        assertFalse(Whitelist.isAllowed("30808460", "other"));
        assertFalse(Whitelist.isAllowed("19343630", "test"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAMissingCvr() {
        Whitelist.isAllowed(null, "test");
    }
}
