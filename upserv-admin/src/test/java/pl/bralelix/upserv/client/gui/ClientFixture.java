/*
 * Shared setup for the client GUI tests: one server and one admin client per JVM, both started
 * through their main methods. The helpers read private fields by reflection, search component
 * trees, run code on the event dispatch thread and answer dialogs by polling the open windows.
 * start sets the static database and mainWindow fields that every test class reads, so it must run
 * first. Once mainWindow is set, start returns at once, which lets several test classes call it
 * from their setup.
 */
package pl.bralelix.upserv.client.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import pl.bralelix.upserv.server.FrameType;
import pl.bralelix.upserv.server.ServerFixture;
import pl.bralelix.upserv.server.ServerFixture.DeviceClient;
import pl.bralelix.upserv.shared.DatabaseRmiInterface;

/**
 * Starts the server and then the admin client through their Main classes, once for all tests,
 * and drives the client's windows and dialogs.
 */
final class ClientFixture {

    static DatabaseRmiInterface database;
    static MainWindow mainWindow;

    static synchronized void start() throws Exception {
        if (mainWindow != null) {
            return;
        }
        ServerFixture.start();
        database = ServerFixture.database;
        // Points the client at the local RMI port the server fixture opened. The main window is
        // expected to be showing when main returns.
        pl.bralelix.upserv.client.Main.main(new String[] {"-s", "127.0.0.1", "-p", String.valueOf(ServerFixture.rmiPort)});
        // If more than one showing MainWindow is found, the last one is kept.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainWindow && frame.isShowing()) {
                mainWindow = (MainWindow) frame;
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, so the field
        // must be declared there. A wrong type shows up only as a ClassCastException where the
        // caller assigns the value.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Depth-first search that tests each child before descending into it and returns the first
     * match, or null. The container itself is never tested.
     */
    static <T extends Component> T find(Container container, Class<T> type, Predicate<T> predicate) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && predicate.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, predicate);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the callable on the event dispatch thread and waits for its result, wrapping checked
     * exceptions. It must not be called from that thread, where invokeAndWait throws an Error.
     */
    static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return result.get();
    }

    /**
     * Polls every 100 ms, about 10 seconds in all, for a showing window of the type, and fails the
     * test if none appears.
     */
    static <T extends Window> T awaitWindow(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    static void awaitClosed(Window window) throws Exception {
        for (int i = 0; i < 100 && window.isShowing(); i++) {
            Thread.sleep(50);
        }
        // An empty event-thread task returns only after events queued before it, such as those
        // from the closing, have run.
        onEdt(() -> null);
    }

    /** Waits for the next message or confirmation, answers it and returns its message. */
    static Object answer(int option) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window instanceof JDialog && window.isShowing()
                        ? find((JDialog) window, JOptionPane.class, p -> true) : null;
                if (pane != null) {
                    // The message is read before answering, because setting the value closes the
                    // dialog.
                    Object message = pane.getMessage();
                    onEdt(() -> {
                        pane.setValue(option);
                        return null;
                    });
                    awaitClosed(window);
                    return message;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    /** Identifies a device over the server's device port. */
    static void identify(byte[] header, String serial) throws Exception {
        try (DeviceClient client = new DeviceClient()) {
            // The frame body is the identify header followed by the serial in ASCII. The client is
            // closed after this single send.
            client.send(FrameType.FRAME_IDENTIFY, 0, ServerFixture.concat(header, serial.getBytes(StandardCharsets.US_ASCII)));
        }
    }
}
