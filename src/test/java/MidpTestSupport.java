/*
 * Builds a windowless MicroEmulator environment so tests can use MIDP classes such as Image,
 * Graphics and RecordStore. init fills an EmulatorContext with headless J2SE display, input and
 * font parts and resource lookup from the test classpath. It hands that context to Common with an
 * in-memory record store manager, loads a device description, and registers a Main as the current
 * MIDlet. The static common field records that this has run, so repeated calls from several test
 * classes do the work only once per JVM.
 */
import java.io.InputStream;
import java.util.ArrayList;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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
import org.microemu.util.MemoryRecordStoreManager;

/** Sets up MicroEmulator's MIDP implementation (device, fonts, images and resources, an in-memory RecordStore) without a window, for tests. */
public class MidpTestSupport {
    /**
     * Non-null once init has run; it is also the run-once guard.
     */
    private static Common common;

    public static synchronized void init() {
        // Every later call returns here, so the same device and record store manager serve the
        // whole run, which is why the test classes still delete their stores before each test.
        if (common != null) return;
        // Set before any AWT-backed device part is created, so the J2SE display and font classes
        // work without a screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            // The display is given the context it belongs to.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // MidpTestSupport is in the default package, so names with or without a leading slash
            // resolve from the classpath root, where the shipped data files are found.
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            // Every platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        // RecordStore calls go to memory, so tests write no files.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // Empty parameter list: no command-line options are passed to the emulator.
        ArrayList params = new ArrayList();
        // Builds a J2SEDevice from the device.xml found at that classpath path.
        common.initParams(params, new DeviceEntry("large", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
        // Image.createImage(path) and the resource loader read through the current MIDlet's class
        MIDletBridge.setCurrentMIDlet(new Main());
    }
}
