/*
 * Turns a space-separated list of numeric card identifiers into Cards from Main.database, one slot
 * per token.
 */
package norsavan;

//
// .-----------------.
// | TagUtility      |
// '-----------------'
//
public class TagUtility {
    // parseCardList()
    public static Card[] parseCardList(String data)
    {
        // Needed because "".split(" ") returns one empty token, which would give a one-slot array.
        if (data.length() == 0) return new Card[0];

        String[] parts = data.split(" ");
        Card[] cards = new Card[parts.length];

        for (int i = 0; i < parts.length; i++) {
            long identifier;
            try {
                identifier = Long.parseLong(parts[i]);
            } catch (NumberFormatException e) {
                // Bad tokens keep a null slot so positions match: "12 x 7" gives [card 12, null,
                // card 7].
                cards[i] = null;
                continue;
            }
            cards[i] = Main.database.cardGetByIdentifier(identifier);
        }
        return cards;
    }
}
