package ch.torrelin.forcalc;

/* ----------------------------------------
Eval : Evaluator fuer Terme

benutzte Methoden:
  ini()               Anfangsinit
  put(String x,String nam) Parameter-init mit Wert und Name
  calc()              Evaluiere Term; Parameter-init fuer resultat mit neue Parametername


Weitere Parameter:
 errorString        Fehlermeldung
 errorflag


----------------------------------------
*/
public class Eval
{
  /**
   * Fehler.print keeps only the first message of a calc() run; later errors just set errorflag
   * again. Both are cleared at the start of calc().
   */
  public static String errorString = new String("");
  public static boolean errorflag = false;
  /**
   * Holds at most 16 values at once. Deeper nesting runs past the array and throws
   * ArrayIndexOutOfBoundsException.
   */
  public static double[] stack = new double[16]; // Stack fuer Zahlen
  
  // Lokale Variable
  private static int ip;
  private static int j;      // letzter Index gefunden
  private static String s;   // Modul-globales String fuer Methoden
  private static String prog;// Programm
  /**
   * Set by checknextoperator to the index just after the operator found, so s.substring(snext)
   * drops the operator too.
   */
  private static int snext;  // Anzahl der Zeichen bis zum naechsten Operator-Zeichen
  /**
   * Points to the next free slot; the top value is stack[is-1].
   */
  private static int is;     // Stackpointer fuer stack
  
  // Konstanten
  private static final int maxresults = 8;
  
  // Lokale, statische (Klassen-)Variablen
  private static String[] pname = new String[2*maxresults+2]; // Parametern/Variablen-Namen
  /**
   * Parallel to pname; ip counts the used entries of both.
   */
  private static double[] param = new double[2*maxresults+2]; // Parametern/Variablen-Werten
  
  // ------------------------------------------------------------------------
  // Klasse fuer Fehlerbehandlung
  // Fehlermeldung steht in errorString
  // ------------------------------------------------------------------------
  static class Fehler
  {
    static void reset() {errorString = ""; errorflag = false;}
    static boolean status() {return errorflag;} // true=Fehler
    // neue Fehlermeldung eintragen
    static void print(String s)
    { if (!errorflag) errorString = s;
      errorflag= true; // Fehler sind gesetzt
    }
    static void print(String s, char c, String sl)
    { print(s + " '" + c + "'" + " at '" + sl + "'");}
    static void print(String s, String c, String sl)
    { print(s + " '" + c + "'" + " at '" + sl + "'");}
  }

  // Debug-Ausgabe; println und printstack eliminiert, wenn nicht im Debug-Modus
  static class debug
  {
    /**
     * Empty bodies, so debug calls cost only the building of their arguments.
     */
    public static void println(String s){}
    public static void printstack(String s, double[] stack, int is){}
  }

  // ------------------------------------------------------------------------
  // Zahl kommt in Parameterliste hinein
  // String in Wert umwandeln
  // ------------------------------------------------------------------------
  static void put(String x, String nam)
  { param[ip] = stod(x);
    pname[ip++] = nam;
  }

  // ------------------------------------------------------------------------
  // reellen Wert mit Namen setzen
  // ------------------------------------------------------------------------
  static void pstore(double x, String nam)
  { for (int i=0;i<ip;i++)
      if (nam.equals(pname[i])) // existiert
      { param[i] = x;
        return;
      }
    // nicht existiert
    param[ip] = x;
    pname[ip++] = nam;
  }

  // ------------------------------------------------------------------------
  // Stelle eines Strings in einer Parameterliste bestimmen
  // ------------------------------------------------------------------------
  static int posinparliste(String ding)
  { int i;
    for (i=0;i<ip;i++)
    { if (ding.equals(pname[i])) return i;
    }
    return -1;
  }

  // ------------------------------------------------------------------------
  // initialisieren der Parameterliste
  // ------------------------------------------------------------------------
  static void ini(String formel) {prog = formel; ip = 0;}

