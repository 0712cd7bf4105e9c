/*
 * Tests the audit logger. Each form of Audit.log must write exactly one message, and
 * Audit.changeImmediateFlush must switch the immediate-flush setting of the appender named
 * auditlog. The logging setup comes from ApplicationConfig.init for the providertest
 * configuration, which runs once before any test.
 */
package dk.dortaren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuditTest {
    private static final Logger audit = Logger.getLogger("audit");

    @BeforeClass
    public static void configureLogging() {
        ApplicationConfig.init("providertest");
    }

    @Test
    public void eachLogFormWritesOneLine() {
        StringWriter lines = new StringWriter();
        // The pattern ends each message with a bar, so the captured text shows where one log call
        // stops and the next begins.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m|"), lines);
        audit.addAppender(appender);
        try {
            Audit.log("getPatient", null, "30808460", "0101701234");
            Audit.log("getPatient", "0101701234", "30808460");
        } finally {
            audit.removeAppender(appender);
        }
        assertEquals("UserId: 0101701234, Operation: getPatient, CitizenId: <none>, CVR: 30808460|"
                + "Operation: getPatient, CitizenId: 0101701234, CVR: 30808460|", lines.toString());
    }

    @Test
    public void changeImmediateFlushSetsTheConfiguredAuditlogAppender() {
        // The cast fails the test if the configured auditlog appender is not a
        // RollingFileAppender.
        RollingFileAppender appender = (RollingFileAppender) audit.getAppender("auditlog");
        Audit.changeImmediateFlush(false);
        assertFalse(appender.getImmediateFlush());
        Audit.changeImmediateFlush(true);
        assertTrue(appender.getImmediateFlush());
    }
}
