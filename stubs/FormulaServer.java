/*
 * Stand-in for the formula server that ForCalc's file list downloads from (the real one can't be had).
 * It serves a folder on 127.0.0.1: a request for .../ls.php answers the names of the folder's files,
 * one a line, each ended by '\n'; a request for .../NAME answers the bytes of that file, 404 where
 * there is none. Both are read from the folder on each request.
 *
 * Start: java stubs/FormulaServer.java FOLDER PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class FormulaServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = null;
            if (name.equals("ls.php")) {
                StringBuilder list = new StringBuilder();
                File[] files = folder.listFiles(File::isFile);
                Arrays.sort(files);
                for (File file : files) {
                    list.append(file.getName()).append('\n');
                }
                body = list.toString().getBytes(StandardCharsets.UTF_8);
            } else if (!name.isEmpty() && new File(folder, name).isFile()) {
                body = Files.readAllBytes(new File(folder, name).toPath());
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("FormulaServer: " + folder + " on http://127.0.0.1:" + port + "/");
    }
}