  // ------------------------------------------------------------------------
  // calc erzeugt einen neuen Parameter-Namen, steckt ihn in die
  // Parameter-Liste und bildet den Wert .
  // ------------------------------------------------------------------------
  static int calc()
  { char c;
    String resultname = "";
    is = 0; // Stackpointer anfangsnull
    Fehler.reset();
    s = prog; // kopiere Programm in modulglobalen String
    do
    { c = 0;
      // Only a '=' as the first top-level operator makes the text before it a result name.
      if (checknextoperator() == '=') // nur Name ?
      { resultname = name(s);
        s = s.substring(snext); // ignoriere nun alles bis zum naechsten Operator-Zeichen
      }
      calc1();
      // The value goes through text and stod. A NaN or Infinity result is therefore stored as 0 in
      // the parameter list, while the stack keeps the true value.
      put( "" + stack[is-1], resultname); // Resultat speichern
      if (Fehler.status()) break;
      if (s.length() > 0) c = nextchar();
    } while (c == ','); // bis kein Komma mehr erkannt wurde
    // After a term, only ',' or the end of the text is accepted.
    if (c != 0) Fehler.print("Unexpected",c, s);
    // Parameters do not survive a run, so put must be repeated before the next calc().
    ip = 0; // setze Parameterliste zurueck
    return is; // gibt die Anzahl der Resultate zurueck
  }

  // ------------------------------------------------------------------------
  // den space-null-terminierten String bis zum naechsten alphanum. Zeichen
  // aus dem String an erster Stelle rausnehmen
  // ------------------------------------------------------------------------
  static String name(String s)
  { int start,end;
    
    // Needs a non-alphanumeric character after the name, or charAt runs past the end. calc() calls
    // this only after a '=' was found.
    for (start=0;s.charAt(start)==' ';start++);
    end = start;
    while(isalnum(s.charAt(end))) end++;
    return s.substring(start,end);
  }

  // ------------------------------------------------------------------------
  // Abfragen, wo im String s das naechste nicht-alphanum. und nicht-space Zeichen steht
  // Falls das Zeichen in Klammern steht, wird das ignoriert !
  // return: Operator-Zeichen,  snext: Anzahl Zeichen bis dahin
  // ------------------------------------------------------------------------
  static char checknextoperator()
  { char c=0;
    int klam = 0;
    int imax = s.length();
    for (int i=0; i<imax; i++)
    { c = s.charAt(i);
      if (c== '(') klam++;
      else if (c== ')') {if (klam>0) klam--;}
      else if (klam==0) if (!isalnum(c) && c != ' ')
      { snext = i+1;
        return c;
      }
    }
    return c;
  }

  // ------------------------------------------------------------------------
  // Ignoriere den String bis nach der naechsten Funktionsende (, oder ) oder ;
  // jedoch immer das Zeichen nach dem Ignorier-String beruecksichtigen
  // aber nicht innerhalb von ()-Klammern
  // ------------------------------------------------------------------------

  static void ignor(char c0)
  { char c, comma=',', close=')';
    int klam = 0;
    int imax = s.length();
    for (int i=0; i<imax; i++)
    { c = s.charAt(i);
      if (c== '(') klam++;
      else if (c== ')' && klam>0) klam--;
      else if (klam==0) if (c==c0 || c==comma || c==close)
      { s = s.substring(c==c0? i+1 : i);
        return;
      }
    }
    return;
  }

  /* -------
  Zeichen nach lesen ohne es zu lesen
  ------ */
  static char checknextchar()
  { s = s.trim();
    return (s.length() >= 1) ? s.charAt(0) : 0;
  }

  /* -------
  Zeichen nach lesen und gleich loeschen
  ------ */
  static char nextchar()
  { char c;
    // Skips blanks and returns 0 once s is used up.
    while (s.length() >= 1)
    { c = s.charAt(0);
      s = s.substring(1);
      if (c != ' ') return c;
    }
    return 0;
  }

  /* -------
  Zeichen nach ident. wiederherstellen
  ------ */
  static void nextcharundo(char c) { s = c + s;}

  /* -------
  Pruefe, ob der String mit einer Zahl beginnt
  ------ */
  static boolean istzahl(String s)
  { char c = s.charAt(0);
    if (c<'0' || c>'9')
    { if ((c == '-') | (c == '.'))
      { if (s.length() < 2) return false;
        c = s.charAt(1);
        if (c>='0' && c<='9') return true; // juhuu, zahl erkannt
      }
      return false; // keine zahl
    }
    return true; // juhuu, zahl erkannt
  }

