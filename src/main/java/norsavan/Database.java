package norsavan;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class Database {
	public final static String DATABASE_DIRECTORY = "./database";

	public class SearchResult {
		public Card[] cards;
		public int total = 0;
	}

	private IndexWriter luceneWriter;
	private IndexSearcher luceneSearcher;
	private long highestIdentifier;
	private Query[] hideQueries;

	public static final org.apache.lucene.util.Version LUCENE_VERSION = org.apache.lucene.util.Version.LUCENE_30;

	/* Constructor.
	 */
	public Database () {
		try {
			FSDirectory luceneDir = FSDirectory.open(new File(DATABASE_DIRECTORY));
			luceneWriter = new IndexWriter(luceneDir, new StandardAnalyzer(LUCENE_VERSION), null, IndexWriter.MaxFieldLength.UNLIMITED);
			// The searcher reads through the writer's near-real-time reader, so uncommitted
			// changes are searchable. Each searcher is a fixed snapshot, so every write must be
			// followed by searcherRefresh().
			luceneSearcher = new IndexSearcher(luceneWriter.getReader());

			// determine highest identifier
			TopFieldDocs topResults = luceneSearcher.search(new MatchAllDocsQuery(), null, 1,
				new Sort(new SortField("_norsavan_identifier", SortField.LONG, true))
			);
			if (topResults.scoreDocs.length == 0) {
				highestIdentifier = 0;
			} else {
				// The newest card sorted by descending identifier gives the counter its start. An
				// empty index leaves it at 0, so the first automatic identifier is 1.
				highestIdentifier = cardFromDocument(luceneSearcher.doc(topResults.scoreDocs[0].doc)).identifierGet();
			}
		} catch (IOException err) {
			throw new RuntimeException(err);
		}

		// queries for excluding cards from searches
		hideQueries = new Query[Card.HIDE_TAGS.length + Card.HIDE_TAG_VALUES.length / 2];
		int hideQueriesIterator = 0;
		for (int wildcardTagIterator = 0; wildcardTagIterator < Card.HIDE_TAGS.length; wildcardTagIterator++) {
			// Wildcard "*" excludes any card that has any indexed value under this tag.
			hideQueries[hideQueriesIterator] = new WildcardQuery(new Term(Card.HIDE_TAGS[wildcardTagIterator], "*"));
			hideQueriesIterator++;
		}
		for (int matchHideTagIterator = 0; matchHideTagIterator < Card.HIDE_TAG_VALUES.length / 2; matchHideTagIterator++) {
			hideQueries[hideQueriesIterator] = new TermQuery(new Term(Card.HIDE_TAG_VALUES[matchHideTagIterator * 2], Card.HIDE_TAG_VALUES[matchHideTagIterator * 2 + 1]));
			hideQueriesIterator++;
		}
	}

	/* Write changes to disk.
	 */
	public void databaseCommit () {
		System.out.print("Saving database to disk..\n");
		try {
			luceneWriter.commit();
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
	}

	/* Resave all cards without changing the edit timestamp.
	 */
	public void databaseResaveAll () {
		System.out.print("Database: resaving all cards without modifying edit timestamp..\n");
		try {
			// At most 1000000 cards are resaved.
			// Each update replaces luceneSearcher and closes its reader, so the documents are read
			// from the snapshot the document numbers belong to, whose reader is held open until the
			// last card is read.
			IndexSearcher allCardsSearcher = luceneSearcher;
			allCardsSearcher.getIndexReader().incRef();
			TopDocs allCards = allCardsSearcher.search(new MatchAllDocsQuery(), 1000000);
			for (int cardDocIterator = 0; cardDocIterator < allCards.scoreDocs.length; cardDocIterator++) {
				// Passing false bumps only the saved timestamp and keeps the last-edit timestamp.
				cardUpdate(cardFromDocument(allCardsSearcher.doc(allCards.scoreDocs[cardDocIterator].doc)), false);
			}
			allCardsSearcher.getIndexReader().decRef();
			searcherRefresh();
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
		System.out.print("Database: finished resaving all cards.\n");
	}

	/* Refresh searcher after changes to database.
	 */
	private void searcherRefresh () {
		try {
			// The replaced reader is closed, so it lets go of its files and memory.
			IndexReader previousReader = luceneSearcher.getIndexReader();
			luceneSearcher = new IndexSearcher(luceneWriter.getReader());
			previousReader.close();
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
	}

	/* Get a document in the database from its card identifier.
	 * Returns null if not found.
	 */
	private Document documentByIdentifier (long identifier) {
		TopDocs topResults;
		try {
			topResults = luceneSearcher.search(NumericRangeQuery.newLongRange(
				"_norsavan_identifier", identifier, identifier, true, true
			), 1);
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
		if (topResults.scoreDocs.length == 0) {
			return null;
		}
		try {
			return luceneSearcher.doc(topResults.scoreDocs[0].doc);
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
	}

	/* Convert a Card object to something usable in the Lucene database.
	 */
	private Document cardToDocument (Card card) {
		Document doc = new Document();
		// text, for searches
		String searchableText = "";
		// Builds _norsavan_search text. Title and content add their value only. A tag not starting
		// with '_' adds its name and value, e.g. color=red adds "color red ". Other underscore
		// tags are left out.
		for (String tagIterator: card.tags.keySet()) {
			Class strictType = Card.STRICT_TAG_TYPES.get(tagIterator);
			for (Object tagValueIterator: card.tags.get(tagIterator)) {
				if ((tagIterator.equals("_norsavan_title") || tagIterator.equals("_norsavan_content")) && (tagValueIterator != null)) {
					searchableText += tagValueIterator.toString()+" ";
				} else if ((tagIterator.length() == 0) || (tagIterator.charAt(0) != '_')) {
					if (tagValueIterator == null) {
						searchableText += tagIterator+" ";
					} else {
						searchableText += tagIterator+" "+tagValueIterator.toString()+" ";
					}
				}
				// Tags listed in STRICT_TAG_TYPES reject values of any other class.
				if ((strictType != null) && (!strictType.isAssignableFrom(tagValueIterator.getClass()))) {
					throw new RuntimeException("Assigned a value of unconforming class ("+tagValueIterator.getClass().getName()+") to a tag of strict type ("+strictType.getName()+") '"+tagIterator+"', card identifier "+String.valueOf(card.identifierGet())+".");
				}
				// Null and "" values are stored as an unanalyzed empty string, so the tag name
				// survives the round trip. cardFromDocument turns "" back into null. A tag with an
				// empty name is not stored.
				if ((tagValueIterator != null) && (!"".equals(tagValueIterator))) {
					if (tagValueIterator instanceof String) {
						doc.add(new Field(
							tagIterator, (String) tagValueIterator, Field.Store.YES, Field.Index.ANALYZED
						));
					} else if (tagValueIterator instanceof Number) {
						// An indexed numeric field is what the identifier range queries and
						// timestamp sorts need. Only Long is accepted; other Number types throw.
						NumericField numericField = new NumericField(tagIterator, Field.Store.YES, true);
						if (tagValueIterator instanceof Long) {
							numericField.setLongValue((Long) tagValueIterator);
							doc.add(numericField);
						} else {
							throw new RuntimeException("Unknown tag number type.");
						}
					}
				} else {
					// stored as empty string
					if (!tagIterator.equals("")) {
						doc.add(new Field(
							tagIterator, "", Field.Store.YES, Field.Index.NOT_ANALYZED
						));
					}
				}
			}
		}
		// Not stored, so this field never comes back in cardFromDocument, which only sees stored
		// fields.
		doc.add(new Field("_norsavan_search", searchableText, Field.Store.NO, Field.Index.ANALYZED));
		return doc;
	}

	/* Convert a document from the database to a Card object.
	 */
	private Card cardFromDocument (Document doc) {
		Card newCard = new Card();
		// Stored numeric fields are read back as their string form, so strict Long tags are parsed
		// again here.
		for (Fieldable fieldIterator: (List<Fieldable>) doc.getFields()) {
			String tagName = fieldIterator.name();
			String tagValueStringDefault = fieldIterator.stringValue();

			Class strictTagType = Card.STRICT_TAG_TYPES.get(tagName);
			if (strictTagType == null) {
				// Mirrors cardToDocument: an empty stored string becomes a null value.
				newCard.tagValueAdd(tagName, tagValueStringDefault.equals("") ? null : tagValueStringDefault);
			} else if (Long.class.isAssignableFrom(strictTagType)) {
				newCard.tagValueAdd(tagName, Long.valueOf(tagValueStringDefault));
			} else {
				throw new RuntimeException("Specific type of tag '"+tagName+"' is not convertable. (Programmer error.)");
			}
		}
		// Every card document must carry an identifier; lookups, updates and deletes all key on
		// it.
		if (!newCard.tagHas("_norsavan_identifier")) {
			throw new RuntimeException("Card with no identifier!");
		}
		return newCard;
	}

	/* Add a card to the database, return the highest identifier.
	 * If the card has no identifier, a new one is automatically chosen.
	 * If the card has an identifier, that identifier is checked, and an exception is thrown if it is already in use.
	 */
	public long cardAdd (Card newCard) {
		Long cardIdentifier = newCard.identifierGet();
		// A supplied identifier is checked for collision, and one above highestIdentifier raises it,
		// so automatic identifiers never reach it.
		if (cardIdentifier != null) {
			// check if identifier is already in use
			if (cardGetByIdentifier(cardIdentifier) != null) {
				throw new RuntimeException(
					"Trying to add card with identifier "+Long.toString(cardIdentifier)+", but it is already taken."
				);
			}
			highestIdentifier = Math.max(highestIdentifier, cardIdentifier);
		} else {
			// assign a new identifier
			highestIdentifier++;
			// The increment comes before the assignment, so the new identifier is one above the
			// previous highest.
			newCard.tagValueSetOnly("_norsavan_identifier", new Long(highestIdentifier));
		}

		// Both timestamps are set on add. The two clock reads can differ by a millisecond.
		newCard.tagValueSetOnly("_norsavan_timestamp_saved", new Long(System.currentTimeMillis()));
		newCard.tagValueSetOnly("_norsavan_timestamp_last_edit", new Long(System.currentTimeMillis()));
		try {
			luceneWriter.addDocument(cardToDocument(newCard));
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
		System.out.print("Added card with identifier "+Long.toString(newCard.identifierGet())+": '"+newCard.titleGet()+"'\n");
		// The refresh makes the new card visible to the next lookup, including the duplicate check
		// above.
		searcherRefresh();
		return highestIdentifier;
	}

	/* Update a card based on its identifier.
	 * Throws error if card not found.
	 */
	public void cardUpdate (Card updatedCard, boolean updateEditTimestamp) {
		// find the original card in the database
		NumericRangeQuery cardQuery = NumericRangeQuery.newLongRange(
			"_norsavan_identifier", updatedCard.identifierGet(), updatedCard.identifierGet(), true, true
		);
		TopDocs topResults;
		try {
			topResults = luceneSearcher.search(cardQuery, 1);
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
		if (topResults.scoreDocs.length == 0) {
			throw new RuntimeException(
				"Failed to update card with identifier "+Long.toString(updatedCard.identifierGet())+", not found."
			);
		} else {
			// The saved timestamp always moves; last-edit moves only on request. Recent searches
			// sort on both.
			updatedCard.tagValueSetOnly("_norsavan_timestamp_saved", new Long(System.currentTimeMillis()));
			if (updateEditTimestamp) {
				updatedCard.tagValueSetOnly("_norsavan_timestamp_last_edit", new Long(System.currentTimeMillis()));
			}
			try {
				// delete original card and add updated card
				luceneWriter.deleteDocuments(cardQuery);
				luceneWriter.addDocument(cardToDocument(updatedCard));
			} catch (IOException err) {
				throw new RuntimeException(err);
			}
			System.out.print("Updated card with identifier "+Long.toString(updatedCard.identifierGet())+": '"+updatedCard.titleGet()+"'\n");
			searcherRefresh();
		}
	}

	/* Delete a card, including children via board card or list cards via board column.
	 */
	public void cardDelete (Card card) {
		cardDelete(card, false);
	}
	/**
	 * With onlyIfOnlyCard set, the card is deleted only when _norsavan_board_column_card is "only";
	 * otherwise it returns without deleting anything.
	 */
	public void cardDelete (Card card, boolean onlyIfOnlyCard) {
		// possibly don't delete because of onlyIfOnlyCard
		if (onlyIfOnlyCard) {
			String boardColumnCardString = card.tagGetAs("_norsavan_board_column_card");
			if ((boardColumnCardString == null) || (!boardColumnCardString.equals("only"))) {
				return;
			}
		}
		// delete cards inside board or list
		if (card.tagHas("_norsavan_board")) {
			// Columns of a board are deleted unconditionally. Their cards are deleted with
			// onlyIfOnlyCard set. Null entries from parseCardList are skipped.
			Card[] cardChildrenCards = TagUtility.parseCardList(card.tagGetAsOr("_norsavan_board_columns", ""));
			for (int cardChildIterator = 0; cardChildIterator < cardChildrenCards.length; cardChildIterator++) {
				if (cardChildrenCards[cardChildIterator] != null) {
					cardDelete(cardChildrenCards[cardChildIterator], false);
				}
			}
		}
		if (card.tagHas("_norsavan_board_column")) {
			Card[] cardChildrenCards = TagUtility.parseCardList(card.tagGetAsOr("_norsavan_board_column_cards", ""));
			for (int cardChildIterator = 0; cardChildIterator < cardChildrenCards.length; cardChildIterator++) {
				if (cardChildrenCards[cardChildIterator] != null) {
					cardDelete(cardChildrenCards[cardChildIterator], true);
				}
			}
		}
		// delete card itself
		cardDeleteRaw(card.identifierGet());
	}

	/* Delete a card by identifier, including cards inside board card or list card.
	 */
	public void cardDeleteByIdentifier (long identifier) {
		cardDeleteByIdentifier(identifier, false);
	}
	public void cardDeleteByIdentifier (long identifier, boolean onlyIfOnlyCard) {
		// Throws rather than returning quietly when the identifier is unknown.
		Card card = cardGetByIdentifier(identifier);
		if (card == null) {
			throw new RuntimeException(
				"Failed to delete card by identifier "+Long.toString(identifier)+", not found."
			);
		}
		cardDelete(card, onlyIfOnlyCard);
	}

	/* Delete a card simply based on identifier.
	 */
	public void cardDeleteRaw (long identifier) {
		// find card in database
		NumericRangeQuery cardQuery = NumericRangeQuery.newLongRange(
			"_norsavan_identifier", identifier, identifier, true, true
		);
		TopDocs topResults;
		try {
			topResults = luceneSearcher.search(cardQuery, 1);
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
		// A missing card is an error here as well, unlike cardGetByIdentifier, which returns null.
		if (topResults.scoreDocs.length == 0) {
			throw new RuntimeException(
				"Failed to delete card with identifier "+Long.toString(identifier)+", not found."
			);
		} else {
			try {
				// delete it
				luceneWriter.deleteDocuments(cardQuery);
			} catch (IOException err) {
				throw new RuntimeException(err);
			}
			System.out.print("Deleted card with identifier "+Long.toString(identifier)+"\n");
			searcherRefresh();
		}
	}

	/* Get a card from the database by identifier.
	 * Returns null if not found.
	 */
	public Card cardGetByIdentifier (long identifier) {
		// get document from database
		Document cardDoc = documentByIdentifier(identifier);
		if (cardDoc == null) {
			return null;
		} else {
			return cardFromDocument(cardDoc);
		}
	}

	/* Sort the top $limit newest cards.
	 */
	public SearchResult searchTopRecent (int limit) {
		BooleanQuery searchQuery = new BooleanQuery();
		// A BooleanQuery with only MUST_NOT clauses matches nothing, so match-all supplies the
		// positive clause the exclusions subtract from.
		searchQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.SHOULD);
		for (int hideQueryIterator = 0; hideQueryIterator < hideQueries.length; hideQueryIterator++) {
			searchQuery.add(hideQueries[hideQueryIterator], BooleanClause.Occur.MUST_NOT);
		}
		try {
			SearchResult retval = new SearchResult();
			// Newest edit first; ties are broken by the newest save.
			TopFieldDocs topResults = luceneSearcher.search(searchQuery, null, limit,
				new Sort(
					new SortField("_norsavan_timestamp_last_edit", SortField.LONG, true),
					new SortField("_norsavan_timestamp_saved", SortField.LONG, true)
				)
			);
			retval.cards = new Card[topResults.scoreDocs.length];
			// total counts all hits, so it can exceed cards.length when limit cuts the list.
			retval.total = topResults.totalHits;
			for (int scoreDocIterator = 0; scoreDocIterator < topResults.scoreDocs.length; scoreDocIterator++) {
				Document cardDoc = luceneSearcher.doc(topResults.scoreDocs[scoreDocIterator].doc);
				retval.cards[scoreDocIterator] = cardFromDocument(cardDoc);
			}
			return retval;
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
	}

	/* Simple search on query string.
	 */
	public SearchResult searchSimple (String searchQueryString) {
		SearchResult retval = new SearchResult();
		Query searchQueryLucene;
		try {
			// parse query string
			QueryParser queryParser = new QueryParser(LUCENE_VERSION, "_norsavan_search", new StandardAnalyzer(LUCENE_VERSION));
			queryParser.setAllowLeadingWildcard(true);
			searchQueryLucene = queryParser.parse(searchQueryString);
		} catch (ParseException err) {
			// Bad query syntax yields zero cards and total 0 instead of an exception.
			System.out.print("Search query parsing exception, returning zero results: "+err.getMessage()+"\n");
			retval.cards = new Card[0];
			return retval;
		}
		BooleanQuery searchQuery = new BooleanQuery();
		searchQuery.add(searchQueryLucene, BooleanClause.Occur.SHOULD);
		for (int hideQueryIterator = 0; hideQueryIterator < hideQueries.length; hideQueryIterator++) {
			searchQuery.add(hideQueries[hideQueryIterator], BooleanClause.Occur.MUST_NOT);
		}
		try {
			// At most 32 results, ordered by relevance and then by the same timestamps as
			// searchTopRecent.
			TopFieldDocs topResults = luceneSearcher.search(searchQuery, null, 32,
				new Sort(
					SortField.FIELD_SCORE,
					new SortField("_norsavan_timestamp_last_edit", SortField.LONG, true),
					new SortField("_norsavan_timestamp_saved", SortField.LONG, true)
				)
			);
			retval.cards = new Card[topResults.scoreDocs.length];
			retval.total = topResults.totalHits;
			for (int scoreDocIterator = 0; scoreDocIterator < topResults.scoreDocs.length; scoreDocIterator++) {
				Document cardDoc = luceneSearcher.doc(topResults.scoreDocs[scoreDocIterator].doc);
				retval.cards[scoreDocIterator] = cardFromDocument(cardDoc);
			}
			return retval;
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
	}

	/* Search on a custom lucene query.
	 */
	public SearchResult searchCustom (Query searchQueryLucene, int limit, boolean applyHideQueries) {
		// With applyHideQueries false, hidden cards can be returned. No sort is given, so results
		// are in relevance order.
		if (applyHideQueries) {
			BooleanQuery searchQuery = new BooleanQuery();
			searchQuery.add(searchQueryLucene, BooleanClause.Occur.SHOULD);
			for (int hideQueryIterator = 0; hideQueryIterator < hideQueries.length; hideQueryIterator++) {
				searchQuery.add(hideQueries[hideQueryIterator], BooleanClause.Occur.MUST_NOT);
			}
			searchQueryLucene = searchQuery;
		}
		try {
			SearchResult retval = new SearchResult();
			TopDocs topResults = luceneSearcher.search(searchQueryLucene, limit);
			retval.cards = new Card[topResults.scoreDocs.length];
			retval.total = topResults.totalHits;
			for (int scoreDocIterator = 0; scoreDocIterator < topResults.scoreDocs.length; scoreDocIterator++) {
				Document cardDoc = luceneSearcher.doc(topResults.scoreDocs[scoreDocIterator].doc);
				retval.cards[scoreDocIterator] = cardFromDocument(cardDoc);
			}
			return retval;
		} catch (IOException err) {
			throw new RuntimeException(err);
		}
	}
}
