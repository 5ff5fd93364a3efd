/*
 * Calls Main.database directly after Ui.start, with no windows, to pin down the rules the window
 * tests rely on. It covers what searches hide, how identifiers are given out, and which changes
 * are refused with a RuntimeException. It also covers how tag values and card lists read back,
 * what deleting a board takes with it, and whether repeated saves leave readers open.
 */
package norsavan;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.junit.BeforeClass;
import org.junit.Test;

/* The rules of the database that the jobs rest on. */
public class RulesTest {
    @BeforeClass public static void startProgram() throws Exception { Ui.start(); }

    static Card add(String title, String tag, String value) {
        Card card = new Card();
        card.titleSet(title);
        // Sets the tag only when a name is given. The value may be null, giving a tag without a
        // value.
        if (tag != null) card.tagValueSetOnly(tag, value);
        Main.database.cardAdd(card);
        return card;
    }

    static Set<Long> identifiers(Card[] cards) {
        Set<Long> identifiers = new HashSet<Long>();
        for (Card card : cards) identifiers.add(card.identifierGet());
        return identifiers;
    }

    @Test public void hiddenCardsStayOutOfSearchesButNotOutOfCustomSearches() {
        // Saved twice so Main.options is stored once, however often it is saved.
        Main.optionsSave();
        Main.optionsSave();
        Card[] hidden = {
            Main.options,
            add("rhubarb column", "_norsavan_board_column", null),
            add("rhubarb only", "_norsavan_board_column_card", "only"),
            add("rhubarb day", "_norsavan_calendar_board_column", null),
        };
        Card board = add("rhubarb board", "_norsavan_board", null);

        assertEquals(0, Main.database.searchSimple("settings").total);
        // Of the four rhubarb cards, only the board is found. The column, the column-only card and
        // the calendar day are hidden from simple search and from searchTopRecent.
        assertEquals(1, Main.database.searchSimple("rhubarb").total);
        Set<Long> recent = identifiers(Main.database.searchTopRecent(100000).cards);
        assertTrue(recent.contains(board.identifierGet()));
        for (Card card : hidden) assertFalse(card.titleGet(), recent.contains(card.identifierGet()));

        // A custom search with false still finds all of them through _norsavan_search, the options
        // card included under "settings". With true only the board remains.
        Set<Long> all = identifiers(Main.database.searchCustom(new TermQuery(new Term("_norsavan_search", "rhubarb")), 10, false).cards);
        all.addAll(identifiers(Main.database.searchCustom(new TermQuery(new Term("_norsavan_search", "settings")), 10, false).cards));
        assertEquals(identifiers(new Card[] {hidden[0], hidden[1], hidden[2], hidden[3], board}), all);
        assertEquals(1, Main.database.searchCustom(new TermQuery(new Term("_norsavan_search", "rhubarb")), 10, true).total);
    }

    @Test public void identifiersAreUniqueAndMissingCardsAreErrors() {
        Card first = add("taken", null, null);
        Card copy = new Card();
        copy.tagValueSetOnly("_norsavan_identifier", first.identifierGet());
        // Adding a card that carries an identifier already in use throws.
        assertThrows(RuntimeException.class, () -> Main.database.cardAdd(copy));
        // With first at n, the next new card gets n + 1. After a card stored with n + 10, the next
        // one gets n + 11, so numbering goes on above the highest identifier.
        assertEquals(first.identifierGet() + 1, Main.database.cardAdd(new Card()));
        Card above = new Card();
        above.tagValueSetOnly("_norsavan_identifier", first.identifierGet() + 10);
        Main.database.cardAdd(above);
        assertEquals(first.identifierGet() + 11, Main.database.cardAdd(new Card()));

        Card missing = new Card();
        missing.tagValueSetOnly("_norsavan_identifier", first.identifierGet() + 1000);
        // Updating or deleting an identifier with no card throws rather than doing nothing.
        assertThrows(RuntimeException.class, () -> Main.database.cardUpdate(missing, true));
        assertThrows(RuntimeException.class, () -> Main.database.cardDeleteByIdentifier(first.identifierGet() + 1000));
    }