  /* -------
  Hilfsfunktionen fuer buchstabe, ziffer oder alfanumerisch ?
  ------ */
  static boolean isalpha(char c){return (c>='A' && c<='Z') || (c>='a' && c<='z');} 
  static boolean isnum(char c)  {return c>='0' && c<='9';}  
  static boolean isalnum(char c){return isalpha(c) || isnum(c);}

  /* -------
  Funktion zum String s in double-Zahl wandeln
  ------ */
  static double stod(String x)
  { double z=0, zexp=0, dez=.1;
    boolean vor=true, punkt=false, exp=false, negm=false, nege=false;
    char c;
    int i, imax;
    
    x.trim();
    imax = x.length();
    for (i=0; i<imax; i++)
    { c = x.charAt(i);
      
      if (!(isnum(c) || (vor && (c=='-' || c == '+')) || (!punkt &&  c=='.') || (!exp && (c=='e' || c=='E'))))
        break; // was anderes als Zahl
      
      if (c== '.') {punkt = true; vor = false;}
      else if (c=='e' || c=='E') {exp = true; vor = true; punkt= false;}
      else if (c=='-' || c=='+')
      { vor = false;
        if (exp) nege = (c=='-')? true : false; // Exponenten-Vorzeichen
        else negm = (c=='-')? true : false; // Mantissen-Vorzeichen
      }
      else if (exp) zexp = zexp * 10 + (c-'0');
      else if (punkt) {z += (c-'0') * dez; dez *= 0.1; vor = false;}
      else {z = z * 10 + (c-'0'); vor = false;}
    }
    
    if (exp)  // Exponent-Vorzeichen anwenden
    { if (nege) zexp = -zexp;
      z *= Math.pow(10,zexp);
    }
    if (negm) z = -z; // Mantissenvor-Vorzeichen anwenden
    return z;
  }

  /* ----------
  Funktion um einen Token aus dem String rauszuholen,
  s. static variable
  ---------- */
  static String token()
  { char[] ding = new char[40]; // max. 40 Zeichen lang
    int len = s.length();
    int i;
    char c1;
    
    if (len == 0)
    { Fehler.print("Unexpected end",')',s);
      return "";
    }
    
    if (len > 40) len = 40;
    for (i=0;(c1=s.charAt(0))==' ';) s = s.substring(1); // blanks entfernen
    if (len > s.length()) len = s.length();
    
    // Stringstart festgestellt
    if (isalpha(c1))
    { ding[0] = c1;
      for (i=1;i<len && isalnum(c1=s.charAt(i));i++) ding[i] = c1;
    } else if (isnum(c1) || ((c1 == '.') || c1 == '-') && isnum(s.charAt(1)))
    { ding[0] = c1;
      int k;
      for (k=1;k < len && (isnum(c1=s.charAt(k)) || c1 == '.');k++) ding[k] = c1;
      i = k;
      // Sonderfall Zahlencodierung nrm/int
      if (c1 == 'e')
      { ding[i++] = c1;
        if (i < len) c1 = s.charAt(i);
        if (c1 == '-' || c1 == '+') ding[i++] = c1;
        for (;i<len && isnum(c1=s.charAt(i));i++) ding[i] = c1;
      }
    } else if (c1 == '(' || c1 == '-')
    { ding[0] = c1;
      i = 1;
    } else
    { Fehler.print("Unexpected token ", c1, s);
      ding[0] = c1;
      i = 1;
    }
    s = s.substring(i);
    return String.valueOf(ding,0,i);
  }

