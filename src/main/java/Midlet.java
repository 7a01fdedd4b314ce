/*
 * Creates the game canvas and loads resources on the first start, then on each start runs the
 * canvas on a new thread and shows it; pausing hands the current state to MenuScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    public static Midlet instance = null;
    public static MainGameCanvas canvas = null;

    /*--------------------------------------------------------------------------*/
    public Midlet() {
        instance = this;
    }

    /*--------------------------------------------------------------------------*/
    public void startApp() {
		
        // Resuming after pauseApp keeps the existing canvas and loaded resources.
        if (canvas == null) {
            canvas = new MainGameCanvas();
            MainGameCanvas.midlet = this;
            if (getAppProperty("Quest-URL") != null) {
                ScriptCommand.questUrl = getAppProperty("Quest-URL");
            }
            MainGameCanvas.loadResources();
        }
        // A new thread is started on every startApp call, resumes included.
        new Thread(canvas).start();
        Display.getDisplay(instance).setCurrent(canvas);
    }

    /*--------------------------------------------------------------------------*/
    public void pauseApp() {
        MenuScreen.pauseGame(MainGameCanvas.state);
    }

    /*--------------------------------------------------------------------------*/
    public void destroyApp(boolean unconditional) {	
        if (canvas != null) {
            canvas = null;		
        }
        notifyDestroyed();
    }
}
