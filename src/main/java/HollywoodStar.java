import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class HollywoodStar
extends MIDlet
implements Runnable
{
    public static boolean started;
    public static GameEngine game;
    public static boolean debugMode;

    static {
        debugMode = false;
    }

    // Until the loader thread has built the engine (game is null while it runs, and after it
    // fails) there is nothing to pause or resume; the loader then starts the engine on the title.
    public final void pauseApp() {
        if (game != null)
            game.pauseGame();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        MainCanvas.quitGame();
    }

    public final void startApp() throws MIDletStateChangeException {
        // A second startApp after a pause resumes the existing engine instead of starting another
        // loader thread.
        if (started) {
            if (game != null)
                game.resumeGame();
            return;
        }
        started = true;
        new Thread(this).start();
    }

    /**
     * Builds the engine off the lifecycle thread; any failure leaves game null and the MIDlet
     * idle.
     */
    public final void run() {
        try {
            game = new GameEngine(this);
            game.initGame();
            game.enterState(17, null);
            game.startThread();
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }
}
