/*
 * Flow states of the Medcom header, marshalled under their constant names.
 */
package dk.medcom.dgws._2006._04.dgws_1_0;

public enum FlowStatus {
    flow_running, flow_finalized_succesfully
}
