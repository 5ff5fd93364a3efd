/*
 * Holds a card as a sorted map from tag names to sets of values, where title, content, identifier,
 * timestamps and board markers are ordinary tags whose names share TAG_CORE_PREFIX. Single-valued
 * tags are written with tagValueSetOnly, which replaces the whole set, and read with tagGetAs,
 * which takes one element of the set; the typed accessors and the boolean option helpers are thin
 * wrappers over those two. Multi-valued tags grow through tagValueAdd and shrink through
 * tagValueRemove, which drops the tag once its set empties.
 */
package norsavan;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Card {
	/* Tags used for internal purposes are prefixed with this. */
	public static final String TAG_CORE_PREFIX = "_norsavan_";
	/* Unique identifier for each card.*/
	public static final String TAG_IDENTIFIER = Card.TAG_CORE_PREFIX + "identifier";
	/* Title of the card.*/
	public static final String TAG_TITLE = Card.TAG_CORE_PREFIX + "title";
	/* Content of the card.*/
	public static final String TAG_CONTENT = Card.TAG_CORE_PREFIX + "content";
	public static final String TAG_SEARCH = Card.TAG_CORE_PREFIX + "search";
	/* Time of when the card was saved. */
	public static final String TAG_SAVED = Card.TAG_CORE_PREFIX + "timestamp_saved";
	/* Time of when the card was last edited. */
	public static final String TAG_LAST_EDIT = Card.TAG_CORE_PREFIX + "timestamp_last_edit";
	public static final String TAG_OPTIONS = Card.TAG_CORE_PREFIX + "options";
	/* Marks a card as a board. */
	public static final String TAG_BOARD = Card.TAG_CORE_PREFIX + "board";
	public static final String TAG_BOARD_COLUMNS = Card.TAG_CORE_PREFIX + "board_columns";
	public static final String TAG_BOARD_COLUMN = Card.TAG_CORE_PREFIX + "board_column";
	public static final String TAG_BOARD_COLUMN_CARDS = Card.TAG_CORE_PREFIX + "board_column_cards";
	public static final String TAG_BOARD_COLUMN_CARD = Card.TAG_CORE_PREFIX + "board_column_card";
	public static final String TAG_CALENDAR_BOARD = Card.TAG_CORE_PREFIX + "calendar_board";
	public static final String TAG_CALENDAR_BOARD_COLUMN = Card.TAG_CORE_PREFIX + "calendar_board_column";
	public static final String TAG_CALENDAR_BOARD_COLUMN_DATE = Card.TAG_CORE_PREFIX + "calendar_board_column_date";
	public static final String TAG_CALENDAR_BOARD_COLUMN_CARDS = Card.TAG_CORE_PREFIX + "calendar_board_column_cards";
	/* Option to hide empty days of a calendar board. */
	public static final String TAG_CALENDAR_BOARD_OPTION_ONLY_FILLED = Card.TAG_CORE_PREFIX + "calendar_board_hide_empty_days";
	/* Prefix of option tags. */
	public static final String TAG_OPTION_PREFIX = Card.TAG_CORE_PREFIX + "option_";
	/* Value to Card.TAG_BOARD_COLUMN_CARD. */
	public static final String VALUE_BOARD_COLUMN_CARD_ONLY = "only";
	
	/**
	 * HIDE_TAGS lists tag names, while HIDE_TAG_VALUES holds a tag name followed by one value of
	 * that tag rather than a list of names.
	 */
	public static final String[] HIDE_TAGS = { Card.TAG_OPTIONS, Card.TAG_BOARD_COLUMN, Card.TAG_CALENDAR_BOARD, Card.TAG_CALENDAR_BOARD_COLUMN };
	public static final String[] HIDE_TAG_VALUES = { Card.TAG_BOARD_COLUMN_CARD, Card.VALUE_BOARD_COLUMN_CARD_ONLY };
	/**
	 * Expected value class per tag name; the static block below registers the identifier and both
	 * timestamps as Long.
	 */
	public static final SortedMap<String, Class<?>> STRICT_TAG_TYPES;
	
	/**
	 * Public and mutable; being a TreeMap, tagNames yields names in ascending string order.
	 */
	public SortedMap<String, Set<Object>> tags;
	
	static {
		STRICT_TAG_TYPES = new TreeMap<String, Class<?>>();
		Card.STRICT_TAG_TYPES.put(Card.TAG_IDENTIFIER, Long.class);
		Card.STRICT_TAG_TYPES.put(Card.TAG_SAVED, Long.class);
		Card.STRICT_TAG_TYPES.put(Card.TAG_LAST_EDIT, Long.class);
	}
	
	public Card() {
		this.tags = new TreeMap<String, Set<Object>>();
	}
	
	/* Direct access to tag aliases. */
	public Long identifierGet() {
		return this.<Long>tagGetAs(Card.TAG_IDENTIFIER);
	}
	
	public String titleGet() {
		// A missing title tag, or a stored null, reads as the empty string.
		return this.tagGetAsOr(Card.TAG_TITLE, "");
	}
	
	public void titleSet(String title_) {
		this.tagValueSetOnly(Card.TAG_TITLE, title_);
	}
	
	public String contentGet() {
		return this.tagGetAsOr(Card.TAG_CONTENT, "");
	}
	public void contentSet(String content_) {
		tagValueSetOnly(Card.TAG_CONTENT, content_);
	}
	
	public Set<String> tagNames() {
		// Returns the map's live key view, so removing a name from it removes the tag from this
		// card.
		return this.tags.keySet();
	}
	
	public Set<Object> tagValues(String name) {
		// Returns the stored set itself, so changes to it change the card; null when the tag is
		// absent.
		return this.tags.get(name);
	}
	
	public void tagRemove(String name) {
		this.tags.remove(name);
	}

	public void tagValueSetOnly(String name, Object value) {
		// A fresh single-element set replaces any earlier values, so the tag ends with exactly
		// this value.
		Set<Object> set = new HashSet<Object>();
		set.add(value);
		this.tags.put(name, set);
	}

	public boolean tagValueAdd(String name, Object value) {
		Set<Object> set = new HashSet<Object>();
		set.add(value);		
		// putIfAbsent stores the new set only when the name is unmapped and otherwise returns the
		// existing set; e.g. adding "x" to a tag holding {"x"} leaves it unchanged and returns
		// false, while adding to a missing tag returns true.
		Set<Object> oldSet = this.tags.putIfAbsent(name, set);				
		if (oldSet == null)
			return true;		
		
		return oldSet.add(value);
	}
	
	public void tagValueRemove(String name, Object value) {
		Set<Object> set = this.tags.get(name);
		if (set == null)
			return;
		
		set.remove(value);
		// Removing the last value drops the tag, so presence checks such as tagHas turn false.
		if (set.size() == 0)		
			this.tagRemove(name);	
	}
	
	public void tagValueReplace(String name, Object valueOld, Object valueNew) {
		Set<Object> set = this.tags.get(name);
		if (set == null) {
			// Unlike tagValueRemove, a missing tag is an error here. If valueOld is not in the
			// set, valueNew is still added and the set grows.
			throw new RuntimeException("Can't replace value of a tag if the tag doesn't exist.");
		}
		
		set.remove(valueOld);
		set.add(valueNew);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T tagGetAs(String name) {
		Set<Object> set = this.tagValues(name);
		if (set == null)
			return null;
		
		Object value;
		// HashSet order is unspecified, so a tag with several values yields any one of them. The
		// cast is unchecked, and a wrong type surfaces as ClassCastException where the caller uses
		// the result. An empty set makes next() throw NoSuchElementException.
		if ((value = set.iterator().next()) != null)
			return (T) value;
		else
			return null;
	}
	
	public <T> T tagGetAsOr(String name, T valueIfNotSet) {
		T resolved = this.tagGetAs(name);
		
		// Absent tags and a stored null both fall back to valueIfNotSet.
		if (resolved == null)
			return valueIfNotSet;
		else
			return resolved;
	}
	
	public boolean tagHas(String name) {
		return this.tags.containsKey(name);
	}
	
	/* Helpers for boolean options stored as tags. */
	public void optionSetBool(String name, boolean value) {
		this.tagValueSetOnly(name, Boolean.toString(value));
	}
	
	public boolean optionGetBool(String name, boolean valueIfNotSet) {
		// Presence decides the default. A present value must be a String, and parseBoolean gives
		// true only for "true" ignoring case, so "yes" reads as false.
		if (this.tagHas(name))
			return Boolean.parseBoolean(this.<String>tagGetAs(name));
		else
			return valueIfNotSet;
	}
	
	public boolean isBoard() {
		// Only the presence of the tag counts; its value is ignored.
		return this.tags.containsKey(Card.TAG_BOARD);
	}
}
