// STAND-IN for the program's online update server, which cannot be had here. It answers the program's
// update question (GET /SUPPORT/update/WARIATOR/update.php) with {"Ver":..,"URL":..} for the newest release
// file in the folder it is given (the version read from the file name, as UpdateDialog reads one), and serves
// that file at the URL it reports. It listens on port 80, the port of the program's URL; the name
// update.example is pointed at this machine by the hosts file beside it (jdk.net.hosts.file).
//
// java UpdateServer.java RELEASE_FOLDER [PORT]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    static File releases;

    public static void main(String[] args) throws IOException {
        releases = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 1 ? Integer.parseInt(args[1]) : 80), 0);
        server.createContext("/SUPPORT/update/WARIATOR/update.php", UpdateServer::latest);
        server.createContext("/releases/", UpdateServer::download);
        server.start();
        System.out.println("Update server stand-in serving " + releases);
    }

    static String version(String name) {
        Matcher m = Pattern.compile("(\\d+(\\.\\d+)+)").matcher(name);
        return m.find() ? m.group(1) : null;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static void latest(HttpExchange exchange) throws IOException {
        File newest = null;
        File[] files = releases.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile() && version(f.getName()) != null
                    && (newest == null || compare(version(f.getName()), version(newest.getName())) > 0)) {
                newest = f;
            }
        }
        String answer = newest == null ? "{\"Ver\":\"NULL\",\"URL\":\"\"}"
                : "{\"Ver\":\"" + version(newest.getName()) + "\",\"URL\":\"http://"
                        + exchange.getRequestHeaders().getFirst("Host") + "/releases/" + newest.getName() + "\"}";
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    static void download(HttpExchange exchange) throws IOException {
        File f = new File(releases, exchange.getRequestURI().getPath().substring("/releases/".length()));
        if (f.isFile() && f.getParentFile().equals(releases)) {
            reply(exchange, 200, Files.readAllBytes(f.toPath()));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
