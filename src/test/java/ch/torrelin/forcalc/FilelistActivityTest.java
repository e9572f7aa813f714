/*
 * Tests the file list and settings screens and the Fil helper on a JUnit temporary folder, which
 * @Before installs as the app's formula folder. Static helpers write files, open a screen from
 * MainActivity's toolbar menu by catching the intent it starts, and read or click the list's name
 * views; DownloadTest reuses them. The tests cover storing settings, filtering by pattern and
 * scrolling, previewing a tapped file, and loading a formula file into MainActivity. They also
 * cover Fil's listing and reading functions, including the external storage state.
 */
package ch.torrelin.forcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilelistActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File folder;

    @Before
    public void setFolder() {
        folder = tmp.getRoot();
        // The path goes in with a trailing slash, the form in which the settings screen shows it
        // back.
        FilelistActivity.setMyfolder(folder.getPath() + "/");
    }

    static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    /** Builds the activity of the intent that the menu item of MainActivity starts. */
    static <T extends Activity> T open(MainActivity main, int item, Class<T> activity) {
        MainActivityTest.menu(main, item);
        // The menu item only starts an intent, which Robolectric records instead of launching. The
        // test checks its target class and builds that activity with the same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static Set<String> shown(FilelistActivity list) {
        Set<String> names = new HashSet<>();
        for (TextView view : list.textViewFiles) {
            // Views without text are unused slots, so only views with text count as shown names.
            if (view.getText().length() > 0) names.add(view.getText().toString());
        }
        return names;
    }

    static void tap(FilelistActivity list, String name) {
        for (TextView view : list.textViewFiles) {
            // Clicking the matching view is what selects a file; a name that isn't shown is
            // ignored without error.
            if (view.getText().toString().equals(name)) view.performClick();
        }
    }

    @Test
    public void settingsOkStoresBothCancelStoresNeither() throws Exception {
        FilelistActivity.setUrlpath("http://formulas.example/tmp/formeln/");
        MainActivity main = MainActivityTest.start();
        SettingsActivity settings = open(main, R.id.action_settings, SettingsActivity.class);
        assertEquals("http://formulas.example/tmp/formeln/", settings.etInternet.getText().toString());
        assertEquals(folder.getPath() + "/", settings.etFolder.getText().toString());
        settings.etInternet.setText("http://127.0.0.1:8080/forcalc");
        settings.etFolder.setText(folder.getPath() + "/sub/");
        settings.findViewById(R.id.buttonOk).performClick();
        assertTrue(settings.isFinishing());
        // OK normalizes both values: a slash is added to the URL and removed from the folder, and
        // myfolderFile follows the new folder.
        assertEquals("http://127.0.0.1:8080/forcalc/", FilelistActivity.urlpath);
        assertEquals(folder.getPath() + "/sub", FilelistActivity.myfolder);
        assertEquals(new File(folder, "sub"), FilelistActivity.myfolderFile);

        settings = open(main, R.id.action_settings, SettingsActivity.class);
        settings.etInternet.setText("http://elsewhere/");
        settings.etFolder.setText("/elsewhere/");
        // Cancel closes the screen but keeps the values that the earlier OK stored.
        settings.findViewById(R.id.buttonCancel).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("http://127.0.0.1:8080/forcalc/", FilelistActivity.urlpath);
        assertEquals(folder.getPath() + "/sub", FilelistActivity.myfolder);
    }

    @Test
    public void listFiltersAndScrollsByFive() throws Exception {
        // Twelve .txt files and one .dat make thirteen, more than the ten names the list shows at
        // once.
        for (int i = 0; i < 12; i++) write(new File(folder, "f" + i + ".txt"), "x");
        write(new File(folder, "g.dat"), "x");
        FilelistActivity list = open(MainActivityTest.start(), R.id.action_download, FilelistActivity.class);
        assertEquals(folder + "/", list.textViewDrawer.getText().toString());
        assertEquals(10, shown(list).size());

        list.editTextMuster.setText("*.dat");
        // Clicking the folder line applies the pattern typed into editTextMuster.
        list.textViewDrawer.performClick();
        assertEquals(Set.of("g.dat"), shown(list));

        // A pattern without a star still selects the twelve .txt files, and g.dat stays out, as
        // the last assertion checks.
        list.editTextMuster.setText(".txt");
        list.textViewDrawer.performClick();
        assertEquals(10, shown(list).size());
        // Scrolling by five over twelve matches shows files six to twelve, seven names. A second
        // scroll doesn't go past the end, and scrolling up returns to a full ten.
        list.findViewById(R.id.buttonScroll).performClick();
        assertEquals(7, shown(list).size());
        list.findViewById(R.id.buttonScroll).performClick();
        assertEquals(7, shown(list).size());
        list.findViewById(R.id.buttonScrollUp).performClick();
        assertEquals(10, shown(list).size());
        assertFalse(shown(list).contains("g.dat"));
    }

    @Test
    public void tappingAFileShowsItsNameAndFirst400Characters() throws Exception {
        String text = "y=a*x^2\nx=3, a=2\nEN:a 40-character file\n";
        write(new File(folder, "short.txt"), text);
        // Fifty repeats make 500 characters; the preview keeps the first 400, forty repeats.
        write(new File(folder, "long.php"), "0123456789".repeat(50));
        write(new File(folder, "empty.txt"), "");
        FilelistActivity list = open(MainActivityTest.start(), R.id.action_download, FilelistActivity.class);
        tap(list, "short.txt");
        assertEquals("short.txt", list.textViewFilename.getText().toString());
        assertEquals(text, list.textViewFileResult.getText().toString());
        tap(list, "long.php");
        assertEquals("0123456789".repeat(40), list.textViewFileResult.getText().toString());
        tap(list, "empty.txt");
        // An empty file previews as empty text.
        assertEquals("", list.textViewFileResult.getText().toString());
    }

    @Test
    public void okLoadsAFormulaFileWithTheHelpOfTheAppsLanguage() throws Exception {
        // notes.txt has no '=' at all, and line.txt holds a single formula line. OK refuses both
        // with the same message and leaves the screen open.
        write(new File(folder, "notes.txt"), "just\nsome text\n");
        write(new File(folder, "line.txt"), "y=x");
        // quad.txt has a formula line, a parameter line with two entries and help lines for three
        // languages, of which the English one is expected.
        write(new File(folder, "quad.txt"), "y=a*x^2\nx=3, a=2\nDE:Hilfe\nEN:Help text\nFR:Aide\n");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        FilelistActivity list = open(main, R.id.action_download, FilelistActivity.class);
        tap(list, "notes.txt");
        list.findViewById(R.id.buttonOk).performClick();
        assertEquals("no formula file - not loaded.", list.textViewFileResult.getText().toString());
        tap(list, "line.txt");
        list.findViewById(R.id.buttonOk).performClick();
        assertEquals("no formula file - not loaded.", list.textViewFileResult.getText().toString());
        assertFalse(list.isFinishing());

        tap(list, "quad.txt");
        list.findViewById(R.id.buttonOk).performClick();
        assertTrue(list.isFinishing());
        // The fields are checked only after main has been paused and resumed, the point at which
        // the loaded file is expected to be applied.
        controller.pause().resume();
        assertEquals("y=a*x^2", main.etFormula.getText().toString());
        // The parameter line is split at the comma into two fields, with the space after the comma
        // dropped.
        assertEquals("x=3", main.etParam1.getText().toString());
        assertEquals("a=2", main.etParam2.getText().toString());
        main.findViewById(R.id.buttonHelp).performClick();
        assertEquals("Help text", main.tvIntresults.getText().toString());
        main.findViewById(R.id.buttonCalc).performClick();
        // With x=3 and a=2, a*x^2 is 2*9, giving 18, shown with six significant digits.
        assertEquals("y=18.0000", main.tvResult.getText().toString());
    }

    @Test
    public void filListsReadsAndNamesTheFolders() throws Exception {
        File sub = tmp.newFolder("f");
        for (String name : new String[] {"a.txt", "abz.txt", "az.txt", "b.dat"}) write(new File(sub, name), name);
        // fileSdKarte gives the folder set in @Before. getDownloadPath ends with the error suffix
        // while no existing Download folder has been set.
        assertEquals(folder, Fil.fileSdKarte());
        assertTrue(Fil.getDownloadPath().endsWith("-Error-dont-exist"));

        // The list text starts with the folder path and a line break. Fil keeps the matches for
        // getImax and getFiles.
        String list = Fil.readFileList("*.txt", "f", 10);
        assertTrue(list.startsWith(sub + "/\n"));
        assertEquals(3, Fil.getImax());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 3; i++) names.add(Fil.getFiles(i).getName());
        assertEquals(Set.of("a.txt", "abz.txt", "az.txt"), names);
        // An index at or past getImax gives null.
        assertNull(Fil.getFiles(3));
        // a*z.txt matches abz.txt and az.txt but not a.txt, so the count is two. A limit of one
        // then caps the count at one.
        Fil.readFileList("a*z.txt", "f", 10);
        assertEquals(2, Fil.getImax());
        Fil.readFileList("*.txt", "f", 1);
        assertEquals(1, Fil.getImax());
        // A missing subfolder yields a message ending in this text instead of a list.
        assertTrue(Fil.readFileList("*", "none", 10).endsWith(" existiert nicht"));

        // Reading by folder name depends on the storage state: it returns three characters while
        // mounted, and null once the state is unmounted.
        ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_MOUNTED);
        assertEquals(Environment.MEDIA_MOUNTED, Fil.getExtStorState(folder));
        assertEquals("abz", Fil.readFile("abz.txt", "f", 3));
        // Given a File and 0, the whole seven-character content comes back.
        assertEquals("abz.txt", Fil.readFile(new File(sub, "abz.txt"), 0));
        write(new File(sub, "empty.txt"), "");
        assertEquals("", Fil.readFile("empty.txt", "f", 3));
        ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_UNMOUNTED);
        assertNull(Fil.readFile("abz.txt", "f", 3));
        File download = tmp.newFolder("Download");
        // With myfolder set to an existing Download folder, getDownloadPath returns that path
        // instead of the error text.
        FilelistActivity.setMyfolder(download.getPath());
        assertEquals(download.getPath(), Fil.getDownloadPath());
    }
}
