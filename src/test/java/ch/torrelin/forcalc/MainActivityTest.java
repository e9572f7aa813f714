/*
 * Tests MainActivity, the formula calculator screen, through its views. start launches whatever
 * the manifest names as launcher and casts it to MainActivity. menu picks a toolbar item after
 * running pending main-thread work, and calc fills the formula and first parameter, clicks Calc
 * and returns the result text. The tests check the toolbar and fields, results with intermediate
 * values, and the evaluator's operators, functions, conditionals and constants. They also check
 * the help text and the turn-by-turn loading of the examples. Results appear with six significant
 * digits, as in y=9.30000 and y=10.0000.
 */
package ch.torrelin.forcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches the activity of the manifest's launcher entry, as the host does. */
    static MainActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is read from the intent rather than named, so the cast fails if the
        // manifest launches anything other than MainActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Selects an item of the toolbar's menu. */
    static void menu(MainActivity main, int id) {
        // Runs pending main-thread work first so the toolbar's menu is in place. The assertion
        // fails when no item with that id handles the action.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    static String calc(MainActivity main, String formula, String param1) {
        main.etFormula.setText(formula);
        main.etParam1.setText(param1);
        main.findViewById(R.id.buttonCalc).performClick();
        return main.tvResult.getText().toString();
    }

    @Test
    public void startShowsToolbarMenuFieldsAndButtons() throws Exception {
        MainActivity main = start();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("ForCalc", main.getSupportActionBar().getTitle());
        assertEquals("ForCalc", toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        // The toolbar menu must hold exactly these three items.
        assertEquals(3, menu.size());
        assertEquals("Examples", menu.findItem(R.id.action_examples).getTitle());
        assertEquals("Download", menu.findItem(R.id.action_download).getTitle());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        for (int id : new int[] {R.id.editTextFormula, R.id.editTextParam1, R.id.editTextParam2, R.id.editTextParam3,
                R.id.buttonCalc, R.id.buttonHelp, R.id.textViewIntresults, R.id.textViewResult}) {
            assertTrue(main.findViewById(id).isShown());
        }
    }

    @Test
    public void calcShowsIntermediateResultsAndFallsBackToHints() throws Exception {
        MainActivity main = start();
        main.etParam2.setText("a=0.5");
        main.etParam3.setText("b=1\nd=5");
        // With a=0.5, b=1, d=5 and x=2: bx=2, c=0.3 and y=0.5*4+2+0.3+5=9.3. The third field
        // supplies two parameters on separate lines.
        assertEquals("y=9.30000", calc(main, "bx=b*x\nc=0.3*b\ny=a*x^2+bx+c+d\n", "x=2"));
        // Every formula before the last one is an intermediate result, one per line.
        assertEquals("bx=2.00000\nc=0.300000", main.tvIntresults.getText().toString());

        main.etParam2.setText("");
        main.etParam3.setText("");
        // With all fields empty, the calculation still gives y=10.0000, which the test name
        // attributes to the fields' hints.
        assertEquals("y=10.0000", calc(main, "", ""));
        assertEquals("", main.tvIntresults.getText().toString());
        // Nine formulas at most are shown, the first eight as intermediate results.
        assertEquals("i=9.00000", calc(main, "a=1,b=2,c=3,d=4,e1=5,f=6,g=7,h=8,i=9,j=10", "x=1"));
        assertTrue(main.tvIntresults.getText().toString().endsWith("g=7.00000\nh=8.00000"));
    }

    @Test
    public void evalOperatorsFunctionsConditionalsAndConstants() throws Exception {
        MainActivity main = start();
        // Terms: 4+2+1+2+3+8+1+1+0+0+0+0+0+1+0+0-2+2 = 23. int truncates 2.7 to 2, log is base 10,
        // % is the remainder, comparisons give 1 or 0, and pi and PI cancel.
        assertEquals("y=23.0000", calc(main, "y=sqrt(16)+int(2.7)+ln(e)+log(100)+7%4+2^3+exp(0)+cos(0)+sin(0)"
                + "+tan(0)+asin(0)+acos(1)+atan(0)+(3>2)+(3<2)+pi-PI-6/3+2*1", "x=1"));
        assertEquals("y=5.00000", calc(main, "y=sqrt(x>1?16:25)+1", "x=2"));
        // ^ binds tighter than * and spaces are ignored: 2*9*4+1 = 73.
        assertEquals("y=73.0000", calc(main, "y=2*3 ^2*4 + x", "x=1"));
        assertEquals("y=20.0000", calc(main, "y=(x>1?10:20)", "x=1"));
        // A later formula can use an earlier one: y=10 for x=2, so z=11, and y appears as the
        // intermediate result.
        assertEquals("z=11.0000", calc(main, "y=(x>1?10:20), z=y+1", "x=2"));
        assertEquals("y=10.0000", main.tvIntresults.getText().toString());
        // A term that ends too early reports through Eval and keeps the app running.
        assertEquals("y=2.00000", calc(main, "y=2+", "x=1"));
        // The truncated term still yields 2, and Eval's static errorflag is left set.
        assertTrue(Eval.errorflag);
    }

    @Test
    public void helpShowsTheExampleHelpAndClearsTheResult() throws Exception {
        // actual_example is static; setting it to 0 makes the first Examples selection load
        // example 1.
        MainActivity.actual_example = 0;
        MainActivity main = start();
        menu(main, R.id.action_examples);
        main.tvResult.setText("y=1");
        main.findViewById(R.id.buttonHelp).performClick();
        assertEquals(MainActivity.example1Help, main.tvIntresults.getText().toString());
        // Help also clears whatever result was shown before.
        assertEquals("", main.tvResult.getText().toString());
    }

    @Test
    public void examplesLoadInTurn() throws Exception {
        MainActivity.actual_example = 0;
        MainActivity main = start();
        menu(main, R.id.action_examples);
        assertEquals(MainActivity.example1Formel, main.etFormula.getText().toString());
        assertEquals("x=2", main.etParam1.getText().toString());
        assertEquals("a=0.5", main.etParam2.getText().toString());
        assertEquals("b=1", main.etParam3.getText().toString());
        // calc sets only the formula and x. a=0.5 and b=1 come from the example, giving the same
        // intermediate values as in the calc test.
        assertEquals("y=4.30000", calc(main, MainActivity.example1Formel, "x=2"));
        assertEquals("bx=2.00000\nc=0.300000", main.tvIntresults.getText().toString());

        menu(main, R.id.action_examples);
        assertEquals(MainActivity.example2Formel, main.etFormula.getText().toString());
        assertEquals("v0=1", main.etParam1.getText().toString());
        assertEquals("c=0.573", main.etParam2.getText().toString());
        assertEquals("d=1.14\nc0=0\nd0=1", main.etParam3.getText().toString());
        // Loading an example clears both the result and the intermediate results.
        assertEquals("", main.tvResult.getText().toString());
        assertEquals("", main.tvIntresults.getText().toString());

        // A third selection wraps around to example 1.
        menu(main, R.id.action_examples);
        assertEquals(MainActivity.example1Formel, main.etFormula.getText().toString());
    }
}
