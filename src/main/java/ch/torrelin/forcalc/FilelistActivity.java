/*
 * Lists the files of a local folder, filtered by a name ending the user types and shown ten at a
 * time, and downloads formula files from a web folder into that folder. A download first fetches
 * the index file ls.php, then reads one file name per line from it and starts one background
 * thread per missing file, or per listed file on an update. Each finished download reports back on
 * the UI thread through the static result and error strings and redraws the list. Choosing a .txt
 * entry and pressing OK reads its first two lines as formula and parameters, hands them to
 * MainActivity and closes this screen.
 */
package ch.torrelin.forcalc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FilelistActivity extends Activity implements View.OnClickListener {
    /**
     * File names are appended directly to this base, so it must end in '/', which setUrlpath
     * ensures.
     */
    public static String urlpath="http://formulas.example/tmp/formeln/";
    /**
     * Static, so a folder set through setMyfolder outlives this screen and is not replaced by
     * initMyfolder.
     */
    public static String myfolder="";
    public static File myfolderFile=null;
    /**
     * Filtered listing built by showFileList; iselected and the row clicks index into this array.
     */
    static File [] files;
    TextView textViewDrawer;
    EditText editTextMuster;
    TextView [] textViewFiles=new TextView[10];
    TextView textViewFileStatus;
    TextView textViewFilename;
    TextView textViewFileResult;
    /**
     * istart is the first shown index, imax the number of names passing the filter, iselected the
     * previewed file or -1.
     */
    int istart=0;
    int imax=0;
    int iselected=-1;
    /**
     * startflag forces the index to be fetched on the first download of the process; updateflag
     * makes every listed file be fetched again.
     */
    static int startflag=1;
    static int updateflag=1;
    static String stringLastFilename="";
    /**
     * Written by download threads and read on the UI thread by resultatAnzeige, so messages from
     * several downloads pile up in resultString.
     */
    static String errorString="";
    static String resultString="";

    static public void initMyfolder() {
        if (myfolderFile==null) {
            File sdcard = Environment.getExternalStorageDirectory();
            myfolderFile=new File(sdcard,"Download");
            myfolder=myfolderFile.getAbsolutePath();
        }
    }

    static public void setMyfolder(String path) {
        // One trailing slash is removed, e.g. "/sdcard/forms/" becomes "/sdcard/forms".
        if (path.charAt(path.length()-1)=='/') {
            path=path.substring(0,path.length()-1);
        }
        myfolder=path;
        myfolderFile=new File(path);
    }

    static public void setUrlpath(String path) {
        if (path.charAt(path.length()-1) != '/') {
            path+='/';
        }
        urlpath=path;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filelist);

        initMyfolder();

		Button button = ((Button) this.findViewById(R.id.buttonScroll));
		button.setOnClickListener(this);
		button = ((Button) this.findViewById(R.id.buttonScrollUp));
		button.setOnClickListener(this);
		button = ((Button) this.findViewById(R.id.buttonDownload));
		button.setOnClickListener(this);
        button = ((Button) this.findViewById(R.id.buttonUpdate));
        button.setOnClickListener(this);
		button = ((Button) this.findViewById(R.id.buttonOk));
		button.setOnClickListener(this);

		textViewDrawer=((TextView) this.findViewById(R.id.textViewDrawer));
		textViewDrawer.setOnClickListener(this);
		editTextMuster=((EditText) this.findViewById(R.id.editTextMuster));

		textViewFiles[0]=((TextView) this.findViewById(R.id.textViewFile1));
		textViewFiles[1]=((TextView) this.findViewById(R.id.textViewFile2));
		textViewFiles[2]=((TextView) this.findViewById(R.id.textViewFile3));
		textViewFiles[3]=((TextView) this.findViewById(R.id.textViewFile4));
		textViewFiles[4]=((TextView) this.findViewById(R.id.textViewFile5));
		textViewFiles[5]=((TextView) this.findViewById(R.id.textViewFile6));
		textViewFiles[6]=((TextView) this.findViewById(R.id.textViewFile7));
		textViewFiles[7]=((TextView) this.findViewById(R.id.textViewFile8));
		textViewFiles[8]=((TextView) this.findViewById(R.id.textViewFile9));
		textViewFiles[9]=((TextView) this.findViewById(R.id.textViewFile10));
		for (int i=0; i<10; i++) {
			textViewFiles[i].setOnClickListener(this);
		}
		textViewFileStatus=((TextView) this.findViewById(R.id.textViewFileStatus));

		textViewFilename=((TextView) this.findViewById(R.id.textViewFilename));

		textViewFileResult=((TextView) this.findViewById(R.id.textViewFileResult));

		// If the first pass found no match, the offset is reset and the list drawn again.
		showFileList();
		if (imax==0) {
			imax=0;
			istart=0;
			showFileList();
		}
	}

	void showFileList() {
        File ordner=myfolderFile;
        if (!ordner.exists()) {
            textViewDrawer.setText(ordner.toString() + getString(R.string.dont_exist));
        } else {
            textViewDrawer.setText(ordner.toString() + "/");
        }
        files=ordner.listFiles();
		int i;
		for (i=0; i<10; i++) {
			textViewFiles[i].setText("");
		}

		// Filtern
		String muster = editTextMuster.getText().toString();
		// A leading '*' is dropped, so "*.txt" and ".txt" both filter by ending; an empty pattern
		// matches every name, since its ending of length zero is "".
		if (muster.length()>0 && muster.charAt(0)=='*') {
			muster = muster.substring(1);
		}
		int musterlen=muster.length();

		int j=0;
        int ncnt=0;
        if (files!=null) {
            for (j = 0; j < files.length; j++) {
                String filename = files[j].getName();
                int n = filename.length();
                String ende = n >= musterlen ? filename.substring(n - musterlen) : "";
                if (ende.equals(muster)) {
                    // Matches are packed to the front of the same array; ncnt never exceeds j, so
                    // no unread entry is overwritten.
                    if (ncnt < j) {
                        files[ncnt] = files[j];
                    }
                    ncnt++;
                }
            }
            imax = ncnt;
            // An exact-length copy makes files.length equal the match count for the other methods.
            File[] neueFiles = new File[imax];
            for (i = 0; i < imax; i++) {
                neueFiles[i] = files[i];
            }
            files = neueFiles;

            j = 0;
            // At most ten names from istart on are shown.
            for (i = istart; i < files.length; i++, j++) {
                String filename = files[i].getName();
                if (j < 10)
                    textViewFiles[j].setText(filename);
            }
        } else {
            // listFiles gives null for a missing or unreadable folder; files stays null and the
            // click handlers return early.
            textViewFiles[0].setText(R.string.no_files_found);
        }
	}

	/**
	 * Searches only the filtered listing, so a file on disk that fails the filter counts as
	 * missing.
	 */
	private boolean exists(String name) {
        boolean ret=false;
        for (int i=0; files!=null && i<files.length; i++) {
            if (files[i].getName().equals(name)) {
                ret=true;
                break;
            }
        }
	    return ret;
    }

	@Override
	public void onClick(View v) {
		int i,j=0,k,n;
        int nbytes;
        updateflag=0;
		switch (v.getId()) {
			case R.id.textViewDrawer:
				imax=0;
				istart=0;
				showFileList();
				return;
			case R.id.buttonScrollUp:
				// Pages move by five rows and stop at zero.
				istart-=5;
				if (istart<0)
					istart=0;
				showFileList();
				return;
			case R.id.buttonScroll:
				// Moves down only while a full page is shown, e.g. with 12 matches istart goes 0
				// to 5, then 12>=15 fails.
				if (imax>=istart+10) {
					istart+=5;
				}
				showFileList();
				return;
			case R.id.textViewFile1:
				j=0;
				break;
			case R.id.textViewFile2:
				j=1;
				break;
			case R.id.textViewFile3:
				j=2;
				break;
			case R.id.textViewFile4:
				j=3;
				break;
			case R.id.textViewFile5:
				j=4;
				break;
			case R.id.textViewFile6:
				j=5;
				break;
			case R.id.textViewFile7:
				j=6;
				break;
			case R.id.textViewFile8:
				j=7;
				break;
			case R.id.textViewFile9:
				j=8;
				break;
			case R.id.textViewFile10:
				j=9;
				break;
			case R.id.buttonUpdate:
                // No break: update falls through into download with updateflag set.
                updateflag=1;
			case R.id.buttonDownload:
                showFileList();
                resultString="";
                errorString="";
                File filelist=new File(myfolderFile,"ls.php");
                // Only the index is fetched here; resultatAnzeige starts the file downloads once
                // it arrives.
                if (!filelist.exists() || startflag==1 || updateflag==1) {
                    textViewFileResult.setText("downloading file list...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloadFile("ls.php");
                        }
                    }).start();
                    startflag=0;
                } else {
                    String [] filenames=readFilenames("ls.php");

                    int ncount=downloadFileList(filenames);
                    // Threads started just now may already have written to resultString; their
                    // message then takes precedence over the count.
                    if (resultString.length()==0) {
                        String str;
                        if (ncount == 0) {
                            str = getString(R.string.alle_vorhanden);
                        } else {
                            str = String.format(getString(R.string.versuche_n_downloaden), ncount);
                        }
                        if (resultString.length()==0) {
                            textViewFileResult.setText(str);
                        }
                    }
                }
                return;
			case R.id.buttonOk:
				// iselected is set only by clicking a row, so OK does nothing before a preview.
				if (files==null || iselected<0 || iselected>=files.length)
					return;
                String str=files[iselected].getName();
				if (!str.substring(str.length()-4).equals(".txt"))
					return;
				nbytes=(int)files[iselected].length();
				String inhalt=Fil.readFile(files[iselected],nbytes);
				// With no newline k is -1, so the first line is empty and the test below rejects
				// the file.
				k=inhalt.indexOf('\n');
				String formel=inhalt.substring(0,Math.max(k,0));
                inhalt=inhalt.substring(k+1);
				k=inhalt.indexOf('\n');
                String param=inhalt.substring(0,Math.max(k,0));
                inhalt=inhalt.substring(k+1);
                // Both lines need '=' after their first character, e.g. "y=a*x" and "x=2, a=0.5".
                if (formel.indexOf('=')>0 && param.indexOf('=')>0) {
                    inhalt=extraktLangText(inhalt);
                    // MainActivity loads these in onResume once this screen closes.
                    MainActivity.setFormulas(formel,param,inhalt);
                    this.finish();
                } else {
                    textViewFileResult.setText("no formula file - not loaded.");
                }
                return;
			default:
				break;
		} // switch

		if (files==null) return;
		// k counts the displayed position, j is the clicked position
		k=0;
		// Slot j maps to files[istart+j]; only names ending in .php or .txt open.
		for (i=istart; i<files.length; i++, k++) {
            String filename=files[i].getName();
            n=filename.length();
			String ext = n>=4 ? filename.substring(n-4) : "";
			if ((ext.equals(".php") || ext.equals(".txt")) && k==j) {
				datenEinlesen(files[i]);
				iselected=i;
				return;
			}
		}
	}

    /**
     * Keeps the text from three characters past the first language marker up to the next marker
     * found by nextLangMark; without the marker the text is returned whole.
     */
    private String extraktLangText(String inhalt) {
        String mylang=getString(R.string.mylang);
        int k=inhalt.indexOf(mylang);
        if (k>=0) {
            inhalt=inhalt.substring(k+3);
            k=nextLangMark(inhalt);
            if (k>0) {
                inhalt=inhalt.substring(0,k);
            }
        }
        return inhalt;
    }

    /**
     * Finds a newline followed by two capitals and a colon, e.g. "abc\nDE:x" gives 3; the bound
     * needs one character after the colon; -1 if none.
     */
    private int nextLangMark(String inhalt) {
        int ret=-1;
        char chars[]=inhalt.toCharArray();
        for (int i=0; i<chars.length-4; i++) {
            if (chars[i]=='\n' && chars[i+3]==':'
                && isupper(chars[i+1]) && isupper(chars[i+2])) {
                ret=i;
                break;
            }
        }
        return ret;
    }

    private boolean isupper(char c) {
        return c>='A' && c<='Z';
    }

    /**
     * Returns how many threads were started; each finishes later by calling resultatAnzeige.
     */
    int downloadFileList(final String [] filenames) {
        int ncount=0;
        for (int k=0; k< filenames.length; k++) {
            final int fileIndex=k;
            if (!exists(filenames[fileIndex]) || updateflag==1) {
                ncount++;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(filenames[fileIndex]);
                    }
                }).start();
            } // if nicht file exists
        } // for
        return ncount;
    }

    private final String[] readFilenames(String filename) {
        File myfile;
        String str;
        myfile=new File(myfolderFile,filename);
        if (!myfile.exists()) {
            String [] liste=new String[1];
            liste[0]="Liesmich.txt";
        }
        str=Fil.readFile(myfile,(int)myfile.length());

        String str1=str;
        int n=0, i, k;

        // Counts lines ending in '\n', stopping at the first empty line or an unterminated last
        // line, e.g. "a.txt\nb.txt\n" gives 2 and "a.txt\n\nb.txt\n" gives 1.
        for (;;) {
            k=str1.indexOf('\n');
            if (k<=0)
                break;
            n++;
            str1=str1.substring(k+1);
        }
        String [] filenames=new String[n];
        for (i=0;;) {
            k=str.indexOf('\n');
            if (k<=0)
                break;
            filenames[i++]=str.substring(0,k);
            str=str.substring(k+1);
        }

        return filenames;
    }

    void datenEinlesen(File myfile) {
		String str;
		str=Fil.readFile(myfile,400);
        stringLastFilename=myfile.getName();
		textViewFilename.setText(myfile.getName());
		textViewFileResult.setText(str);
	}

	/**
	 * One read of at most nbytes characters; an empty file gives "", a missing or unreadable one
	 * null.
	 */
	public static String readFile(File myfile, int nbytes) {
		try {
			char [] ret=new char[nbytes];
			FileReader freader=new FileReader(myfile);
			int n=freader.read(ret);
			freader.close();
			return new String(ret,0,Math.max(n,0));
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

    /**
     * Runs on a worker thread; the outcome is reported through runOnUiThread even after a caught
     * error.
     */
    private void downloadFile(final String filename) {
        errorString="";
        String urlstring=urlpath+filename;

        URL fileurl;
        try {
            fileurl = new URL(urlstring);


            URLConnection urlConnection=fileurl.openConnection();
            urlConnection.connect();
            InputStream inputStream=new BufferedInputStream(urlConnection.getInputStream(), 8192);
            File downloadordner=myfolderFile;
            if (!downloadordner.exists()) {
                // mkdir creates only the last folder level.
                if (!downloadordner.mkdir()) {
                    errorString=getString(R.string.couldnt_create_folder);
                    inputStream.close();
                    return;
                }
            }
            File downloadFile=new File(downloadordner,filename);
            // Rejects names whose canonical path leaves the folder, such as "../x.txt"; the
            // IOException is caught below.
            if (!isInFolder(downloadordner, downloadFile)) {
                inputStream.close();
                throw new IOException("invalid file name: " + filename);
            }
            resultString+="downloadFile: " + downloadFile.toString()+"\n";
            OutputStream outputStream=new FileOutputStream(downloadFile);
            byte [] buffer=new byte[8192];    // in 8KB数据块中读入数据
            int count;
            while ((count=inputStream.read(buffer))!=-1) {
                outputStream.write(buffer,0,count);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (MalformedURLException e) {
            errorString="falsche URL";
            e.printStackTrace();
        } catch (IOException e) {
            errorString="IOException";
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultatAnzeige(filename.equals("ls.php"));
            }
        });
    }

    private static boolean isInFolder(File folder, File file) throws IOException {
        String base=folder.getCanonicalPath();
        String path=file.getCanonicalPath();
        // The trailing separator keeps "/sdcard/Download2/a" from matching base
        // "/sdcard/Download".
        if (!base.endsWith(File.separator)) {
            base+=File.separator;
        }
        return path.startsWith(base);
    }

    /**
     * After the index file, reads the list and starts the file downloads, whose own reports arrive
     * later through this method.
     */
    private void resultatAnzeige(boolean list) {
        if (errorString.length()>0) {
            resultString+=errorString+"\n";
        } else if (list) {
            resultString+=getString(R.string.download_listfile_successful);
            String [] filenames=readFilenames("ls.php");
            int ncount=downloadFileList(filenames);
            if (ncount == 0) {
                resultString+=getString(R.string.alle_vorhanden);
            } else {
                resultString+=String.format(getString(R.string.versuche_n_downloaden),ncount);
            }
        } else {
            resultString+=getString(R.string.download_successful);
        }
        textViewFileResult.setText(resultString);
        imax=0;
        istart=0;
        showFileList();
    }

}
