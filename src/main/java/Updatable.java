import javax.microedition.lcdui.Graphics;

/**
 * What the game loop of BaseCanvas drives on its screen: one update and one paint per frame.
 */
public interface Updatable {

    void update();

    void paintScreen(Graphics graphics);
}
