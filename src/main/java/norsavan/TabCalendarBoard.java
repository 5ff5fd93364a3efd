/*
 * Shows a horizontally scrolling board of day columns, one for each date between two date
 * spinners, where each column holds editable text cards and everything is persisted as cards in
 * Main.database. The board itself is one card found by its _norsavan_calendar_board tag. Each
 * column is a card carrying its date and a space-separated list of its cards' identifiers, and
 * each text card is its own card. Switching to the tab runs boardEdit, which loads or creates the
 * board card and calls populateColumns to build columns from the spinner range; changing a spinner
 * or the hide-empty option rebuilds them. Saving runs top-down: boardSave saves each column, and
 * each column saves its cards before writing their identifiers into its own tag.
 */
package norsavan;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class TabCalendarBoard extends JPanel implements Window.TabInterface, ActionListener, MouseListener, ChangeListener
{
	static final int COLUMN_CONTENT_WIDTH = 256;
	/**
	 * Column width is the card width plus the 8-pixel empty border on each side set in
	 * ColumnWidget, so 256 + 16 = 272; it is also the horizontal scroll step.
	 */
	static final int COLUMN_WIDTH = COLUMN_CONTENT_WIDTH + 2*8;
	/**
	 * Formats the value stored in each column card's date tag and searched for by populateColumns,
	 * so a different pattern would stop existing columns from being found.
	 */
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	static final SimpleDateFormat TITLE_DATE_FORMAT = new SimpleDateFormat("dd MMMM, yyyy");
	static final SimpleDateFormat DAY_OF_THE_WEEK_FORMAT = new SimpleDateFormat("EEEE");
	static final SimpleDateFormat DEBUG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/* ===== Calendar column ===== */
	private class ColumnWidget extends JPanel implements ActionListener, MouseListener
	{
		/**
		 * Database identifier of this column's own card; meaningful only while newCard is false,
		 * and reset to -1 when an emptied column's card is deleted.
		 */
		long identifier;
		/**
		 * True while no card for this column exists in the database; save then creates one instead
		 * of updating.
		 */
		boolean newCard;
		Date date;
		TabCalendarBoard parent;
		TitledBorder titledBorder;
		Box cards;
		JButton addCard;
		
		/**
		 * A null card gives an empty, unsaved column; otherwise the column takes the card's
		 * identifier and rebuilds its card widgets, in order, from the identifier list in its
		 * cards tag. The title read from the card is replaced by insertColumn, which sets the
		 * formatted date right after construction.
		 */
		public ColumnWidget(TabCalendarBoard parentTab, Card card, Date day)
		{
			newCard = (card == null);
			date = day;
			parent = parentTab;
			
			// Three rows: the card stack, the add button, and a glue row whose weighty of 1 takes
			// all spare height so the first two stay at the top.
			this.setLayout(new GridBagLayout());
			
			cards = Box.createVerticalBox();
			addCard = new JButton("+");
			
			addCard.setFont(new Font("Monospaced", Font.BOLD, 32));
			
			GridBagConstraints gbc = new GridBagConstraints();
			
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			
			this.add(cards, gbc);
			gbc.gridy += 1;
			this.add(addCard, gbc);
			gbc.gridy += 1;
			gbc.weighty = 1.0;
			this.add(Box.createVerticalGlue(), gbc);
			
			addCard.setPreferredSize(new Dimension(COLUMN_CONTENT_WIDTH, 64));
			addCard.setMaximumSize(new Dimension(COLUMN_CONTENT_WIDTH, 64));
			addCard.setAlignmentX(0.5f);
			
			// Caps the width at one column while leaving height effectively unbounded, so the
			// horizontal Box can stretch every column to the full board height.
			this.setMaximumSize(new Dimension(COLUMN_WIDTH, 1000000));
			
			titledBorder = BorderFactory.createTitledBorder(
					BorderFactory.createEtchedBorder(),
					"",
					TitledBorder.LEADING,
					TitledBorder.TOP,
					new Font("Monospaced", Font.BOLD, 16)
			);
			
			this.setBorder(
					BorderFactory.createCompoundBorder(
							BorderFactory.createEmptyBorder(0, 8, 0, 8),
							titledBorder
					)
			);
			
			this.addMouseListener(this);
			
			// These bindings fire while focus is anywhere inside this column, in practice a card's
			// text area; up and down reorder cards here, with this column as the event source.
			this.registerKeyboardAction(this, KEY_ACTION_CARD_UP, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(this, KEY_ACTION_CARD_DOWN, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(this, KEY_ACTION_CARD_FULL_UP, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(this, KEY_ACTION_CARD_FULL_DOWN, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			
			// Sideways moves need the neighbouring columns, so they go to the board, which
			// receives this column as the event source and uses it to find the column's index.
			this.registerKeyboardAction(parent, KEY_ACTION_CARD_LEFT, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(parent, KEY_ACTION_CARD_RIGHT, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(parent, KEY_ACTION_CARD_FULL_LEFT, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(parent, KEY_ACTION_CARD_FULL_RIGHT, KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			
			addCard.addActionListener(this);
			
			addCard.setToolTipText("Add card.");
			this.setToolTipText(DAY_OF_THE_WEEK_FORMAT.format(date));
			
			// A new column has no stored cards to load, so construction stops after the shared
			// setup.
			if(newCard) return;
			
			identifier = card.identifierGet();
			titleSet(card.titleGet());
			
			String cardsTag = card.tagGetAsOr("_norsavan_calendar_board_column_cards", "");
			Card[] inCards = TagUtility.parseCardList(cardsTag);
			
			for(int i = 0; i < inCards.length; i++)
			{
				// An entry that parseCardList returned as null is logged and replaced by a blank
				// card widget, so the remaining cards keep their positions; that blank widget is
				// stored as a new card on the next save.
				if(inCards[i] == null)
				{
					System.out.print("Column '" + card.titleGet() 
							+ "', identifier " + Long.toString(card.identifierGet())
							+ ": Failed to retrieve card identifier by index " + Integer.toString(i) + "."
							+ " Full cards tag: '" + cardsTag + "'\n"
					);
					insertCard(null, -1);
				}
				else
				{
					insertCard(inCards[i], -1);
				}
			}
			
			return;
		}

		public void titleSet(String title)
		{
			titledBorder.setTitle(title);
			
			this.repaint();

			return;
		}
		
		public String titleGet()
		{
			return titledBorder.getTitle();
		}

		/**
		 * Wraps a card, or null for a new blank one, in a widget; a position of -1 appends.
		 */
		public void insertCard(Card card, int position)
		{
			insertCardRaw(new ColumnCardWidget(card), position);

			return;
		}

		/**
		 * The column listens to each card widget so a middle click on a card reaches mouseClicked;
		 * revalidate lays out the stack again after the change.
		 */
		public void insertCardRaw(ColumnCardWidget widget, int position)
		{
			if(position == -1) {
				position = cards.getComponentCount();
			}
			
			widget.addMouseListener(this);
			cards.add(widget, position);
			cards.revalidate();
			
			return;
		}
		
		/**
		 * Moves a card within the stack. A negative index means no card has focus, and nothing
		 * moves. Removing the component drops its focus, so a card that had focus is refocused
		 * after being re-added.
		 */
		public void moveCard(int initial, int target)
		{
			if(initial < 0) return;
			
			Component component = cards.getComponent(initial);
			boolean isSelected = ((ColumnCardWidget)component).isSelected();
			cards.remove(initial);
			// target indexes the list after removal; it is at most count - 1, which equals the
			// shorter size, so adding at the end is allowed. Example with three cards: moving
			// index 0 fully down removes it, leaving two, and adds it at 2, the end.
			cards.add(component, target);
			cards.revalidate();
			
			if(isSelected)
			{
				((ColumnCardWidget)component).select();
			}
			
			return;
		}

		/**
		 * Detaches a card widget so the board can move it to another column. The column stops
		 * listening to it, and checkCardCount may remove this column if the pop left it empty with
		 * hide-empty on.
		 */
		public ColumnCardWidget popCard(int index)
		{
			if(index < 0) return null;
			
			ColumnCardWidget cc = (ColumnCardWidget)cards.getComponent(index);

			cards.remove(index);
			cc.removeMouseListener(this);
			checkCardCount();
			
			return cc;
		}
		
		/**
		 * The selected card is the one whose text area owns keyboard focus; -1 when none does,
		 * which moveCard and popCard treat as nothing to do.
		 */
		public int selectedCard()
		{
			Component[] c = cards.getComponents();
			
			for(int i = 0; i < c.length; i++)
			{
				if(((ColumnCardWidget)c[i]).isSelected())
				{
					return i;
				}
			}
			
			System.out.print("Selected card not found.");
			return -1;
		}
		
		public int cardCount()
		{
			return cards.getComponentCount();
		}
		
		/**
		 * Saves every card first so each has an identifier, then records those identifiers, space
		 * separated in display order, in this column's card. A column with no cards keeps no card
		 * in the database: an existing one is deleted and the column goes back to unsaved.
		 * Database failures surface as RuntimeException.
		 */
		public void save()
		{
			Component[] c = cards.getComponents();
			String cardList = "";
			
			for(int i = 0; i < c.length; i++)
			{
				ColumnCardWidget cc = (ColumnCardWidget)c[i];
				
				cc.save();
				
				if(cardList.length() > 0)
				{
					cardList += " ";
				}
				
				cardList += Long.toString(cc.identifier);
			}
			
			if(c.length == 0) {
				if(!newCard) {
					Main.database.cardDeleteByIdentifier(identifier);
					identifier = -1;
					newCard = true;
				}
				return;
			}
			
			Card card;
			
			if(newCard)
			{
				card = new Card();
			}
			else
			{
				try
				{
					card = Main.database.cardGetByIdentifier(identifier);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
				
				if(card == null)
				{
					throw new RuntimeException("Board column update: card not found.");
				}
			}
			
			card.titleSet(titleGet());
			// The plain column tag marks the card as a column; the date and card list are what the
			// constructor and populateColumns read back.
			card.tagValueSetOnly("_norsavan_calendar_board_column", null);
			card.tagValueSetOnly("_norsavan_calendar_board_column_date", DATE_FORMAT.format(date));
			card.tagValueSetOnly("_norsavan_calendar_board_column_cards", cardList);
			
			try
			{
				if(newCard)
				{
					identifier = Main.database.cardAdd(card);
					newCard = false;
				}
				else
				{
					Main.database.cardUpdate(card, false);
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		/**
		 * Saving first keeps the cards themselves in the database; only the column's own card is
		 * deleted. If save found no cards it already deleted that card and set newCard, so this
		 * returns without a second delete.
		 */
		public void delete()
		{
			save();
			parent = null;
			
			if(newCard)
			{
				return;
			}
			
			Main.database.cardDeleteByIdentifier(identifier);
			
			return;
		}
		
		/**
		 * Called after a card leaves the stack; the board decides whether an empty column goes,
		 * and removes it only when hiding empty days.
		 */
		public void checkCardCount()
		{
			if(cardCount() == 0)
			{
				TabCalendarBoard.this.columnIsEmpty(this);
			}
			
			return;
		}
		/**
		 * Alt+Up and Alt+Down step the focused card by one, clamped to the ends: with three cards,
		 * a card at index 2 moving down gets min(3, 2) = 2 and stays. Page Up and Page Down send
		 * it to the first or last slot. The add button appends a blank card.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			
			if(source == this)
			{
				int selected = selectedCard();
				
				switch(e.getActionCommand())
				{
				case KEY_ACTION_CARD_UP:
					System.out.print("Move card up.\n");
					moveCard(selected, Math.max(selected - 1, 0));
					break;
					
				case KEY_ACTION_CARD_DOWN:
					System.out.print("Move card down.\n");
					moveCard(selected, Math.min(selected + 1, cards.getComponentCount() - 1));
					break;
					
				case KEY_ACTION_CARD_FULL_UP:
					System.out.print("Move card full up.\n");
					moveCard(selected, 0);
					break;
					
				case KEY_ACTION_CARD_FULL_DOWN:
					System.out.print("Move card full down.\n");
					moveCard(selected, cards.getComponentCount() - 1);
					break;
					
				default: break;
				}
			}
			else if(source == addCard)
			{
				insertCard(null, -1);
			}
			
			return;
		}
		/**
		 * A middle click on a card deletes its stored card, removes the widget and lets the board
		 * drop the column if it is now empty; the column's own list is rewritten on its next save.
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(e.getSource() instanceof ColumnCardWidget && e.getButton() == MouseEvent.BUTTON2)
			{
				ColumnCardWidget card = (ColumnCardWidget)e.getSource();
				
				card.delete();
				cards.remove(card);
				cards.revalidate();
				
				checkCardCount();
			}
			
		}
		@Override
		public void mousePressed(MouseEvent e)
		{
			/* Nothing */
		}
		@Override
		public void mouseReleased(MouseEvent e)
		{
			/* Nothing */
		}
		@Override
		public void mouseEntered(MouseEvent e)
		{
			/* Nothing */
		}
		@Override
		public void mouseExited(MouseEvent e)
		{
			/* Nothing */
		}
	}
	
	/**
	 * One editable card in a column: a word-wrapping text area whose text is the stored card's
	 * title. Like the column, it starts unsaved when built from null and gets an identifier on its
	 * first save.
	 */
	private class ColumnCardWidget extends JPanel
	{
		public boolean newCard;
		public long identifier;
		public JTextArea title;
		
		public ColumnCardWidget(Card card)
		{
			this.setLayout(new BorderLayout());

			title = new JTextArea("");
			title.setFont(new Font("Monospaced", Font.BOLD, 16));

			// Height is 64 by default and may grow to 128, while width stays fixed at the column's
			// content width.
			this.setMinimumSize(new Dimension(COLUMN_CONTENT_WIDTH, 64));
			this.setPreferredSize(new Dimension(COLUMN_CONTENT_WIDTH, 64));
			this.setMaximumSize(new Dimension(COLUMN_CONTENT_WIDTH, 128));
			
			this.setBorder(BorderFactory.createRaisedBevelBorder());
			
			title.setEditable(true);
			title.setLineWrap(true);
			title.setWrapStyleWord(true);
			title.setOpaque(false);
			
			this.add(title, BorderLayout.CENTER);
			
			/* Forward clicks on the text area as clicks on the card widget */
			MouseAdapter mouseAdapter = new MouseAdapter() {
				// The text area fills the card, so clicks land on it; re-sourcing the event to the
				// card widget and dispatching it there lets the column's listener see a
				// ColumnCardWidget source, which its middle-click handler requires.
				@Override
				public void mouseClicked(MouseEvent event)
				{
					event.setSource(ColumnCardWidget.this);
					
					ColumnCardWidget.this.processMouseEvent(event);
					
					return;
				}
			};
			
			title.addMouseListener(mouseAdapter);
			
			newCard = (card == null);
			
			if(newCard)
			{
				return;
			}
			
			identifier = card.identifierGet();
			title.setText(card.titleGet());
			
			return;
		}
		
		/**
		 * A new card is added with the _norsavan_board_column_card tag and its identifier kept for
		 * the column's list; an existing card is reloaded and only its title changed, so its other
		 * data stays. A missing stored card or any database error becomes a RuntimeException.
		 */
		public void save()
		{
			try
			{
				if(newCard)
				{
					Card card = new Card();
					
					card.titleSet(title.getText());
					card.tagValueSetOnly("_norsavan_board_column_card", "only");
					
					identifier = Main.database.cardAdd(card);
					newCard = false;
				}
				else
				{
					Card card = Main.database.cardGetByIdentifier(identifier);
					
					if(card == null)
					{
						throw new RuntimeException("Null card on update try.");
					}
					
					card.titleSet(title.getText());	
					
					Main.database.cardUpdate(card, true);
				}
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
			
			return;
		}
		
		/**
		 * An unsaved card has nothing stored, so only saved cards are deleted from the database.
		 */
		public void delete()
		{	
			if(newCard)
			{
				return;
			}
			
			Main.database.cardDeleteByIdentifier(identifier, true);
			
			return;
		}
		
		public boolean isSelected()
		{
			return title.isFocusOwner();
		}
		
		public void select()
		{
			title.requestFocusInWindow();
			return;
		}
	}
	
	/**
	 * Action commands carried by the keyboard bindings; the column and board handlers switch on
	 * them.
	 */
	final public String KEY_ACTION_BACK = "back";
	final public String KEY_ACTION_COMMIT = "commit";
	
	final public String KEY_ACTION_CARD_UP = "card_up";
	final public String KEY_ACTION_CARD_DOWN = "card_down";
	final public String KEY_ACTION_CARD_FULL_UP = "card_full_up";
	final public String KEY_ACTION_CARD_FULL_DOWN = "card_full_down";
	
	final public String KEY_ACTION_CARD_LEFT = "card_left";
	final public String KEY_ACTION_CARD_RIGHT = "card_right";
	final public String KEY_ACTION_CARD_FULL_LEFT = "card_full_left";
	final public String KEY_ACTION_CARD_FULL_RIGHT = "card_full_right";
	
	/**
	 * -1 until boardEdit has found or created the board card; after that, boardEdit only rebuilds
	 * columns.
	 */
	long identifier = -1;
	Box columns;
	JScrollPane scroll;
	/**
	 * When true, days without a stored column card are not shown and columns that become empty are
	 * removed; kept on the board card as an option.
	 */
	boolean optionOnlyFilledColumns;
	
	JButton back;
	JButton options;
	JSpinner dateRangeBegin;
	JSpinner dateRangeEnd;
	JPopupMenu menu;
	JCheckBoxMenuItem menu_onlyFilled;
	
	/**
	 * Places the scroll area above a bottom bar of Back, the two range spinners and the options
	 * button. The spinners start at today's midnight and six days later, a seven-day range, and
	 * step by whole days.
	 */
	public TabCalendarBoard()
	{
		this.setLayout(new BorderLayout());
		
		back = new JButton("Back");
		options = new JButton("=");
		dateRangeBegin = new JSpinner(new SpinnerDateModel());
		dateRangeEnd = new JSpinner(new SpinnerDateModel());
		
		JSpinner.DateEditor dateRangeBeginEditor = (JSpinner.DateEditor)dateRangeBegin.getEditor();
		JSpinner.DateEditor dateRangeEndEditor = (JSpinner.DateEditor)dateRangeEnd.getEditor();
		
		Calendar cal = Calendar.getInstance();
		
		menu = new JPopupMenu("Options");
		menu_onlyFilled = new JCheckBoxMenuItem("Show only filled days");
		
		menu.add(menu_onlyFilled);
		
		Box topContainer = Box.createHorizontalBox();
		
		columns = Box.createHorizontalBox();
		scroll = new JScrollPane(columns);
		
		topContainer.add(back);
		topContainer.add(Box.createHorizontalGlue());
		topContainer.add(dateRangeBegin);
		topContainer.add(dateRangeEnd);
		topContainer.add(options);
		
		this.add(scroll, BorderLayout.CENTER);
		this.add(topContainer, BorderLayout.SOUTH);
		
		// Clearing the time fields makes the spinner dates exact midnights; findColumn compares
		// dates by exact instant, so column dates must share one time of day to match.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		dateRangeBeginEditor.getFormat().applyPattern("yyyy-MM-dd EEEE");
		dateRangeEndEditor.getFormat().applyPattern("yyyy-MM-dd EEEE");
		
		dateRangeBeginEditor.getModel().setValue(cal.getTime());
		cal.add(Calendar.DATE, 6);
		dateRangeEndEditor.getModel().setValue(cal.getTime());
		
		dateRangeBeginEditor.getModel().setCalendarField(Calendar.DAY_OF_MONTH);
		dateRangeEndEditor.getModel().setCalendarField(Calendar.DAY_OF_MONTH);
		
		scroll.getHorizontalScrollBar().setUnitIncrement(COLUMN_WIDTH);
		scroll.getVerticalScrollBar().setUnitIncrement(64);
		
		dateRangeBegin.addChangeListener(this);
		dateRangeEnd.addChangeListener(this);
		
		back.addActionListener(this);
		options.addActionListener(this);
		menu_onlyFilled.addActionListener(this);
		
		// Escape and Ctrl+S work anywhere in the window holding this panel, and arrive with this
		// panel as the source.
		this.registerKeyboardAction(this, KEY_ACTION_BACK, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		this.registerKeyboardAction(this, KEY_ACTION_COMMIT, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		back.setToolTipText("Go back to where the calendar board was accessed from. Can also use [ESC].");
		options.setToolTipText("Show calendar options.");
		menu_onlyFilled.setToolTipText("If checked, days with no cards will be hidden.");
	}
	
	
	/* ===== Calendar board ===== */
	public void boardEdit()
	{
		// Once the board card is known, returning to the tab only rebuilds the columns, keeping
		// the current range and option.
		if(identifier != -1)
		{
			populateColumns();
			return;
		}
		
		// Looks the board card up by the presence of its tag. No result means first run: a blank
		// card is added and boardSave fills in its title, tag and option. Any count other than
		// zero or one throws.
		WildcardQuery query = new WildcardQuery(new Term("_norsavan_calendar_board", "*"));
		Card board[] = Main.database.searchCustom(query, 1, false).cards;
		Card boardCard;
		
		if(board.length == 0)
		{
			/* First run, no calendar board created yet */
			boardCard = new Card();
			
			identifier = Main.database.cardAdd(boardCard);
			
			boardSave();
		}
		else if(board.length != 1)	
		{
			throw new RuntimeException();
		}
		else
		{
			boardCard = board[0];
			identifier = boardCard.identifierGet();
		}
		
		// Restores the hide-empty option before building columns, since populateColumns depends on
		// it.
		optionOnlyFilledColumns = boardCard.optionGetBool("_norsavan_calendar_board_hide_empty_days", false);
		menu_onlyFilled.setSelected(optionOnlyFilledColumns);
		
		populateColumns();
		
		scroll.getHorizontalScrollBar().setValue(0);
		
		return;
	}
	
	/**
	 * Writes the title, marker tag and hide-empty option onto the board card, saves every shown
	 * column, then updates the board card and refreshes searches. Throws with the identifier if
	 * the board card cannot be loaded, and returns the updated card.
	 */
	public Card boardSave()
	{
		Card targetCard = Main.database.cardGetByIdentifier(identifier);
		
		if(targetCard == null)
		{
			throw new RuntimeException("" + identifier);
		}

		targetCard.titleSet("NorsaVan calendar board");
		targetCard.tagValueSetOnly("_norsavan_calendar_board", null);
		targetCard.optionSetBool("_norsavan_calendar_board_hide_empty_days", optionOnlyFilledColumns);
		
		Component[] components = columns.getComponents();	
		
		for(int i = 0; i < components.length; i++)
		{
			ColumnWidget cw = (ColumnWidget)components[i];
			cw.save();
		}
		
		Main.database.cardUpdate(targetCard, true);
		Main.refreshSearches();
		
		return targetCard;
	}
	
	/**
	 * Drops all column widgets without saving, so callers save first; the next boardEdit rebuilds
	 * them from the database.
	 */
	public void boardReset()
	{
		columns.removeAll();
		
		return;
	}
	
	/* ===== Calendar columns ===== */
	public void populateColumns()
	{
		// Brings the shown columns in line with the spinner range: columns outside the range are
		// saved and removed, then each day from begin to end inclusive either keeps its existing
		// column or gets one built from the stored column card for that date.
		JSpinner.DateEditor dateRangeBeginEditor = (JSpinner.DateEditor)dateRangeBegin.getEditor();
		JSpinner.DateEditor dateRangeEndEditor = (JSpinner.DateEditor)dateRangeEnd.getEditor();
		
		Date beginDate = dateRangeBeginEditor.getModel().getDate();
		Date endDate = dateRangeEndEditor.getModel().getDate();
		
		Component[] components = columns.getComponents();
		
		// A begin after the end shows nothing; columns are saved before removal so their cards
		// stay stored.
		if(beginDate.after(endDate))
		{
			/* Invalid date range, erase everything */
			for(int i = 0; i < components.length; i++)
			{
				ColumnWidget cw = (ColumnWidget)components[i];
				cw.save();
			}
			
			columns.removeAll();
			
			columns.validate();
			columns.repaint();
			
			return;
		}
		
		for(int i = 0; i < components.length; i++)
		{
			ColumnWidget cw = (ColumnWidget)components[i];
			
			if(cw.date.before(beginDate) || cw.date.after(endDate))
			{
				cw.save();
				columns.remove(cw);
			}
		}
		
		Term t = new Term("_norsavan_calendar_board_column_date");
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(beginDate);
		
		// columnIndex is where the next new column goes, and an existing column sets it just past
		// itself, so days stay in order: for Mon to Wed with only Tue shown at index 0, Mon goes
		// in at 0, Tue is then found at 1 and sets 2, and Wed goes in at 2.
		for(int columnIndex = 0; (cal.getTime().before(endDate) || cal.getTime().equals(endDate)); cal.add(Calendar.DATE, 1))
		{
			Date day = cal.getTime();
	
			int index = findColumn(day);
			
			if(index != -1)
			{
				ColumnWidget cw = getColumnByIndex(index);
				
				// With hide-empty on, a shown column that has no cards is saved, which deletes any
				// stored card for it, and removed.
				if(optionOnlyFilledColumns && cw.cardCount() == 0)
				{
					cw.save();
					columns.remove(cw);
				}
				else
				{
					columnIndex = index + 1;
				}
				
				continue;
			}
			
			Card targetCard = null;
			
			// createTerm keeps the column-date field and sets the formatted day as the text, so
			// the query finds the column card stored for exactly that date.
			t = t.createTerm(DATE_FORMAT.format(day));
			
			Card[] search = Main.database.searchCustom(new TermQuery(t), 1, false).cards;
			
			if(search.length != 0)
			{
				targetCard = search[0];
			}
			
			// Without hide-empty every day gets a column, with a null card for days with no stored
			// column; with it, only days that have one.
			if(!optionOnlyFilledColumns || targetCard != null)
			{
				insertColumn(day, targetCard, columnIndex);
				columnIndex++;
			}
		}
		
		columns.validate();
		columns.repaint();
		
		return;
	}
	
	/**
	 * The title is always the formatted date, overriding any title the column card held.
	 */
	public void insertColumn(Date day, Card card, int position)
	{
		ColumnWidget column = new ColumnWidget(this, card, day);
		column.titleSet(TITLE_DATE_FORMAT.format(day));
		insertColumnRaw(column, position);
		
		return;
	}
	
	/**
	 * The board listens to each column so a middle click on a column's own area reaches
	 * mouseClicked.
	 */
	public void insertColumnRaw(ColumnWidget widget, int position)
	{
		widget.addMouseListener(this);
		columns.add(widget, position);
		columns.revalidate();
	
		return;
	}
	
	public int findColumn(ColumnWidget column)
	{
		Component[] components = columns.getComponents();
		
		for(int i = 0; i < components.length; i++)
		{
			if(components[i] == column)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Matches on the exact Date, time included.
	 */
	public int findColumn(Date date)
	{
		Component[] components = columns.getComponents();
		
		for(int i = 0; i < components.length; i++)
		{
			if(((ColumnWidget)components[i]).date.equals(date))
			{
				return i;
			}
		}
		
		return -1;
	}

	public ColumnWidget getColumnByIndex(int index)
	{
		return (ColumnWidget)columns.getComponents()[index];
	}
	
	/**
	 * Removes a column from view and deletes its stored column card through ColumnWidget.delete,
	 * which saves its cards first so they stay stored.
	 */
	public void removeColumn(ColumnWidget column)
	{
		column.delete();
		columns.remove(column);
		columns.validate();
		columns.repaint();
		
		return;
	}
	
	public void columnIsEmpty(ColumnWidget column)
	{
		if(optionOnlyFilledColumns)
		{
			removeColumn(column);
		}
	}
	
	/**
	 * Moves the card at initialCard from one column to another, keeping its row where the target
	 * has enough cards. Example: a card at index 3 moving into a column with one card is inserted
	 * at min(3, 1) = 1, the end.
	 */
	public void moveCard(int initialColumn, int initialCard, int targetColumn)
	{
		// At the first or last column the target is the column itself and the card stays put;
		// popping it would empty a single-card column, which hide-empty removes.
		if(initialColumn == targetColumn) return;
		
		// Both columns are fetched by index before the pop, because popping the last card can
		// remove the initial column under hide-empty and shift the indices of later columns.
		ColumnWidget initial = (ColumnWidget)columns.getComponent(initialColumn);
		ColumnWidget target = (ColumnWidget)columns.getComponent(targetColumn);
		
		// The card is popped before reading the target's count.
		ColumnCardWidget card = initial.popCard(initialCard);
		
		if(card == null)
		{
			return;
		}
		
		target.insertCardRaw(card, Math.min(initialCard, target.cardCount()));
		
		// Refocusing keeps the moved card selected, so repeated Alt+arrow presses keep moving it.
		card.select();
	
		return;
	}
	
	/* ===== Buttons ===== */
	public void buttonClickedAsCard()
	{
		// Saves first so the edit tab gets the board card with its current option and all columns
		// stored.
		Card boardCard = boardSave();
		Window parent = (Window)this.getTopLevelAncestor();
		parent.tabEdit.cardEdit(boardCard);
		parent.tabSwitch(Window.Tab.EDIT);
	}
	
	public void buttonClickedBack()
	{
		// Save must come before reset, which discards the column widgets.
		boardSave();
		boardReset();
		
		Window parent = (Window)this.getTopLevelAncestor();
		parent.tabSwitch(Window.Tab.SEARCH);
	}
	
	/* ===== Tab interface ===== */
	@Override
	public void onSwitchedTo()
	{
		// Each switch to this tab loads the board the first time and only rebuilds columns
		// afterwards.
		boardEdit();
	}
	
	/* ===== Action events ===== */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Handles three kinds of source: this panel for Escape and Ctrl+S, the bottom-bar
		// controls, and a column for sideways card moves, where left and right clamp the target to
		// the first and last column.
		Object source = e.getSource();
		
		if(source == this)
		{
			switch(e.getActionCommand()) 
			{
				case KEY_ACTION_COMMIT:
					boardSave();
					return;
					
				case KEY_ACTION_BACK:
					buttonClickedBack();
					return;
				
				default:
					break;
			}
		}
		else
		{
			if(source == back)
			{
				buttonClickedBack();
				return;
			}
			else if(source == options)
			{
				menu.show((JButton)source, 0, 0);
				return;
			}
			else if(source == menu_onlyFilled)
			{
				// Toggling the option rebuilds at once; it reaches the database with the next
				// boardSave.
				optionOnlyFilledColumns = menu_onlyFilled.isSelected();
				populateColumns();
				return;
			}
		}
		
		if(source instanceof ColumnWidget)
		{
			ColumnWidget column = (ColumnWidget)e.getSource();
			int columnIndex = findColumn(column);
			
			switch(e.getActionCommand())
			{
			case KEY_ACTION_CARD_LEFT:
				moveCard(columnIndex, column.selectedCard(), Math.max(columnIndex - 1, 0));
				break;
				
			case KEY_ACTION_CARD_RIGHT:
				moveCard(columnIndex, column.selectedCard(), Math.min(columnIndex + 1, columns.getComponentCount() - 1));
				break;
				
			case KEY_ACTION_CARD_FULL_LEFT:
				moveCard(columnIndex, column.selectedCard(), 0);
				break;
				
			case KEY_ACTION_CARD_FULL_RIGHT:
				moveCard(columnIndex, column.selectedCard(), columns.getComponentCount() - 1);
				break;
				
			default: break;
			}
		}
		
		return;
	}
	
	/* ===== Mouse events ===== */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		// A middle click on a column removes it and deletes its column card; other buttons do
		// nothing.
		if(e.getButton() == MouseEvent.BUTTON2)
		{
			if(e.getSource() instanceof ColumnWidget)
				removeColumn((ColumnWidget)e.getSource());
			else
				return;
		}
		
		return;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		/* Nothing */
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		/* Nothing */
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		/* Nothing */
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		/* Nothing */
	}
	
	/* ===== Spinners ===== */
	@Override
	public void stateChanged(ChangeEvent event)
	{
		Object source = event.getSource();
		
		// Any change to either end of the range rebuilds the columns, saving those that leave it.
		if(source == dateRangeBegin || source == dateRangeEnd)
		{
			populateColumns();
		}
	}
}
