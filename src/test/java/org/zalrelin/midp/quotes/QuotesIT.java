/*
 * Integration tests that run the quotes MIDlet in MicroEmulator's headless runner against a local
 * HTTP quote server started as a separate Java process. readPort takes the port from the JAD once;
 * openSuite starts the server if it is not running and launches a fresh MIDlet before every test.
 * Tests read the MIDlet's private fields by reflection, fire its commands through its
 * CommandListener, join its worker thread, then sync with the event thread before checking the
 * screen. The service Process and the midlet are static state shared by all tests.
 */
package org.zalrelin.midp.quotes;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

public class QuotesIT {
    /**
     * LINE is a raw service answer and IBM the text the MIDlet shows for it: quotes and bold tags
     * dropped, time and price split at " - ", change and percent joined, one field per line.
     */
    private static final String LINE = "\"IBM\",\"4:00pm - <b>45.23</b>\",+0.50,+1.12%,45.00,1234567";
    private static final String IBM = "IBM\n4:00pm\n45.23\n+0.50+1.12%\n45.00\n1234567\n";
    private static int port;
    private static Process service;
    private static MIDlet midlet;

    @BeforeClass
    public static void readPort() throws Exception {
        Properties jad = new Properties();
        jad.load(new FileReader("target/quotes.jad"));
        // Quotes-URL must name its port explicitly, since URL.getPort gives -1 when it is absent.
        port = new URL(jad.getProperty("Quotes-URL")).getPort();
    }

    @Before
    public void openSuite() throws Exception {
        // Tests that call stopService leave a dead process, so the server is restarted before the
        // next test rather than once per class.
        if (service == null || !service.isAlive()) {
            // Runs the server source file directly with this JDK's own launcher, passing the port
            // and the data file.
            service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/QuoteService.java", "" + port, "stubs/quotes.txt").start();
            // Blocks until the server prints its first byte, which happens only after its socket
            // is bound, so the MIDlet's first request cannot arrive before the server is
            // listening.
            service.getInputStream().read();
        }
        Headless.main(new String[] {"target/quotes.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    @AfterClass
    public static void stopService() throws Exception {
        // waitFor makes sure the port is released before a test binds its own server on it.
        service.destroy();
        service.waitFor();
    }

    /**
     * Command names given to act are the names of these MIDlet fields.
     */
    private static Object field(String name) throws Exception {
        Field field = midlet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet);
    }

    // Display.setCurrent is queued on the emulator's event thread: wait for it to run.
    private static Displayable current() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        // await has no timeout, so a stuck event thread hangs the test instead of failing it.
        done.await();
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Fires the command as if pressed on the current screen; a null worker means no background
     * request was started.
     */
    private static Displayable act(String command) throws Exception {
        ((CommandListener) midlet).commandAction((Command) field(command), current());
        Thread worker = (Thread) field("worker");
        if (worker != null)
            worker.join();
        // Calling current again lets a setCurrent queued by the finished worker take effect before
        // the screen is returned.
        return current();
    }

    private static String lookUp(String symbol) throws Exception {
        ((TextBox) field("inputBox")).setString(symbol);
        return shown(act("submitCommand"));
    }

    private static boolean offersReturnAndFetch() throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        // getCommands is reached by reflection to read the commands attached to the current
        // screen.
        Vector commands = (Vector) method.invoke(current());
        return commands.contains(field("returnCommand")) && commands.contains(field("fetchCommand"));
    }

    /**
     * Fails unless the given form is the screen actually shown and holds exactly one item, which
     * must be a StringItem.
     */
    private static String shown(Displayable form) throws Exception {
        assertSame(form, current());
        assertEquals(1, ((Form) form).size());
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    @Test
    public void startShowsSymbolBox() throws Exception {
        assertSame(field("inputBox"), current());
    }

    @Test
    public void lookUpShowsServiceLines() throws Exception {
        assertEquals(IBM, lookUp("IBM"));
        // Lower-case input still gives MSFT's quote, shown with the symbol in upper case.
        assertEquals("MSFT\n4:00pm\n27.10\n-0.35-1.28%\n27.40\n5234100\n", lookUp("msft"));
        assertNull(current().getTicker());
        assertTrue(offersReturnAndFetch());
    }

    @Test
    public void fetchShowsQuoteAgain() throws Exception {
        lookUp("IBM");
        assertEquals(IBM, shown(act("fetchCommand")));
    }

    @Test
    public void returnShowsSymbolBox() throws Exception {
        lookUp("IBM");
        assertSame(field("inputBox"), act("returnCommand"));
    }

    @Test
    public void cancelPutsLastSymbolBack() throws Exception {
        // Cancel discards the edit to MSFT and restores the last submitted symbol, upper-cased
        // from "ibm" to "IBM", while returning to the quote form.
        lookUp("ibm");
        act("returnCommand");
        ((TextBox) field("inputBox")).setString("MSFT");
        assertSame(field("quoteForm"), act("cancelCommand"));
        assertEquals("IBM", ((TextBox) field("inputBox")).getString());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        ((CommandListener) midlet).commandAction((Command) field("exitCommand"), current());
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void hostPauseAndDestroyPutNoScreenUp() throws Exception {
        // MicroEmulator takes setCurrent(null) as a request to go to the background.
        lookUp("IBM");
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // Pausing must leave the quote form current; destroyApp is checked only to complete
        // without throwing.
        assertSame(field("quoteForm"), current());
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    @Test
    public void unknownSymbolShowsNotAvailable() throws Exception {
        // For an unknown symbol the service answers with N/A fields, and each one is shown on its
        // own line.
        assertEquals("XYZ\nN/A\n0.00\nN/AN/A\nN/A\nN/A\n", lookUp("xyz"));
    }

    @Test
    public void unreachableServiceLeavesFormEmpty() throws Exception {
        // MicroEmulator logs what a MIDlet's thread throws.
        Vector<Throwable> thrown = new Vector<>();
        // Every throwable MicroEmulator logs is collected, so the last assertion proves the failed
        // connection was handled inside the MIDlet.
        Logger.addAppender(event -> {
            if (event.getThrowable() != null)
                thrown.add(event.getThrowable());
        });
        // With the service gone the request fails, yet the form must still come up, empty, with
        // return and fetch offered.
        stopService();
        ((TextBox) field("inputBox")).setString("IBM");
        assertEquals(0, ((Form) act("submitCommand")).size());
        assertTrue(offersReturnAndFetch());
        // Comparing with "[]" puts any collected throwable into the failure message.
        assertEquals("[]", thrown.toString());
    }

    @Test
    public void answerWithoutLengthIsReadWhole() throws Exception {
        stopService();
        // A one-shot server with a backlog of 1 takes the service's port on loopback after the
        // service is stopped.
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    while (!in.readLine().isEmpty()) {
                    }
                    // Answers with a single chunk and no Content-Length; LINE has 56 characters,
                    // so the chunk size line is "38", followed by the closing zero chunk.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(LINE.length()) + "\r\n" + LINE + "\r\n0\r\n\r\n").getBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // lookUp runs inside the try, so the server socket stays open until the answer has
            // been read.
            assertEquals(IBM, lookUp("IBM"));
        }
    }
}
