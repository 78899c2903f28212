/*
 * Starts the HTTP server from stubs/VizierStub.java once for the whole class, on a free port. Each
 * test then runs the compiled Crossmatch main class as a separate JVM in a fresh temporary
 * directory, and its HTTP traffic goes to that server through proxy settings in JAVA_TOOL_OPTIONS.
 * A test passes command-line arguments to run, gets back the merged console output, and reads the
 * table file left in the directory into rows keyed by column name before checking chosen cells.
 * Each test can call run only once, because the stilts.jar link it makes already exists on a
 * second call and createSymbolicLink throws.
 */
package ru.lorviza.sai.klinichev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Runs the program as its users do, in a directory of its own, against the VizieR stand-in in stubs/.
class CrossmatchRunTest {

    /**
     * System.getProperty returns null when basedir is unset, and Path.of then throws, so the class
     * can't initialise without it.
     */
    private static final Path PROJECT = Path.of(System.getProperty("basedir"));
    /**
     * The test JVM's own java executable, used to start both the stub and the program.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Shared by every test and set once in startVizier.
     */
    private static Process vizier;
    private static int port;

    /**
     * A new empty directory per test, so one test never reads another's output files.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startVizier() throws Exception {
        // Binding port 0 lets the OS pick a free port, and closing the socket at once leaves that
        // port for the stub to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Starts the stub as a single-file source program from the project root, where it finds
        // stubs/. Its output is discarded, so an unread pipe can never block it.
        vizier = new ProcessBuilder(JAVA, "stubs/VizierStub.java", String.valueOf(port)).directory(PROJECT.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls until the stub accepts a connection: up to 151 attempts 200 ms apart, about 30
        // seconds, after which the last connection error is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                if (tries == 150)
                    throw notYet;
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopVizier() {
        vizier.destroy();
    }

    private String run(String... args) throws Exception {
        // Links stilts.jar in the working directory to the installed starlink-ttools jar.
        Files.createSymbolicLink(dir.resolve("stilts.jar"), Path.of("/usr/share/java/starlink-ttools.jar"));
        // Runs the main class from target/classes, so the project must be compiled before these
        // tests run.
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", PROJECT.resolve("target/classes").toString(), Crossmatch.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // Any JVM that inherits this environment also reads these options, so its plain HTTP
        // requests go to the stub as a proxy.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + port);
        Process program = builder.start();
        // All output is read before waitFor, so the child never stalls on a full pipe. Stderr is
        // merged into this output.
        String output = new String(program.getInputStream().readAllBytes());
        program.waitFor();
        return output;
    }

    // Each row of an output table (ascii, csv or VOTable) as column name to value, in column order.
    private List<Map<String, String>> table(String name) throws Exception {
        List<String> names = new ArrayList<>();
        List<List<String>> cells = new ArrayList<>();
        // For a VOTable, the column names are the FIELD name attributes, and the TD texts of each
        // TR form one row, in document order.
        if (name.endsWith(".xml")) {
            Element votable = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve(name).toFile()).getDocumentElement();
            NodeList fields = votable.getElementsByTagName("FIELD");
            for (int i = 0; i < fields.getLength(); i++)
                names.add(((Element) fields.item(i)).getAttribute("name"));
            NodeList rows = votable.getElementsByTagName("TR");
            for (int i = 0; i < rows.getLength(); i++) {
                NodeList values = ((Element) rows.item(i)).getElementsByTagName("TD");
                List<String> row = new ArrayList<>();
                for (int j = 0; j < values.getLength(); j++)
                    row.add(values.item(j).getTextContent());
                cells.add(row);
            }
        } else {
            // Ascii tables split on runs of whitespace and CSV tables on commas. The first line is
            // the header, with its leading # dropped.
            String separator = name.endsWith(".csv") ? "," : "\\s+";
            List<String> lines = Files.readAllLines(dir.resolve(name));
            names.addAll(List.of(lines.get(0).replaceFirst("^#", "").trim().split(separator)));
            // A limit of -1 keeps trailing empty cells, so "1," yields two cells and not one.
            for (String line : lines.subList(1, lines.size()))
                cells.add(List.of(line.trim().split(separator, -1)));
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (List<String> row : cells) {
            // Each row must have exactly one cell per name, or pairing them by position would
            // shift values into the wrong columns.
            assertEquals(names.size(), row.size());
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++)
                values.put(names.get(i), row.get(i));
            rows.add(values);
        }
        return rows;
    }

    /**
     * Returns the first row whose column equals value. When no row matches, orElseThrow fails the
     * test with NoSuchElementException.
     */
    private static Map<String, String> row(List<Map<String, String>> rows, String column, String value) {
        return rows.stream().filter(row -> value.equals(row.get(column))).findFirst().orElseThrow();
    }

