/*
 * Starts the web app in src/test/webapp in an embedded Jetty server once for the class, posts
 * hand-built GWT RPC requests to its /rpc path and checks the status and body of each reply. The
 * static server and url are set in start before any test runs, then read by call and stop.
 */
package com.soltevo.common.gwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltevo.common.gwt.example.GreetingService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example web app in Jetty and posts GWT RPC calls to the dispatcher.
 */
public class GWTRPCDispatcherTest {

    private static Server server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webApp = new WebAppContext("src/test/webapp", "/");
        // Parent-first loading lets the web app take classes such as GreetingService from the test
        // classpath.
        webApp.setParentLoaderPriority(true);
        server.setHandler(webApp);
        server.start();
        // The chosen port is known only after start, so it is read from the first connector.
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rpc";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Post a call of a one string argument method; return the status and the answer.
     */
    private static String call(String serviceInterfaceName, String methodName, String argument) throws Exception {
        // A table of six strings (base URL, policy name, interface, method, parameter type,
        // argument) is followed by indices into it: 1 to 4 for the first four, a count of 1
        // parameter, then its type 5 and value 6. The argument is written raw, so it must hold no
        // pipe.
        String payload = "7|0|6|" + url + "|0|" + serviceInterfaceName + "|" + methodName +
            "|java.lang.String/2004016611|" + argument + "|1|2|3|4|1|5|6|";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        connection.getOutputStream().write(payload.getBytes(StandardCharsets.UTF_8));
        int status = connection.getResponseCode();
        // Replies other than 200 carry their body on the error stream.
        InputStream answer = status == 200 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes next return the whole body as one token.
        return status + " " + new Scanner(answer, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void callReachesSpringBeanAndReturnsSerializableResult() throws Exception {
        String answer = call(GreetingService.class.getName(), "greet", "Ann");
        assertTrue(answer, answer.startsWith("200 //OK["));
        assertTrue(answer, answer.contains("\"" + GreetingService.Greeting.class.getName() + "/"));
        assertTrue(answer, answer.contains("\"Hello, Ann from 127.0.0.1\""));
    }

    @Test
    public void callFailsForUnknownOrUnimplementedInterface() throws Exception {
        // The first three characters of the answer are the status code.
        assertEquals(500, Integer.parseInt(call("com.soltevo.NoSuchService", "greet", "Ann").substring(0, 3)));
        assertEquals(500, Integer.parseInt(call(Runnable.class.getName(), "run", "Ann").substring(0, 3)));
    }
}
