/*
 * Checks copying between beans and from maps with CglibBean, with and without a Converter, and
 * with ReflectionBean, which can skip named properties. Source holds the properties; Target adds a
 * field no copy should touch, and the list copies check that order and size survive.
 */
package shz.spring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.cglib.core.Converter;

import static org.junit.jupiter.api.Assertions.*;

class CopyTest {
    public static class Source {
        private String name;
        private int age;

        public Source() {}

        Source(String name, int age) {
            this.name = name;
            this.age = age;
        }

        public String getName() {return name;}

        public void setName(String name) {this.name = name;}

        public int getAge() {return age;}

        public void setAge(int age) {this.age = age;}
    }

    public static class Target extends Source {
        private String extra = "kept";
    }

    @Test
    void cglibBean_copiesBeansAndClasses() {
        Source source = new Source("n", 3);
        Target target = new Target();
        assertSame(target, CglibBean.copy(source, target));
        assertEquals("n", target.getName());
        assertEquals(3, target.getAge());
        assertEquals("kept", target.extra);
        assertEquals("n", CglibBean.copy(source, Target.class).getName());

        List<Object> contexts = new ArrayList<>();
        // The converter records its context argument, which the assertions expect to be the setter
        // name.
        Converter converter = (value, type, context) -> {
            contexts.add(context);
            return value instanceof String ? value + "!" : value;
        };
        assertEquals("n!", CglibBean.copy(source, Target.class, converter).getName());
        assertTrue(contexts.contains("setName"));

        // A null target gives null; a null source returns the target unchanged.
        assertNull(CglibBean.copy(source, (Target) null));
        assertSame(target, CglibBean.copy(null, target));
        assertEquals("n", target.getName());
    }

    @Test
    void cglibBean_copiesMaps() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", "m");
        map.put("age", 5);
        // A key with no matching property is ignored.
        map.put("other", "x");
        Target target = CglibBean.copy(map, Target.class);
        assertEquals("m", target.getName());
        assertEquals(5, target.getAge());

        // The converter turns "old" into "old?", which the int age can't take, so age stays 5.
        map.put("age", "old");
        List<Object> contexts = new ArrayList<>();
        target = CglibBean.copy(map, target, (value, type, context) -> {
            contexts.add(context);
            return value + "?";
        });
        assertEquals("m?", target.getName());
        assertEquals(5, target.getAge());
        assertTrue(contexts.containsAll(Arrays.asList("setName", "setAge")));
    }

    @Test
    void cglibBean_copiesKeepOrderAndSize() {
        // The null element still yields a Target, with a null name, so positions and size match
        // the input.
        List<Target> targets = CglibBean.copies(Arrays.asList(new Source("a", 1), null, new Source("b", 2)), Target.class);
        assertEquals(3, targets.size());
        assertEquals("a", targets.get(0).getName());
        assertNull(targets.get(1).getName());
        assertEquals("b", targets.get(2).getName());
    }

    @Test
    void reflectionBean_copiesSkippingIgnoredProperties() {
        Source source = new Source("n", 3);
        Target target = new Target();
        target.setAge(9);
        // age is ignored, so the target keeps 9 while name is copied.
        ReflectionBean.copy(source, target, "age");
        assertEquals("n", target.getName());
        assertEquals(9, target.getAge());
        assertEquals(3, ReflectionBean.copy(source, Target.class).getAge());
        // With age ignored a fresh Target keeps the int default 0.
        assertEquals(0, ReflectionBean.copy(source, Target.class, "age").getAge());

        // Ignoring name leaves it null on each copy while age is still copied.
        List<Target> targets = ReflectionBean.copies(Arrays.asList(new Source("a", 1), new Source("b", 2)), Target.class, "name");
        assertEquals(2, targets.size());
        assertNull(targets.get(0).getName());
        assertEquals(2, targets.get(1).getAge());
        assertEquals("b", ReflectionBean.copies(Arrays.asList(source, new Source("b", 2)), Target.class).get(1).getName());
    }
}
