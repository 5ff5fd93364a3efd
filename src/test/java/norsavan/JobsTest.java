/*
 * Drives each job of the program end to end through real windows and checks the result in both the
 * window and Main.database. Each test opens a Window with the Ui helpers and acts on it by typing,
 * clicks, shift-clicks, keys, mouse buttons and popup or menu items. It then asserts on the window
 * title, the current tab and what the database returns. The program is started once for the whole
 * class and no database reset is shown, so each test works with its own words such as kiwi,
 * jobfour or jobseven and searches for them. The static helpers add cards directly to the database
 * and read back shown identifiers, visible tag labels, column texts and calendar-board column
 * cards.
 */
package norsavan;

import static norsavan.Ui.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/* One test a job of the program, each through the windows that Main opens. */
public class JobsTest {
    /**
     * Runs once for the class, so every test shares the same started program and the cards that
     * earlier tests stored.
     */
    @BeforeClass public static void startProgram() throws Exception { start(); }
    @After public void closeWindows() throws Exception { closeOthers(); }

    /**
     * Adds a tag only when exactly two strings follow the title, taken as name and value. Any
     * other count adds no tag. The card is stored with cardAdd before it is returned, so callers
     * can read its identifier from it.
     */
    static Card add(String title, String... tag) {
        Card card = new Card();
        card.titleSet(title);
        if (tag.length == 2) card.tagValueAdd(tag[0], tag[1]);
        Main.database.cardAdd(card);
        return card;
    }

    /**
     * Collects the identifier of every CardWidget in the search tab, in the order all yields them.
     * job02 reads index 0 as the most recent card.
     */
    static List<Long> shown(Window window) throws Exception {
        return edt(() -> {
            List<Long> identifiers = new ArrayList<Long>();
            for (CardWidget widget : all(window.tabSearch, CardWidget.class)) identifiers.add(widget.identifier);
            return identifiers;
        });
    }

    /**
     * Fails with the query as message unless the simple search matches exactly one card, then
     * returns that card's identifier. For example, "jobthree AND first" must hit only the card
     * titled "jobthree first".
     */
    static long found(String query) {
        Database.SearchResult result = Main.database.searchSimple(query);
        assertEquals(query, 1, result.total);
        return result.cards[0].identifierGet();
    }

    static List<String> tags(Window window) throws Exception {
        return edt(() -> {
            List<String> tags = new ArrayList<String>();
            for (TabEdit.TagWidget widget : all(window.tabEdit, TabEdit.TagWidget.class)) {
                if (widget.isVisible()) tags.add(widget.getText());
            }
            return tags;
        });
    }

    /**
     * On the calendar board each card of a day column is a JTextArea holding the card's text, so
     * this gives the column's cards in widget order.
     */
    static List<String> texts(Component column) throws Exception {
        return edt(() -> {
            List<String> texts = new ArrayList<String>();
            for (JTextArea area : all(column, JTextArea.class)) texts.add(area.getText());
            return texts;
        });
    }

    static Card dayColumn(Date day) {
        // The exact term uses TabCalendarBoard.DATE_FORMAT so it matches the stored field text. It
        // asks for up to 2 hits so that a second column for the same day fails the assertion. With
        // false, searchCustom also returns hidden cards, as RulesTest shows for the board column
        // kinds.
        Card[] found = Main.database.searchCustom(new TermQuery(new Term("_norsavan_calendar_board_column_date", TabCalendarBoard.DATE_FORMAT.format(day))), 2, false).cards;
        assertEquals(1, found.length);
        return found[0];
    }

    static List<String> titles(Card column) {
        List<String> titles = new ArrayList<String>();
        // A column with no card list tag reads as "", which parseCardList turns into an empty
        // list.
        for (Card card : TagUtility.parseCardList(column.tagGetAsOr("_norsavan_calendar_board_column_cards", ""))) titles.add(card.titleGet());
        return titles;
    }

