import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.app.Headless;

/**
 * Starts the real game in MicroEmulator's Headless host (record store in files under
 * target/home) and presses keys on its canvas through the host. The game's classes come from the
 * host's class loader, so they are reached by reflection.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    static Object game;
    static volatile MutableImage frame;
    static volatile int painted;

    /**
     * Ends the game started before, if any, and starts it again, from empty records unless
     * keepRecords; waits for the sound prompt.
     */
    static void start(boolean keepRecords) throws Exception {
        if (!keepRecords) {
            // Removes the emulator's records so the game starts with no saved data.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Object old = game;
        if (old != null) {
            call("GameCanvas", "stop");
            // Waits for the bridge to drop the old instance so the wait below cannot mistake it
            // for the new one.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != old);
        }
        Headless.main(new String[] {"--rms", "file", "Gamelet"});
        EmulatorContext context = (EmulatorContext) get(MIDletBridge.getMicroEmulator(), "emulatorContext");
        context.getDisplayComponent().addDisplayRepaintListener(image -> {
            frame = image;
            painted++;
        });
        waitFor(() -> {
            game = MIDletBridge.getCurrentMIDlet();
            // State 7 is the sound prompt; the class check passes over any other MIDlet the host
            // shows first.
            return game != null && game != old && game.getClass().getName().equals("Gamelet") && state() == 7;
        });
    }

    /** Starts the game and answers the sound prompt with sound off, then opens the main menu. */
    static void toMainMenu() throws Exception {
        start(false);
        press(RIGHT_SOFT);
        press('1');
        waitFor(() -> state() == 2);
    }

    /** Taps a key, pressed and released before the game's next frame sees it, and waits. */
    static void press(int key) throws Exception {
        tap(key);
        boolean[] dispatched = {false};
        // callSerially runs after the queued key events, so dispatched proves the game has seen
        // both.
        Display.getDisplay((MIDlet) game).callSerially(() -> dispatched[0] = true);
        // pressedKey back at 268435455 means the tap has been taken; two more frames let its
        // result paint.
        waitFor(() -> dispatched[0] && (Integer) get("GameCanvas", "pressedKey") == 268435455);
        frames(2);
    }

    static void tap(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Waits until the host has painted that many frames. */
    static void frames(int count) throws Exception {
        int end = painted + count;
        waitFor(() -> painted >= end);
    }

    /** The colour of a pixel of the last frame the host painted. */
    static int pixel(int x, int y) {
        // The mask drops alpha so pixels compare as plain RGB.
        return ((java.awt.image.BufferedImage) ((J2SEMutableImage) frame).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static int state() throws Exception {
        return (Integer) get("GameScreen", "currentState");
    }

    static Object world() throws Exception {
        return get(get(get(game, "canvas"), "stage"), "world");
    }

    /** A static field of a game class, or a field of a game object. */
    static Object get(Object owner, String name) throws Exception {
        Field field = field(owner, name);
        // A String owner names a class: the field is static and read with a null instance.
        return field.get(owner instanceof String ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count; overloads of equal
        // arity are not told apart. invoke unboxes the boxed arguments.
        Class<?> type = owner instanceof String ? load((String) owner) : owner.getClass();
        for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof String ? load((String) owner) : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Class<?> load(String name) throws Exception {
        // Game classes come only from the game's class loader, so start must have run first.
        return game.getClass().getClassLoader().loadClass(name);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 20 ms for up to 15 seconds; an exception from the condition ends the wait.
        for (long end = System.currentTimeMillis() + 15000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