    @Test
    void defaultRunWritesTheMatchedFieldAsAscii() throws Exception {
        // The stub has no VPHAS table for this field, so the program must report it yet still
        // write the match.
        String output = run();
        assertTrue(output.contains("The table from VPHAS is empty"), output);
        List<Map<String, String>> rows = table("match_298.052_29.408_0.1667_2.txt");
        assertEquals(3, rows.size(), "the star outside the cone stays out");

        // A star present in both IPHAS and APASS. Its ALLWISE, 2MASS and Gaia cells show that each
        // catalogue was matched onto the same row.
        Map<String, String> inBoth = row(rows, "RAJ2000_IPHAS", "298.05001");
        assertEquals("298.05", inBoth.get("RAJ2000_APASS"));
        assertEquals("10.81", inBoth.get("W1mag_ALLWISE"));
        assertEquals("11.62", inBoth.get("Jmag_2MASS"));
        assertEquals("298.05007", inBoth.get("RA_ICRS_GAIA"));
        assertEquals("12.6", inBoth.get("r_IPHAS"));
        assertEquals("12.35", inBoth.get("i_IPHAS"));
        // 999.99 fills an empty cell.
        assertEquals("999.99", inBoth.get("ha_IPHAS"));

        // An IPHAS star without an APASS partner gets 999.99 in the APASS columns.
        assertEquals("999.99", row(rows, "RAJ2000_IPHAS", "298.06001").get("RAJ2000_APASS"));
        Map<String, String> apassOnly = row(rows, "RAJ2000_APASS", "298.045");
        // These values are compared as numbers within a tolerance, not as text.
        assertEquals(14.6918, Double.parseDouble(apassOnly.get("r_mag_APASS")), 1e-4);
        assertEquals(14.038, Double.parseDouble(apassOnly.get("i_mag_APASS")), 1e-3);

        // No intermediate table*.xml or save*.xml files may remain after the run.
        assertEquals(0, dir.toFile().list((d, file) -> file.matches("(table|save).*\\.xml")).length);
    }

    @Test
    void gaiaAsMainCatalogueWritesCsvWithSaturatedIphasReplaced() throws Exception {
        run("main_catalogue=GAIA", "out=gaia.csv");
        List<Map<String, String>> rows = table("gaia.csv");
        // With GAIA as the main catalogue, RA_ICRS_GAIA must be the thirteenth column (index 12).
        assertEquals("RA_ICRS_GAIA", new ArrayList<>(rows.get(0).keySet()).get(12));
        Map<String, String> saturated = row(rows, "RAJ2000_APASS", "298.05");
        assertEquals("12.6", saturated.get("r_IPHAS"));
        assertEquals("12.35", saturated.get("i_IPHAS"));
    }

    @Test
    void filterAndAddcolShapeTheCataloguesWithoutMagicValues() throws Exception {
        // Each option and its value arrive as separate arguments, for example filter=URAT1:
        // followed by the expression.
        run("filter=URAT1:", "Vmag < 16", "addcol=2MASS:", "Cflg", "magic_value=off", "crossmatch_radius=1.5", "out=chosen.xml");
        // With magic_value=off, 999.99 appears nowhere, and the URAT1 cell of the star excluded by
        // the filter reads NaN.
        assertFalse(Files.readString(dir.resolve("chosen.xml")).contains("999.99"));
        List<Map<String, String>> rows = table("chosen.xml");
        assertEquals("NaN", row(rows, "RAJ2000_IPHAS", "298.06001").get("Vmag_URAT1"));
        assertEquals("12.93", row(rows, "RAJ2000_IPHAS", "298.05001").get("Vmag_URAT1"));
        assertEquals("000", row(rows, "RAJ2000_IPHAS", "298.05001").get("Cflg_2MASS"));
    }

    @Test
    void anExtraCatalogueFromAFileCanBeTheMainCatalogue() throws Exception {
        // A whitespace-separated file with a # header, read as a catalogue from PATH:.
        Files.writeString(dir.resolve("mine.dat"), "# RAJ2000 DEJ2000 mag\n298.05002 29.41001 12.7\n");
        run("addcat=MINE:", "PATH:mine.dat", "addcol=MINE:", "RAJ2000 DEJ2000 mag", "main_catalogue=MINE", "out=main.csv");
        Map<String, String> inBoth = row(table("main.csv"), "RAJ2000_MINE", "298.05002");
        assertEquals("298.05", inBoth.get("RAJ2000_APASS"));
        assertEquals("12.6", inBoth.get("r_IPHAS"));
    }

    @Test
    void extraCataloguesFromAFileAndFromVizierJoinTheMatch() throws Exception {
        // A CSV catalogue with a plain header. Its second star lies beside the APASS-only star.
        Files.writeString(dir.resolve("mine.csv"), "RAJ2000,DEJ2000,mag,flag\n298.05002,29.41001,12.7,1\n298.04502,29.41501,15.0,2\n");
        run("addcat=MINE:", "PATH:mine.csv", "addcol=MINE:", "RAJ2000 DEJ2000 mag flag",
                "addcat=TWOMASS:", "II/246", "addcol=TWOMASS:", "RAJ2000 DEJ2000 Jmag", "out=extra.csv");
        List<Map<String, String>> rows = table("extra.csv");
        Map<String, String> inBoth = row(rows, "RAJ2000_IPHAS", "298.05001");
        assertEquals("12.7", inBoth.get("mag_MINE"));
        assertEquals("11.62", inBoth.get("Jmag_TWOMASS"));
        Map<String, String> apassOnly = row(rows, "RAJ2000_APASS", "298.045");
        assertEquals("2", apassOnly.get("flag_MINE"));
        assertEquals("13.4", apassOnly.get("Jmag_TWOMASS"));
        Map<String, String> iphasOnly = row(rows, "RAJ2000_IPHAS", "298.06001");
        // The IPHAS-only star has no MINE partner and gets 999.99, while the TWOMASS table served
        // by the stub still matches it.
        assertEquals("999.99", iphasOnly.get("mag_MINE"));
        assertEquals("14.7", iphasOnly.get("Jmag_TWOMASS"));
    }
}
