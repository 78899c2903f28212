/*
 * Stand-in for VizieR's VOTable cone service (http://vizier.u-strasbg.fr/viz-bin/votable/-A),
 * which these machines can't reach. It is not VizieR: it serves the few stars in the tables
 * beside it, one file a source code ("II/336" is stubs/II_336.txt). A table's first line holds
 * its column names, a name ending in ":char" marking a text column, and each further line one
 * row; its first two columns are RA and Dec in degrees. Every row within SR degrees of RA/DEC
 * comes back; with none, or no table for the code, the RESOURCE holds no TABLE, as VizieR's does.
 *
 * Start it from the project root with: java stubs/VizierStub.java PORT
 * and reach it as an HTTP proxy: JAVA_TOOL_OPTIONS="-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT"
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VizierStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/viz-bin/votable/-A", VizierStub::cone);
        server.start();
    }

    static void cone(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        double ra = Math.toRadians(Double.parseDouble(query.get("RA")));
        double dec = Math.toRadians(Double.parseDouble(query.get("DEC")));
        double radius = Double.parseDouble(query.get("SR"));
        Path file = Path.of("stubs", query.get("-source").replace('/', '_') + ".txt");
        StringBuilder rows = new StringBuilder();
        StringBuilder fields = new StringBuilder();
        if (Files.exists(file)) {
            List<String> lines = Files.readAllLines(file);
            for (String name : lines.get(0).trim().split("\\s+")) {
                boolean text = name.endsWith(":char");
                fields.append("<FIELD name=\"").append(escape(text ? name.substring(0, name.length() - 5) : name))
                      .append(text ? "\" datatype=\"char\" arraysize=\"*\"/>\n" : "\" datatype=\"double\"/>\n");
            }
            for (String line : lines.subList(1, lines.size())) {
                String[] values = line.trim().split("\\s+");
                if (values.length < 2)
                    continue;
                double rowRa = Math.toRadians(Double.parseDouble(values[0]));
                double rowDec = Math.toRadians(Double.parseDouble(values[1]));
                double hav = Math.pow(Math.sin((rowDec - dec) / 2), 2)
                        + Math.cos(dec) * Math.cos(rowDec) * Math.pow(Math.sin((rowRa - ra) / 2), 2);
                if (Math.toDegrees(2 * Math.asin(Math.sqrt(hav))) > radius)
                    continue;
                rows.append("<TR>");
                for (String value : values)
                    rows.append("<TD>").append(escape(value)).append("</TD>");
                rows.append("</TR>\n");
            }
        }
        String table = rows.length() == 0 ? "" : "<TABLE>\n" + fields + "<DATA><TABLEDATA>\n" + rows + "</TABLEDATA></DATA>\n</TABLE>\n";
        byte[] body = ("<?xml version=\"1.0\"?>\n<VOTABLE version=\"1.3\">\n<RESOURCE>\n" + table + "</RESOURCE>\n</VOTABLE>\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
