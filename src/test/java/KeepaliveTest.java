/*
 * Drives the Keepalive MIDlet through MicroEmulator's headless launcher against a loopback
 * ServerSocket that each test opens and later closes. start() writes a JAD whose host property
 * points at that socket's port, launches the MIDlet, waits for its form and maps its commands by
 * label. press() fires one of those commands and polls until the expected screen type is current.
 * Tests either accept the MIDlet's connection or close the listener first so that connecting
 * fails, then check the status text, alerts and resume behaviour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the Keepalive MIDlet in MicroEmulator's headless host, as a phone would. */
public class KeepaliveTest {
    /**
     * Lives for the whole class: it becomes user.home and holds each start's JAD file.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Closing this before start() still leaves its port in the JAD, so the MIDlet is given a host
     * that refuses connections.
     */
    private ServerSocket server;
    private MIDlet midlet;
    private Display display;
    private DisplayAccess access;
    private Form form;
    private StringItem status;
    /**
     * Filled by start() from the current UI's commands; press() looks labels up here.
     */
    private final Map<String, Command> commands = new HashMap<String, Command>();

    @BeforeClass
    public static void useNewHome() {
        // Runs before any test, so anything the emulator keeps under the home directory lands in
        // the temporary folder.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @Before
    public void listen() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog is one pending connection on
        // loopback only.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept() then fails after 5 s instead of hanging when the MIDlet never connects.
        server.setSoTimeout(5000);
    }

    @After
    public void stopListening() throws Exception {
        server.close();
    }

    /** Starts the MIDlet with host at the test's server (open or closed); waits for its form. */
    private void start(String... options) throws Exception {
        File jad = home.newFile();
        Files.write(jad.toPath(), ("host: socket://127.0.0.1:" + server.getLocalPort() + "\n").getBytes("UTF-8"));
        // the system class loader keeps java.util.Timer: the timer that MicroEmulator swaps in
        // when it rewrites a MIDlet's classes can miss a task scheduled right after it is made
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        // Caller options such as "--rms file" go before these fixed launcher arguments.
        args.addAll(Arrays.asList("--usesystemclassloader", "Keepalive", "--propertiesjad", jad.getPath()));
        Headless.main(args.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // A null label presses nothing and only waits until the form is the current screen.
        form = (Form) press(null, Form.class);
        // Item 0 is the status line whose text the tests check.
        status = (StringItem) form.get(0);
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            commands.put(command.getLabel(), command);
        }
    }

    /** Presses the form's command of this label (none if null), then waits for a screen of this type. */
    private Displayable press(String label, Class<?> shows) throws Exception {
        if (label != null) {
            access.commandAction(commands.get(label), form);
        }
        // Polls at most 100 times, 50 ms apart, about 5 s in all, and stops as soon as the current
        // screen has the wanted type.
        for (int i = 0; i < 100 && !shows.isInstance(display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        // Reached after a timeout too, and then fails with the expected type's name.
        assertTrue("shows " + shows.getSimpleName(), shows.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    @Test
    public void startShowsTheFormAndConnectOpensHost() throws Exception {
        start();
        assertEquals("Keepalive", form.getTitle());
        assertEquals("Статус:", status.getLabel());
        ChoiceGroup options = (ChoiceGroup) form.get(1);
        assertEquals("сворачивать", options.getString(0));
        assertEquals("подключаться", options.getString(1));
        assertTrue("splash", form.get(3) instanceof ImageItem);
        // The form must offer exactly these three commands.
        assertEquals(new HashSet<String>(Arrays.asList("Свернуть", "Выход", "Подключиться")), commands.keySet());

        press("Подключиться", Form.class);
        // accept() returning shows that the MIDlet opened a TCP connection, and only then is the
        // status checked.
        server.accept().close();
        assertEquals(" подключено", status.getText());
    }

    @Test
    public void connectToAClosedPortShowsAnError() throws Exception {
        // Closed before start(), so the connection attempt is refused.
        server.close();
        start();
        Alert alert = (Alert) press("Подключиться", Alert.class);
        assertSame(AlertType.ERROR, alert.getType());
        assertEquals(" ошибка", status.getText());
    }

    @Test
    public void resumeAfterMinimizeShowsTheScreenItLeft() throws Exception {
        server.close();
        start();
        Displayable alert = press("Подключиться", Alert.class);
        press("Свернуть", Alert.class);
        // Shows the form in place of the alert, then simulates a resume, which must bring back the
        // same alert instance.
        display.setCurrent(form);
        press(null, Form.class);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(alert, press(null, Alert.class));
    }

    @Test
    public void exitClosesAndSavesOptionsThatTheNextStartUses() throws Exception {
        // "--rms file" keeps record stores in files, so the second start can read what exit saved.
        start("--rms", "file");
        press("Подключиться", Form.class);
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        ((ChoiceGroup) form.get(1)).setSelectedFlags(new boolean[] {true, true});
        press("Выход", Form.class);
        // A read of -1 means the MIDlet closed its end of the connection on exit.
        assertEquals(-1, peer.getInputStream().read());

        server.close();
        start("--rms", "file");
        // The error status appears right after the second start, before any command is pressed.
        assertEquals(" ошибка", status.getText());
        Displayable alert = press("Подключиться", Alert.class);
        Thread.sleep(1500);
        display.setCurrent(form);
        press(null, Form.class);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(alert, press(null, Alert.class));
    }
}
