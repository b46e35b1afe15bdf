package org.zalrelin.midp.quotes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * MIDP client that fetches quote data over HTTP
 * and displays it using the MIDP user interface.
 */
public final class Quotes extends MIDlet
    implements CommandListener, Runnable {

    private static final String blankText = "";

    private static final String emptyText = "";

    // MIDP user interface components used by MIDlet.
    private Form quoteForm = new Form(decode(""));
    private Command exitCommand = new Command(decode(""),
            Command.EXIT, 1);
    private Command fetchCommand = new Command(decode(""),
            Command.SCREEN, 1);
    private Command returnCommand = new Command(decode(""),
            Command.SCREEN, 1);
    private Ticker ticker = new Ticker(decode(""));
    private TextBox inputBox =
            new TextBox(decode(""), null, 20, TextField.ANY);
    private Command submitCommand = new Command(decode(""),
            Command.OK, 1);
    private Command cancelCommand = new Command(decode(""),
            Command.CANCEL, 1);

    // Thread that runs while data is downloaded.
    private Thread worker;

    // Stock symbol being displayed.
    private String symbol;

    // MIDlet constructor. Sets up user interface.
    public Quotes() {
        // Main form, including command listener.
        quoteForm.addCommand(exitCommand);
        quoteForm.setCommandListener(this);

        // Input box for entering the stock symbol.
        inputBox.addCommand(submitCommand);
        inputBox.addCommand(cancelCommand);
        inputBox.setCommandListener(this);
    }

    // Called when the MIDlet has started up and is running.
    public void startApp() {
        Display.getDisplay(this).setCurrent(inputBox);
    }

    // Called if the MIDlet has been paused. Clears the display.
    public void pauseApp() {
        Display.getDisplay(this).setCurrent(null);
    }

    // Called if the MIDlet has been shut down. Clears the display.
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    // Called whenever one of the MIDlet's commands has been activated.
    public void commandAction(Command command, Displayable screen) {
        // Exit, shutting down the application. Clears the display as well.
        if(command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }

        // Refresh the stock data if the MIDlet is on the main form.
        if(command == fetchCommand) {
            quoteForm.removeCommand(fetchCommand);
            quoteForm.removeCommand(returnCommand);

            while(quoteForm.size() != 0)
                quoteForm.delete(0);

            worker = new Thread(this);
            worker.start();
            return;
        }

        // Go to the input box to enter another stock symbol.
        if(command == returnCommand) {
            Display.getDisplay(this).setCurrent(inputBox);
            return;
        }

        // Have the user enter a stock symbol.
        if(command == submitCommand) {
            quoteForm.removeCommand(fetchCommand);
            quoteForm.removeCommand(returnCommand);
            Display.getDisplay(this).setCurrent(quoteForm);
            symbol = inputBox.getString().toUpperCase();

            while(quoteForm.size() != 0)
                quoteForm.delete(0);

            worker = new Thread(this);
            worker.start();
            return;
        }

        // Go back to the previous stock symbol if cancelling.
        if(command == cancelCommand) {
            Display.getDisplay(this).setCurrent(quoteForm);
            inputBox.setString(symbol);
        }
    }

    // Downloads quote data while the ticker scrolls, then formats it.
    public void run() {
        quoteForm.setTicker(ticker);

        try {
            showQuote(download());
        } catch(IOException e) {
        } finally {
            // Restore the normal MIDlet screen and collect garbage.
            quoteForm.addCommand(returnCommand);
            quoteForm.addCommand(fetchCommand);
            quoteForm.setTicker(null);
            System.gc();
        }
    }

    // Downloads the stock quote data over HTTP.
    private String download() throws IOException {
        // Make sure we've got the stock symbol to download and
        // open the connection.
        if(symbol == null)
            return null;

        String data = null;
        HttpConnection client = (HttpConnection) Connector.open(
                getAppProperty("Quotes-URL")
                + symbol + decode(""));
        client.setRequestProperty(decode(""), decode(""));

        // Store all of the downloaded content in a local buffer.
        DataInputStream in = null;
        try {
            in = new DataInputStream(client.openInputStream());
            int size = (int) client.getLength();

            if(size == -1) {
                // Length unknown: read one character at a time.
                StringBuffer buffer = new StringBuffer();
                int read;
                while((read = in.read()) != -1)
                    buffer.append((char) read);
                data = buffer.toString();
            } else {
                // Length known: read it in chunks as the bytes arrive.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte chunk[] = new byte[512];
                int remaining = size;
                while(remaining > 0) {
                    int count = in.read(chunk, 0,
                            Math.min(chunk.length, remaining));
                    if(count == -1)
                        throw new EOFException();
                    buffer.write(chunk, 0, count);
                    remaining -= count;
                }
                data = new String(buffer.toByteArray());
            }
        } finally { // Close the stream and the connection.
            if(in != null)
                in.close();
            client.close();
        }
        System.gc();
        return data;
    }

    // Show the quote for the stock on the screen.
    private void showQuote(String data) {
        // Break down the returned stock listing.
        String fields[] = new String[6];
        int index = -1;
        int last = 0;
        int i = 0;

        while((index = data.indexOf(",", index + 1)) != -1) {
            fields[i] = data.substring(last, index);
            last = index;
            i++;
        }

        fields[5] = data.substring(last);

        for(int j = 0; j < fields.length; j++) {
            fields[j] = fields[j].replace(',', ' ').replace('"',
                    ' ').trim();
        }

        // Format the return stock listing on the screen.
        StringBuffer buffer = new StringBuffer();
        buffer.append(decode("")).
                append(fields[0]).append('\n');
        int start = fields[1].indexOf("-");
        buffer.append(decode("")).append(fields[1].
                substring(0, start).trim());
        buffer.append('\n');
        start = fields[1].indexOf(decode("\031})"));
        int end = fields[1].indexOf(decode("\0310uU"));
        buffer.append(decode("")).append(fields[1].
                substring(start + 3, end).trim());
        buffer.append('\n');
        buffer.append(decode("")).append(
                fields[2]).append(decode(""));
        buffer.append(decode("")).append(
                fields[3]).append('\n');
        buffer.append(decode("")).append(
                fields[4]).append('\n');
        buffer.append(decode("")).append(fields[5]).
                append('\n');
        buffer.append(decode(""));
        quoteForm.append(buffer.toString());
    }

    // Decodes an obfuscated string literal with a repeating XOR key.
    private static String decode(String encoded) {
        char chars[] = encoded.toCharArray();
        int end = chars.length;
        int i = 0;

        while(i < end) {
            char key;

            switch(i % 5) {
            case 0:
                key = '%';
                break;

            case 1:
                key = '\037';
                break;

            case 2:
                key = '\027';
                break;

            case 3:
                key = 'k';
                break;

            default:
                key = '|';
                break;
            }

            chars[i] = (char) (chars[i] ^ key);
            i++;
        }

        return new String(chars);
    }

    public static int state;
}
