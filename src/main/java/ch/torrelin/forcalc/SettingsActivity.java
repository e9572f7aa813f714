/*
 * Shows a settings screen whose two text fields are filled from the static URL and folder held by
 * FilelistActivity. OK writes the edited texts back through its setters and closes the screen;
 * Cancel closes it without saving.
 */
package ch.torrelin.forcalc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SettingsActivity extends Activity implements View.OnClickListener {
	EditText etInternet;
	EditText etFolder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	    final Button buttonOk = (Button) findViewById(R.id.buttonOk);
	    buttonOk.setOnClickListener(this);  
	    final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
	    buttonCancel.setOnClickListener(this);
	    this.etInternet = (EditText) findViewById(R.id.editTextInternet); 
	    this.etFolder = (EditText) findViewById(R.id.editTextFolder);
	    // eventuell myfolder initialisieren
	    if ((FilelistActivity.myfolder.length()==0) || FilelistActivity.myfolderFile==null)	FilelistActivity.initMyfolder();
	    // Filled after the possible initMyfolder call, so the folder field shows the initialized
	    // value.
	    this.etInternet.setText(FilelistActivity.urlpath);
	    // A slash is appended for display; on OK that text, slash included, goes to setMyfolder.
	    this.etFolder.setText(FilelistActivity.myfolder+"/");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOk:
			String myfolder = this.etFolder.getText().toString();
			// Both values are written back even when unchanged.
			FilelistActivity.setMyfolder(myfolder);
			String url = this.etInternet.getText().toString();
			FilelistActivity.setUrlpath(url);
			this.finish();
			break;
		case R.id.buttonCancel:
			this.finish();
			break;
		}
		
	}

}
