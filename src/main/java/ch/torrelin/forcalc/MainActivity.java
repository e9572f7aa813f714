/*
 * Evaluates a chain of formulas with parameter assignments through Eval and shows each
 * intermediate result and the final one. The formula text is split at commas or newlines into
 * named intermediate formulas plus a final formula, and the parameter fields, the third holding
 * one assignment per line, are passed to Eval as value and name pairs. Formulas are typed in,
 * taken from two built-in examples cycled by a menu item, or stored by FilelistActivity through
 * setFormulas and loaded in onResume.
 */
package ch.torrelin.forcalc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Each example has a comma-separated formula chain, a parameter list spread over the fields by
     * loadExample, and the text for the help button.
     */
    static final String example1Formel="bx=b*x, c=0.3*b, y=a*x^2+bx+c";
    static final String example1Params="x=2, a=0.5, b=1";
    static final String example1Help="This is an example for a function with 3 parameters and demonstrating intermediate results.";
    static final String example2Formel="x=v0*(d0*c-d*c0)/(d-c), V=(v0*d0+x)/d";
    static final String example2Params="v0=1, c=0.573, d=1.14, c0=0, d0=1";
    static final String example2Help="Given a salt solution of concentration c0 (g/ml), density d0 (g/ml), and volume v0 (ml). How much salt (x in grams) must be added to get a solution of concentration c and density d? What will be the resulting volume (V in ml)? (Densities must be known by tables depending of type of salt.)";

    static final int number_of_examples=2;
    /**
     * Cycles 1..number_of_examples; 0 until the first example is loaded.
     */
    static int actual_example =0;
    static final int NEXT_EXAMPLE=0;
    static final int DOWNLOADED_EXAMPLE=1;
    /**
     * Set by setFormulas; a non-empty value marks formulas waiting for onResume.
     */
    static String formulas="";
    static String parameters="";
    static String helpstring="Help should be given by downloaded formulas";

    EditText etFormula;
    EditText etParam1;
    EditText etParam2;
    EditText etParam3;
    TextView tvIntresults;
    TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        etFormula=(EditText)findViewById(R.id.editTextFormula);
        etParam1=(EditText)findViewById(R.id.editTextParam1);
        etParam2=(EditText)findViewById(R.id.editTextParam2);
        etParam3=(EditText)findViewById(R.id.editTextParam3);
        tvIntresults=(TextView)findViewById(R.id.textViewIntresults);
        tvResult=(TextView)findViewById(R.id.textViewResult);

        Button buttonCalc=(Button)findViewById(R.id.buttonCalc);
        buttonCalc.setOnClickListener(this);

        Button buttonHelp=(Button)findViewById(R.id.buttonHelp);
        buttonHelp.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            result=true;
        }
        else if (id == R.id.action_examples) {
                loadExample(NEXT_EXAMPLE);
                result=true;
        }
        else if (id == R.id.action_download) {
            Intent intent = new Intent(this, FilelistActivity.class);
            startActivity(intent);
            result=true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing formulas makes a downloaded file load once, not on every return to this screen.
        if (formulas.length()>0) {
            loadExample(DOWNLOADED_EXAMPLE);
            formulas="";
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.buttonCalc:
                String eval=etFormula.getText().toString().trim();
                // An empty field falls back to the hint as formula.
                if (istleer(eval)) {
                    eval=etFormula.getHint().toString();
                }
                final int nformelnmax=8;
                String [] formeln=new String[nformelnmax];
                int nformeln=0;
                // Keeps up to eight leading pieces, splitting at commas or, with none left, at
                // newlines; "bx=b*x, c=0.3*b, y=a*x^2+bx+c" gives "bx=b*x" and " c=0.3*b", leaving
                // " y=a*x^2+bx+c" as final formula.
                for (; nformeln<nformelnmax; ) {
                    int k = eval.indexOf(',');
                    if (k<0) {
                        k=eval.indexOf('\n');
                        if (k<0)
                            break;
                    }
                    // Empty pieces, as from ",,", are dropped.
                    if (k>0) {
                        formeln[nformeln++] = eval.substring(0, k);
                    }
                    eval=eval.substring(k+1);
                }
                // "y" in the example; "null" without '='.
                String sEvalName=getName(eval);
                for (; sEvalName.indexOf(' ')==0;) {
                    sEvalName = sEvalName.substring(1);
                }
                String javaform="";
                // Rejoining with commas gives Eval the same form for newline- and comma-separated
                // input.
                for (int i=0; i<nformeln; i++) {
                    javaform+=formeln[i]+",";
                }
                javaform+=eval;
                Eval.ini(javaform);
                String sarg3=etParam3.getText().toString();
                String sarg=sarg3;
                int nargs=0;
                // nargs becomes 2 plus the third field's line count, e.g. "d=1.14\nc0=0\nd0=1"
                // gives 5.
                if (!istleer(sarg3)) {
                    nargs=3;
                    for (; !istleer(sarg); nargs++) {
                        int k=sarg.indexOf('\n');
                        if (k<0) {
                            break;
                        }
                        sarg=sarg.substring(k+1);
                    }
                    sarg=sarg3;
                } else {
                    nargs=2;
                }
                String [] args;
                args=new String[nargs];
                args[0]=etParam1.getText().toString();
                if (istleer(args[0])) {
                    args[0]=etParam1.getHint().toString();
                }
                args[1]=etParam2.getText().toString();
                // Lines of the third field fill args[2] onward; the last slot takes the remainder
                // after the final newline.
                for (int i=2; i<nargs; i++) {
                    if (i==nargs-1) {
                        args[i]=sarg;
                    } else {
                        int k=sarg.indexOf('\n');
                        args[i]=sarg.substring(0, k);
                        sarg=sarg.substring(k+1);
                    }
                }
                for (int i=0; i<nargs; i++) {
                    if (args[i]!=null && args[i].length()>0) {
                        String [] arg=splitNameFormel(args[i]);
                        // Entries without '=' are skipped; Eval.put gets the value first, then the
                        // name.
                        if (arg[0]!=null) Eval.put(arg[1],arg[0]);
                    }
                }
                int nresults=Eval.calc();
                if (nresults>nformeln+1) nresults=nformeln+1; // only the split formulas have names
                String sresults;
                sresults="";
                // Eval.stack[i] is read as the i-th result; the last goes to the result field with
                // six significant digits.
                for (int i=0; i<nresults; i++) {
                    if (i==nresults-1)
                        tvResult.setText(sEvalName+"="+String.format("%.6g",Eval.stack[i]));
                    else {
                        sresults += getName(formeln[i])+"=" + String.format("%.6g",Eval.stack[i]);
                        // Newlines separate intermediate results, with none after the last.
                        if (i<nresults-2)
                            sresults+="\n";
                    }
                }
                tvIntresults.setText(sresults);
                break;
            case R.id.buttonHelp:
                tvResult.setText("");
                tvIntresults.setText(helpstring);
                break;
            default:
                break;
        }
    }

    private boolean istleer(String s) {
        boolean tleer=false;
        if (s==null || s.length()==0)
            tleer=true;
        return tleer;
    }

    private String removespace(String eval) {
        for (; eval.indexOf(' ') == 0;)
            eval = eval.substring(1);
        return eval;
    }

    /**
     * Text before the first '=' without leading spaces; no '=' or one at position 0 gives the
     * string "null".
     */
    private String getName(String eval) {
        int k=eval.indexOf('=');
        String sName;
        if (k>0) {
            sName=removespace(eval.substring(0,k));
        } else {
            sName="null";
        }
        return sName;
    }

    /**
     * Returns {name, value} with leading spaces removed; without '=' both stay null.
     */
    private String [] splitNameFormel(String eval0) {
        String [] arg=new String[2];
        String eval=removespace(eval0);
        int k=eval.indexOf('=');
        if (k>=0) {
            arg[0]=eval.substring(0,k);
            arg[1]=removespace(eval.substring(k+1));
        }
        return arg;
    }

    /**
     * The help text applies at once; formulas and parameters wait for onResume.
     */
    public static void setFormulas(String aformulas, String aparameters, String ahelpstring) {
        formulas=aformulas;
        parameters=aparameters;
        helpstring=ahelpstring;
    }

    void loadExample(int from) {
        String evalFormel="";
        String evalParams="";
        if (from==NEXT_EXAMPLE) {
            // Cycles 1, 2, 1, ... per menu selection.
            actual_example++;
            if (actual_example >number_of_examples)
               actual_example =1;

            if (actual_example ==1) {
                evalFormel=example1Formel;
                evalParams=example1Params;
                helpstring=example1Help;
            } else if (actual_example == 2) {
                evalFormel = example2Formel;
                evalParams=example2Params;
                // The second example has five parameters, so commas after the second become
                // newlines for the third field.
                evalParams=replacekommas(evalParams);
                helpstring=example2Help;
            }
        } else {
            evalFormel=formulas;
            evalParams=parameters;
        }
        etFormula.setText(evalFormel);
        etParam2.setText("");
        etParam3.setText("");
        int i;
        // The first two comma-separated parameters fill fields one and two, the rest the next free
        // field, e.g. "x=2, a=0.5, b=1" gives "x=2", "a=0.5" and "b=1"; a comma at position 0 ends
        // splitting.
        for (i=0; i<2; i++) {
            int k=evalParams.indexOf(',');
            if (k<=0) {
                break;
            }
            String param;
            param=evalParams.substring(0,k);
            evalParams=evalParams.substring(k+1);
            evalParams=removespace(evalParams);
            if (i==0) {
                etParam1.setText(param);
            } else {
                etParam2.setText(param);
            }
        }
        if (i==0) {
            etParam1.setText(evalParams);
        } else if (i==1) {
            etParam2.setText(evalParams);
        } else {
            etParam3.setText(evalParams);
        }
        tvResult.setText("");
        tvIntresults.setText("");
    }

    /**
     * Keeps two commas and turns later ones into newlines, removing spaces after each; "v0=1,
     * c=0.573, d=1.14, c0=0, d0=1" becomes "v0=1,c=0.573,d=1.14\nc0=0\nd0=1".
     */
    private String replacekommas(String evalParams) {
        int k;
        if (evalParams.indexOf(',')>=0) {
            int count = 0;
            String ret = "";
            for (; ;) {
                k = evalParams.indexOf(',');
                if (k < 0)
                    break;
                ret += evalParams.substring(0, k);
                if (count>=2) {
                    ret+='\n';
                } else {
                    ret+=',';
                }
                evalParams = evalParams.substring(k + 1);
                evalParams = removespace(evalParams);
                count++;
            }
            ret+=evalParams;
            evalParams=ret;
        }
        return evalParams;
    }
}
