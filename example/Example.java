/*
 * Starts a Spring context holding BeanContainer and a small Greeter bean, then calls each
 * shz.spring helper once and prints what it gives: a lookup by type, a property expression, a bean
 * copy, a proxy and a JSON round trip. The setter for Greeter is handed to BeanContainer before
 * refresh, the case BeanContainerTest shows being held back until the context is refreshed.
 */
import java.util.Collections;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import shz.spring.BeanContainer;
import shz.spring.CglibBean;
import shz.spring.CglibProxy;
import shz.spring.JsonHelp;

/**
 * The host's part: a Spring context with BeanContainer, then each helper once.
 */
public class Example {
    public static class Greeter {
        private String name = "world";

        public String getName() {return name;}

        public void setName(String name) {this.name = name;}

        public String greet(String who) {return "Hello " + who + ", from " + name;}
    }

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(BeanContainer.class, Greeter.class);
        // addFirst puts this source ahead of the environment's others, so app.name resolves to
        // shz-spring.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("example", Collections.singletonMap("app.name", "shz-spring")));
        BeanContainer.set(Greeter.class, (Greeter greeter) -> greeter.setName(BeanContainer.getProperty("app.name")));
        context.refresh();

        Greeter greeter = BeanContainer.get(Greeter.class);
        System.out.println("lookup: " + greeter.greet("reader"));
        // Nothing defines app.owner, so the text after the colon, nobody, is the result.
        System.out.println("expression: " + BeanContainer.getExpressionProperty("${app.owner:nobody}"));
        Greeter copy = CglibBean.copy(greeter, Greeter.class);
        System.out.println("copy: name=" + copy.getName());
        Greeter proxy = CglibProxy.getProxy(greeter, p -> ((Greeter) p.bean).greet((String) p.args[0]).toUpperCase());
        System.out.println("proxy: " + proxy.greet("reader"));
        String json = JsonHelp.toJSONString(greeter);
        System.out.println("json: " + json + " -> name=" + JsonHelp.parseObject(json, Greeter.class).getName());
        context.close();
    }
}
