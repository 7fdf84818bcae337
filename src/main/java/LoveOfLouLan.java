/*
 * Serves as the MIDlet entry point. The constructor stores itself in the static instance so other
 * classes, such as DialogPanel, can reach wrapText, and it gets the Display. Each startApp call
 * builds a new GameCanvas2 and makes it the current screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class LoveOfLouLan extends MIDlet {
	
	public static LoveOfLouLan instance = null;
	Display display;

	GameCanvas scene;
	GameCanvas2 canvas;
	Thread thread;

    public LoveOfLouLan() {
        super();
        instance = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        canvas = new GameCanvas2();
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    	instance.notifyDestroyed();
    }


    // Splits text into lines no wider than columnWidth, also breaking at '\n'.
    public String[] wrapText(String text, int columnWidth, Font font) {
      int lineCount = 0;         
      boolean check = false;           
      Vector tempStorage = new Vector();          
      int textSize = text.length();    
      int firstChar = 0, charWidth=0;
      int lastChar = firstChar;
      // Each pass builds one line, starting where the previous pass stopped.
      do {
    	  charWidth = 0;
    	  check = false;   
    	  firstChar = lastChar; 
          for (; lastChar<textSize; lastChar++) {
              if (text.charAt(lastChar) ==  '\n'){
                  lastChar++;
            	  check = true;
                  break;}
              // Width is the sum of single-character widths, measured one character at a time.
              charWidth = charWidth + font.stringWidth(""+text.charAt(lastChar));
              // Stops before the character that overflows, so that character starts the next line;
              // a line's first character stays on it, however wide.
              if (charWidth > columnWidth && lastChar > firstChar){
                  break;
              }
          }
          lineCount = lineCount+1;
          // For example, "ab\ncd" gives "ab" (substring 0–2, with the newline at index 2 skipped),
          // then "cd". A trailing newline adds no empty line, while empty text still yields one
          // empty line because the do loop runs once.
          if (check){tempStorage.addElement( text.substring(firstChar,lastChar-1) );}
          else{tempStorage.addElement( text.substring(firstChar,lastChar) );}
      } while (lastChar<textSize);
      // lineCount matches the number of stored lines, so the array is filled exactly.
      String [] s3 = new String [lineCount];
      tempStorage.copyInto(s3);
      return s3;
   }
	
}