    @Test public void strictTagsRefuseOtherTypes() {
        Card card = add("strict", null, null);
        card.tagValueSetOnly("_norsavan_timestamp_last_edit", "yesterday");
        // _norsavan_timestamp_last_edit accepts only a Long, so the update is refused and the
        // stored value stays a Long.
        assertThrows(RuntimeException.class, () -> Main.database.cardUpdate(card, false));
        assertTrue(Main.database.cardGetByIdentifier(card.identifierGet()).<Object>tagGetAs("_norsavan_timestamp_last_edit") instanceof Long);
    }

    @Test public void tagsWithoutValuesAndWithSeveralComeBack() {
        Card card = new Card();
        card.titleSet("round trip");
        card.tagValueAdd("flag", null);
        card.tagValueAdd("empty", "");
        card.tagValueAdd("color", "red");
        card.tagValueAdd("color", "blue");
        Main.database.cardAdd(card);
        Card back = Main.database.cardGetByIdentifier(card.identifierGet());
        // A tag added with null and one added with "" both read back as the single value null. The
        // two color values are both kept.
        assertEquals(new HashSet<Object>(Arrays.asList((Object) null)), back.tagValues("flag"));
        assertEquals(new HashSet<Object>(Arrays.asList((Object) null)), back.tagValues("empty"));
        assertEquals(new HashSet<Object>(Arrays.asList("red", "blue")), back.tagValues("color"));
        // The saved timestamp set during cardAdd is visible on the original card object and equals
        // the stored one.
        assertEquals(card.tagValues("_norsavan_timestamp_saved"), back.tagValues("_norsavan_timestamp_saved"));
    }

    @Test public void deletingABoardDeletesItsColumnsAndTheirOnlyCards() {
        Card only = add("only in column", "_norsavan_board_column_card", "only");
        Card kept = add("also elsewhere", null, null);
        Card column = add("column", "_norsavan_board_column", null);
        column.tagValueSetOnly("_norsavan_board_column_cards", only.identifierGet() + " " + kept.identifierGet());
        Main.database.cardUpdate(column, false);
        Card board = add("board", "_norsavan_board", null);
        // The board lists the column and a "lost" entry that is no card. That entry must not stop
        // the cascade.
        board.tagValueSetOnly("_norsavan_board_columns", column.identifierGet() + " lost");
        Main.database.cardUpdate(board, false);

        // A delete with true on kept is expected to leave it in place. Deleting the board then
        // removes the board, its column and the card marked only, while kept survives.
        Main.database.cardDeleteByIdentifier(kept.identifierGet(), true);
        assertNotNull(Main.database.cardGetByIdentifier(kept.identifierGet()));
        Main.database.cardDeleteByIdentifier(board.identifierGet());
        assertNull(Main.database.cardGetByIdentifier(board.identifierGet()));
        assertNull(Main.database.cardGetByIdentifier(column.identifierGet()));
        assertNull(Main.database.cardGetByIdentifier(only.identifierGet()));
        assertNotNull(Main.database.cardGetByIdentifier(kept.identifierGet()));
    }

    @Test public void savingManyTimesKeepsNoOldReadersOpen() {
        Card card = add("saved often", null, null);
        // Counts this process's open file descriptors under /proc/self/fd, so it depends on a
        // Linux-like /proc. 300 saves may add fewer than 30 descriptors.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 300; i++) Main.database.cardUpdate(card, true);
        assertTrue(new File("/proc/self/fd").list().length < before + 30);
    }

    @Test public void cardListsKeepAPlaceForPartsThatAreNoCards() {
        long card = add("listed", null, null).identifierGet();
        // For a card n, the text "n x  n+1000" splits at each space into "n", "x", "" and
        // "n+1000". Only n resolves, and the other three places hold null. An empty string gives
        // no entries.
        Card[] cards = TagUtility.parseCardList(card + " x  " + (card + 1000));
        assertEquals(4, cards.length);
        assertEquals(Long.valueOf(card), cards[0].identifierGet());
        assertNull(cards[1]);
        assertNull(cards[2]);
        assertNull(cards[3]);
        assertEquals(0, TagUtility.parseCardList("").length);
    }
}
