/*
 * Each step starts the whole program with Main.main and reports whether the database folder
 * exists, the window title and how many cards are shown. It then runs first or second and closes
 * the window. first stores a card, a column board with one card, a calendar-day card and the
 * show-internal-tags option, and reports the highest identifier. second adds one more card and
 * reads all of those back.
 */
package norsavan;

import static norsavan.Ui.*;

import java.awt.Component;
import java.io.File;

import javax.swing.JTextArea;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.WildcardQuery;

/* The program as a user runs it, started by RestartTest in a child JVM: "first" on an empty
 * folder, then "second" in the same folder. Each run ends by closing its last window, and prints
 * what it saw as "CHECK name=value" lines. */
public class ProgramRun {
    /**
     * RestartTest takes the name up to the first "=" and the value after it, so a name must hold
     * no "=" while a value may.
     */
    static void check(String name, Object value) {
        System.out.print("CHECK " + name + "=" + value + "\n");
    }

    /**
     * Any throwable is printed, and the JVM then exits with status 2. RestartTest demands status
     * 0, so a run passes only if closing the last window ends the process before run returns.
     */
    public static void main(String[] args) {
        try {
            run(args[0]);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(2);
    }

    static void run(String step) throws Exception {
        Main.main(new String[0]);
        // Slot 0 of Main.windows holds the window opened at start.
        Window window = edt(() -> Main.windows[0]);
        // The relative directory resolves against the working folder that RestartTest gives the
        // child JVM.
        check("database", new File(Database.DATABASE_DIRECTORY).isDirectory());
        check("title", title(window));
        check("shown", edt(() -> all(window.tabSearch, CardWidget.class).size()));
        if (step.equals("first")) first(window);
        else second(window);
        close(window);
    }

    static void create(Window window, String title) throws Exception {
        click(window.tabSearch, "+");
        type(window.tabEdit, title);
    }

    static void first(Window window) throws Exception {
        create(window, "persisted card");
        click(window.tabEdit, "Save");

        create(window, "persisted board");
        click(window.tabEdit, "Options");
        menu("Attach board");
        click(window.tabColumnBoard, "Add column");
        edt(() -> { Component column = columns(window.tabColumnBoard)[0]; button(column, "+").doClick(); one(column, JTextArea.class).setText("column card"); });
        click(window.tabColumnBoard, "Back");

        click(window.tabSearch, "=");
        menu("Calendar board");
        edt(() -> { Component day = columns(window.tabCalendarBoard)[0]; button(day, "+").doClick(); one(day, JTextArea.class).setText("day card"); });
        click(window.tabCalendarBoard, "Back");

        click(window.tabSearch, "=");
        menu("Options");
        Window options = newest();
        click(options.tabOptions, "Development / Internal");
        click(options.tabOptions, "Show 'internal' tags.");
        click(options.tabOptions, "Save");
        // Saved twice as in JobsTest.job09, so second can check that exactly one options card
        // survives the restart.
        click(options.tabOptions, "Save");
        close(options);
        // After the options window closes, the first window must still be slot 0 and the newest.
        check("left open", Main.windows[0] == window && newest() == window);

        long highest = 0;
        // Passing false includes hidden cards such as columns, day cards and options, up to 1000.
        // second can then expect its new card to get the next identifier.
        for (Card card : Main.database.searchCustom(new MatchAllDocsQuery(), 1000, false).cards) highest = Math.max(highest, card.identifierGet());
        check("highest", highest);
    }

    static void second(Window window) throws Exception {
        create(window, "after restart");
        click(window.tabEdit, "Save");
        check("next", Main.database.searchSimple("restart").cards[0].identifierGet());

        check("card", Main.database.searchSimple("persisted AND card").cards[0].titleGet());
        check("options", Main.database.searchCustom(new WildcardQuery(new Term("_norsavan_options", "*")), 10, false).total);
        long board = Main.database.searchSimple("board").cards[0].identifierGet();
        edt(() -> Main.actionCardEdit(window, board));
        check("internal tag shown", edt(() -> button(window.tabEdit, "_norsavan_title: persisted board") != null));
        click(window.tabEdit, "As board");
        // Reading the column's text area proves the column card typed in first came back after the
        // restart.
        check("column card", edt(() -> one(columns(window.tabColumnBoard)[0], JTextArea.class).getText()));
        click(window.tabColumnBoard, "Back");

        click(window.tabSearch, "=");
        menu("Calendar board");
        check("day card", edt(() -> one(columns(window.tabCalendarBoard)[0], JTextArea.class).getText()));
        click(window.tabCalendarBoard, "Back");
    }
}
