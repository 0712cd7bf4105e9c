/*
 * Values of RequireNonRepudiationReceipt, written as the lowercase constant names.
 */
package dk.medcom.dgws._2006._04.dgws_1_0;

public enum YesNo {
    yes, no
}
