// Stand-in for the SMS gateway that GenshuixueRestUtils calls: answers POST /sms/send on 127.0.0.1,
// records each message and sends nothing on.
package sms.gateway;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: SmsGatewayStub PORT [RECORD_FILE]. Each accepted message is printed and appended to the
 * record file (default sms-gateway.log) on one line: the time, then each form field as
 * name=value, tab-separated, with newlines written as \n.
 */
public class SmsGatewayStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String recordFile = args.length > 1 ? args[1] : "sms-gateway.log";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sms/send", exchange -> handle(exchange, recordFile));
        server.start();
        System.out.println("sms gateway stand-in listening on 127.0.0.1:" + port + ", recording to " + recordFile);
    }

    private static synchronized void handle(HttpExchange exchange, String recordFile) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"code\":405,\"msg\":\"POST only\"}");
            return;
        }
        StringBuilder record = new StringBuilder().append(new Date());
        for (String field : read(exchange.getRequestBody()).split("&")) {
            record.append('\t').append(URLDecoder.decode(field, "UTF-8").replace("\n", "\\n"));
        }
        System.out.println(record);
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(recordFile, true), StandardCharsets.UTF_8))) {
            out.println(record);
        }
        reply(exchange, 200, "{\"code\":0,\"msg\":\"success\",\"data\":null}");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
