/*
 * Converts a Date into an XMLGregorianCalendar that shows the same instant in UTC.
 */
package dk.dortaren.util;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class DateUtil {
    /** The date in UTC, so its lexical form ends with "Z". */
    public static XMLGregorianCalendar dateToXmlGregorianCalendar(Date date) throws DatatypeConfigurationException {
        // A zero offset makes the instant print with Z, so a Date at 10:00 in a UTC+2 zone comes
        // out as 08:00 Z.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        // A new DatatypeFactory is created on every call.
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
    }
}
