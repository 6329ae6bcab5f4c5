package game;

import java.lang.reflect.Field;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.microedition.io.ConnectorAdapter;

import unnamed.GameEngine;

/**
 * Test helper: starts game.GameMIDlet in MicroEmulator headless (240x320) in this JVM, sends key
 * events through the emulator and reads the engine's fields.
 */
public final class GameRun {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameRun() {
    }

    /** Starts the MIDlet (record stores as given: "memory" or "file") and waits for the engine. */
    public static GameEngine start(String rms) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", rms, "--appclassloader", "system", "game.GameMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            GameMIDlet midlet = (GameMIDlet) get(GameMIDlet.class, null, "instance");
            GameCanvas canvas = midlet == null ? null : (GameCanvas) get(GameMIDlet.class, midlet, "canvas");
            if (canvas != null) {
                return (GameEngine) get(GameCanvas.class, canvas, "engine");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /**
     * Starts the MIDlet, answers the sound prompt with "off", lets the sheets load and skips the
     * intro with 5: returns at the main menu.
     */
    public static GameEngine toMenu(String rms) throws Exception {
        GameEngine engine = start(rms);
        waitState(engine, 2, 30000);
        key(SOFT_RIGHT);
        waitState(engine, 3, 30000);
        skipIntro(engine);
        return engine;
    }

    /**
     * The intro takes 5 after its first 30 frames: the first press jumps to its last page, the
     * second leaves through the loading screen (30) to the main menu. 5 is pressed until it
     * leaves, as slow frames make the 30 frames last longer.
     */
    public static void skipIntro(GameEngine engine) throws Exception {
        Thread.sleep(2500);
        long end = System.currentTimeMillis() + 20000;
        while (engine.state == 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the intro is not left");
            }
            key(53);
        }
        waitState(engine, 4, 20000);
    }

    /**
     * From the main menu (entry 0 selected): new game, the prologue pages stepped with 5, then
     * the loading screen into the tutorial round in play (22).
     */
    public static void newGame(GameEngine engine) throws Exception {
        key(53);
        waitState(engine, 14, 5000);
        for (int i = 0; i < 12 && engine.state == 14; i++) {
            key(53);
        }
        waitState(engine, 22, 30000);
    }

    /** Presses and releases one key through the emulator, then lets two frames run. */
    public static void key(int code) throws Exception {
        hold(code, 70);
    }

    /**
     * Holds one key through the emulator: from when the emulator's event thread has passed the
     * press to the canvas, for ms and on until the engine's update has taken it (it clears
     * keyPending; at most 2 s, as a screen sliding in takes none), then lets two frames run. The
     * engine reads keys once a frame: a slow frame would miss a shorter press.
     */
    public static void hold(int code, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        GameCanvas canvas = (GameCanvas) get(GameMIDlet.class, midlet(), "canvas");
        serially(new Runnable() {
            public void run() {
            }
        });
        Thread.sleep(ms);
        GameEngine engine = (GameEngine) get(GameCanvas.class, canvas, "engine");
        long end = System.currentTimeMillis() + 2000;
        while (!canvas.stopped && ((Boolean) field(engine, "keyPending")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The update that cleared keyPending reads the key just after.
        Thread.sleep(20);
        // A key that ended the MIDlet has no display left to release it on.
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null && access.getDisplayAccess() != null) {
            access.getDisplayAccess().keyReleased(code);
        }
        Thread.sleep(150);
    }

    /** Left/right on the stage list, then the slide to the chosen page. */
    public static void slide(GameEngine engine, int code) throws Exception {
        key(code);
        long end = System.currentTimeMillis() + 3000;
        while (((Boolean) field(engine, "stageSliding")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (num(engine, "stageScrollX") != -150 * num(engine, "cursorIndex")) {
            throw new AssertionError("the stage list did not slide to page " + num(engine, "cursorIndex"));
        }
    }

    /** Waits up to 5 s for a numeric field of the engine to reach value. */
    public static void waitFor(GameEngine engine, String name, int value) throws Exception {
        for (int t = 0; t < 100 && num(engine, name) != value; t++) {
            Thread.sleep(50);
        }
        if (num(engine, name) != value) {
            throw new AssertionError(name + " is " + num(engine, name) + ", not " + value);
        }
    }

    public static void waitState(GameEngine engine, int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (engine.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached, state is " + engine.state);
            }
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /**
     * Paints one frame into a 240x320 image in the emulator's event thread, so that it never
     * draws at once with the game's own paint, and returns its pixels; throws what the paint threw.
     */
    public static int[] paint(GameEngine engine) throws Exception {
        final GameCanvas canvas = (GameCanvas) field(engine, "canvas");
        final Image image = Image.createImage(240, 320);
        serially(new Runnable() {
            public void run() {
                canvas.paint(image.getGraphics());
            }
        });
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** Runs task in the emulator's event thread after the events already queued; throws what it threw. */
    private static void serially(final Runnable task) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            if (!done[0]) {
                done.wait(10000);
            }
        }
        if (!done[0] || thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** The running MIDlet; null once quitApp has ended it. */
    public static GameMIDlet midlet() throws Exception {
        return (GameMIDlet) get(GameMIDlet.class, null, "instance");
    }

    /** A field of the engine, private ones too. */
    public static Object field(GameEngine engine, String name) throws Exception {
        return get(GameEngine.class, engine, name);
    }

    /** A numeric field of the engine as an int. */
    public static int num(GameEngine engine, String name) throws Exception {
        return ((Number) field(engine, name)).intValue();
    }

    /** The save record in the record store "mengjiang5". */
    public static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("mengjiang5", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * An sms:// connection that accepts every message, for a purchase test to register with
     * ImplFactory.registerGCF in place of the stand-in, which refuses every message.
     */
    public static ConnectorAdapter acceptingSms() {
        return new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new MessageConnection() {
                    public Message newMessage(String type) {
                        return new TextMessage() {
                            public void setAddress(String address) {
                            }

                            public void setPayloadText(String text) {
                            }
                        };
                    }

                    public void send(Message message) {
                    }

                    public void close() {
                    }
                };
            }
        };
    }

    public static void set(GameEngine engine, String name, Object value) throws Exception {
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(engine, value);
    }

    private static Object get(Class type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
