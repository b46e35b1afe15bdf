// Stand-in for the outside quote service the MIDlet calls: a small HTTP server on
// 127.0.0.1 that answers a GET whose query ends with a symbol with that symbol's
// quote line, computed from the data file. Run: java stubs/QuoteService.java PORT FILE
// Plain sockets: the JDK's HttpServer refuses the MIDlet's request, which carries an
// empty header name.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QuoteService {
    public static void main(String[] args) throws Exception {
        Map<String, String[]> quotes = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] values = line.trim().split("\\s+");
            if (values.length == 6 && !line.startsWith("#"))
                quotes.put(values[0], values);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
                InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalSocketAddress());
        while (true) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                String target = in.readLine().split(" ")[1];
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                }
                int query = target.indexOf('?');
                String symbol = query < 0 ? "" : target.substring(Math.max(query, target.lastIndexOf('=')) + 1);
                String[] q = quotes.get(symbol);
                String answer;
                if (q == null) {
                    answer = String.format("\"%s\",\"N/A - <b>0.00</b>\",N/A,N/A,N/A,N/A", symbol);
                } else {
                    double last = Double.parseDouble(q[2]), close = Double.parseDouble(q[3]);
                    answer = String.format(Locale.ROOT, "\"%s\",\"%s - <b>%s</b>\",%+.2f,%+.2f%%,%s,%s",
                            symbol, q[1], q[2], last - close, (last - close) / close * 100, q[4], q[5]);
                }
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length()
                        + "\r\nConnection: close\r\n\r\n" + answer).getBytes("US-ASCII"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
