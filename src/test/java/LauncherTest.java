/*
 * Checks the launcher end to end with a temporary home directory. One test runs it in a child JVM
 * against a stub repository and a stub client jar. The other calls main in this JVM with a jar
 * path that does not exist, and expects it to fail without writing anything under the home.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir
    Path home;

    @Test
    void launchesNewestClientWithAgent() throws Exception {
        Path log = home.resolve("vitality/launcher.log");
        Files.createDirectories(log.getParent());
        // Seeding the log with text lets the test show that the launcher replaces an earlier log
        // rather than appending to it.
        Files.writeString(log, "previous run");

        // Output goes to a file so the child cannot stall on a full pipe, and it is read back so
        // any failed assertion prints it.
        Process launcher = new ProcessBuilder("java",
                "-Duser.home=" + home,
                "-Dvitality.repo.url=" + new File("stubs/repository").toURI(),
                "-cp", System.getProperty("java.class.path"), "Launcher",
                "stubs/client/target/runescape-client-1.0.jar")
                .redirectErrorStream(true)
                .redirectOutput(home.resolve("launcher.out").toFile())
                .start();
        assertTrue(launcher.waitFor(2, TimeUnit.MINUTES));
        String output = Files.readString(home.resolve("launcher.out"));

        assertEquals(0, launcher.exitValue(), output);
        assertTrue(output.contains("Loader args=[--developer-mode] agent=attached"), output);
        assertTrue(Files.isRegularFile(home.resolve("vitality/repository/io/vitality/runescape-client/1.0/runescape-client-1.0.jar")));
        String logText = Files.readString(log);
        assertFalse(logText.contains("previous run"));
        assertTrue(logText.contains("Resolving artifact io.vitality:runescape-client:jar:1.0"), logText);
    }

    @Test
    void rejectsMissingAgentBeforeTouchingHome() throws Exception {
        String userHome = System.getProperty("user.home");
        // main runs in this JVM, so the home property is switched here and restored in finally so
        // later tests see the real one; the temporary directory starts empty, so a count of zero
        // means nothing was created.
        System.setProperty("user.home", home.toString());
        try {
            assertThrows(IllegalArgumentException.class,
                    () -> Launcher.main(new String[]{home.resolve("missing-agent.jar").toString()}));
            try (var files = Files.list(home)) {
                assertEquals(0, files.count());
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
