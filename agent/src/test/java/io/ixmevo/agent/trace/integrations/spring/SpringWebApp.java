/*
 * Runs a small servlet web application in its own process for the Spring integration test. The
 * context is made only of the auto-configurations listed on the class and the two imported nested
 * classes. The test reads the printed port from standard output, drives the endpoints over HTTP,
 * and then closes standard input so that main closes the context. The Security configuration is
 * registered only when the security filter chain class can be loaded, so the same class can run
 * with or without Spring Security.
 */
package io.ixmevo.agent.trace.integrations.spring;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import javax.servlet.http.HttpServletRequest;

/**
 * Small Spring Boot 2.7 web application named spring-web-it (embedded Tomcat; Spring Security permitting
 * all where it is on the class path) on a free port of 127.0.0.1. Prints "port=N" once it serves, and stops
 * when its standard input ends. GET or POST /hello answers with the trace headers it received; GET /call posts
 * to /hello with a RestTemplate that streams the body and answers with what /hello answered; POST /echo answers "echo " and the body;
 * GET /boom throws; GET /orders/{id} answers "order " and the id.
 */
@SpringBootConfiguration
@ImportAutoConfiguration({ServletWebServerFactoryAutoConfiguration.class, DispatcherServletAutoConfiguration.class,
        WebMvcAutoConfiguration.class, SecurityAutoConfiguration.class, SecurityFilterAutoConfiguration.class})
@Import({SpringWebApp.Api.class, SpringWebApp.Security.class})
public class SpringWebApp {

    @RestController
    public static class Api {

        /**
         * Both trace headers are optional, so a request without them gets the literal text null
         * for each one. The test compares this exact text, so the format must stay in step with
         * its assertions.
         */
        @RequestMapping(value = "/hello", method = {RequestMethod.GET, RequestMethod.POST})
        public String hello(@RequestHeader(value = "x-ixmevo-trace-id", required = false) String traceId,
                            @RequestHeader(value = "x-ixmevo-span-id", required = false) String spanId) {
            return "hello trace-id=" + traceId + " span-id=" + spanId;
        }

        @PostMapping("/echo")
        public String echo(@RequestBody String body) {
            return "echo " + body;
        }

        @GetMapping("/boom")
        public String boom() {
            // The exception is not handled anywhere in the application, and the test expects the
            // client to see status 500 for this request.
            throw new IllegalStateException("boom");
        }

        @GetMapping("/orders/{id}")
        public String order(@PathVariable("id") String id) {
            return "order " + id;
        }

        @GetMapping("/call")
        public String call(HttpServletRequest request) {
            // Turning off request body buffering makes the RestTemplate write the body to the
            // connection as it goes instead of holding it first. This is the client path that the
            // test's client-span checks run against.
            SimpleClientHttpRequestFactory streaming = new SimpleClientHttpRequestFactory();
            streaming.setBufferRequestBody(false);
            // getLocalPort is the port this request arrived on, so the call goes back to the same
            // server. The answer from /hello, which shows the trace headers that reached it, is
            // returned unchanged.
            return new RestTemplate(streaming).postForObject("http://127.0.0.1:" + request.getLocalPort() + "/hello",
                    "ping", String.class);
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "org.springframework.security.web.SecurityFilterChain")
    public static class Security {

        @Bean
        public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
            // Every request is permitted and CSRF is disabled, so POST /echo and the
            // server-to-server POST /hello pass through the security filters without being
            // refused.
            return http.authorizeHttpRequests(a -> a.anyRequest().permitAll()).csrf(c -> c.disable()).build();
        }
    }

    public static void main(String[] args) throws Exception {
        // Turns off Spring Boot's logging system before startup, so its output does not mix with
        // the port line that the test searches for on standard output.
        System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
        // Port 0 picks any free port. The application name set here is what the test expects in
        // the reported applicationName and applicationId.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(SpringWebApp.class)
                .properties("server.address=127.0.0.1", "server.port=0", "spring.main.banner-mode=off",
                        "spring.application.name=spring-web-it")
                .run(args);
        // getPort gives the port that was actually bound, not the configured 0.
        System.out.println("port=" + ((WebServerApplicationContext) context).getWebServer().getPort());
        // read blocks until a byte arrives or the stream ends. It returns -1 only when the parent
        // closes the pipe, so any bytes written are ignored.
        while (System.in.read() != -1) {
            // runs until the test closes the standard input
        }
        // Closing the context stops the embedded server so that main can return.
        context.close();
    }

}
