/*
 * Forwards the MIDlet lifecycle to the shared static MainCanvas, which is created and initialized
 * only once; startApp binds it to the display on first start, and pause and destroy call the
 * game's pause and stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {
   public MainApp() {
      if (MainCanvas.instance == null) {
         MainCanvas.instance = new MainCanvas(this);
         MainCanvas.initGame();
         // Clearing display makes the first startApp fetch the Display and set the canvas current.
         MainCanvas.display = null;
      }
   }

   public void startApp() {
      if (MainCanvas.display == null) {
         MainCanvas.display = Display.getDisplay(this);
         MainCanvas.display.setCurrent(MainCanvas.instance);
      }

      MainCanvas.instance.showNotify();
   }

   public void destroyApp(boolean unconditional) {
      MainCanvas.stopGame();
   }

   public void pauseApp() {
      MainCanvas.pauseGame();
   }
}
