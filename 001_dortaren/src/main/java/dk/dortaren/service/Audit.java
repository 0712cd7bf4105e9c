package dk.dortaren.service;

import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * Writes to the logger named "audit". changeImmediateFlush expects that logger to have a
 * RollingFileAppender named "auditlog".
 */
public class Audit {
    private static final Logger logger = Logger.getLogger("audit");
    
    /**
     * Creates an unformatted message in the audit log.
     * 
     * @param methodName
     * @param citizenId
     * @param careProviderId
     * @param userId
     */
    public static void log(String methodName, String citizenId, String careProviderId, String userId) {
    	citizenId = citizenId==null?"<none>":citizenId;
        // 140 is only the initial capacity; longer messages grow the builder.
        StringBuilder sb = new StringBuilder(140);
        sb.append("UserId: ").append(userId).append(", ");
        sb.append("Operation: ").append(methodName).append(", ");
        sb.append("CitizenId: ").append(citizenId).append(", ");
        sb.append("CVR: ").append(careProviderId);
        
        logger.info(sb.toString());
    }

    /**
     * Creates an unformatted message in the audit log.
     * @param methodName
     * @param citizenId
     * @param careProviderId
     */
    public static void log(String methodName, String citizenId, String careProviderId) {
        StringBuilder sb = new StringBuilder(140);
        sb.append("Operation: ").append(methodName).append(", ");
        sb.append("CitizenId: ").append(citizenId).append(", ");
        sb.append("CVR: ").append(careProviderId);
        
        logger.info(sb.toString());
    }
    
    public static void changeImmediateFlush(boolean immediateFlush) {
        // If no "auditlog" appender is attached this throws NullPointerException; if the appender
        // has another type it throws ClassCastException.
        RollingFileAppender appender = (RollingFileAppender) logger.getAppender("auditlog");
        appender.setImmediateFlush(immediateFlush);
    }
}