    // The key bindings for moves within a column call the column's own moveCard with the selected card.
    static void moveInColumn(Component column, int from, int to) throws Exception {
        // getMethod finds only a public moveCard on the column's runtime class.
        // setAccessible(true) lifts the access check that invoke would otherwise make.
        java.lang.reflect.Method move = column.getClass().getMethod("moveCard", int.class, int.class);
        move.setAccessible(true);
        edt(() -> move.invoke(column, from, to));
    }

    /**
     * The 33 kiwi cards are one more than the 32 card widgets the search tab is expected to show.
     * So the title reports all 33 while only 32 widgets are listed.
     */
    @Test public void job02SearchShowsMatchesAndRecentCards() throws Exception {
        for (int i = 0; i < 33; i++) add("kiwi " + i, "fruit", "mango");
        Card newest = add("durian", "_note", "guava");
        Window window = window(Window.Tab.SEARCH);

        type(window.tabSearch, "kiwi");
        assertEquals("NorsaVan - Found 33: kiwi", title(window));
        assertEquals(32, shown(window).size());
        // mango is only a fruit tag value, and the search still finds all 33 cards, so ordinary
        // tag values are searched.
        type(window.tabSearch, "mango");
        assertEquals("NorsaVan - Found 33: mango", title(window));
        // guava sits only in the _note tag's value, and finding 0 shows that this tag's value is
        // expected to stay out of searches.
        type(window.tabSearch, "guava");
        assertEquals("NorsaVan - Found 0: guava", title(window));
        // A query with an unclosed parenthesis is expected to report 0 found and clear the list
        // rather than fail.
        type(window.tabSearch, "kiwi AND (");
        assertEquals("NorsaVan - Found 0: kiwi AND (", title(window));
        assertEquals(0, shown(window).size());
        // An empty query returns the tab to the plain Search title and the recent list. The durian
        // card added last must come first.
        type(window.tabSearch, "");
        assertEquals("NorsaVan - Search", title(window));
        assertEquals(32, shown(window).size());
        assertEquals(newest.identifierGet(), shown(window).get(0));
    }

