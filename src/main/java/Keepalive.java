/*
 * Keeps a socket connection open with the TCP keepalive option set, as a MIDlet whose single form
 * shows the connection status and two checkboxes for automatic minimizing and connecting. The
 * constructor reads the two flags from the record store, builds the form, and may schedule a
 * minimize one second later or connect at once. Commands go through commandAction to minimize,
 * connect or exit, and exiting closes the connection and writes the flags back as a two-byte
 * record. startApp restores whichever screen pauseApp saved, so a minimized app returns to the
 * same screen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Keepalive extends MIDlet implements CommandListener {
    private Display display;
    /**
     * Screen captured by pauseApp; it stays null until the first pause, which makes startApp show
     * the form.
     */
    private Displayable pausedScreen;

    private Form form;
    private Command minimizeCommand = new Command("Свернуть", Command.BACK, 0);
    private Command exitCommand = new Command("Выход", Command.OK, 0);
    private Command connectCommand = new Command("Подключиться", Command.OK, 0);

    private StringItem statusItem = new StringItem("Статус:", "");
    /**
     * Index 0 is auto-minimize and index 1 is auto-connect; the constructor and destroyApp rely on
     * this order when mapping to the two settings bytes.
     */
    private ChoiceGroup optionsGroup = new ChoiceGroup("Автоматически:", Choice.MULTIPLE,
            new String[] {"сворачивать", "подключаться"}, null);

    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;


    public Keepalive() {
        display = Display.getDisplay(this);

        byte[] settings = loadSettings();
        if (settings != null) {
            // Each stored byte maps to one checkbox, where 1 selects it and any other value clears
            // it; a null result leaves nothing selected.
            optionsGroup.setSelectedFlags(new boolean[] {settings[0] == 1, settings[1] == 1});
        }

        form = new Form("Keepalive");
        form.setCommandListener(this);

        form.append(statusItem);
        form.append(optionsGroup);
        form.append("\r\n");

        try {
            form.append(Image.createImage("/splash.png"));
        } catch(IOException ignored) {}

        form.append("Keepalive 1.1\r\n" +
                "Петров А.А.\r\n" +
                "г. Энск, 2009");

        form.addCommand(minimizeCommand);
        form.addCommand(exitCommand);
        form.addCommand(connectCommand);

        boolean[] selectedFlags = new boolean[optionsGroup.size()];
        optionsGroup.getSelectedFlags(selectedFlags);

        if (selectedFlags[0]) {
            // The one-second delay gives startApp time to show the form before minimize pauses the
            // app and clears the display.
            new Timer().schedule(new MinimizeTask(this), 1000);
        }
        if (selectedFlags[1]) {
            // This runs before startApp, so an error Alert set here is replaced when startApp
            // shows the form.
            connect();
        }
    }

    public void startApp() {
        if (pausedScreen == null) {
            display.setCurrent(form);
        } else {
            display.setCurrent(pausedScreen);
        }
    }

    public void pauseApp() {
        // The saved screen may be the form or an error Alert, and startApp shows it again on
        // resume.
        pausedScreen = display.getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        closeConnection();

        boolean[] selectedFlags = new boolean[optionsGroup.size()];
        optionsGroup.getSelectedFlags(selectedFlags);
        // For example, auto-minimize on and auto-connect off gives {1, 0}, the layout the
        // constructor reads back.
        byte[] settings = {selectedFlags[0] ? (byte) 1 : 0, selectedFlags[1] ? (byte) 1 : 0};

        try {
            RecordStore store = RecordStore.openRecordStore("Keepalive", true);
            // The first save adds the record, which gets ID 1; later saves overwrite record 1, the
            // ID loadSettings reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(settings, 0, settings.length);
            } else {
                store.setRecord(1, settings, 0, settings.length);
            }
            store.closeRecordStore();
        } catch (Exception e) { }
    }

    /**
     * Saves the current screen and tells the system the app is paused, then clears the display so
     * the app goes to the background.
     */
    public final void minimize() {
        pauseApp();
        notifyPaused();
        display.setCurrent(null);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == minimizeCommand) {
            minimize();
        } else if (command == exitCommand) {
            // notifyDestroyed does not call destroyApp, so it is called first to close the
            // connection and save the flags.
            destroyApp(false);
            notifyDestroyed();
        } else if (command == connectCommand) {
            connect();
        }
    }


    /**
     * Closes output, then input, then the socket, ignoring close errors and nulling each field, so
     * repeated calls do nothing extra.
     */
    private void closeConnection() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {}
            output = null;
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {}
            input = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {}
            socket = null;
        }
    }

    private void connect() {
        // Drops any earlier connection so that a repeated connect command does not leave a socket
        // open.
        closeConnection();
        try {
            // A non-empty host attribute from the application descriptor overrides the built-in
            // default URL.
            String url = getAppProperty("host");
            if (url == null || url.equals("")) {
                url = "socket://server4.operamini.com:1080";
            }

            socket = (SocketConnection) Connector.open(url);
            // Value 1 turns keepalive on; in this class the streams opened below are only ever
            // closed, never read or written.
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);

            input = socket.openInputStream();
            output = socket.openOutputStream();

            statusItem.setText(" подключено");

        } catch (IOException e) {
            statusItem.setText(" ошибка");
            Alert err = new Alert("IOException");
            err.setTimeout(Alert.FOREVER);
            err.setType(AlertType.ERROR);
            // Concatenating with an empty string turns a null message into the text "null".
            err.setString("" + e.getMessage());
            display.setCurrent(err);
        } catch (Exception e) {
            statusItem.setText(" ошибка");
            Alert err = new Alert("Exception");
            err.setTimeout(Alert.FOREVER);
            err.setType(AlertType.ERROR);
            err.setString("" + e.getMessage());
            display.setCurrent(err);
        }
    }

    /**
     * Returns record 1, or null when the store is missing or any step fails; passing false means a
     * missing store is not created.
     */
    private static byte[] loadSettings() {
        byte[] settings = null;
        try {
            RecordStore store = RecordStore.openRecordStore("Keepalive", false);
            if (store != null) {
                settings = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception ignored) { }
        return settings;
    }

}