  /* --------
  naechsten Term mit geringster Priorisierung berechnen
  (\ list \ oder \ . \)
  ------- */
  static void calc1()
  { double x;
    char op;
    boolean err = false;
    calc2();
    while (!err)
    { op = nextchar(); // neuen operator lesen
      if (op == 0) {break;} // nichts mehr zum lesen
      // Pushed back so the enclosing parenthesis, the comma loop in calc() or the '?' branch can
      // see it.
      if (op == ')' || op == ',' || op == ':') // oder geklammert
      {
        nextcharundo(op);
        break; // ende
      }
      debug.printstack("calc1: op=" + op + " stack:", stack, is);
      switch (op) // behanldung
      {
        case '+': calc2(); x = stack[is-2] + stack[is-1]; is -= 2; break;
        case '-': calc2(); x = stack[is-2] - stack[is-1]; is -= 2; break;
        // Comparisons push 1 for true and 0 for false.
        case '<': calc2(); x = (stack[is-2] < stack[is-1]) ? 1 : 0; is -= 2; break;
        case '>': calc2(); x = (stack[is-2] > stack[is-1]) ? 1 : 0; is -= 2; break;
        // The condition is popped. If it is zero, the text up to and including the next top-level
        // ':' is skipped. After the chosen term, ignor(';') drops the rest up to and including the
        // next top-level ';', or up to a ',' or ')'.
        case '?': // bedingter Term
          is--;
          if (stack[is] == 0) ignor(':'); // Sonst-teil ignorieren
          calc1();
          x = stack[--is];
          ignor(';'); // Term nach temr-ende ignorieren
          break;
        case ';':
          // The value to the left of ';' is dropped, and only the term after it is kept.
          is--;
          calc2(); x = stack[--is]; break;
        default:
          Fehler.print("Unknown operator ", op, s);
          // Pops the top and pushes it back at the end of the loop, so the depth stays the same;
          // err ends the loop.
          x = stack[--is];
          err = true;
          break;
      }
      stack[is++] = x;
      debug.printstack("calc1: '" + op + "' gemacht -> x=" + x + " stack:", stack, is);
    }
  }

  /* --------
  einen Term berechnen, unabhaengig von Operator + oder - (ausser geklammert)
  und ueberspringt auch Kommas und ; und : und ( )
  ------- */
  static void calc2()
  { double x;
    char op;
    boolean err = false;
    calc3();
    while (!err)
    { op = nextchar();
      if (op == 0) break;
      if ((op == '+') || (op == '-') || (op == '>') || (op == '<') || (op == '?') ||
      (op == ')') || (op == ',') || (op == ';') || (op == ':'))
      {
        nextcharundo(op);
        break; // ende
      }
      debug.printstack("calc2: op=" + op + " stack:", stack, is);
      switch (op) // behanldung
      { case '^': // Power
          calc3();
          x = Math.pow(stack[is-2], stack[is-1]);
          is -= 2;
          break;
        case '*':
          calc3();
          // The exponent binds before the product: 2*3^2*4 gives 2*9*4.
          if (checknextchar() == '^') calcpow();
          x = stack[is-2] * stack[is-1];
          is -= 2;
          break;
        case '%':
          calc3();
          if (checknextchar() == '^') calcpow();
          x = stack[is-2] % stack[is-1];
          is -= 2;
          break;
        case '/':
          calc3();
          if (checknextchar() == '^') calcpow();
          // Only records the error; the division still runs and yields Infinity or NaN.
          if (stack[is-1] == 0) Fehler.print("division by zero", op, s);
          x = stack[is-2] / stack[is-1];
          is -= 2;
          break;
        default:
          Fehler.print("Unknown operator ", op, s);
          x = stack[--is];
          err = true;
          break;
      }
      
      stack[is++] = x;
      debug.printstack("calc2: '"+op+"' gemacht -> x="+x+" stack:",stack,is);
    }
  }

  /* --------
  Spezialfall: zwei Potenzoperatoren in Folge: a^b^c := a^(b^c)
  ------- */
  static void calcpow()
  { char op;
    op = nextchar();
    if (op != '^') Fehler.print("unexpected power-operator", op, s);
    calc3();
    if (checknextchar() == '^') calcpow();
    double x = Math.pow(stack[is-2],stack[is-1]);
    is -= 2;
    stack[is++] = x;
  }

