/*
 * Calls Crossmatch's helpers directly on small files in the working directory: processHandling
 * running STILTS commands, magicReplace filling empty cells, and concatenateXML and concatenateCSV
 * joining two tables. Files are written and read back with writeContent and readContent and stay
 * in place after each test.
 */
package ru.lorviza.sai.klinichev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs in target/, the working directory that surefire is given, as the program runs in its own.
class CrossmatchTest {

    /**
     * JUnit builds a new instance, and so a new Crossmatch, for each test method.
     */
    private final Crossmatch cm = new Crossmatch();

    @BeforeAll
    static void linkStilts() throws IOException {
        // NOFOLLOW_LINKS checks the link itself, so an existing link, even a dangling one, is not
        // created again, which would throw.
        Path link = Path.of("stilts.jar");
        if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS))
            Files.createSymbolicLink(link, Path.of("/usr/share/java/starlink-ttools.jar"));
    }

    @Test
    void processHandlingPassesQuotedParametersWholeAndReportsMissingTables() throws Exception {
        Crossmatch.writeContent("a,b,c\n1,2,3\n", "words.csv");
        // Deleted first, so the check reads this run's output and not an earlier one.
        Files.deleteIfExists(Path.of("kept.csv"));
        // The cmd value holds spaces and quotes. The a,c result shows that it reached STILTS as
        // one argument.
        assertTrue(cm.processHandling("java -jar stilts.jar tpipe in=words.csv ifmt=csv cmd=\"keepcols 'a c'\" out=kept.csv"));
        assertEquals("a,c\n1,3\n", Crossmatch.readContent("kept.csv"));

        Crossmatch.writeContent("<?xml version=\"1.0\"?>\n<VOTABLE>\n<RESOURCE>\n</RESOURCE>\n</VOTABLE>\n", "empty.xml");
        // An input whose RESOURCE holds no TABLE makes processHandling return false instead of
        // throwing.
        assertFalse(cm.processHandling("java -jar stilts.jar tpipe in=empty.xml out=none.xml"));
        assertThrows(InterruptedException.class, () -> cm.processHandling("java -jar stilts.jar tmatch2 in1=empty.xml in2=empty.xml"
                + " matcher=sky values1=\"RAJ2000 DEJ2000\" values2=\"RAJ2000 DEJ2000\" params=\"2\" out=none.xml"));

        // 3200 rows of 22 bytes, about 70 KB sent to STILTS's stderr. The timeout fails the test
        // if processHandling stalls on output that is not read while STILTS runs.
        Crossmatch.writeContent("a,b\n" + "1234567890,1234567890\n".repeat(3200), "big.csv");
        assertTimeoutPreemptively(Duration.ofMinutes(1), () -> cm.processHandling("java -jar stilts.jar tpipe in=big.csv ifmt=csv out=/proc/self/fd/2 ofmt=csv"));
    }

    @Test
    void magicReplaceFillsEmptyValuesByExtension() throws IOException {
        // In CSV, every empty field becomes 999.99, including the first and the last.
        Crossmatch.writeContent(",1,,2,\n,3,4,\n", "magic.csv");
        cm.magicReplace("magic.csv");
        assertEquals("999.99,1,999.99,2,999.99\n999.99,3,4,999.99\n", Crossmatch.readContent("magic.csv"));

        // In .txt, the two-character "" with its padding becomes 999.99 in the same width, so the
        // later columns stay aligned.
        Crossmatch.writeContent("# a      b\n  \"\"      1.0\n", "magic.txt");
        cm.magicReplace("magic.txt");
        assertEquals("# a      b\n  999.99  1.0\n", Crossmatch.readContent("magic.txt"));
    }

    @Test
    void concatenationKeepsFirstHeaderAndAppendsSecondRows() throws IOException {
        Crossmatch.writeContent("<TABLE><FIELD ID=\"col1\" name=\"r_IPHAS_1\"/><DATA><TABLEDATA>\n<TR><TD>1</TD></TR>\n</TABLEDATA></DATA></TABLE>\n", "first.xml");
        Crossmatch.writeContent("<TABLE><FIELD ID=\"col12\" name=\"r_IPHAS\"/><DATA><TABLEDATA>\n<TR><TD>2</TD></TR>\n</TABLEDATA></DATA></TABLE>\n", "second.xml");
        // The result name joins both base names with an underscore and keeps the extension.
        assertEquals("first_second.xml", cm.concatenateXML("first.xml", "second.xml"));
        // In the expected file, the FIELD has no ID and its name lacks the first file's _1 suffix.
        // The rows of both files follow in order, with a blank line between them.
        assertEquals("<TABLE><FIELD name=\"r_IPHAS\"/><DATA><TABLEDATA>\n<TR><TD>1</TD></TR>\n\n<TR><TD>2</TD></TR>\n</TABLEDATA></DATA></TABLE>\n",
                Crossmatch.readContent("first_second.xml"));

        Crossmatch.writeContent("a,b\n1,2\n", "first.csv");
        Crossmatch.writeContent("a,b\n3,4\n", "second.csv");
        assertEquals("first_second.csv", cm.concatenateCSV("first.csv", "second.csv"));
        // The second file's header line is not repeated.
        assertEquals("a,b\n1,2\n3,4\n", Crossmatch.readContent("first_second.csv"));
    }
}
