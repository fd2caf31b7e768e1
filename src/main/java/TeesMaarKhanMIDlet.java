/*
 * Builds the GameScreen on the first startApp and shows it. Later startApp calls forward to
 * showNotify and pauseApp to hideNotify, and destroyApp asks the canvas to change to state 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TeesMaarKhanMIDlet extends MIDlet {

   private BaseCanvas canvas;

    public void startApp() {
        if (canvas == null) {
        canvas = new GameScreen(this);
        Display.getDisplay(this).setCurrent(canvas);
        } else {
         canvas.showNotify();
        }
       
     
    }
    public void destroyApp(boolean unconditional) {
     if (canvas != null)
     canvas.changeState(3);
    }

    public void pauseApp() {
        canvas.hideNotify();
    }
    
      public void doNothing() {
    }
}