    @Test public void job03CreateSavesLeavesOrStays() throws Exception {
        Window window = window(Window.Tab.SEARCH);
        click(window.tabSearch, "+");
        assertEquals("NorsaVan - Create", title(window));
        type(window.tabEdit, "jobthree first");
        edt(() -> one(window.tabEdit, JTextArea.class).setText("made by hand"));
        // A plain Save stores the card and goes back to the search tab. The content typed into the
        // JTextArea is kept as the card's content.
        click(window.tabEdit, "Save");
        assertEquals(Window.Tab.SEARCH, window.tabCurrent());
        assertEquals("made by hand", Main.database.cardGetByIdentifier(found("jobthree AND first")).contentGet());

        click(window.tabSearch, "+");
        type(window.tabEdit, "jobthree second");
        // A shift-click on Save stores the card but stays in the edit tab, now titled Edit.
        // committed is expected false for this save, while the Ctrl+S below both stays and makes
        // committed true.
        shiftClick(window.tabEdit, window.tabEdit, "Save");
        assertEquals("NorsaVan - Edit: jobthree second", title(window));
        long second = found("jobthree AND second");
        assertFalse(committed(second));
        type(window.tabEdit, "jobthree second kept");
        key(window.tabEdit, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
        assertEquals(Window.Tab.EDIT, window.tabCurrent());
        assertEquals("jobthree second kept", Main.database.cardGetByIdentifier(second).titleGet());
        assertTrue(committed(second));

        // Escape leaves the saved card. A new card that is typed into and then escaped must store
        // nothing, so the search for "dropped" finds 0.
        key(window.tabEdit, KeyEvent.VK_ESCAPE, 0);
        click(window.tabSearch, "+");
        type(window.tabEdit, "jobthree dropped");
        key(window.tabEdit, KeyEvent.VK_ESCAPE, 0);
        assertEquals(Window.Tab.SEARCH, window.tabCurrent());
        assertEquals(0, Main.database.searchSimple("dropped").total);

        // Shift-clicking + opens the create tab in a new window, which newest returns, instead of
        // the current one.
        shiftClick(window.tabSearch, window.tabSearch, "+");
        assertNotSame(window, newest());
        assertEquals("NorsaVan - Create", title(newest()));
    }

    @Test public void job04EditLoadsSavesAndMarksOtherWindows() throws Exception {
        long card = add("jobfour original").identifierGet();
        Window first = window(Window.Tab.SEARCH);
        type(first.tabSearch, "jobfour");
        // A single left click on the found card opens it for editing in the same window.
        mouse(edt(() -> one(first.tabSearch, CardWidget.class)), MouseEvent.BUTTON1, 1, 0);
        assertEquals("NorsaVan - Edit: jobfour original", title(first));

        Window other = window(Window.Tab.SEARCH);
        type(other.tabSearch, "jobfour");
        // A shift-click opens the edit in another new window. Saving there changes the stored
        // title, and the first window's title gains a * while still showing the old title, marking
        // its loaded copy as behind the database.
        mouse(edt(() -> one(other.tabSearch, CardWidget.class)), MouseEvent.BUTTON1, 1, InputEvent.SHIFT_DOWN_MASK);
        Window second = newest();
        assertNotSame(other, second);
        type(second.tabEdit, "jobfour changed");
        click(second.tabEdit, "Save");

        assertEquals("jobfour changed", Main.database.cardGetByIdentifier(card).titleGet());
        assertEquals("NorsaVan - Edit*: jobfour original", title(first));
    }

    @Test public void job05TagsAddEditRemoveOpenAndCopy() throws Exception {
        Card card = add("jobfive");
        Window window = window(Window.Tab.SEARCH);
        edt(() -> Main.actionCardEdit(window, card.identifierGet()));
        // Each + press is followed by committing "name:value" text into the second JTextField of
        // the edit tab. The labels then show the parts split by ": ", and a name with no colon
        // gives a tag without a value.
        edt(() -> { button(window.tabEdit, "+").doClick(); commit(all(window.tabEdit, JTextField.class).get(1), "site:file:///tmp/jobfive"); });
        edt(() -> { button(window.tabEdit, "+").doClick(); commit(all(window.tabEdit, JTextField.class).get(1), "flag"); });
        edt(() -> { button(window.tabEdit, "+").doClick(); commit(all(window.tabEdit, JTextField.class).get(1), "color:red"); });
        assertEquals("[site: file:///tmp/jobfive, flag, color: red]", tags(window).toString());

        // Clicking a tag's button opens it for editing again. Committing "flagged:yes" replaces
        // flag, and committing empty text to "color: red" removes that tag.
        edt(() -> { button(window.tabEdit, "flag").doClick(); commit(all(window.tabEdit, JTextField.class).get(1), "flagged:yes"); });
        edt(() -> { button(window.tabEdit, "color: red").doClick(); commit(all(window.tabEdit, JTextField.class).get(1), ""); });
        assertTrue(tags(window).contains("flagged: yes"));
        // A middle click (BUTTON2) on a tag button removes the tag, which leaves only site. The
        // title gains * because the card no longer matches what is stored.
        mouse(button(window.tabEdit, "flagged: yes"), MouseEvent.BUTTON2, 1, 0);
        assertEquals("[site: file:///tmp/jobfive]", tags(window).toString());
        assertEquals("NorsaVan - Edit*: jobfive", title(window));
        shiftClick(window.tabEdit, window.tabEdit, "Save");
        Card saved = Main.database.cardGetByIdentifier(card.identifierGet());
        assertEquals("file:///tmp/jobfive", saved.tagGetAs("site"));
        assertFalse(saved.tagHas("flag") || saved.tagHas("flagged") || saved.tagHas("color"));

        // The popup's "Copy value" copies only the value after the name, not the whole label.
        popup(button(window.tabEdit, "site: file:///tmp/jobfive"));
        menu("Copy value");
        assertEquals("file:///tmp/jobfive", Main.clipboardGet());
        // Without Desktop browse support, "Open as URI" is expected to leave the URI as the first
        // line of xdg-open.log. The log is deleted first so an old file cannot pass. The loop
        // waits up to 100 × 50 ms = 5 s for it to appear, and one more sleep gives the writing
        // time to finish.
        if (!Main.desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
            File log = new File("xdg-open.log");
            log.delete();
            popup(button(window.tabEdit, "site: file:///tmp/jobfive"));
            menu("Open as URI");
            for (int i = 0; i < 100 && !log.exists(); i++) Thread.sleep(50);
            Thread.sleep(50);
            assertEquals("file:///tmp/jobfive", Files.readAllLines(log.toPath()).get(0));
        }
    }

    /**
     * Two windows edit one card. Deleting it in the second removes it from the database and from
     * search, and the first window turns to Create because its copy no longer has a stored card.
     * Saving from that first window (the ghost) stores the card again under the same identifier.
     */
    @Test public void job06DeleteRemovesCardAndGhostSavesItBack() throws Exception {
        long card = add("jobsix").identifierGet();
        Window first = window(Window.Tab.SEARCH);
        Window second = window(Window.Tab.SEARCH);
        edt(() -> Main.actionCardEdit(first, card));
        edt(() -> Main.actionCardEdit(second, card));
        click(second.tabEdit, "Delete");
        assertEquals(Window.Tab.SEARCH, second.tabCurrent());
        assertNull(Main.database.cardGetByIdentifier(card));
        assertEquals(0, Main.database.searchSimple("jobsix").total);
        assertEquals("NorsaVan - Create: jobsix", title(first));

        click(first.tabEdit, "Save");
        assertEquals("jobsix", Main.database.cardGetByIdentifier(card).titleGet());
    }

    static String columnTitle(Component column) {
        // Expects the column border to be a CompoundBorder whose inside part is a TitledBorder.
        // Any other border makes a cast throw ClassCastException.
        return ((TitledBorder) ((CompoundBorder) ((JComponent) column).getBorder()).getInsideBorder()).getTitle();
    }

    static List<String> cardTitles(Component column) {
        List<String> titles = new ArrayList<String>();
        // Reads each card's title field rather than a stored card, so unsaved titles count too.
        for (ColumnCardWidget card : all(column, ColumnCardWidget.class)) titles.add(card.title.getText());
        return titles;
    }

    @Test public void job07ColumnBoardKeepsColumnsAndCards() throws Exception {
        Window window = window(Window.Tab.SEARCH);
        click(window.tabSearch, "+");
        type(window.tabEdit, "jobseven board");
        // "Attach board" from Options turns the card being created into a column board and
        // switches to that tab. found proves the card is already stored at that point.
        click(window.tabEdit, "Options");
        menu("Attach board");
        assertEquals(Window.Tab.COLUMN_BOARD, window.tabCurrent());
        long board = found("jobseven");
        click(window.tabColumnBoard, "Add column");
        click(window.tabColumnBoard, "Add column");
        Component[] columns = edt(() -> columns(window.tabColumnBoard));
        // A left double-click on a column opens its title field, and commit sets "To do".
        mouse(columns[0], MouseEvent.BUTTON1, 2, 0);
        edt(() -> commit(one((Container) columns[0], JTextField.class), "To do"));
        for (String title : new String[] {"first", "second", "third"}) {
            // Each + appends a card widget. The new one is found at index count − 1, so first,
            // second and third land at 0, 1 and 2.
            edt(() -> { button(columns[0], "+").doClick(); ColumnCardWidget card = all(columns[0], ColumnCardWidget.class).get(cardTitles(columns[0]).size() - 1); card.title.setText(title); });
        }
        edt(() -> { button(columns[1], "+").doClick(); one(columns[1], ColumnCardWidget.class).title.setText("done"); });

        // Traces the order: [first, second, third] with 0 moved to 2 gives [second, third, first].
        // moveCard(0, 0, 1) then takes second, card 0 of column 0, over to column 1, where it
        // lands ahead of done.
        moveInColumn(columns[0], 0, 2);
        edt(() -> window.tabColumnBoard.moveCard(0, 0, 1));
        assertEquals("[third, first]", cardTitles(columns[0]).toString());
        assertEquals("[second, done]", cardTitles(columns[1]).toString());
        // The new title Done is only set, not committed, yet Ctrl+S must store it as the title of
        // the second column card in _norsavan_board_columns.
        mouse(columns[1], MouseEvent.BUTTON1, 2, 0);
        edt(() -> one((Container) columns[1], JTextField.class).setText("Done"));
        key(window.tabColumnBoard, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
        assertEquals("Done", TagUtility.parseCardList(Main.database.cardGetByIdentifier(board).tagGetAsOr("_norsavan_board_columns", ""))[1].titleGet());
        ColumnCardWidget third = all(columns[0], ColumnCardWidget.class).get(0);
        // A middle click on a card widget deletes that card from the database, not only from the
        // column.
        mouse(third, MouseEvent.BUTTON2, 1, 0);
        assertNull(Main.database.cardGetByIdentifier(third.identifier));

        // A new column with one card is saved. A middle click on the column then removes the
        // column together with its card, leaving 2 columns.
        click(window.tabColumnBoard, "Add column");
        Component extra = edt(() -> columns(window.tabColumnBoard)[2]);
        click(extra, "+");
        key(window.tabColumnBoard, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
        ColumnCardWidget gone = one(extra, ColumnCardWidget.class);
        mouse(extra, MouseEvent.BUTTON2, 1, 0);
        assertEquals(2, edt(() -> columns(window.tabColumnBoard)).length);
        assertNull(Main.database.cardGetByIdentifier(gone.identifier));
        key(window.tabColumnBoard, KeyEvent.VK_ESCAPE, 0);
        assertEquals(Window.Tab.SEARCH, window.tabCurrent());

        // Reopening the stored card with "As board" must rebuild both column titles and card
        // orders. "As card" returns to the edit tab with the card's title in the title field.
        edt(() -> Main.actionCardEdit(window, board));
        click(window.tabEdit, "As board");
        Component[] reopened = edt(() -> columns(window.tabColumnBoard));
        assertEquals("To do", columnTitle(reopened[0]));
        assertEquals("Done", columnTitle(reopened[1]));
        assertEquals("[first]", cardTitles(reopened[0]).toString());
        assertEquals("[second, done]", cardTitles(reopened[1]).toString());
        click(window.tabColumnBoard, "As card");
        assertEquals(Window.Tab.EDIT, window.tabCurrent());
        assertEquals("jobseven board", edt(() -> one(window.tabEdit, JTextField.class).getText()));
    }

    /**
     * Uses a TabBoard outside any window. A column title that is only set in the field, never
     * committed, must still be stored by Ctrl+S as the first entry of _norsavan_board_columns.
     */
    @Test public void earlierBoardSavesTheColumnTitleBeingEdited() throws Exception {
        TabBoard board = new TabBoard();
        Card card = add("earlier board");
        edt(() -> { board.boardEdit(card); button(board, "Add column").doClick(); });
        Component column = edt(() -> columns(board)[0]);
        mouse(column, MouseEvent.BUTTON1, 2, 0);
        edt(() -> one((Container) column, JTextField.class).setText("Done"));
        key(board, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
        Card saved = Main.database.cardGetByIdentifier(card.identifierGet());
        assertEquals("Done", TagUtility.parseCardList(saved.tagGetAsOr("_norsavan_board_columns", ""))[0].titleGet());
    }

    @Test public void job08CalendarBoardKeepsCardsOnTheirDays() throws Exception {
        Window window = window(Window.Tab.SEARCH);
        click(window.tabSearch, "=");
        menu("Calendar board");
        TabCalendarBoard board = window.tabCalendarBoard;
        Component[] days = edt(() -> columns(board));
        // The calendar board opens with 7 day columns.
        assertEquals(7, days.length);
        for (String title : new String[] {"jobeight A", "jobeight B", "jobeight C"}) {
            edt(() -> { button(days[0], "+").doClick(); List<JTextArea> areas = all(days[0], JTextArea.class); areas.get(areas.size() - 1).setText(title); });
        }
        // Traces the moves: day 0 holds [A, B, C]. moveCard(0, 1, 1) moves B to day 1, leaving [A,
        // C], and the in-column move from 1 to 0 gives [C, A].
        edt(() -> board.moveCard(0, 1, 1));
        moveInColumn(days[0], 1, 0);
        edt(() -> { button(days[2], "+").doClick(); one(days[2], JTextArea.class).setText("jobeight D"); });
        // The middle click goes to the parent of the text area, the card's widget, and removes
        // jobeight D, leaving day 2 empty.
        mouse(edt(() -> one(days[2], JTextArea.class).getParent()), MouseEvent.BUTTON2, 1, 0);
        assertEquals("[jobeight C, jobeight A]", texts(days[0]).toString());
        assertEquals("[jobeight B]", texts(days[1]).toString());
        assertEquals("[]", texts(days[2]).toString());
        key(board, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);

        // The first JSpinner holds the date of the first column. Adding one day through Calendar
        // gives the second column's date.
        Date today = (Date) edt(() -> all(board, JSpinner.class).get(0).getValue());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(today);
        tomorrow.add(Calendar.DATE, 1);
        assertEquals("[jobeight C, jobeight A]", titles(dayColumn(today)).toString());
        assertEquals("[jobeight B]", titles(dayColumn(tomorrow.getTime())).toString());
        // Calendar column cards and their cards stay out of simple search, so neither word finds
        // anything.
        assertEquals(0, Main.database.searchSimple("calendar OR jobeight").total);

        // Setting the second spinner, the end date, to the start date leaves 1 column. Restoring
        // the old value brings back 7.
        Object end = edt(() -> all(board, JSpinner.class).get(1).getValue());
        edt(() -> all(board, JSpinner.class).get(1).setValue(today));
        assertEquals(1, edt(() -> columns(board)).length);
        edt(() -> all(board, JSpinner.class).get(1).setValue(end));
        assertEquals(7, edt(() -> columns(board)).length);
        click(board, "=");
        // With only filled days shown, just today and tomorrow remain. moveCard(1, 0, 1) is
        // expected to keep both days filled, so the count stays 2.
        menu("Show only filled days");
        assertEquals(2, edt(() -> columns(board)).length);
        edt(() -> board.moveCard(1, 0, 1));
        assertEquals(2, edt(() -> columns(board)).length);
        key(board, KeyEvent.VK_ESCAPE, 0);
        assertEquals(Window.Tab.SEARCH, window.tabCurrent());

        click(window.tabSearch, "=");
        menu("Calendar board");
        Component[] reopened = edt(() -> columns(board));
        assertEquals("[jobeight C, jobeight A]", texts(reopened[0]).toString());
        assertEquals("[jobeight B]", texts(reopened[1]).toString());
        click(board, "=");
        menu("Show only filled days");
        click(board, "Back");
    }

    @Test public void job09OptionsBrowseSaveDiscardAndShowInternalTags() throws Exception {
        Window search = window(Window.Tab.SEARCH);
        click(search.tabSearch, "=");
        menu("Options");
        Window window = newest();
        assertEquals(Window.Tab.OPTIONS, window.tabCurrent());
        click(window.tabOptions, "Development / Internal");
        click(window.tabOptions, "Show 'internal' tags.");
        click(window.tabOptions, "Save");
        // Saving twice must still leave exactly one card with an _norsavan_options field, which
        // the wildcard query counts.
        click(window.tabOptions, "Save");
        // optionsReload reads the stored options back, so the checked value comes from the
        // database rather than from the form.
        Main.optionsReload();
        assertTrue(Main.options.optionGetBool("_norsavan_option_show_internal_tags", false));
        assertEquals(1, Main.database.searchCustom(new WildcardQuery(new Term("_norsavan_options", "*")), 10, false).total);

        click(window.tabOptions, "Show 'internal' tags.");
        // Discard undoes the unsaved untick, so the first checkbox, expected to be this option, is
        // selected again.
        click(window.tabOptions, "Discard");
        assertTrue(edt(() -> one(window.tabOptions, JCheckBox.class).isSelected()));
        Card card = add("jobnine");
        edt(() -> Main.actionCardEdit(search, card.identifierGet()));
        // With internal tags shown, the edit tab lists tags such as _norsavan_title.
        assertTrue(tags(search).toString(), tags(search).contains("_norsavan_title: jobnine"));

        long saved = card.<Long>tagGetAs("_norsavan_timestamp_saved");
        // Sleeping 5 ms lets the clock move on, so the stamp written by "Resave all cards" can be
        // strictly larger.
        Thread.sleep(5);
        click(window.tabOptions, "Resave all cards");
        assertTrue(saved < Main.database.cardGetByIdentifier(card.identifierGet()).<Long>tagGetAs("_norsavan_timestamp_saved"));

        click(window.tabOptions, "Show 'internal' tags.");
        click(window.tabOptions, "Save");
        edt(() -> Main.actionCardEdit(search, card.identifierGet()));
        // After the option is switched off and saved, the card shows no tags at all, since it
        // carries only internal ones.
        assertEquals("[]", tags(search).toString());
        click(window.tabOptions, "NorsaVan");
        assertNotNull(button(window.tabOptions, "3"));
    }

    /**
     * Resaving every card must raise each _norsavan_timestamp_saved but keep each
     * _norsavan_timestamp_last_edit and the order of searchTopRecent. So the recent order cannot
     * rest on the saved time.
     */
    @Test public void job10ResaveAllKeepsEditTimesAndOrder() throws Exception {
        for (int i = 0; i < 30; i++) add("jobten " + i);
        List<Long> before = new ArrayList<Long>(), edited = new ArrayList<Long>(), saved = new ArrayList<Long>();
        for (Card card : Main.database.searchTopRecent(100000).cards) {
            before.add(card.identifierGet());
            edited.add(card.<Long>tagGetAs("_norsavan_timestamp_last_edit"));
            saved.add(card.<Long>tagGetAs("_norsavan_timestamp_saved"));
        }
        Thread.sleep(5);
        Window window = window(Window.Tab.SEARCH);
        click(window.tabSearch, "=");
        menu("Resave all cards (developer)");

        Card[] after = Main.database.searchTopRecent(100000).cards;
        assertEquals(before.size(), after.length);
        for (int i = 0; i < after.length; i++) {
            assertEquals(before.get(i), after[i].identifierGet());
            assertEquals(edited.get(i), after[i].<Long>tagGetAs("_norsavan_timestamp_last_edit"));
            assertTrue(saved.get(i) < after[i].<Long>tagGetAs("_norsavan_timestamp_saved"));
        }
    }

    @Test public void job11WindowsOpenUpToTheLimitCloseAndCommit() throws Exception {
        Window window = window(Window.Tab.SEARCH);
        JComponent tabs = (JComponent) window.getContentPane().getComponent(0);
        // F2 on the tab container opens another window for each press. With one window already
        // open, MAX_WINDOWS presses are enough to fill every slot of Main.windows, which the loop
        // below checks for nulls.
        for (int i = 0; i < Main.MAX_WINDOWS; i++) key(tabs, KeyEvent.VK_F2, 0);
        for (Window open : Main.windows) assertNotNull(open);
        assertEquals(Window.Tab.SEARCH, newest().tabCurrent());

        // Closing a window disposes it and frees its slot, so MAX_WINDOWS − 1 slots remain filled.
        close(window);
        assertFalse(window.isDisplayable());
        int open = 0;
        for (Window other : Main.windows) if (other != null) open++;
        assertEquals(Main.MAX_WINDOWS - 1, open);

        // A card added directly is not yet committed. Ctrl+S in any window's search tab commits
        // it.
        long card = add("jobeleven").identifierGet();
        assertFalse(committed(card));
        key(newest().tabSearch, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
        assertTrue(committed(card));
    }
}
