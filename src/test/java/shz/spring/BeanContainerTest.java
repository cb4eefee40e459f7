/*
 * Exercises BeanContainer against the one context built in start: held-back and immediate setters,
 * lookups by name and type with suppliers, proxy unwrapping, parameter names, bean definitions
 * made through a FactoryBean, property expressions with defaults, field injection, and calling a
 * bean method from string arguments. The nested classes are the beans and arguments these tests
 * need; the static fields carry what start sets up into the tests.
 */
package shz.spring;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import shz.core.PRException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * BeanContainer keeps the first refreshed context, so every test here shares one.
 */
class BeanContainerTest {
    /**
     * Collects what the setters given before refresh add, so the first test can check they ran
     * once and in order.
     */
    static final List<Object> deferred = new ArrayList<>();
    static AnnotationConfigApplicationContext context;

    /**
     * Runtime retention lets the annotation be seen by reflection when classes marked with it are
     * looked for.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Marked {}

    public static class Repo {}

    public static class Twin {}

    public static class Lone {}

    public static class Built {}

    public static class Item {
        /**
         * Public so the JSON argument {"count":3} in the invoke test can fill it; total then
         * returns 6.
         */
        public int count;
    }

    public static class Service {
        public Service() {}

        public Service(Repo repo, int size) {}

        public String add(int a, String b) {return b + (a + 1);}

        public int total(Item item) {return item.count * 2;}

        public String ping() {return "pong";}
    }

    public static class Holder {
        /**
         * Left null for inject to fill, while kept starts set; the first inject leaves kept alone
         * and the second, with true as its last argument, overwrites it.
         */
        Repo repo;
        Repo kept = new Repo();
    }

    public static class Made {
        final Class<?> type;

        Made(Class<?> type) {this.type = type;}
    }

    /**
     * A bean defined with this class resolves to the Made from getObject, which records the Class
     * given to the constructor so the definition tests can tell which class each came from.
     */
    public static class Factory implements FactoryBean<Made> {
        private final Class<?> type;

        public Factory(Class<?> type) {this.type = type;}

        @Override
        public Made getObject() {return new Made(type);}

        @Override
        public Class<?> getObjectType() {return Made.class;}
    }

    public static class Plain {}

    @Marked
    public static class MarkedOne {}

    @Marked
    public static class MarkedTaken {}

    public static class Base {}

    public static class Child extends Base {}

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        context.register(BeanContainer.class);
        context.registerBean("service", Service.class);
        context.registerBean("repo", Repo.class);
        // Two beans of one type make a lookup by Twin.class ambiguous, which the lookup test
        // expects to give null.
        context.registerBean("twin1", Twin.class);
        context.registerBean("twin2", Twin.class);
        context.registerBean("holder", Holder.class);
        // Already registered under its simple name, so the annotation scan must leave this bean as
        // it is.
        context.registerBean("MarkedTaken", MarkedTaken.class);
        Map<String, Object> properties = new HashMap<>();
        properties.put("log.path", "/tmp/shz-log");
        properties.put("a", "va");
        properties.put("blank", "");
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        // A blank system value the first test expects to be replaced by log.path from the context
        // once it is refreshed.
        System.setProperty("log.path", " ");
        BeanContainer.set(unused -> deferred.add("first"));
        // Reads the context back, showing it is already set when the held-back setters run.
        BeanContainer.set(unused -> deferred.add(BeanContainer.getContext()));
        context.refresh();
    }

    @Test
    void start_runsDeferredSettersOnceInOrderAndCopiesLogPath() {
        assertEquals(Arrays.asList("first", context), deferred);
        List<String> now = new ArrayList<>();
        // After refresh a setter runs at once instead of being queued.
        BeanContainer.set(unused -> now.add("now"));
        assertEquals(Arrays.asList("now"), now);
        assertEquals("/tmp/shz-log", System.getProperty("log.path"));
    }

    @Test
    void lookup() {
        Service service = context.getBean(Service.class);
        assertSame(service, BeanContainer.get("service"));
        assertSame(service, BeanContainer.get(Service.class));
        assertNull(BeanContainer.get("missing"));
        assertNull(BeanContainer.get(Twin.class));

        // With no bean named supplied, the supplier's result is used and kept, so the next lookup
        // returns the same object.
        StringBuilder supplied = BeanContainer.get("supplied", () -> new StringBuilder("x"));
        assertSame(supplied, BeanContainer.get("supplied"));
        Lone lone = BeanContainer.get(Lone.class, Lone::new);
        assertSame(lone, BeanContainer.get(Lone.class));
        Built built = BeanContainer.get("built", Built.class.getName());
        assertNotNull(built);
        assertSame(built, BeanContainer.get(Built.class));

        List<Object> got = new ArrayList<>();
        BeanContainer.set("service", got::add);
        BeanContainer.set(Service.class, got::add);
        // The suppliers return null, yet the existing beans are what reach got, so the beans are
        // used rather than the suppliers.
        BeanContainer.set("supplied", () -> null, got::add);
        BeanContainer.set(Lone.class, () -> null, got::add);
        BeanContainer.set("built", Built.class.getName(), got::add);
        assertEquals(Arrays.asList(service, service, supplied, lone, built), got);
    }

    @Test
    void proxies() {
        Repo target = new Repo();
        ProxyFactory factory = new ProxyFactory(target);
        // Forces a class-based proxy, a generated subclass of Repo, which getBeanClass and
        // getTargetBean must see through.
        factory.setProxyTargetClass(true);
        Object proxy = factory.getProxy();
        assertNotSame(Repo.class, proxy.getClass());
        assertEquals(Repo.class, BeanContainer.getBeanClass(proxy));
        assertSame(target, BeanContainer.getTargetBean(proxy));
        assertEquals(Repo.class, BeanContainer.getBeanClass(target));
        assertSame(target, BeanContainer.getTargetBean(target));
    }

    @Test
    void parameterNames() throws NoSuchMethodException {
        assertArrayEquals(new String[] {"a", "b"}, BeanContainer.getParameterNames(Service.class.getMethod("add", int.class, String.class)));
        assertArrayEquals(new String[] {"repo", "size"}, BeanContainer.getParameterNames(Service.class.getConstructor(Repo.class, int.class)));
    }

    @Test
    void beanDefinitions() {
        // The definition is named by the simple class name, so it is looked up as "Plain".
        BeanContainer.registerBeanDefinition(Plain.class, Factory.class, Plain.class);
        assertEquals(Plain.class, ((Made) BeanContainer.get("Plain")).type);

        BeanContainer.registerBeanDefinitionAnnotatedWith(Marked.class, Factory.class, c -> new Object[] {c});
        assertEquals(MarkedOne.class, ((Made) BeanContainer.get("MarkedOne")).type);
        assertTrue(BeanContainer.get("MarkedTaken") instanceof MarkedTaken);

        // Base is given a definition as well as its subclass Child.
        BeanContainer.registerBeanDefinitionChildes(Base.class, Factory.class, c -> new Object[] {c});
        assertEquals(Base.class, ((Made) BeanContainer.get("Base")).type);
        assertEquals(Child.class, ((Made) BeanContainer.get("Child")).type);
    }

    @Test
    void properties() {
        assertEquals("va", BeanContainer.getProperty("a"));
        assertEquals("x", BeanContainer.getExpressionProperty("x"));
        assertEquals("va", BeanContainer.getExpressionProperty("${a}"));
        assertNull(BeanContainer.getExpressionProperty("${none}"));
        assertEquals("va", BeanContainer.getExpressionProperty("${a:b}"));
        assertEquals("b", BeanContainer.getExpressionProperty("${none:b}"));
        // A property that exists but is empty wins over the default.
        assertEquals("", BeanContainer.getExpressionProperty("${blank:b}"));
        assertEquals("", BeanContainer.getExpressionProperty("${none:}"));
        // Only the first colon splits name from default, so the default is b:c.
        assertEquals("b:c", BeanContainer.getExpressionProperty("${none:b:c}"));
        List<String> got = new ArrayList<>();
        BeanContainer.setExpressionProperty("${none:b}", got::add);
        assertEquals(Arrays.asList("b"), got);
    }

    @Test
    void inject() {
        Holder holder = context.getBean(Holder.class);
        Repo repo = context.getBean(Repo.class);
        Repo kept = holder.kept;
        BeanContainer.inject(field -> field.getDeclaringClass() == Holder.class);
        assertSame(repo, holder.repo);
        assertSame(kept, holder.kept);

        BeanContainer.inject("holder"::equals, null, field -> field.getName().equals("kept"), field -> repo, true);
        assertSame(repo, holder.kept);
    }

    @Test
    void invoke() {
        String service = Service.class.getName();
        // Parameter types come as class names and values as strings: "41" is parsed to the int 41,
        // so add gives n42.
        assertEquals("n42", BeanContainer.invoke(service, "add", new String[] {"int", "java.lang.String"}, new String[] {"41", "n"}));
        // An Item argument is filled from JSON text, here count 3.
        assertEquals((Integer) 6, BeanContainer.invoke(service, "total", new String[] {Item.class.getName()}, new String[] {"{\"count\":3}"}));
        assertEquals("pong", BeanContainer.invoke(service, "ping", null, null));

        // The messages tell apart a class that can't be loaded, a class with no bean, missing
        // arguments, and counts that differ.
        assertTrue(assertThrows(PRException.class, () -> BeanContainer.invoke("no.Such", "ping", null, null)).getMessage().contains("不存在"));
        assertTrue(assertThrows(PRException.class, () -> BeanContainer.invoke(Item.class.getName(), "ping", null, null)).getMessage().contains("实例不存在"));
        assertEquals("缺少参数", assertThrows(PRException.class, () -> BeanContainer.invoke(service, "add", new String[] {"int"}, null)).getMessage());
        assertEquals("参数类型与值个数不一致", assertThrows(PRException.class, () -> BeanContainer.invoke(service, "add", new String[] {"int", "java.lang.String"}, new String[] {"1"})).getMessage());
    }
}
