/*
 * Tests what DGWSAnnotatedInterceptor.handleSecurity leaves in the Security and Medcom holders of
 * an annotated call. DGWSAnnotatedProvider is an EasyMock mock that the runner injects into the
 * interceptor. On success the Medcom header turns into a response: flow finalized, InResponseTo
 * set to the request's message id, same flow id, a new message id, and the card age as a service
 * attribute, while Security gets a UTC timestamp. When validate throws, its fault passes through,
 * the method never runs and the flow stays running.
 */
package dk.dortaren.service;

import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.isA;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.same;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.FlowStatus;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.medcom.dgws._2006._04.dgws_1_0.Linking;

import javax.xml.ws.Holder;

import org.easymock.EasyMockRunner;
import org.easymock.Mock;
import org.easymock.TestSubject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

/**
 * The headers DGWSAnnotatedInterceptor leaves for the response, and the header copy services use.
 */
@RunWith(EasyMockRunner.class)
public class OutgoingHeadersTest {
    @Mock
    private DGWSAnnotatedProvider provider;

    @TestSubject
    private DGWSAnnotatedInterceptor interceptor = new DGWSAnnotatedInterceptor();

    /**
     * New holders for each test instance; the assertions read whatever values the interceptor
     * leaves in them.
     */
    private final Holder<Security> security = new Holder<Security>(new Security());
    private final Holder<Header> medcom = new Holder<Header>(requestHeader());

    /**
     * maxCardAge 8 is expected back as the text "8" in the SERVICE_NOT_AFTER attribute of the
     * response header.
     */
    @SecurityCheck(requiredSecurity = SecurityLevel.VOCES_TRUSTED_SYSTEM, maxCardAge = 8, whitelistKey = "test")
    public void guarded(Holder<Security> security, Holder<Header> medcom) {
    }

    @Test
    public void successfulCallFinalizesTheFlow() throws Exception {
        // Records the single expected validate call; replay switches the mock to checking mode and
        // verify confirms that the call happened.
        TestInvocationContext ctx = expectValidation();
        replay(provider);
        interceptor.handleSecurity(ctx);
        verify(provider);
        assertTrue(ctx.proceeded);
        assertEquals(FlowStatus.flow_finalized_succesfully, medcom.value.getFlowStatus());
        assertEquals("message-1", medcom.value.getLinking().getInResponseToMessageID());
        assertEquals("flow-1", medcom.value.getLinking().getFlowID());
        assertNotEquals("message-1", medcom.value.getLinking().getMessageID());
        assertEquals("8", medcom.value.getOtherAttributes().get(Namespace.SERVICE_NOT_AFTER));
        // A created time ending in Z is written in UTC.
        assertTrue(security.value.getTimestamp().getCreated().toXMLFormat().endsWith("Z"));
    }

    @Test
    public void failedCallLeavesTheFlowRunning() throws Exception {
        TestInvocationContext ctx = expectValidation();
        // Makes the recorded validate call throw this fault, which stands for a failed signature
        // check.
        expectLastCall().andThrow(new DGWSFault("Signature could not be validated", "invalid_signature"));
        replay(provider);
        try {
            interceptor.handleSecurity(ctx);
            fail("Expected the provider's fault");
        } catch (DGWSFault fault) {
            assertEquals("invalid_signature", fault.getFaultCode());
        }
        assertFalse(ctx.proceeded);
        // Even on failure the header answers message-1 and Security gets a timestamp; only the
        // flow status stays flow_running.
        assertEquals(FlowStatus.flow_running, medcom.value.getFlowStatus());
        assertEquals("message-1", medcom.value.getLinking().getInResponseToMessageID());
        assertNotNull(security.value.getTimestamp());
    }

    @Test
    public void copyWithNewMessageIdLeavesTheOriginal() {
        Header original = requestHeader();
        // The copy must get a new message id while the original keeps message-1 and the flow id
        // carries over.
        Header copy = DGWSAnnotatedProvider.copyMedcomHeaderWithNewMessageId(original).value;
        assertEquals("message-1", original.getLinking().getMessageID());
        assertNotEquals("message-1", copy.getLinking().getMessageID());
        assertEquals("flow-1", copy.getLinking().getFlowID());
    }

    private TestInvocationContext expectValidation() throws Exception {
        TestInvocationContext ctx = new TestInvocationContext(getClass().getMethod("guarded", Holder.class, Holder.class), security, medcom);
        // same demands the identical header objects from the holders and this exact context; isA
        // accepts any SecurityCheck, such as the annotation on guarded.
        provider.validate(same(security.value), same(medcom.value), isA(SecurityCheck.class), same(ctx));
        return ctx;
    }

    /**
     * A request header in flow flow-1 with message id message-1; each call builds new objects, so
     * no test shares header state with another.
     */
    private static Header requestHeader() {
        Linking linking = new Linking();
        linking.setFlowID("flow-1");
        linking.setMessageID("message-1");
        Header header = new Header();
        header.setLinking(linking);
        return header;
    }
}
