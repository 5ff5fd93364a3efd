/*
 * Launches the program and then works its windows from a test thread. Each read or write of Swing
 * state goes through SwingUtilities.invokeAndWait, so a test sees each effect finished before its
 * next step. Windows come from Main.windows, and components are found by walking the container
 * tree by type or by button text. Input is simulated by dispatching events or by calling
 * listeners, key bindings and popup items directly. start must run first, because it clears the
 * directory that committed later reads with Lucene.
 */
package norsavan;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.store.FSDirectory;

/* Drives the program's windows the way a user would, on the event thread. */
final class Ui {
    /**
     * These let lambdas that throw checked exceptions be handed to edt.
     */
    interface Step { void run() throws Exception; }
    interface Get<T> { T get() throws Exception; }

    // Starts the program once per JVM, on an empty ./database, as Main.main does it.
    static synchronized void start() throws Exception {
        // A set Main.database means an earlier test already started the program, so a second call
        // keeps its windows and data.
        if (Main.database != null) return;
        delete(new File(Database.DATABASE_DIRECTORY));
        Main.main(new String[0]);
        // An empty task returns only after the events queued by startup have been handled.
        edt(() -> {});
    }

    static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because a directory must be empty to delete, and failed deletes are
        // ignored.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    static <T> T edt(Get<T> get) throws Exception {
        // A one-element array carries the result out of the lambda.
        final Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = get.get();
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so they are wrapped;
                    // AssertionError is not an Exception, so it passes through untouched.
                    throw new RuntimeException(e);
                }
            });
        } catch (java.lang.reflect.InvocationTargetException e) {
            // invokeAndWait wraps whatever the task threw, so the cause, such as a failed
            // assertion, is rethrown to the test.
            throw new RuntimeException(e.getCause());
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    static void edt(Step step) throws Exception {
        edt(() -> { step.run(); return null; });
    }

    static Window window(Window.Tab tab) throws Exception {
        return edt(() -> Main.windowAdd(tab));
    }

    // Closes every window but the one Main.main opened, so the program never quits.
    static void closeOthers() throws Exception {
        for (int i = 1; i < Main.windows.length; i++) {
            if (Main.windows[i] != null) close(Main.windows[i]);
        }
    }

    static void close(Window window) throws Exception {
        // WINDOW_CLOSING goes through the window's own close handling, as the title bar's close
        // button would.
        edt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    static Window newest() {
        // The highest filled slot counts as newest; null when every slot is empty.
        for (int i = Main.windows.length - 1; i >= 0; i--) {
            if (Main.windows[i] != null) return Main.windows[i];
        }
        return null;
    }

    static <T> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Pre-order walk, so a container comes before its children and one returns the first match
        // in that order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) found.addAll(all(child, type));
        }
        return found;
    }

    static <T> T one(Component root, Class<T> type) {
        List<T> found = all(root, type);
        if (found.isEmpty()) throw new AssertionError("no " + type.getSimpleName() + " in " + root.getClass().getSimpleName());
        return found.get(0);
    }

    static AbstractButton button(Component root, String text) {
        for (AbstractButton button : all(root, AbstractButton.class)) {
            // Matches exact text only and returns the first hit in walk order; buttons with null
            // text never match.
            if (text.equals(button.getText())) return button;
        }
        throw new AssertionError("no button '" + text + "'");
    }

    // Types into the tab's first text field: the search field, or the edit tab's title.
    static void type(Component tab, String text) throws Exception {
        edt(() -> one(tab, JTextField.class).setText(text));
    }

    static void click(Component root, String text) throws Exception {
        edt(() -> button(root, text).doClick());
    }

    // A shift-click reaches the listener as an action event with SHIFT_MASK.
    static void shiftClick(ActionListener tab, Component root, String text) throws Exception {
        // Only this listener gets the event, not the button's own listeners, and the found button
        // is its source.
        edt(() -> tab.actionPerformed(new ActionEvent(button(root, text), ActionEvent.ACTION_PERFORMED, text, ActionEvent.SHIFT_MASK)));
    }

    // Picks an item of the popup menu that is showing.
    static void menu(String text) throws Exception {
        edt(() -> {
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            if (path.length == 0) throw new AssertionError("no menu showing");
            // path[0] is the menu at the top of the selection, and only its direct items are
            // searched.
            for (MenuElement item : path[0].getSubElements()) {
                if (item instanceof AbstractButton && text.equals(((AbstractButton) item).getText())) {
                    ((AbstractButton) item).doClick();
                    return;
                }
            }
            throw new AssertionError("no menu item '" + text + "'");
        });
    }

    // Fires the action that a component's key binding holds, as a key press would.
    static void key(JComponent component, int keyCode, int modifiers) throws Exception {
        edt(() -> {
            KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, modifiers);
            // Only WHEN_IN_FOCUSED_WINDOW bindings are looked up, so a binding in another input
            // map fails here.
            Action action = component.getActionMap().get(component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(stroke));
            if (action == null) throw new AssertionError("no binding for " + stroke);
            SwingUtilities.notifyAction(action, stroke, new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED), component, modifiers);
        });
    }

    static void mouse(Component component, int button, int clicks, int modifiers) throws Exception {
        // The point (2, 2) lies inside the component, and clicks sets the count, for example 2 for
        // a double click.
        edt(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers, 2, 2, clicks, false, button)));
    }

    // A right-button press, which is the popup trigger here.
    static void popup(Component component) throws Exception {
        // The popup-trigger flag is true, so listeners that test isPopupTrigger react.
        edt(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 2, 2, 1, true, MouseEvent.BUTTON3)));
    }

    // Types into a field that commits when it loses focus, then takes the focus away.
    static void commit(JTextField field, String text) {
        // Unlike the other helpers this does not switch to the event thread, so it must be called
        // from inside edt.
        field.setText(text);
        for (FocusListener listener : field.getFocusListeners()) {
            listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        }
    }

    static Component[] columns(JComponent board) {
        // The first scroll pane's view holds one child per column, in display order.
        return ((Container) one(board, JScrollPane.class).getViewport().getView()).getComponents();
    }

    static String title(Window window) throws Exception {
        return edt(() -> window.getTitle());
    }

    // Whether the card is in the index as last committed to disk.
    static boolean committed(long identifier) throws Exception {
        // A fresh read-only reader sees only what was committed when it opened; finally closes it
        // even when the search throws.
        IndexReader reader = IndexReader.open(FSDirectory.open(new File(Database.DATABASE_DIRECTORY)), true);
        try {
            // A range from identifier to identifier, both ends inclusive, matches that one value,
            // and exactly one hit counts as present.
            return new IndexSearcher(reader).search(NumericRangeQuery.newLongRange("_norsavan_identifier", identifier, identifier, true, true), 1).totalHits == 1;
        } finally {
            reader.close();
        }
    }
}
