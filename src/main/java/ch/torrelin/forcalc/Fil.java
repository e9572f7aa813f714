/*
 * Lists and reads files below a base folder that is taken from FilelistActivity and created there
 * on first use. readFileList filters a folder's entries by a pattern with one '*' wildcard and
 * keeps up to jmax matches in the shared static array files with their count in imax, which
 * getImax and getFiles then serve. The readFile methods load a file's text into a String and
 * return null when it cannot be opened or read.
 */
package ch.torrelin.forcalc;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Fil
{
  static File[] files;
  static int istart=0;
  static int imax=0;
  
  public static int getImax() {return imax;}
  public static File getFiles(int i) { return (i >= imax)? null : files[i]; }
  
  /**
   * Only the first '*' acts as a wildcard. With no star the name must equal the pattern, with a
   * leading star the name must end with the rest, otherwise it must start with the part before the
   * star and end with the part after. Example: "a*.txt" against "a.txt" gives imuster=1, is=5-4=1,
   * and both parts match, so true.
   */
  static boolean musterVergleich(String string, String muster)
  { boolean ret = false;
    int imuster;       // Index im Muster
    String musterStart; // Teil vor '*'
    String musterEnd;   // Teil nach '*'
    int is;             // Anfang des letzten Teils im Muster
    
    int strlen = string.length();
    int imin = muster.length()-1;
    // The name must be at least as long as the pattern without its star, which keeps strlen-imin
    // from going negative.
    if (strlen >= imin)
    { imuster = muster.indexOf('*');
      if (imuster < 0) // kein Stern im String
      { ret = string.equals(muster); }
      else  // Da ist ein Stern
      { if (imuster == 0) // der Stern beginnt den String
        { ret = (string.substring(strlen-imin).equals(muster.substring(1)))? true : false; }
        else
        { musterStart = muster.substring(0,imuster);
          musterEnd = muster.substring(imuster +1);
          is = strlen - musterEnd.length();
          // Stops the prefix and the suffix from overlapping in the name.
          if (is >= imuster)
          { ret = ((string.substring(0,imuster).equals(musterStart)) &&
          (string.substring(is).equals(musterEnd)))? true : false;
          }
        }
      }
    }
    return ret;
  }
  
  // suche Dateinamen nach einem Muster
  public static String readFileList(String muster, String name_pathdir, int jmax)
  { File myfolderFile = fileSdKarte(); // Basisordner
    File path = new File(myfolderFile, name_pathdir); // Zusammensetzung des Pfades
    String ret = "";
    
    if (!path.exists()) ret = path.toString() + " existiert nicht";
    else
    { ret = path.toString() + "/";
      File[] allfiles = path.listFiles();
      // A fresh array is made on every call, so getFiles sees only this call's matches, in the
      // order listFiles returns them.
      files = new File[jmax];
      int j=0,i;
      if (allfiles != null)
      { for (i = istart; i < allfiles.length; i++)
        { File file = allfiles[i];
          String sfile = file.getName();
          if (musterVergleich(sfile, muster))
          { if (j < jmax)
            { files[j++] = file;
              ret += "\n" + sfile;
            }
          }
        }
        // imax is updated only when the folder could be listed.
        imax = j; // Anzahl an Files gemerkt
      }
      else ret += "\nkeine Dateien gefunden";
    }
    return ret;
  }
  
  // root-Pfad der SD-Karte bestimmen
  public static File fileSdKarte()
  { File fp;
    fp = FilelistActivity.myfolderFile;
    
    if (fp == null)
    { FilelistActivity.initMyfolder();
      fp = FilelistActivity.myfolderFile;
    }
    return fp;
  }
  
  // name Download-Pfad bestimmen
  public static String getDownloadPath()
  { String myline;
    String folderkey = Environment.DIRECTORY_DOWNLOADS; // Pfad der Dateieingabe
    File myfolderFile = fileSdKarte(); // Basisordner
    // If the base folder is itself the Downloads folder it is used as is, otherwise Downloads is
    // looked up below it.
    File path = myfolderFile.getName().equals(folderkey)? myfolderFile : new File(myfolderFile, folderkey); // Zusammensetzung des Pfades
    if (!path.exists()) myline = path.toString() + "-Error-dont-exist";
    else
    { myline = path.getAbsolutePath(); }
    return myline;
  }
  
  // lesen File mit Namen und Puffer-Grossse in einem String
  public static String readFile(String filename, String name_pathdir, int bufsize)
  { String ret = null;
    
    File myfolderFile = fileSdKarte(); // Basisordner
    String state = getExtStorState(myfolderFile);
    // The file is read only when the storage is mounted, read-only included.
    if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
    { File path = new File(myfolderFile, name_pathdir); // Zusammensetzung des Pfades
      File FileDesc = new File(path, filename);         // Zusammensetzung des Filepfades
      char cbuf[] = new char[bufsize];
      int ibufret = 0;
      try{FileReader inStream = new FileReader(FileDesc);
        // A single read fills at most bufsize chars, so longer files come back cut off. At end of
        // file it returns -1, which Math.max turns into an empty string.
        ibufret = inStream.read(cbuf);                    // lesen eines Strings
        inStream.close();
      } catch(FileNotFoundException e){return ret;}
      catch(IOException e){return ret;}
      ret = new String (cbuf).substring(0,Math.max(ibufret,0));
    }
    return ret;
  }
  
  // lesen File mit Puffer-Grosse in einem String
  public static String readFile(File FileDesc, int bufsize)
  { String ret = null;
    int ibufret = 0;
    // A bufsize of 0 sizes the buffer from the file length in bytes.
    char cbuf[] = new char[(bufsize == 0)? (int) FileDesc.length() : bufsize];
    try{FileReader inStream = new FileReader(FileDesc);
      ibufret = inStream.read(cbuf);                    // lesen eines Strings
      inStream.close();
    } catch(FileNotFoundException e){return ret;}
    catch(IOException e){return ret;}
    ret = new String (cbuf).substring(0,Math.max(ibufret,0));
    return ret;
  }
  
  public static String getExtStorState(File filepath)
  { String returnstring = "falsche SDK-Version";
    // Below Lollipop the returned text matches no media state, so readFile returns null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      returnstring = android.os.Environment.getExternalStorageState(filepath); // Version okay
    return returnstring;
  }
}
