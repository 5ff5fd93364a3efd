/*
 * Edits a board in a Swing pane, where the board, each of its columns and each card in a column is
 * a separate card in Main.database. boardEdit reads the board card's column list and builds a
 * ColumnWidget for each column, and each column reads its own card list and builds
 * ColumnCardWidgets from it. Saving runs from the bottom up: cards are saved before their column
 * and columns before the board, so new items have database identifiers by the time those
 * identifiers go into the parent's space-separated list. Alt+Up/Down moves are handled inside a
 * column, Alt+Left/Right/Home/End moves go through the board, and a middle click deletes a card or
 * a column.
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * Board pane. Each column and each card in it is stored as its own database card. Columns are
 * listed in the board card's "_norsavan_board_columns" tag as space-separated identifiers, in
 * display order.
 */
public class TabBoard
	extends JPanel
	implements ActionListener, MouseListener {

	//	Fields.

	final static int COLUMN_CONTENT_WIDTH = 256;
	/**
	 * Column content width plus the 8-pixel empty border on each side (256 + 8 + 8 = 272). It is
	 * also the horizontal scroll step.
	 */
	final static int COLUMN_WIDTH = 272;

	/**
	 * These are final Strings with constant values, so both actionPerformed methods can use them
	 * as switch case labels.
	 */
	public final String KEY_ACTION_BACK				= "back";
	public final String KEY_ACTION_COMMIT			= "commit";
	public final String KEY_ACTION_CARD_UP			= "card_up";
	public final String KEY_ACTION_CARD_DOWN		= "card_down";
	public final String KEY_ACTION_CARD_FULL_UP		= "card_full_up";
	public final String KEY_ACTION_CARD_FULL_DOWN	= "card_full_down";
	public final String KEY_ACTION_CARD_LEFT		= "card_left";
	public final String KEY_ACTION_CARD_RIGHT		= "card_right";
	public final String KEY_ACTION_CARD_FULL_LEFT	= "card_full_left";
	public final String KEY_ACTION_CARD_FULL_RIGHT	= "card_full_right";

	/**
	 * Identifier of the board card being edited. boardEdit sets it and boardSave uses it to fetch
	 * the card again.
	 */
	long identifier;
	JTextField title;
	/**
	 * Holds only ColumnWidget children, because boardSave casts every child to ColumnWidget.
	 */
	Box columns;
	JScrollPane scroll;
	//	Buttons.
	JButton back;
	JButton addColumn;
	JButton editAsCard;

	/**
	 * One board column backed by its own card, with a title shown in the border and a vertical
	 * stack of card widgets.
	 */
	private class ColumnWidget
		extends JPanel
		implements ActionListener, MouseListener {

		//	Fields.

		long identifier;
		/**
		 * True until the first save adds the column card to the database. While it is true,
		 * identifier has no meaning.
		 */
		boolean newCard;
		JTextField titleEdit;
		TitledBorder titledBorder;
		/**
		 * Holds only ColumnCardWidget children, and their order on screen is the order that save
		 * writes.
		 */
		Box cards;
		JButton addCard;

		//	Constructor.

		public
		ColumnWidget(TabBoard parent, Card card) {
			super();

			//	Initialise and add sub-components.

			setLayout(new GridBagLayout());
			titleEdit = new JTextField("");
			cards = Box.createVerticalBox();
			addCard = new JButton("+");

			titleEdit.setFont(new Font("Monospaced", Font.PLAIN, 16));
			addCard.setFont(new Font("Monospaced", Font.BOLD, 32));

			GridBagConstraints gbc = new GridBagConstraints();

			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			add(titleEdit, gbc);
			gbc.gridy += 1;
			add(cards, gbc);
			gbc.gridy += 1;
			add(addCard, gbc);
			gbc.gridy += 1;
			// Rows 0 to 2 hold the title field, the cards and the add button. The glue row below
			// takes all extra height, so the content stays at the top.
			gbc.weighty = 1.0;
			add(Box.createVerticalGlue(), gbc);

			addCard.setPreferredSize(new Dimension(COLUMN_CONTENT_WIDTH, 64));
			addCard.setMaximumSize(new Dimension(COLUMN_CONTENT_WIDTH, 64));
			addCard.setAlignmentX(0.5f);

			// The very large height lets the horizontal box stretch the column vertically while
			// its width stays capped at COLUMN_WIDTH.
			setMaximumSize(new Dimension(COLUMN_WIDTH, 1000000));
			// The title shows in the border, and the field only appears while titleEdit is active.
			titleEdit.setVisible(false);
			titledBorder = (BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(),
				"",
				TitledBorder.LEADING,
				TitledBorder.TOP,
				new Font("Monospaced", Font.BOLD, 16)));
			setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(0, 8, 0, 8),
					titledBorder));

			//	Set up listeners.
			addMouseListener(this);
			// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these bindings fire while a card's text
			// area inside this column has focus.
			registerKeyboardAction(
				this,
				KEY_ACTION_CARD_UP,
				KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			registerKeyboardAction(
				this,
				KEY_ACTION_CARD_DOWN,
				KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			registerKeyboardAction(
				this,
				KEY_ACTION_CARD_FULL_UP,
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.ALT_DOWN_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			registerKeyboardAction(
				this,
				KEY_ACTION_CARD_FULL_DOWN,
				KeyStroke.getKeyStroke(
					KeyEvent.VK_PAGE_DOWN,
					InputEvent.ALT_DOWN_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			// Cross-column moves go to the parent, which needs the full column list. The parent
			// identifies the column by the event source, which is this widget.
			registerKeyboardAction(
				parent,
				KEY_ACTION_CARD_LEFT,
				KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			registerKeyboardAction(
				parent,
				KEY_ACTION_CARD_RIGHT,
				KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			registerKeyboardAction(
				parent,
				KEY_ACTION_CARD_FULL_LEFT,
				KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.ALT_DOWN_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			registerKeyboardAction(
				parent,
				KEY_ACTION_CARD_FULL_RIGHT,
				KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.ALT_DOWN_MASK),
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			addCard.addActionListener(this);
			// Losing focus ends editing, so clicking elsewhere also commits the title.
			titleEdit.addFocusListener(
				new FocusListener() {@Override
									 public void focusGained(FocusEvent e) {

				}

									 @Override
									 public void focusLost(FocusEvent e) {

										 titleCommit();
									 }
				});

			addCard.setToolTipText("Add card.");

			// A null card means a new column with no database card yet, so it starts empty.
			newCard = (card == null);
			if (newCard) {
				return;
			}

			identifier = card.identifierGet();
			titleSet(card.titleGet());

			String cardsTag =
				card.tagGetAsOr(
					"_norsavan_board_column_cards",
					"");

			// Null entries are handled below and do not stop loading.
			Card cards[] = TagUtility.parseCardList(cardsTag);

			for (int i = 0; i < cards.length; ++i) {
				if (cards[i] == null) {
					System.out.print(
						"Column '"
							+ card.titleGet()
							+ "', identifier "
							+ Long.toString(card.identifierGet())
							+ ": Failed to retrieve card identifier by index "
							+ Integer.toString(i)
							+ ". Full cards tag: '"
							+ cardsTag
							+ "'\n");
					// An unresolved entry becomes a blank new card, which the next save adds to
					// the database as a fresh card.
					insertCard(null, -1);
				} else {

					insertCard(cards[i], -1);
				}
			}
		}

		//	Methods.

		public void
		titleSet(String str) {

			titledBorder.setTitle(str);
			repaint();
		}

		public String
		titleGet() {

			// While the edit field is shown, its text is the title.
			return titleEdit.isVisible() ? titleEdit.getText() : titledBorder.getTitle();
		}

		public void
		titleEdit() {

			// titleGet has to run before the field is made visible; otherwise it would return the
			// field's own old text.
			titleEdit.setText(titleGet());
			titleEdit.setVisible(true);
			// While the field is visible, titleGet reads the field, so this placeholder text is
			// never saved.
			titleSet("              ");

			revalidate();
			titleEdit.grabFocus();
		}

		public void
		titleCommit() {

			// The guard means a focus loss after the field is already hidden changes nothing.
			if (!titleEdit.isVisible()) {
				return;
			}

			titleSet(titleEdit.getText());
			titleEdit.setVisible(false);

			revalidate();
		}

		public void
		insertCard(Card card, int position) {

			insertCardRaw(new ColumnCardWidget(card), position);
		}

		public void
		insertCardRaw(ColumnCardWidget ccd, int position) {

			//	A position of -1 means insert at the end.
			if (position == -1) {
				position = cards.getComponentCount();
			}

			// The column listens to each card so a middle click can delete it. popCard removes
			// this listener, so a moved card reports only to its new column.
			ccd.addMouseListener(this);
			cards.add(ccd, position);
			cards.revalidate();
		}

		public void
		moveCard(int currentIndex, int targetIndex) {

			// selectedCard returns -1 when no card has focus, and then nothing moves.
			if (currentIndex < 0) {
				return;
			}

			ColumnCardWidget ccd =
				(ColumnCardWidget) cards.getComponent(currentIndex);
			// Selection depends on focus and the widget is detached below, so the selection is
			// read first and restored after re-adding.
			boolean selected = ccd.isSelected();

			cards.remove(currentIndex);
			// targetIndex refers to the list after removal. Callers clamp it to count-1: with 3
			// cards, moving down from index 2 gives min(3, 2) = 2, so the card stays put.
			cards.add(ccd, targetIndex);
			cards.revalidate();

			if (selected) {
				ccd.select();
			}
		}

		public ColumnCardWidget
		popCard(int index) {

			// A null return lets the board's moveCard stop when no card is selected.
			if (index < 0) {
				return null;
			}

			ColumnCardWidget ccd =
				(ColumnCardWidget) cards.getComponent(index);

			cards.remove(index);
			ccd.removeMouseListener(this);

			return ccd;
		}

		/**
		 * The selected card is the one whose text area owns focus. The result is -1 if no card
		 * does.
		 */
		public int
		selectedCard() {

			Component components[] = cards.getComponents();

			for (int i = 0; i < components.length; ++i) {
				if (((ColumnCardWidget) components[i]).isSelected()) {
					return i;
				}
			}

			System.out.print("Selected card not found.");

			return -1;
		}

		public int
		cardCount() {

			return cards.getComponentCount();
		}

		//	Database methods.

		public void
		save() {

			// Each card is saved first, so new cards get their database identifier before it is
			// appended to the list.
			Component components[] = cards.getComponents();
			String ids = "";

			for (int i = 0; i < components.length; ++i) {
				ColumnCardWidget ccd = (ColumnCardWidget) components[i];
				ccd.save();

				if (ids.length() > 0) {
					ids += " ";
				}
				// For example, identifiers 12 and 40 give "12 40".
				ids += Long.toString(ccd.identifier);
			}

			Card card;
			if (newCard) {
				card = new Card();
			} else {
				try {
					card = Main.database.cardGetByIdentifier(identifier);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				if (card == null) {
					throw new RuntimeException(
						"Board column update: card not found.");
				}
			}

			card.titleSet(titleGet());
			card.tagValueSetOnly("_norsavan_board_column_cards", ids);
			card.tagValueSetOnly("_norsavan_board_column", null);

			try {
				if (newCard) {
					// cardAdd returns the new identifier, which boardSave later writes into the
					// board's column list.
					identifier = Main.database.cardAdd(card);
					newCard = false;
				} else {
					Main.database.cardUpdate(card, false);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void
		delete() {

			// Saving first gives a never-saved column a database identifier, so there is a card to
			// delete.
			save();

			Main.database.cardDeleteByIdentifier(identifier);
		}

		//	Callbacks.

		@Override
		public void
		actionPerformed(ActionEvent e) {

			Object source = e.getSource();

			if (source == this) {
				int selectedCard = selectedCard();

				switch (e.getActionCommand()) {
					case KEY_ACTION_CARD_UP:
						System.out.print("Move card up.\n");
						// At the top, max(0 - 1, 0) = 0 keeps the card in place. With no
						// selection, -1 makes moveCard return.
						moveCard(
							selectedCard,
							Math.max(selectedCard - 1, 0));
						break;

					case KEY_ACTION_CARD_DOWN:
						System.out.print("Move card down.\n");
						moveCard(
							selectedCard,
							Math.min(selectedCard + 1, cards.getComponentCount()
								- 1));
						break;

					case KEY_ACTION_CARD_FULL_UP:
						System.out.print("Move card full up.\n");
						moveCard(selectedCard, 0);
						break;

					case KEY_ACTION_CARD_FULL_DOWN:
						System.out.print("Move card full down.\n");
						moveCard(selectedCard, cards.getComponentCount() - 1);
						break;
				}

			} else if (source == addCard) {
				insertCard(null, -1);
			}
		}

		@Override
		public void
		mouseClicked(MouseEvent e) {

			Object source = e.getSource();

			if (source == this) {
				// A double left click on the column's own area, outside the card widgets, starts
				// title editing.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2) {
					titleEdit();
				}

			} else if (source instanceof ColumnCardWidget) {
				if (e.getButton() != MouseEvent.BUTTON2) {
					return;
				}
				//	Delete card on middle mouse click.
				ColumnCardWidget ccd = (ColumnCardWidget) e.getSource();
				ccd.delete();
				cards.remove(ccd);
				cards.revalidate();
			}
		}

		@Override
		public void
		mouseEntered(MouseEvent e) {

		}

		@Override
		public void
		mouseExited(MouseEvent e) {

		}

		@Override
		public void
		mousePressed(MouseEvent e) {

		}

		@Override
		public void
		mouseReleased(MouseEvent e) {

		}
	}

	/**
	 * One card in a column, backed by its own database card. Its text area is both the editor and
	 * the selection marker.
	 */
	private class ColumnCardWidget
		extends JPanel {

		//	Fields.

		public boolean newCard;
		public long identifier;
		public JTextArea title;

		public
		ColumnCardWidget(Card card) {
			super();

			//	Initialise and add sub-components.

			setLayout(new BorderLayout());
			title = new JTextArea("");

			title.setFont(new Font("Monospaced", Font.BOLD, 16));

			// The width is fixed at 256 to match the column content, and the height may range from
			// 64 to 128.
			setMinimumSize(new Dimension(COLUMN_CONTENT_WIDTH, 64));
			setPreferredSize(new Dimension(COLUMN_CONTENT_WIDTH, 64));
			setMaximumSize(new Dimension(COLUMN_CONTENT_WIDTH, 128));
			setBorder(BorderFactory.createRaisedBevelBorder());

			title.setEditable(true);
			title.setLineWrap(true);
			title.setWrapStyleWord(true);
			title.setOpaque(false);

			add(title, BorderLayout.CENTER);

			//	Forward clicks on the text area as clicks on the card widget.
			MouseAdapter mouseAdapter = new MouseAdapter() {@Override
															 public void mouseClicked(
																 MouseEvent e) {

																 // The text area fills the widget, so without this
																 // its clicks would never reach the column's listener
																 // on the widget. The event is re-sourced and
																 // dispatched through the widget instead.
																 e.setSource(ColumnCardWidget.this);
																 processMouseEvent(
																	 e);
															 }
			};
			title.addMouseListener(mouseAdapter);

			newCard = (card == null);
			if (newCard) {
				return;
			}

			identifier = card.identifierGet();
			title.setText(card.titleGet());
		}

		//	Database methods.

		public void
		save() {

			try {
				if (newCard) {
					Card card = new Card();

					card.titleSet(title.getText());
					// New cards get the _norsavan_board_column_card tag with the value "only".
					card.tagValueSetOnly(
						"_norsavan_board_column_card",
						"only");

					identifier =
						Main.database.cardAdd(card);

					newCard = false;

				} else {
					Card card =
						Main.database.cardGetByIdentifier(identifier);

					if (card == null) {
						throw new RuntimeException("Null card on update try.");
					}

					card.titleSet(title.getText());

					Main.database.cardUpdate(card, true);
				}

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		//  Model.

		public void
		delete() {

			// A never-saved card has no database row to delete.
			if (newCard) {
				return;
			}

			Main.database.cardDeleteByIdentifier(identifier, true);
		}

		//  Utility methods.

		public boolean
		isSelected() {

			// Only one component can own focus, so at most one card on the whole board counts as
			// selected.
			return title.isFocusOwner();
		}

		public void
		select() {

			title.requestFocusInWindow();
		}
	}

	//	Constructor.

	/***************************************************************************
	 *
	 * Create board pane.
	 *
	 **************************************************************************/

	public
	TabBoard() {
		super();

		//	Initialise and add sub-components.

		setLayout(new BorderLayout());
		title = new JTextField("");
		back = new JButton("Back");
		addColumn = new JButton("Add column");
		editAsCard = new JButton("As card");
		Box buttons = Box.createHorizontalBox();
		columns = Box.createHorizontalBox();

		scroll = new JScrollPane(columns);

		title.setFont(new Font("Monospaced", Font.PLAIN, 32));
		buttons.add(back);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(addColumn);
		buttons.add(editAsCard);

		add(title, BorderLayout.NORTH);
		add(scroll, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

		//  This makes columns scroll by exact amount which fits in pane.
		scroll.getHorizontalScrollBar().setUnitIncrement(COLUMN_WIDTH);
		// One step is the preferred card height of 64.
		scroll.getVerticalScrollBar().setUnitIncrement(64);

		//	Set up listeners.
		back.addActionListener(this);
		addColumn.addActionListener(this);
		editAsCard.addActionListener(this);

		// Escape and Ctrl+S work anywhere in the window while this pane is in it.
		registerKeyboardAction(
			this,
			KEY_ACTION_BACK,
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);

		registerKeyboardAction(
			this,
			KEY_ACTION_COMMIT,
			KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK),
			WHEN_IN_FOCUSED_WINDOW);

		//	Set up tooltips.
		back.setToolTipText("Go back to where the card was accessed from. "
			+ "Can also use [ESC].");
		addColumn.setToolTipText("Add new column to the board.");
		editAsCard.setToolTipText("Edit the board as a regular card.");
	}

	//	Board methods.

	public void
	boardEdit(Card card) {

		// The identifier is stored before the isBoard check. That way a card without columns can
		// still gain columns here and be saved with the board tags.
		identifier = card.identifierGet();

		// Old columns are cleared before reload, so switching boards does not mix widgets.
		columns.removeAll();
		title.setText(card.titleGet());

		if (!card.isBoard()) {
			return;
		}

		String columnsTag =
			card.tagGetAsOr("_norsavan_board_columns", "");

		Card columns[] = TagUtility.parseCardList(columnsTag);

		for (int i = 0; i < columns.length; ++i) {
			if (columns[i] == null) {
				System.out.print(
					"Board '"
						+ card.titleGet()
						+ "': Failed to get card for column identifier index "
						+ Integer.toString(i)
						+ ", aborting column loading. Full columns tag: '"
						+ columnsTag
						+ "'\n");
				// Unlike a column's card list, loading stops at the first unresolved column, so
				// only the columns before it are shown.
				break;
			}

			// Loaded columns skip insertColumn, so their saved titles are kept instead of "New
			// column".
			insertColumnRaw(new ColumnWidget(this, columns[i]));
		}
	}

	public Card
	boardSave() {

		// Columns are saved first, so new ones have identifiers before the list below is built.
		Component components[] = columns.getComponents();
		String ids = "";

		for (int i = 0; i < components.length; ++i) {
			ColumnWidget cwidget = (ColumnWidget) components[i];
			cwidget.save();

			if (ids.length() > 0) {
				ids += " ";
			}
			ids += Long.toString(cwidget.identifier);
		}

		Card card = Main.database.cardGetByIdentifier(identifier);
		if (card == null) {
			throw new RuntimeException();
		}

		card.titleSet(title.getText());

		// With at least one column, the _norsavan_board tag (null value) and the column list are
		// set. With none, both tags are removed.
		if (ids.length() > 0) {
			card.tagValueSetOnly("_norsavan_board", null);
			card.tagValueSetOnly("_norsavan_board_columns", ids);
		} else {
			card.tagRemove("_norsavan_board");
			card.tagRemove("_norsavan_board_columns");
		}

		Main.database.cardUpdate(card, true);
		Main.refreshSearches();

		return card;
	}

	public void
	boardReset() {

		// Widgets are discarded without saving, so callers that want to keep changes call
		// boardSave first.
		title.setText("");
		columns.removeAll();
	}

	//	Column methods.

	public void
	insertColumn() {

		// The new column has no database card until its first save, which happens in boardSave.
		ColumnWidget column = new ColumnWidget(this, null);

		column.titleSet("New column");
		column.addMouseListener(this);
		columns.add(column);
		columns.revalidate();
	}

	public void
	insertColumnRaw(ColumnWidget column) {

		column.addMouseListener(this);
		columns.add(column);
		columns.revalidate();
	}

	public int
	findColumn(ColumnWidget column) {

		// Components are matched by identity. The result is -1 if the column is not on this board.
		Component components[] = columns.getComponents();

		for (int i = 0; i < components.length; ++i) {
			if (components[i] == column) {
				return i;
			}
		}

		return -1;
	}

	public void
	removeColumn(ColumnWidget column) {

		// The column card is deleted from the database (delete saves it first) before the widget
		// leaves the view.
		column.delete();
		columns.remove(column);
		columns.validate();
		columns.repaint();
	}

	//	Card methods.

	public void
	moveCard(int fromColumnIndex, int cardIndex, int targetColumnIndex) {

		// Source and target can be the same column at an edge. For example, Alt+Left in column 0
		// gives target 0, and the card is popped and re-inserted at its own index.
		ColumnWidget sourceColumnWidget =
			(ColumnWidget) columns.getComponent(fromColumnIndex);
		ColumnWidget targetColumnWidget =
			(ColumnWidget) columns.getComponent(targetColumnIndex);
		ColumnCardWidget cardWidget = sourceColumnWidget.popCard(cardIndex);

		if (cardWidget == null) {
			return;
		}

		targetColumnWidget.insertCardRaw(
			cardWidget,
			Math.min(cardIndex, targetColumnWidget.cardCount()));
		// Focus follows the moved card, so pressing the keys again keeps moving the same card.
		cardWidget.select();
	}

	//	Callbacks.

	public void
	buttonClickedAsCard() {

		// The current state is saved so the edit tab receives the up-to-date card.
		Card card = boardSave();
		// The top-level ancestor is cast to the program's Window class, which provides tabEdit and
		// tabSwitch.
		Window top = (Window) getTopLevelAncestor();

		top.tabEdit.cardEdit(card);
		top.tabSwitch(Window.Tab.EDIT);
	}

	public void
	buttonClickedBack() {

		// Saving has to come before boardReset, which discards every column widget.
		boardSave();
		boardReset();
		((Window) getTopLevelAncestor()).tabSwitch(Window.Tab.SEARCH);
	}

	@Override
	public void
	actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		// Keyboard bindings registered on the board report the board itself as their source.
		if (source == this) {
			switch (e.getActionCommand()) {
				case KEY_ACTION_BACK:
					buttonClickedBack();
					return;
				case KEY_ACTION_COMMIT:
					boardSave();
					return;
			}

		} else if (source == back) {
			buttonClickedBack();
			return;

		} else if (source == addColumn) {
			insertColumn();
			return;

		} else if (source == editAsCard) {
			buttonClickedAsCard();
			return;
		}
		
		//	Moving cards between columns, triggered from a column's key bindings.
		if (source instanceof ColumnWidget) {
			ColumnWidget columnWidget = (ColumnWidget) source;
			int columnIndex = findColumn(columnWidget);
			switch (e.getActionCommand()) {
				case KEY_ACTION_CARD_LEFT:
					moveCard(
						columnIndex,
						columnWidget.selectedCard(),
						Math.max(
							columnIndex - 1,
							0));
					break;

				case KEY_ACTION_CARD_RIGHT:
					moveCard(
						columnIndex,
						columnWidget.selectedCard(),
						Math.min(
							columnIndex + 1,
							columns.getComponentCount() - 1));
					break;

				case KEY_ACTION_CARD_FULL_LEFT:
					moveCard(
						columnIndex,
						columnWidget.selectedCard(),
						0);
					break;

				case KEY_ACTION_CARD_FULL_RIGHT:
					moveCard(
						columnIndex,
						columnWidget.selectedCard(),
						columns.getComponentCount() - 1);
					break;
			}
		}
	}

	//  Mouse events.

	@Override
	public void
	mouseClicked(MouseEvent e) { //  Removes column.

		// A middle click on a column's own area removes the column and deletes its database card.
		if (e.getButton() != MouseEvent.BUTTON2) {
			return;
		}
		if (!(e.getSource() instanceof ColumnWidget)) {
			return;
		}

		removeColumn((ColumnWidget) e.getSource());
	}

	@Override
	public void
	mouseEntered(MouseEvent e) {} //    Unhandled.

	@Override
	public void
	mouseExited(MouseEvent e) {} //     Unhandled.

	@Override
	public void
	mousePressed(MouseEvent e) {} //    Unhandled.

	@Override
	public void
	mouseReleased(MouseEvent e) {} //   Unhandled.

}
