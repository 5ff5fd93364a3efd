/*
 * Runs ProgramRun in a child JVM, using this JVM's java binary and class path, with a temporary
 * folder as working directory, once for "first" and once for "second". It collects each run's
 * CHECK lines into a map and asserts on them, so the second run must see what the first one
 * stored.
 */
package norsavan;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/* Start, closing the last window, and a second start in the same folder, each in a child JVM. */
public class RestartTest {
    static Map<String, String> run(File folder, String step) throws Exception {
        File log = new File(folder, step + ".log");
        // All output, errors included, goes into step.log in the folder, so a failing exit shows
        // the whole log as the assertion message.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ProgramRun.class.getName(), step)
            .directory(folder).redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 120 s, then kills and reaps the process. exitValue then only reads a
        // finished process.
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        List<String> output = Files.readAllLines(log.toPath());
        assertEquals(String.join("\n", output), 0, process.exitValue());
        Map<String, String> checks = new HashMap<String, String>();
        for (String line : output) {
            // substring(6) skips "CHECK ". The name runs up to the first "=", and the value is
            // everything after it.
            if (line.startsWith("CHECK ")) checks.put(line.substring(6, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        return checks;
    }

    @Test public void job01_11_12StartCloseLastWindowAndStartAgain() throws Exception {
        File folder = Files.createTempDirectory("program-run").toFile();
        try {
            Map<String, String> first = run(folder, "first");
            assertEquals("true", first.get("database"));
            assertEquals("NorsaVan - Search", first.get("title"));
            assertEquals("0", first.get("shown"));
            assertEquals("true", first.get("left open"));

            Map<String, String> second = run(folder, "second");
            assertEquals("NorsaVan - Search", second.get("title"));
            // Only the card and the board appear in the list. The column card, day card and
            // options card stored by first are hidden kinds.
            assertEquals("2", second.get("shown"));
            // Identifiers continue after a restart: the new card gets the highest identifier seen
            // by first plus one.
            assertEquals(Long.parseLong(first.get("highest")) + 1, Long.parseLong(second.get("next")));
            assertEquals("persisted card", second.get("card"));
            assertEquals("1", second.get("options"));
            assertEquals("true", second.get("internal tag shown"));
            assertEquals("column card", second.get("column card"));
            assertEquals("day card", second.get("day card"));
        } finally {
            // The folder is deleted even when an assertion fails.
            Ui.delete(folder);
        }
    }
}
