/*
 * Checks the Download and Update buttons of the file list against a real HTTP server. A separate
 * JVM runs stubs/FormulaServer.java on a free local port and serves a temporary folder holding two
 * formula files. The test points the settings at that server and at a local folder that doesn't
 * exist yet, clicks the buttons, and waits with await, which drives the Robolectric main looper
 * while the download threads work. After each step it compares the downloaded texts, the saved
 * ls.php list, the shown names and the status text. The finally block destroys the server process.
 */
package ch.torrelin.forcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs what the download threads post to the main thread until the condition holds, then once
     * more after the threads have had time to post their last report.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 20 seconds. Each pass first runs the looper, so results
        // posted by the threads reach the views before the condition is checked.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // The 300 ms pause and second idle let trailing status lines arrive, so assertions
                // on the whole status text see them.
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * A carries an EN: help line and B doesn't, so the update step can swap them on the server and
     * the changed content shows locally.
     */
    static final String A = "y=x*2\nx=1\nEN:double\n";
    static final String B = "y=x+2\nx=1\n";

    /** The file's text, or null where it isn't there. */
    static String read(File folder, String name) {
        // With 0 the whole text comes back, as FilelistActivityTest asserts for Fil.readFile.
        return Fil.readFile(new File(folder, name), 0);
    }

    @Test
    public void downloadFetchesListAndMissingFilesUpdateFetchesAll() throws Exception {
        File served = tmp.newFolder("served");
        FilelistActivityTest.write(new File(served, "a.txt"), A);
        FilelistActivityTest.write(new File(served, "b.txt"), B);
        int port;
        // Binding to port 0 picks a free port. The socket is closed again right away so the server
        // process can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/FormulaServer.java", served.getPath(), "" + port).inheritIO().start();
        try {
            // Retries a connection every 100 ms until the server accepts, giving up with the last
            // error after about thirty seconds, since the new JVM needs time to compile and start
            // the server source.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception notYet) {
                    if (i > 300) throw notYet;
                    Thread.sleep(100);
                }
            }
            File folder = new File(tmp.getRoot(), "formeln");
            MainActivity main = MainActivityTest.start();
            SettingsActivity settings = FilelistActivityTest.open(main, R.id.action_settings, SettingsActivity.class);
            // The URL is given without a trailing slash; SettingsActivity's OK adds one, as the
            // settings test shows.
            settings.etInternet.setText("http://127.0.0.1:" + port);
            settings.etFolder.setText(folder.getPath() + "/");
            settings.findViewById(R.id.buttonOk).performClick();

            FilelistActivity list = FilelistActivityTest.open(main, R.id.action_download, FilelistActivity.class);
            // The formeln folder under the temporary root is never created by the test, so the
            // list first reports it missing and the download has to create it.
            assertEquals(folder + " does not exist", list.textViewDrawer.getText().toString());
            assertEquals("no files found", list.textViewFiles[0].getText().toString());
            list.findViewById(R.id.buttonDownload).performClick();
            await(() -> A.equals(read(folder, "a.txt")) && B.equals(read(folder, "b.txt")));
            // The server sorts the names, so ls.php is saved with a.txt before b.txt; the list
            // itself is then shown among the local files.
            assertEquals("a.txt\nb.txt\n", read(folder, "ls.php"));
            assertEquals(Set.of("ls.php", "a.txt", "b.txt"), FilelistActivityTest.shown(list));
            // The download threads add to the status as they go, so only the main thread's lines are looked for.
            String status = list.textViewFileResult.getText().toString();
            assertTrue(status, status.contains("File list downloaded.") && status.endsWith("File downloaded.\n"));

            // Once ls.php is there, Download fetches only the missing files.
            assertTrue(new File(folder, "b.txt").delete());
            list.findViewById(R.id.buttonDownload).performClick();
            // With ls.php present and only b.txt missing, the status must consist of exactly this
            // one fetch and nothing else.
            String fetched = "downloadFile: " + new File(folder, "b.txt") + "\nFile downloaded.\n";
            await(() -> list.textViewFileResult.getText().toString().equals(fetched));

            // Update fetches the list and every file again.
            FilelistActivityTest.write(new File(served, "a.txt"), B);
            FilelistActivityTest.write(new File(served, "b.txt"), A);
            list.findViewById(R.id.buttonUpdate).performClick();
            await(() -> B.equals(read(folder, "a.txt")) && A.equals(read(folder, "b.txt")));
            status = list.textViewFileResult.getText().toString();
            assertTrue(status, status.contains("File list downloaded.") && status.endsWith("File downloaded.\n"));
        } finally {
            // Destroying the process in finally keeps the server from outliving a failed assertion
            // or timeout.
            server.destroy();
        }
    }
}
