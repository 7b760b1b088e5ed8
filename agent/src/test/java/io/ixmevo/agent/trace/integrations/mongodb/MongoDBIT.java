/*
 * Starts an in-memory MongoDB server inside the test JVM, through reflection on a separate class
 * loader. Each test then runs a main class under the agent and checks the MongoDB spans for an
 * insert, a find and a ping on shop.orders. startServer binds to a port chosen by the OS, and
 * every test passes that port as args[0]. stopServer shuts the server down and closes its loader.
 * The 4.x run loads its driver child-first, so both driver generations can exist in one JVM.
 * span() requires exactly one span per command name, which is how the tests catch a command traced
 * twice.
 */
package io.ixmevo.agent.trace.integrations.mongodb;

import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientSettings;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import io.ixmevo.agent.it.AgentRun;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * MongoDB commands sent through driver 3.x and 4.x become MongoDB spans, run as a user runs the agent against
 * an in-process MongoDB server (mongo-java-server, started in the test JVM). Jars that can't share the test
 * class path (the server's netty, the 4.x driver) come from the directory in property ixmevo.test.libs
 * (default target/it-libs), where the build copies them.
 */
class MongoDBIT {

    /**
     * Its parent is the platform loader, so the server and its netty never see classes from the
     * test class path.
     */
    private static URLClassLoader serverLoader;
    /**
     * Typed Object because the server class exists only in serverLoader; every call on it goes
     * through reflection.
     */
    private static Object server;
    /**
     * The port the server actually bound, read after bind.
     */
    private static int port;

    /**
     * Driver 3.x through the legacy MongoClient and its options builder, built twice: insert, find, then ping.
     * Args: port.
     */
    public static class Mongo3Main {
        public static void main(String[] args) {
            MongoClientOptions.Builder options = MongoClientOptions.builder();
            // This first result is discarded. Building twice from one builder is the case whose
            // spans must not be doubled.
            options.build();
            MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", Integer.parseInt(args[0])), options.build());
            try {
                MongoCollection<Document> orders = client.getDatabase("shop").getCollection("orders");
                orders.insertOne(new Document("item", "book"));
                // first() returns the matching document, printed as JSON. With no match it would
                // be null, throwing and giving a non-zero exit.
                System.out.println(orders.find(Filters.eq("item", "book")).first().toJson());
                // ping names no collection, giving the PING span whose collection name is empty.
                client.getDatabase("shop").runCommand(new Document("ping", 1));
            } finally {
                // Closing in finally ends the client even when a command throws.
                client.close();
            }
        }
    }

    /**
     * Driver 4.x: loads the 4.x jars (args[1]) and {@link Mongo4Commands} child-first, as a web application's
     * loader does, since the 3.x driver is on the class path too. Args: port, directory of the 4.x jars.
     */
    public static class Mongo4Main {
        public static void main(String[] args) throws Exception {
            List<URL> urls = new ArrayList<>();
            // The 4.x jars are sorted, so the search order is the same on every run.
            for (File jar : jars(args[1])) {
                urls.add(jar.toURI().toURL());
            }
            // Adds the test classes' location, so this loader can define Mongo4Commands itself.
            // Its driver references then resolve to the 4.x classes.
            urls.add(Mongo4Main.class.getProtectionDomain().getCodeSource().getLocation());
            // The binary name uses "$" for a nested class, as loadClass expects.
            String commands = MongoDBIT.class.getName() + "$Mongo4Commands";
            ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), Mongo4Main.class.getClassLoader()) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    // Every other class is delegated to the parent as usual.
                    if (!name.startsWith("com.mongodb.") && !name.startsWith("org.bson.") && !name.equals(commands)) {
                        return super.loadClass(name, resolve);
                    }
                    // Child-first: these names are defined here without asking the parent, which
                    // holds the 3.x copies. findLoadedClass comes first because defining a class
                    // twice in one loader throws LinkageError. A name missing from these URLs
                    // fails with ClassNotFoundException instead of falling back to 3.x.
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        return c != null ? c : findClass(name);
                    }
                }
            };
            // Called through reflection because a direct reference from Mongo4Main would resolve
            // to the parent's copy. run is static, so the invoke target is null.
            loader.loadClass(commands).getMethod("run", int.class).invoke(null, Integer.parseInt(args[0]));
        }
    }

    /**
     * Runs with the 4.x driver (through MongoClients, its settings builder built twice): insert, find, then ping;
     * calls whose binary form 3.x and 4.x share.
     */
    public static class Mongo4Commands {
        public static void run(int port) {
            // Prints the jar that served MongoClients, so the test can confirm the 4.x jar was
            // used.
            System.out.println(MongoClients.class.getProtectionDomain().getCodeSource().getLocation());
            MongoClientSettings.Builder settings = MongoClientSettings.builder()
                    .applyConnectionString(new ConnectionString("mongodb://127.0.0.1:" + port));
            // The same double build as the 3.x run, on the 4.x settings builder.
            settings.build();
            try (com.mongodb.client.MongoClient client = MongoClients.create(settings.build())) {
                MongoDatabase shop = client.getDatabase("shop");
                // The insert is sent as a raw command document, and its collection name "orders"
                // is the first field.
                shop.runCommand(new Document("insert", "orders")
                        .append("documents", Collections.singletonList(new Document("item", "pen"))));
                System.out.println(shop.getCollection("orders").find(Filters.eq("item", "pen")).first().toJson());
                shop.runCommand(new Document("ping", 1));
            }
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (File jar : jars(libs("mongodb-server"))) {
            urls.add(jar.toURI().toURL());
        }
        // All server jars are found by listing the mongodb-server directory.
        serverLoader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Object backend = serverLoader.loadClass("de.bwaldvogel.mongo.backend.memory.MemoryBackend").getConstructor().newInstance();
        Class<?> serverClass = serverLoader.loadClass("de.bwaldvogel.mongo.MongoServer");
        // The constructor parameter type must be the MongoBackend interface loaded by
        // serverLoader; a class from another loader would not match.
        server = serverClass.getConstructor(serverLoader.loadClass("de.bwaldvogel.mongo.MongoBackend")).newInstance(backend);
        // Port 0 lets the OS choose a free port.
        serverClass.getMethod("bind", String.class, int.class).invoke(server, "127.0.0.1", 0);
        port = ((InetSocketAddress) serverClass.getMethod("getLocalAddress").invoke(server)).getPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null) {
            // The method is looked up on the server's own class, since that class is only visible
            // through serverLoader.
            server.getClass().getMethod("shutdownNow").invoke(server);
        }
        if (serverLoader != null) {
            serverLoader.close();
        }
    }

    @Test
    void driver3CommandsBecomeMongoDBSpans() throws Exception {
        AgentRun.Result result = AgentRun.with().run(Mongo3Main.class, String.valueOf(port));

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.stdout.contains("\"item\": \"book\""), result.toString());
        assertMongoDBSpans(result, "book");
    }

    @Test
    void driver4CommandsBecomeMongoDBSpans() throws Exception {
        // args[1] is the absolute path of the 4.x jar directory.
        AgentRun.Result result = AgentRun.with().run(Mongo4Main.class, String.valueOf(port), libs("mongodb-driver4"));

        assertEquals(0, result.exitCode, result.toString());
        // Fails if MongoClients came from any jar other than the 4.x sync driver.
        assertTrue(result.stdout.contains("mongodb-driver-sync-4.11.1.jar"), result.toString());
        assertTrue(result.stdout.contains("\"item\": \"pen\""), result.toString());
        assertMongoDBSpans(result, "pen");
    }

    @Test
    void maskedCommandIsNotTagged() throws Exception {
        // With masking on, the command text is left out while the collection name is still tagged.
        AgentRun.Result result = AgentRun.with("ixmevo.agent.trace.integrations.mongodb.command.mask", "true")
                .run(Mongo3Main.class, String.valueOf(port));

        assertEquals(0, result.exitCode, result.toString());
        JsonNode insert = span(result, "INSERT");
        assertEquals("orders", insert.path("tags").path("mongodb.collection.name").asText());
        assertTrue(insert.path("tags").path("mongodb.command").isMissingNode(), insert.toString());
    }

    /**
     * One INSERT and one FIND span on shop.orders, each once (so only one of the two hooks traced them, and the
     * builder built twice holds one listener), and a PING span.
     */
    private static void assertMongoDBSpans(AgentRun.Result result, String item) throws IOException {
        JsonNode insert = span(result, "INSERT");
        // The span's operation name is the database, not the command or collection.
        assertEquals("shop", insert.path("operationName").asText());
        assertEquals("mongodb", insert.path("tags").path("db.type").asText());
        assertEquals("shop", insert.path("tags").path("db.instance").asText());
        assertEquals("127.0.0.1", insert.path("tags").path("db.host").asText());
        // The port tag must match the one the server bound.
        assertEquals(port, insert.path("tags").path("db.port").asInt());
        assertEquals("orders", insert.path("tags").path("mongodb.collection.name").asText());
        assertEquals("WRITE", insert.path("tags").path("operation.type").asText());
        String command = insert.path("tags").path("mongodb.command").asText();
        // The command tag is the command's JSON text, holding both the collection and the inserted
        // item.
        assertTrue(command.contains("\"insert\": \"orders\"") && command.contains(item), command);

        JsonNode find = span(result, "FIND");
        assertEquals("orders", find.path("tags").path("mongodb.collection.name").asText());
        assertEquals("READ", find.path("tags").path("operation.type").asText());
        assertTrue(find.path("tags").path("mongodb.command").asText().contains(item), find.toString());

        // A command whose first field is not a collection name
        assertEquals("", span(result, "PING").path("tags").path("mongodb.collection.name").asText());
    }

    /** The one MongoDB span of the given command on database shop. */
    private static JsonNode span(AgentRun.Result result, String commandName) throws IOException {
        // Keeps DB/MONGODB spans on database shop with the given command name. Spans on other
        // databases are ignored.
        List<JsonNode> spans = result.items("Span").stream()
                .filter(s -> "DB".equals(s.path("domainName").asText()) && "MONGODB".equals(s.path("className").asText()))
                .filter(s -> "shop".equals(s.path("tags").path("mongodb.database.name").asText()))
                .filter(s -> commandName.equals(s.path("tags").path("mongodb.command.name").asText()))
                .collect(Collectors.toList());
        // A second matching span means the command was traced twice; the message lists all spans
        // and the run.
        assertEquals(1, spans.size(), commandName + " spans in " + result.items("Span") + "\n" + result);
        return spans.get(0);
    }

    private static String libs(String name) {
        // The default is relative, so it resolves against the working directory of the test JVM.
        return Path.of(System.getProperty("ixmevo.test.libs", "target/it-libs"), name).toAbsolutePath().toString();
    }

    private static List<File> jars(String dir) throws IOException {
        try (Stream<Path> files = Files.list(Path.of(dir))) {
            // Only .jar files are kept, sorted by path for a stable order.
            return files.filter(f -> f.toString().endsWith(".jar")).map(Path::toFile).sorted().collect(Collectors.toList());
        }
    }
}
