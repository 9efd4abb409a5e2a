/*
 * The tests launch a JVM from the test's own java.home and class path, merging stderr into stdout
 * so stack traces appear in the text they check. Each test then checks that text, which starts
 * with the exit code. One test runs the stub router source file as a second process and reads its
 * stdout line by line to see the published message. Another holds port 4001 with a socket that
 * never replies. The tests rely on the fixed port 4001, so they must not run in parallel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Runs the tool as a user does, in a child java process, and checks its exit code and output.
 */
public class JMSPublishTestTest {

    private static Process start(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // Using the running JVM's own java binary makes the child run on the same runtime as the
        // test.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Waits for the child to end and returns its exit code followed by a newline and its output. */
    private static String run(String... args) throws Exception {
        Process process = start(args);
        // readAllBytes returns only when the child closes its output. Draining the pipe before
        // waitFor keeps a chatty child from blocking on a full pipe buffer.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // For a usage error this gives "1\nUsage: ...", which lets tests match the exit code with
        // startsWith.
        return process.waitFor() + "\n" + output;
    }

    @Test
    public void noArgumentsPrintsUsageAndExits1() throws Exception {
        String result = run("JMSPublishTest");
        assertTrue(result, result.startsWith("1\nUsage: java JMSPublishTest <jmsrouter-dns-name> <topic>"));
    }

    @Test(timeout = 60000)
    public void publishesOnTopicThroughRouter() throws Exception {
        // A path ending in .java makes the java launcher compile and run that single source file.
        Process router = start("stubs/SwiftMQRouter.java");
        try {
            BufferedReader routerOutput = new BufferedReader(new InputStreamReader(router.getInputStream(), StandardCharsets.UTF_8));
            // The router prints this line only after binding its ServerSocket, so waiting for it
            // keeps the publish from racing the bind.
            assertTrue(routerOutput.readLine().contains("listening on port 4001"));
            String result = run("JMSPublishTest", "localhost", "alerts");
            assertTrue(result, result.startsWith("0\n"));
            assertTrue(result, result.trim().endsWith("OK"));
            // The router prints one "<topic>: Type=<property>" line per produced message, so this
            // line confirms the topic name and the Type property.
            assertEquals("alerts: Type=SDCTToolTestingJMSIgnoreMe", routerOutput.readLine());
        } finally {
            // waitFor after destroy ensures the router has ended before later tests use port 4001.
            router.destroy();
            router.waitFor();
        }
    }

    @Test
    public void noRouterPrintsStackTraceAndExits5() throws Exception {
        String result = run("JMSPublishTest", "localhost", "mytopic");
        assertTrue(result, result.startsWith("5\nConnecting to server localhost:4001 on topic mytopic..."));
        assertTrue(result, result.contains("java.lang.Exception: Publish test failed"));
    }

    @Test(timeout = 200000)
    public void routerThatNeverAnswersExits6AfterTimeout() throws Exception {
        // The socket accepts connections at the TCP level but never reads or replies, so the
        // client's connect waits for a response that never comes.
        try (ServerSocket silent = new ServerSocket(4001)) {
            long started = System.currentTimeMillis();
            // The -D option comes before the class name, so the JVM sets it as a system property
            // instead of passing it to main.
            String result = run("-Dswiftmq.request.timeout=300000", "JMSPublishTest", "localhost", "mytopic");
            assertTrue(result, result.startsWith("6\n"));
            assertTrue(result, result.endsWith("Timeout during connect!"));
            // The exit must take at least 120000 ms; the 200000 ms test timeout caps the wait.
            assertTrue(System.currentTimeMillis() - started >= 120000);
        }
    }

    @Test
    public void propertiesMapFollowsPortChoice() {
        // With false the map uses port 4001 and the plain socket factory; with true it uses port
        // 4002 and the SSL factory class.
        assertEquals(Map.of("socketfactory", "com.swiftmq.net.PlainSocketFactory", "port", "4001",
                "hostname", "router.example", "keepaliveinterval", "20000"),
                JMSPublishTest.createJmsPropertiesMap("router.example", false));
        assertEquals(Map.of("socketfactory", "com.vmware.vdi.messagesecurity.swiftmq.ClientSSLSocketFactory", "port", "4002",
                "hostname", "router.example", "keepaliveinterval", "20000"),
                JMSPublishTest.createJmsPropertiesMap("router.example", true));
    }
}