  /* --------
  einen Term berechnen
  ------- */
  static void calc3()
  { double x;
    char c;
    String ding = token();
    debug.printstack("token() --> ding='"+ding+"' s='"+s+"'  stack:",stack,is);
    
    // zwischen der tokens
    if (ding.equals("("))  // Klammerung
    { calc1();
      c = nextchar();
      if (c != ')') Fehler.print("Missing", ')', c + s); 
      x = stack[--is];
    } else if (ding.equals("-"))   // einzelnes Minus
    { calc3();
      x = - stack[--is];
    } else if (ding.length() > 0 && istzahl(ding)) // normale Zahlen (alte Zahlencodierung)
    { x = stod(ding);
      debug.println("calc2: Zahl erkannt x="+x);
    } else if (ding.equals("sqrt")) // Quadratwurzel
    { debug.println("calc2: sqrt erkannt");
      klammercalc();
      x = Math.sqrt(stack[--is]);
      debug.println("sqrt gemacht -> x="+x);
    } else if (checknextoperator() == '=')  // Ausdruecke mit "="
    { s = s.substring(snext);
      calc1();
      x = stack[--is];
      pstore(x,ding);
    } else if (ding.equals("sin")) // sin
    { klammercalc();
      x = Math.sin(stack[--is]);
    } else if (ding.equals("cos")) // cos
    { klammercalc();
      x = Math.cos(stack[--is]);
    } else if (ding.equals("tan")) // tan
    { klammercalc();
      x = Math.tan(stack[--is]);
    } else if (ding.equals("asin")) // asin
    { klammercalc();
      x = Math.asin(stack[--is]);
    } else if (ding.equals("acos")) // acos
    { klammercalc();
      x = Math.acos(stack[--is]);
    } else if (ding.equals("atan")) // atan
    { klammercalc();
      x = Math.atan(stack[--is]);
    } else if (ding.equals("ln")) // ln
    { klammercalc();
      x = Math.log(stack[--is]);
    } else if (ding.equals("log")) // log (10)
    { klammercalc();
      x = Math.log(stack[--is])/Math.log(10.0);
    } else if (ding.equals("exp")) // exp
    { klammercalc();
      x = Math.exp(stack[--is]);
    } else if (ding.equals("int")) // Ganzzahlteil
    { klammercalc();
      x = Math.floor(stack[--is]); // Math.floor kappt den dezimalten Teil
    } else if ((j = posinparliste(ding))>=0) // ist die gesuchte Variable schon bekannt
    { x = param[j];
      debug.println("calc2: Parameter "+pname[j]+" erkannt x="+x);
    } else if (ding.equals("PI") || ding.equals("pi")) x = Math.PI; // Konstante pi
    else if (ding.equals("e")) x = Math.E; // Konstante e
    else if (ding.equals("GRAD")) x = 0.017453292519943295; // wandle grad -> bogenmass um
    else if (ding.equals("NL"))  x = 6.022141E+23;   // Konstante Loschmidt-Zahl pro Mol
    else if (ding.equals("k"))   x = 1.38066E-23;    // Konstante Boltzmann-Konstante
    else if (ding.equals("h"))   x = 6.626E-34;      // Konstante Planck'sche Konstante [Js]
    else if (ding.equals("R"))   x = 8.315;          // Konstante allg. Gaskonstante [J/mol/K]
    else if (ding.equals("g"))   x = 9.80665;        // Konstante Erdbeschleunigung [m/s2]
    else if (ding.equals("G"))   x = 6.67259E-11;    // Konstante Newtonsche Gravitationskonstante [m3/kg/s2]
    else if (ding.equals("c"))   x =2.99792485E+8;   // Konstante Lichtgeschwindigkeit [m/s]
    else if (ding.equals("kcal"))x = 4186.8;         // Konstante: 1 kcal = soviel Joule
    else if (ding.equals("eV"))  x = 1.602E-19;      // Konstante: 1 Elektronen-Volt = soviel Joule
    else        // hoppla, unerwartetes Token
    {x = 0; Fehler.print("Unknown token", ding, s);}
    
    stack[is++] = x;
  }

  /* ----------
  Funktion zum Klammereinsetzen
  ---------- */
  static void klammercalc()
  { char c;
    c = nextchar();
    if (c != '(') Fehler.print("Missing", '(', c + s);
    calc1();
    c = nextchar();
    if (c != ')') Fehler.print("Missing", ')', c + s);
  }
  // ------------------------------------------------------------------------
}
