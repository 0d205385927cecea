import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Starts the game in MicroEmulator (once per JVM) and drives it as a player does: keys, commands,
 * and reads of the running MIDlet's classes through the emulator's class loader.
 */
public final class Phone {
    static ClassLoader loader;
    /** What the MIDlet's threads threw, as the emulator logged it. */
    static final Vector errors = new Vector();
    /** The back buffer during the splash. */
    static int[] splash = new int[240 * 320];

    static void start() throws Exception {
        // Only log entries that carry a throwable are kept.
        Logger.addAppender(e -> {
            if (e.getThrowable() != null) {
                errors.addElement(e.getThrowable());
            }
        });
        // the tests' own data (a font) is read from target/test-classes
        Headless.main(new String[] {"--appclasspath", "target/classes",
                "--appclasspath", "target/test-classes", "GameMIDlet"});
        // The MIDlet's classes come from the emulator's class loader; loading them by name through
        // the test's own loader would give separate classes with their own statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // State -1 is the splash; the 100 ms pause lets a frame be drawn before the back buffer is
        // copied.
        waitFor("GameCanvas", "state", -1);
        Thread.sleep(100);
        ((Image) get("GameCanvas", "backBuffer")).getRGB(splash, 0, 240, 0, 0, 240, 320);
        waitFor("GameCanvas", "state", 0);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * getDeclaredField sees only fields declared by that class itself, private ones included;
     * setAccessible opens those.
     */
    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /**
     * The first declared method whose name and argument count match is called, so same-arity
     * overloads are told apart by order alone; a Class target calls it statically.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Class cls(String name) throws Exception {
        return loader.loadClass(name);
    }

    /** A tap: down until a frame reads it (or 1.5 s), then up. */
    static void press(char key) throws Exception {
        display().keyPressed(key);
        // Waits up to 20 times 5 ms for a frame to record the key, then up to 150 times 10 ms
        // while heldKey still equals it.
        for (int i = 0; i < 20 && num("GameCanvas", "lastKey") != key; i++) {
            Thread.sleep(5);
        }
        for (int i = 0; i < 150 && num("GameCanvas", "heldKey") == key; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(20);
        display().keyReleased(key);
        // The pause after release keeps the next tap from running into this one.
        Thread.sleep(60);
    }

    static void press(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /**
     * Held for a fixed time whatever frames pass, unlike press.
     */
    static void hold(char key, long ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        Thread.sleep(60);
    }

    /** Holds the key until the condition holds (or five seconds pass): a walk that must get somewhere. */
    static void holdUntil(char key, Callable<Boolean> done) throws Exception {
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 5000;
        // After five seconds the key is released without failing, so the caller must check the
        // condition itself.
        while (!done.call().booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        display().keyReleased(key);
        Thread.sleep(60);
    }

    static void waitFor(String cls, String name, int value) throws Exception {
        // Fails after 15 s and names the value it kept.
        long end = System.currentTimeMillis() + 15000;
        while (num(cls, name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + name + " stays " + num(cls, name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** On the settings page's game column, from its tab: types the number into the row's box and presses OK. */
    static void setting(int row, String value) throws Exception {
        // Row 1 is the tab, so row n is n - 1 downs; as many ups afterwards return to the tab, so
        // calls can follow one another.
        for (int i = 1; i < row; i++) {
            press('8');
        }
        press('5');
        TextBox box = (TextBox) display().getCurrent();
        box.setString(value);
        display().commandAction((Command) get("GameCanvas", "okCommand"), box);
        // Lets the canvas come back after OK before the keys that follow.
        Thread.sleep(100);
        for (int i = 1; i < row; i++) {
            press('2');
        }
    }

    /** Main menu, "new game", "start": waits for the team menu. */
    static void newGame() throws Exception {
        press("58885");
        waitFor("GameCanvas", "loadStep", 5);
        waitFor("GameMIDlet", "appState", 3);
        Thread.sleep(100);
    }

    /** Whether the colour shows in the back buffer from (x0, y0) to (x1, y1), within a second. */
    static boolean shows(int color, int x0, int y0, int x1, int y1) throws Exception {
        // Up to 200 tries 5 ms apart, about a second.
        for (int tries = 0; tries < 200 && !drawn(color, x0, y0, x1, y1); tries++) {
            Thread.sleep(5);
        }
        return drawn(color, x0, y0, x1, y1);
    }

    static boolean drawn(int color, int x0, int y0, int x1, int y1) throws Exception {
        Image buffer = (Image) Phone.get("GameCanvas", "backBuffer");
        // x1 and y1 are exclusive: (15, 217) to (100, 234) is 85 by 17 pixels.
        int[] pixels = new int[(x1 - x0) * (y1 - y0)];
        buffer.getRGB(pixels, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off, so only the RGB must match.
            if ((pixels[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }
}
