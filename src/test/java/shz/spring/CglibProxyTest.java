/*
 * Checks that a proxy from CglibProxy.getProxy hands calls to the executor with the proxy, the
 * method, the target and the arguments, and that the executor's result is checked against the
 * method's return type.
 */
package shz.spring;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import shz.core.PRException;

import static org.junit.jupiter.api.Assertions.*;

class CglibProxyTest {
    public static class Greeter {
        public String greet(String who) {return "hi " + who;}

        public int count() {return 1;}

        public void run() {}
    }

    @Test
    void getProxy_handsEachCallToTheExecutor() {
        Greeter greeter = new Greeter();
        AtomicReference<CglibProxy.Param> seen = new AtomicReference<>();
        Greeter proxy = CglibProxy.getProxy(greeter, param -> {
            seen.set(param);
            return ((Greeter) param.bean).greet((String) param.args[0]).toUpperCase();
        });
        assertEquals("HI X", proxy.greet("x"));
        assertSame(proxy, seen.get().proxy);
        assertEquals("greet", seen.get().method.getName());

        // hashCode, equals and toString give identity and target results here, not the executor's
        // upper-cased text.
        assertEquals(System.identityHashCode(proxy), proxy.hashCode());
        assertTrue(proxy.equals(proxy));
        assertFalse(proxy.equals(greeter));
        assertEquals(greeter.toString(), proxy.toString());
    }

    @Test
    void getProxy_checksResultsAgainstTheReturnType() {
        Greeter greeter = new Greeter();
        assertEquals(7, CglibProxy.getProxy(greeter, param -> 7).count());
        // A null result for an int method fails, while for a String method it is returned; a void
        // method's result is dropped.
        assertThrows(PRException.class, () -> CglibProxy.getProxy(greeter, param -> null).count());
        assertThrows(PRException.class, () -> CglibProxy.getProxy(greeter, param -> "x").count());
        assertNull(CglibProxy.getProxy(greeter, param -> null).greet("x"));
        CglibProxy.getProxy(greeter, param -> "dropped").run();
    }
}
