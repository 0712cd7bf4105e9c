/*
 * Lets interceptor tests call an interceptor directly without a container. It reports the method
 * and parameters given to the constructor and keeps a mutable context data map. Its proceed method
 * sets the proceeded flag that tests assert on.
 */
package dk.dortaren.service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.interceptor.InvocationContext;

/**
 * An invocation of one method with the given parameters; proceed() only records that it ran.
 */
class TestInvocationContext implements InvocationContext {
    private final Method method;
    private final Object[] parameters;
    private final Map<String, Object> contextData = new HashMap<String, Object>();
    /**
     * Package-visible so tests in this package read it directly; it stays false until proceed is
     * called.
     */
    boolean proceeded;

    TestInvocationContext(Method method, Object... parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    /**
     * Returns null; the tests supply no target instance.
     */
    public Object getTarget() {
        return null;
    }

    public Object getTimer() {
        return null;
    }

    public Method getMethod() {
        return method;
    }

    public Constructor<?> getConstructor() {
        return null;
    }

    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Ignores the new array, so getParameters keeps returning the one given to the constructor.
     */
    public void setParameters(Object[] parameters) {
    }

    public Map<String, Object> getContextData() {
        return contextData;
    }

    public Object proceed() {
        proceeded = true;
        return null;
    }
}
