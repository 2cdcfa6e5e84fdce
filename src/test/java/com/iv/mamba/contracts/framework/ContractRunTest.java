/*
 * Tests the framework end to end: each test sets what a loopback HTTP server answers, runs one
 * nested contract class through JUnitCore under a runGroup system property, and then checks the
 * Result counts, the files written under a temporary root and the requests the server recorded.
 * Before each test the server's port goes into this thread's global variables and the temporary
 * folder into mamba.test.root. Both are undone or replaced before the next test.
 */
package com.iv.mamba.contracts.framework;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iv.mamba.contracts.framework.filters.ContractAnnotationProcessorRule;
import com.iv.mamba.contracts.framework.filters.ContractInfo;
import com.iv.mamba.contracts.framework.filters.Extract;
import com.iv.mamba.contracts.framework.filters.Feature;
import com.iv.mamba.contracts.framework.filters.Validations;
import com.iv.mamba.contracts.framework.models.ThreadLocalManager;
import com.iv.mamba.contracts.framework.runner.MambaRunner;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Runs small contract classes through JUnitCore, as a user's class runs, against a local server
 * that records each request and answers the status and body the test sets.
 */
public class ContractRunTest {

    /**
     * Method, URI with query, headers and UTF-8 body of one request, stored in arrival order.
     */
    record Received(String method, String uri, Headers headers, String body) {
    }

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private HttpServer server;
    /**
     * Copy-on-write because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<Received> received = new CopyOnWriteArrayList<>();
    /**
     * Volatile, like answer: the test thread writes it and the handler thread reads it, so each
     * request sees the latest value.
     */
    private volatile int status = 200;
    private volatile String answer = "{}";

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path reaches this handler, which records the request before it answers.
        server.createContext("/", exchange -> {
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            // The length given to sendResponseHeaders must be the byte count, not the character
            // count.
            byte[] bytes = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Stores the chosen port as global variable port for the contract runs that follow on this
        // thread.
        ThreadLocalManager.globalVariables.get().put("port", String.valueOf(server.getAddress().getPort()));
        // Sends the framework's output into the temporary folder; the tests then look for
        // baseline/ and actual/ files under it.
        System.setProperty("mamba.test.root", root.getRoot().getPath());
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing runGroup keeps it from reaching the next test, in particular the one that
        // expects the default group.
        System.clearProperty("runGroup");
    }

    private Result run(String runGroup, Class<?> contracts) {
        // Sets the group, then runs the class synchronously and returns its Result.
        System.setProperty("runGroup", runGroup);
        return JUnitCore.runClasses(contracts);
    }

    private String failure(Result result) {
        // Message of the first failure; when the run had none, get(0) throws and fails the calling
        // test.
        return result.getFailures().get(0).getMessage();
    }

    /**
     * Create extracts cartId, which the read and place-order contracts then use in their URIs.
     */
    @RunWith(MambaRunner.class)
    @FixMethodOrder(MethodSorters.NAME_ASCENDING)
    public static class CartFlow {
        @Rule
        public ContractAnnotationProcessorRule rule = new ContractAnnotationProcessorRule();

        @Test
        @ContractInfo(serviceName = "cart", apiName = "create", scenarioName = "ok")
        @Extract(extractField = "cartId:$.cartId")
        public void a_create() {
        }

        @Test
        @ContractInfo(contractName = "cart.read.ok")
        public void b_read() {
        }

        @Test
        @ContractInfo(contractName = "order.place.ok")
        @Extract(extractField = "orderNumber:$.orderNumber")
        public void c_placeOrder() {
        }
    }

    /**
     * One GET contract, baselined and then validated against the same call.
     */
    @RunWith(MambaRunner.class)
    public static class GetCart {
        @Rule
        public ContractAnnotationProcessorRule rule = new ContractAnnotationProcessorRule();

        @Test
        @ContractInfo(contractName = "cart.get.ok")
        public void get() {
        }
    }

    /**
     * Four rules against the owner alice: eq compares the value, ex only needs the path to exist,
     * so a and c pass while b and d fail.
     */
    @RunWith(MambaRunner.class)
    @FixMethodOrder(MethodSorters.NAME_ASCENDING)
    public static class CheckedCart {
        @Rule
        public ContractAnnotationProcessorRule rule = new ContractAnnotationProcessorRule();

        @Test
        @ContractInfo(contractName = "cart.get.ok")
        @Validations(rules = "$.owner eq alice")
        public void a_eqRight() {
        }

        @Test
        @ContractInfo(contractName = "cart.get.ok")
        @Validations(rules = "$.owner eq bob")
        public void b_eqWrong() {
        }

        @Test
        @ContractInfo(contractName = "cart.get.ok")
        @Validations(rules = "$.owner ex")
        public void c_exPresent() {
        }

        @Test
        @ContractInfo(contractName = "cart.get.ok")
        @Validations(rules = "$.missing ex")
        public void d_exMissing() {
        }
    }

    /**
     * Feature cart, which the filters group excludes; the testcase groups each keep one of these
     * two contracts.
     */
    @RunWith(MambaRunner.class)
    @Feature(name = "cart")
    public static class FilteredCart {
        @Rule
        public ContractAnnotationProcessorRule rule = new ContractAnnotationProcessorRule();

        @Test
        @ContractInfo(contractName = "cart.create.ok")
        public void create() {
        }

        @Test
        @ContractInfo(contractName = "cart.get.ok")
        public void get() {
        }
    }

    /**
     * Once a_fails fails, stopOnFailure makes b_skipped be reported as ignored and send no
     * request.
     */
    @RunWith(MambaRunner.class)
    @Feature(name = "cart", stopOnFailure = true)
    @FixMethodOrder(MethodSorters.NAME_ASCENDING)
    public static class StoppingCart {
        @Rule
        public ContractAnnotationProcessorRule rule = new ContractAnnotationProcessorRule();

        @Test
        @ContractInfo(contractName = "cart.get.ok")
        @Validations(rules = "$.owner eq bob")
        public void a_fails() {
        }

        @Test
        @ContractInfo(contractName = "cart.get.ok")
        public void b_skipped() {
        }
    }

    @Test
    public void baselineRecordsTheResponseOfARequestBuiltFromConfiguration() throws IOException {
        answer = "{\"cartId\":\"c1\",\"owner\":\"alice\"}";

        Result result = run("baseline", CartFlow.class);

        assertTrue(result.getFailures().toString(), result.wasSuccessful());
        // The file name is the contract key with dots turned to underscores: cart.create.ok gives
        // cart_create_ok_baseline.json.
        File baseline = new File(root.getRoot(), "baseline/cart_create_ok_baseline.json");
        assertEquals(answer, Files.readString(baseline.toPath()));
        // The first request is the create, whose method, path, headers and body all come from
        // configuration.
        Received create = received.get(0);
        assertEquals("POST", create.method());
        assertEquals("/carts", create.uri());
        assertEquals("application/json", create.headers().getFirst("Content-Type"));
        assertEquals("alice", create.headers().getFirst("X-Owner"));
        assertEquals("{\"owner\": \"alice\"}", create.body());
        // The read request has no X-Owner, so headers apply only to the contract that defines
        // them.
        assertNull(received.get(1).headers().getFirst("X-Owner"));
    }

    @Test
    public void validateComparesWithTheBaselineBesideIgnoredFields() throws IOException {
        answer = "{\"cartId\":\"1\",\"updatedAt\":\"t1\",\"owner\":\"alice\"}";
        assertTrue(run("baseline", GetCart.class).wasSuccessful());

        // cartId and updatedAt differ from the baseline but owner matches, and the validate run
        // still passes.
        answer = "{\"cartId\":\"2\",\"updatedAt\":\"t2\",\"owner\":\"alice\"}";
        // Unsetting the property shows that validate is the default group.
        System.clearProperty("runGroup"); // no run group set anywhere: validate is the default
        assertTrue(JUnitCore.runClasses(GetCart.class).wasSuccessful());
        assertTrue(new File(root.getRoot(), "actual/cart_get_ok_actual.json").exists());

        // Only owner now differs, so the failure message names that field.
        answer = "{\"cartId\":\"1\",\"updatedAt\":\"t1\",\"owner\":\"bob\"}";
        assertTrue(failure(run("validate", GetCart.class)).contains("owner"));

        // With the baseline file gone, validate fails with No baseline found.
        Files.delete(new File(root.getRoot(), "baseline/cart_get_ok_baseline.json").toPath());
        assertTrue(failure(run("validate", GetCart.class)).contains("No baseline found"));
    }

    @Test
    public void extractedValueFillsTheNextContractsUri() {
        answer = "{\"cartId\":\"c42\"}";

        assertTrue(run("baseline", CartFlow.class).wasSuccessful());

        // Request 1 is the read and request 2 the order; both URIs carry the extracted c42.
        assertEquals("/carts/c42", received.get(1).uri());
        assertEquals("/orders/c42", received.get(2).uri());
    }

    @Test
    public void validationRulesPassOnTheRightResponseOnly() {
        answer = "{\"owner\":\"alice\"}";

        Result result = run("baseline", CheckedCart.class);

        assertEquals(4, result.getRunCount());
        assertEquals(2, result.getFailureCount());
        // Failures follow name order, so b_eqWrong comes before d_exMissing.
        assertEquals("b_eqWrong", result.getFailures().get(0).getDescription().getMethodName());
        assertEquals("d_exMissing", result.getFailures().get(1).getDescription().getMethodName());
    }

    @Test
    public void errorStatusFailsWithTheErrorMessage() {
        // A 404 carrying an errors array; the failure must quote that error's message text.
        status = 404;
        answer = "{\"errors\":[{\"message\":\"cart 1 not found\"}]}";

        assertTrue(failure(run("baseline", GetCart.class)).contains("cart 1 not found"));
    }

    @Test
    public void excludedFeatureIsIgnored() {
        // The filters group excludes the cart feature, so both methods are ignored before any
        // request is sent.
        Result result = run("filters", FilteredCart.class);

        assertEquals(2, result.getIgnoreCount());
        assertEquals(0, received.size());
    }

    @Test
    public void testCaseListsChooseContracts() {
        // testcaseInclude keeps only the get contract, whose request goes to /carts/1.
        Result included = run("testcaseInclude", FilteredCart.class);
        assertEquals(1, included.getIgnoreCount());
        assertEquals("/carts/1", received.get(0).uri());

        // testcaseExclude drops the create, so the same get is the only new request.
        Result excluded = run("testcaseExclude", FilteredCart.class);
        assertEquals(1, excluded.getIgnoreCount());
        assertEquals("/carts/1", received.get(1).uri());
        // received holds the requests of both runs, one from each.
        assertEquals(2, received.size());
    }

    @Test
    public void stopOnFailureSkipsTheLaterContracts() {
        answer = "{\"owner\":\"alice\"}";

        Result result = run("baseline", StoppingCart.class);

        // One failure and one ignored test, with only a_fails's request ever reaching the server.
        assertEquals(1, result.getFailureCount());
        assertEquals(1, result.getIgnoreCount());
        assertEquals(1, received.size());
    }
}
