/*
 * Checks that DGWSAnnotatedInterceptor.handleSecurity finds the WS-Security and DGWS headers among
 * an invocation's parameters, passes them to the provider, and rejects calls missing either one.
 * EasyMockRunner injects the mocked provider into the interceptor. Setup records one expected
 * validate call, and each test passes a hand-made InvocationContext whose method points at an
 * annotated reflection target.
 */
package dk.dortaren.service;

import static org.easymock.EasyMock.isA;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.medcom.dgws._2006._04.dgws_1_0.Linking;
import dk.dortaren.hsuid._2016._08.hsuid_1_1.HsuidHeader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import javax.interceptor.InvocationContext;
import javax.xml.ws.Holder;

import org.easymock.EasyMockRunner;
import org.easymock.Mock;
import org.easymock.TestSubject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

@RunWith(EasyMockRunner.class)
public class DGWSAnnotatedInterceptorTest {
    @Mock
    private DGWSAnnotatedProvider provider;

    private Header header;

    @TestSubject
    private DGWSAnnotatedInterceptor interceptor = new DGWSAnnotatedInterceptor();
    private Method method;

    @Before
    public void setup() throws Exception {
        header = new Header();
        Linking linking = new Linking();
        header.setLinking(linking);

        // Class.getMethod finds only public methods, so testMethod must stay public.
        method = TestSubjectForMethodReflection.class.getMethod("testMethod");

        // isA matchers accept any non-null instance of each type; replay then switches the mock
        // from recording to checking.
        provider.validate(isA(Security.class), isA(Header.class), isA(SecurityCheck.class), isA(InvocationContext.class));


        replay(provider);
    }

    @Test
    public void testAllOkNoHolders() throws Exception {
        // The Header travels inside a Holder while Security is passed directly, and the trailing
        // string shows that unrelated parameters are tolerated. verify fails if validate was not
        // called.
        interceptor.handleSecurity(new TestContext(new Security(), new Holder<>(header), new HsuidHeader(), "garbage"));
        verify(provider);
    }

    @Test
    public void testAllOkHolders() throws Exception {
        interceptor.handleSecurity(new TestContext(new Security(), new Holder<>(header), new HsuidHeader(), "more", "garbage"));
        verify(provider);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testMissingSecurity() throws Exception {
        // No Security parameter; only the exception is checked, and the mock is not verified.
        interceptor.handleSecurity(new TestContext(new Holder<>(new Header()), new HsuidHeader(),"more", "garbage"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void testMissingMedcom() throws Exception {
        // Security is present but there is no Header holder.
        interceptor.handleSecurity(new TestContext(new Security(),new HsuidHeader(), "more", "garbage"));
    }

    // mock InvocationContext

    private class TestContext implements InvocationContext {
        /**
         * Returned as given by getParameters; setParameters leaves it unchanged.
         */
        private Object[] parameters;

        private TestContext(Object... parameters) {
            this.parameters = parameters;
        }

        @Override
        public Object getTarget() {
            return null;
        }

        @Override
        public Object getTimer() {
            return null;
        }

        @Override
        public Constructor<?> getConstructor() {
            return null;
        }

        @Override
        public Method getMethod() {
            // Returns the method prepared in setup, for every test.
            return method;
        }

        @Override
        public Object[] getParameters() {
            return parameters;
        }

        @Override
        public void setParameters(Object[] objects) {
        }

        @Override
        public Map<String, Object> getContextData() {
            return null;
        }

        @Override
        public Object proceed() throws Exception {
            return null;
        }
    }

    /**
     * The annotation sits on the class, not on testMethod. Its values ask for no authentication
     * and a zero maximum card age.
     */
    @SecurityCheck(whitelistKey = "", requiredSecurity = SecurityLevel.NO_AUTHENTICATION, maxCardAge = 0)
    private class TestSubjectForMethodReflection {
        @SuppressWarnings("unused")
        public void testMethod() {

        }
    }

}
