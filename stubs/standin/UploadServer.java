/*
 * Stand-in for the trip-upload server (an outside server): takes on 127.0.0.1 the trip JSON that
 * the app POSTs, prints it and keeps it. Used by the start and the tests only.
 * Run: java -cp target/classes standin.UploadServer [port], then set the upload URL to
 * http://127.0.0.1:port/
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadServer {

    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private volatile int status = 200;

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = read(exchange.getRequestBody());
                if ("POST".equals(exchange.getRequestMethod())) {
                    received.add(body);
                    System.out.println("Trip received: " + body);
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bodies POSTed so far, oldest first. */
    public List<String> getReceived() {
        return received;
    }

    /** The HTTP status that it answers from now on, 200 unless set. */
    public void setStatus(int status) {
        this.status = status;
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Upload server on " + server.getUrl());
    }
}
