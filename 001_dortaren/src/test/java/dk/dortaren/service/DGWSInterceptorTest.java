/*
 * Unit tests of DGWSInterceptor.handleSecurity, which is given a stub InvocationContext that only
 * hands back the parameter array it was built with. TestInterceptor supplies a DGWSProvider whose
 * validate does nothing, so the tests cover only how the interceptor finds the Security and Medcom
 * headers among the parameters. The headers may be passed bare or wrapped in a Holder, and
 * unrelated values are tolerated. Leaving out either header must raise IllegalArgumentException.
 */
package dk.dortaren.service;

import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.medcom.dgws._2006._04.dgws_1_0.Header;
import dk.dortaren.hsuid._2016._08.hsuid_1_1.HsuidHeader;
import dk.sosi.seal.SOSIFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import javax.interceptor.InvocationContext;
import javax.xml.ws.Holder;

import org.junit.Test;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

public class DGWSInterceptorTest {

    private DGWSInterceptor interceptor = new TestInterceptor();

    @Test
    public void testAllOkNoHolders() throws Exception {
        // Both headers are passed bare, next to an unrelated HsuidHeader and a string.
        interceptor.handleSecurity(new TestContext(new Security(), new Header(), new HsuidHeader(), "garbage"));
    }

    @Test
    public void testAllOkHolders() throws Exception {
        // The Medcom header arrives inside a JAX-WS Holder and must still be found.
        interceptor.handleSecurity(new TestContext(new Security(), new Holder<>(new Header()), new HsuidHeader(), "more", "garbage"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void testMissingSecurity() throws Exception {
        // No Security object is among the parameters.
        interceptor.handleSecurity(new TestContext(new Holder<>(new Header()), new HsuidHeader(), "more", "garbage"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void testMissingMedcom() throws Exception {
        // No Medcom Header is among the parameters, either bare or in a Holder.
        interceptor.handleSecurity(new TestContext(new Security(), new HsuidHeader(), "more", "garbage"));
    }

    private class TestInterceptor extends DGWSInterceptor {

        @Override
        protected DGWSProvider getProvider() {
            // validate accepts everything, and createSOSIFactory returns null, so any path that
            // used the factory would get null.
            return new DGWSProvider() {
                @Override
                public void validate(Security wsseHeader, Header medcomHeader) throws DGWSFault {
                }

                @Override
                protected SOSIFactory createSOSIFactory() {
                    return null;
                }
            };
        }
    }

    /**
     * getParameters returns the varargs array itself, setParameters discards its argument, and
     * proceed calls nothing and returns null.
     */
    private class TestContext implements InvocationContext {
        private Object[] parameters;

        private TestContext(Object ... parameters) {
            this.parameters = parameters;
        }

        public Object getTarget() {
            return null;
        }

        public Object getTimer() {
            return null;
        }

        public Constructor<?> getConstructor() {
            return null;
        }

        public Method getMethod() {
            return null;
        }

        public Object[] getParameters() {
            return parameters;
        }

        public void setParameters(Object[] objects) {

        }

        public Map<String, Object> getContextData() {
            return null;
        }

        public Object proceed() throws Exception {
            return null;
        }
    }
}
