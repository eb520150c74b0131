import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator without a window, the way the phone does,
 * and plays it from the keypad.
 */
public class Play {

    static boolean booted;

    /** Starts HollywoodStar and waits until the engine runs its frame loop. */
    public static synchronized GameEngine boot() throws Exception {
        if (!booted) {
            booted = true;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // the application descriptor that the build writes gives getAppProperty its values
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "HollywoodStar",
                            "--propertiesjad", "target/HollywoodStar.jad"});
                }
            });
            t.setDaemon(true);
            t.start();
        }
        long end = System.currentTimeMillis() + 30000;
        while (HollywoodStar.game == null || MainCanvas.frameCount < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
        }
        return HollywoodStar.game;
    }

    /** Lets the frame loop run n more frames. */
    public static void frames(int n) throws InterruptedException {
        int target = MainCanvas.frameCount + n;
        long end = System.currentTimeMillis() + 10000;
        while (MainCanvas.frameCount < target && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    /** Presses and releases a key (key codes as the phone sends them: -1..-4 arrows, -5 fire, -6/-7 soft keys, 48..57 digits). */
    public static void key(int keyCode) throws InterruptedException {
        HollywoodStar.game.keyPressed(keyCode);
        frames(2);
        HollywoodStar.game.keyReleased(keyCode);
        frames(2);
    }

    /** On the title, moves the cursor to the command with this code (its label's string id) and picks it. */
    public static void title(int code) throws InterruptedException {
        for (int i = 0; GameEngine.menuEntries[13][GameEngine.layout[13]] != code; i++) {
            if (i > GameEngine.layout[0]) {
                throw new AssertionError("no title command " + code);
            }
            key(-2);
        }
        key(-5);
    }
}
