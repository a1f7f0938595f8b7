package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator without a window, in this JVM: the bundle's device profile, its descriptor's
 * properties and an RMS in memory. Keys go in through the host's display, as a user's do.
 */
public final class Host {
    /**
     * Raw key codes handed to the display as they are; the game maps them to its own actions.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, STAR = 42;

    /** The URLs the MIDlet asked the platform to open. */
    public static final List<String> requests = new ArrayList<String>();

    private Host() {
    }

    public static void start(String midletClass) {
        // No window; the display is kept only in memory.
        final DisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they come from
                // the bundle on the classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                // The request is recorded, not opened. false tells the MIDlet it need not exit
                // first.
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        // Uses the system class loader, so the tests see the same GameMidlet, Resources and
        // KeyInput statics the game runs with.
        params.add("--usesystemclassloader");
        params.add("--rms");
        // RMS records live in memory, so each run starts with no saves.
        params.add("memory");
        params.add(midletClass);
        params.add("--propertiesjad");
        params.add("src/main/jad/mahjong-bundle.jad");
        DeviceEntry device = new DeviceEntry("Mahjong bundle phone", null, "mahjong/device.xml", true, false);
        emulator.initParams(params, device, J2SEDevice.class);
        emulator.initMIDlet(true);
        // Gives the MIDlet time to show its first screen. Tests still await what they need.
        frames(10);
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // null once the MIDlet has ended.
        return access == null ? null : access.getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Whether the MIDlet has ended. */
    public static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() == null || display() == null;
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Taps each key in turn. */
    public static void tapAll(int... keys) {
        for (int k : keys) {
            tap(k);
        }
    }

    /** Presses a key, holds it for a few frames and lets it go. */
    public static void tap(int keyCode) {
        press(keyCode);
        // Press and release fall in separate frames, so the game's loop sees both.
        frames(3);
        release(keyCode);
        frames(3);
    }

    public static void hold(int keyCode, int frameCount) {
        press(keyCode);
        frames(frameCount);
        release(keyCode);
        frames(2);
    }

    /** Lets the game run for about this many of its 40 ms frames. */
    public static void frames(int count) {
        try {
            // A wall-clock sleep, not tied to the game's loop, so the frame count is only about
            // right.
            Thread.sleep(40L * count);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A field of the game's, whatever its access: declared by the owner's class or a superclass, or a static
     * one when the owner is a Class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null instance.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // Walks up to superclasses for inherited fields. After Object it rethrows the last
                // NoSuchFieldException.
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** Waits, up to a few seconds, until the condition holds. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) {
        // 250 tries of one 40 ms frame each: about 10 s before giving up.
        for (int i = 0; i < 250; i++) {
            try {
                if (condition.call().booleanValue()) {
                    return true;
                }
            } catch (Exception e) {
                // not ready yet
            }
            frames(1);
        }
        return false;
    }
}
