/*
 * Shows a board card as a row of titled columns of cards in a Swing panel, and writes the layout
 * back through Main.database. boardEdit reads the board's space-separated column list and builds
 * one ColumnWidget per listed column card. Each column builds its card widgets from its own card
 * list. Alt+Up/Down/PageUp/PageDown reorder the selected card inside its column,
 * Alt+Left/Right/Home/End move it to another column through the board, and middle clicks delete a
 * card or a whole column. boardSave saves every column, which saves its cards, then stores the
 * identifier lists as tags; it looks the board up by the identifier that boardEdit recorded, so
 * boardEdit must run first.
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class TabColumnBoard extends JPanel implements ActionListener, MouseListener {

	/**
	 * One board column: a hidden title field above a vertical box of card widgets, an add button
	 * and glue. It keeps the identifier of the card that stores the column.
	 */
	private class ColumnWidget extends JPanel implements ActionListener, MouseListener {
		long identifier;
		/**
		 * True while the column has no stored card yet; identifier stays at its default of zero
		 * until save assigns one through cardAdd.
		 */
		boolean newCard;
		JTextField titleEdit;
		TitledBorder titledBorder;
		Box cards;
		JButton addCard;

		public ColumnWidget( TabColumnBoard parent, Card card ) {
			setLayout(  new GridBagLayout() );
			titleEdit = new JTextField("");
			cards = Box.createVerticalBox();
			addCard = new JButton("+");

			titleEdit.setFont( new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 16) );
			addCard.setFont( new java.awt.Font("Monospaced", java.awt.Font.BOLD, 32) );

			// Rows 0 to 3 hold the title field, cards, add button and glue. Only the glue row gets
			// weighty 1.0, so spare height goes below the button and the cards stay packed at the
			// top.
			GridBagConstraints gbc = new java.awt.GridBagConstraints();

			// Title edit
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			add( titleEdit, gbc );

			// Vertical box with cards
			++gbc.gridy;
			add( cards, gbc );

			// Add card button
			++gbc.gridy;
			add( addCard, gbc );

			// Verticial space
			++gbc.gridy;
			gbc.weighty = 1.0;
			add( Box.createVerticalGlue(), gbc );

			// Fix dimensions
			addCard.setPreferredSize( new Dimension(COLUMN_CONTENT_WIDTH, 64) );
			addCard.setMaximumSize( new Dimension(COLUMN_CONTENT_WIDTH, 64) );
			addCard.setAlignmentX( 0.5f );
			// 272 wide, which is the 256 content width plus the 8-pixel empty border on each side
			// added below.
			setMaximumSize( new Dimension(COLUMN_WIDTH, 1000000) );

			// Set title
			titleEdit.setVisible( false );
			// The title is drawn in the border, not in the text field. The field is only shown
			// while editing.
			titledBorder = BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), "", TitledBorder.LEADING, TitledBorder.TOP, new java.awt.Font("Monospaced", java.awt.Font.BOLD, 16) );
			setBorder( BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder( 0, 8, 0, 8 ), titledBorder) );

			// Add listeners
			addMouseListener( this );
			// Reordering inside one column is handled here. The bindings fire while focus is
			// anywhere inside this column.
			registerKeyboardAction( this, KEY_ACTION_CARD_UP, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			registerKeyboardAction( this, KEY_ACTION_CARD_DOWN, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			registerKeyboardAction( this, KEY_ACTION_CARD_FULL_UP, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			registerKeyboardAction( this, KEY_ACTION_CARD_FULL_DOWN, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			// Moves between columns are sent to the board, because only it knows the column order.
			// The board's actionPerformed sees this column as the event source.
			registerKeyboardAction( parent, KEY_ACTION_CARD_LEFT, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			registerKeyboardAction( parent, KEY_ACTION_CARD_RIGHT, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			registerKeyboardAction( parent, KEY_ACTION_CARD_FULL_LEFT, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			registerKeyboardAction( parent, KEY_ACTION_CARD_FULL_RIGHT, KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
			addCard.addActionListener( this );
			// Leaving the title field commits the edit, so clicking elsewhere is enough to finish
			// renaming.
			titleEdit.addFocusListener( new FocusListener() {
					public void focusGained( FocusEvent e ) {}
					public void focusLost( FocusEvent e ) { titleCommit(); }
				});

			addCard.setToolTipText( "Add card." );

			// A null card means a new, unsaved column, which starts empty.
			newCard = card == null;

			if ( newCard )
				return;

			// Get the card
			identifier = card.identifierGet();

			// Set title
			titleSet( card.titleGet() );

			// Get cards, parse
			String cCards = card.tagGetAsOr( "_norsavan_board_column_cards", "" );
			Card[] cCardsArray = TagUtility.parseCardList( cCards );

			// Add child cards
			for ( int i = 0; i < cCardsArray.length; ++i ) {
				// A list entry that could not be resolved still gets a placeholder card widget, so
				// the later cards keep their positions. Board loading instead stops at the first
				// bad column.
				if ( cCardsArray[i] == null ) {
					System.out.print( "Column '" + card.titleGet() + "', identifier " + Long.toString(card.identifierGet()) + ": Failed to retrieve card identifier by index " + Integer.toString(i) + ". Full cards tag: '" + cCards + "'\n" );
					// Add the error card. -1 refers to end
					insertCard( null, -1 );

					continue;
				}

    			// Add the card. -1 refers to end
    			insertCard( cCardsArray[i], -1 );
			}
		}

		public void titleSet( String title ) {
			titledBorder.setTitle( title );
			repaint();
		}
		/**
		 * Reads the field while editing, because the border then holds only placeholder spaces.
		 */
		public String titleGet() {
			return titleEdit.isVisible() ? titleEdit.getText() : titledBorder.getTitle();
		}

		public void titleEdit() {
			titleEdit.setText( titleGet() );
			titleEdit.setVisible( true );
			// While the edit field is shown, the border title holds only spaces, so titleGet reads
			// the field until titleCommit copies its text back.
			titleSet( "              " );
			revalidate();
			titleEdit.grabFocus();
		}
		public void titleCommit() {
			// Without this guard, a focus loss after the edit has ended would overwrite the border
			// title with stale field text.
			if ( !titleEdit.isVisible() )
				return;

			titleSet( titleEdit.getText() );
			titleEdit.setVisible( false );
			revalidate();
		}

		/** @param item Card to associate with widget, null for new
		 ** @param i Index to insert in - -1 for ending
		 */
		public void insertCard( Card item, int i ) {
			insertCardRaw( new ColumnCardWidget( item ), i );
		}
		/**
		 * An index of -1 becomes the current count, so the card goes at the end. For example, with
		 * 3 cards it is added at index 3.
		 */
		public void insertCardRaw( ColumnCardWidget item, int i ) {
			if ( i == -1 )
				i = cards.getComponentCount();

			// The column listens to each card so that a middle click on the card reaches
			// mouseClicked here. popCard removes this listener again.
			item.addMouseListener( this );
			cards.add( item, i );
			cards.revalidate();
		}

		/**
		 * A negative from, as returned by selectedCard when nothing is selected, does nothing. The
		 * target index is taken before removal, so moving the last of 4 cards down gives min(4, 3)
		 * = 3, which is the end after removal.
		 */
		public void moveCard( int from, int to ) {
			if ( from < 0 )
				return;

			// The selection is read before the remove and add, and select is called again on the
			// widget afterwards.
			boolean take = false;
			ColumnCardWidget widget = (ColumnCardWidget) cards.getComponent( from );
			if ( widget.isSelected() )
				take = true;

			cards.remove( from );
			cards.add( widget, to );
			cards.revalidate();

			if ( take )
				widget.select();
		}

		/** Remove card from column and detach this column's mouse listener from it.
		 **/
		public ColumnCardWidget popCard( int i ) {
			if ( i < 0 )
				return null;

			ColumnCardWidget widget = (ColumnCardWidget) cards.getComponent( i );

			cards.remove( i );
			widget.removeMouseListener( this );

			return widget;
		}

		/**
		 * Returns the index of the first selected card, or -1 when none is selected. Callers treat
		 * -1 as "do nothing".
		 */
		public int selectedCard() {
			Component[] listCards = cards.getComponents();
			for ( int i = 0; i < listCards.length; ++i ) {
				ColumnCardWidget widget = (ColumnCardWidget) listCards[i];
				if ( widget.isSelected() )
					return i;
			}

			System.out.print( "Selected card not found." );

			return -1;
		}

		public int cardCount() {
			return cards.getComponentCount();
		}

		/**
		 * Saves each card, then stores this column's card order as identifiers joined by single
		 * spaces, such as "5 9" for two cards. A new column is created through cardAdd, and it
		 * takes the returned identifier.
		 */
		public void save() {
			int i;
			Component[] listCards = cards.getComponents();
			String sCards = "";

			// Save cards
			for ( i = 0; i < listCards.length; ++i ) {
				ColumnCardWidget card = (ColumnCardWidget) listCards[i];
				// Each card is saved before its identifier is read, so the list records the
				// identifier the card has after saving.
				card.save();

				// Add to cards
				if ( sCards.length() > 0 )
					sCards += " ";
				sCards += Long.toString( card.identifier );
			}

			// Set values
			Card board;
			// New columns start from a fresh Card; existing ones are reloaded from the database so
			// their other data is kept.
			if ( newCard )
				board = new Card();
			else {
				try {
					board = Main.database.cardGetByIdentifier( identifier );
				} catch ( Exception e ) {
					throw new RuntimeException(e);
				}

				if ( board == null )
					throw new RuntimeException("Board column update: card not found.");
			} 
			board.titleSet( titleGet() );
			board.tagValueSetOnly( "_norsavan_board_column_cards", sCards );
			// Marks the card as a board column with a tag that has no value.
			board.tagValueSetOnly( "_norsavan_board_column", null );

			// Update or create card
			try {
				// Clearing newCard after cardAdd means later saves update the same card instead of
				// adding duplicates.
				if ( newCard ) {
					identifier = Main.database.cardAdd( board );
					newCard = false;
				} else
					Main.database.cardUpdate( board, false );
			} catch ( Exception e ) {
				throw new RuntimeException(e);
			}
		}

		public void delete() {
			// Saving first gives a never-saved column a real identifier before the delete by
			// identifier.
			save();

			Main.database.cardDeleteByIdentifier( identifier );
		}

		@Override
		public void actionPerformed( ActionEvent event ) {
			// Key bindings registered with this column as listener arrive with the column as the
			// source. The add button arrives as addCard.
			Object source = event.getSource();
			if ( source == this ) {
				int selected = selectedCard();
				switch ( event.getActionCommand() ) {
					case KEY_ACTION_CARD_UP:
						System.out.print( "Move card up.\n" );
						// Clamped at index 0, so moving the top card up leaves it in place.
						moveCard( selected, Math.max( selected - 1, 0 ) );
						break;
					case KEY_ACTION_CARD_DOWN:
						System.out.print( "Move card down.\n" );
						moveCard( selected, Math.min( selected + 1, cards.getComponentCount() - 1 ) );
						break;
					case KEY_ACTION_CARD_FULL_UP:
						System.out.print( "Move card full up.\n" );
						moveCard( selected, 0 );
						break;
					case KEY_ACTION_CARD_FULL_DOWN:
						System.out.print( "Move card full down.\n" );
						moveCard( selected, cards.getComponentCount() - 1 );
						break;
				}
			} else if ( source == addCard ) {
				insertCard( null, -1 );
			}
		}
		@Override
		public void mouseClicked( MouseEvent event ) {
			Object source = event.getSource();
			if ( source == this ) {
				// A double left click on the column itself, such as its border area, starts
				// editing the title.
				if ( event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() >= 2 )
					titleEdit();
			} else if ( ( source instanceof ColumnCardWidget ) && event.getButton() == MouseEvent.BUTTON2 ) {
				// A middle click on a card deletes it through the card widget, then drops it from
				// the box.
				ColumnCardWidget item = (ColumnCardWidget) event.getSource();
				item.delete();
				cards.remove( item );
				cards.revalidate();
			}
		}
		@Override public void mousePressed( MouseEvent event ) {}
		@Override public void mouseReleased( MouseEvent event ) {}
		@Override public void mouseEntered( MouseEvent event ) {}
		@Override public void mouseExited( MouseEvent event ) {}
	}

	/**
	 * Used for both the add button and the column width, so the button fills the column's content
	 * area.
	 */
	static final int COLUMN_CONTENT_WIDTH = 256; // Max column content width
	static final int COLUMN_WIDTH = COLUMN_CONTENT_WIDTH + 2 * 8; // Max column width

	/**
	 * Action commands shared by the key bindings and the switch cases. Because they are final
	 * String fields with literal values, they count as compile-time constants, which switch labels
	 * require.
	 */
	public final String KEY_ACTION_BACK = "back";
	public final String KEY_ACTION_COMMIT = "commit";
	public final String KEY_ACTION_CARD_UP = "card_up";
	public final String KEY_ACTION_CARD_DOWN = "card_down";
	public final String KEY_ACTION_CARD_FULL_UP = "card_full_up";
	public final String KEY_ACTION_CARD_FULL_DOWN = "card_full_down";
	public final String KEY_ACTION_CARD_LEFT = "card_left";
	public final String KEY_ACTION_CARD_RIGHT = "card_right";
	public final String KEY_ACTION_CARD_FULL_LEFT = "card_full_left";
	public final String KEY_ACTION_CARD_FULL_RIGHT = "card_full_right";

	/**
	 * Identifier of the board card being edited, set by boardEdit and used by boardSave to fetch
	 * the card.
	 */
	long identifier;
	JTextField title;
	Box columns;
	JScrollPane scroll;
	JButton back, addColumn, editAsCard;

	public TabColumnBoard() {
		this.setLayout( new BorderLayout() );
		
		title = new JTextField( "" );
		back = new JButton( "Back" );
		addColumn = new JButton( "Add column" );
		editAsCard = new JButton( "As card" );

		Box buttons = Box.createHorizontalBox();
		columns = Box.createHorizontalBox();
		scroll = new JScrollPane(columns);

		title.setFont( new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 32) );

		buttons.add( back );
		buttons.add( Box.createHorizontalGlue() );
		buttons.add( addColumn );
		buttons.add( editAsCard );

		add( title, BorderLayout.NORTH );
		add( scroll, BorderLayout.CENTER );
		add( buttons, BorderLayout.SOUTH );

		// One horizontal scroll step moves by exactly one column width.
		scroll.getHorizontalScrollBar().setUnitIncrement( COLUMN_WIDTH );
		scroll.getVerticalScrollBar().setUnitIncrement( 64 );

		// Add listeners
		back.addActionListener( this );
		addColumn.addActionListener( this );
		editAsCard.addActionListener( this );
		// WHEN_IN_FOCUSED_WINDOW makes Escape (back) and Ctrl+S (save) work wherever focus is in
		// the window.
		registerKeyboardAction( this, KEY_ACTION_BACK, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW );
		registerKeyboardAction( this, KEY_ACTION_COMMIT, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW );

		back.setToolTipText( "Go back to where the card was accessed from. Can also use [ESC]." );
		addColumn.setToolTipText( "Add new column to the board." );
		editAsCard.setToolTipText( "Edit the board as a regular card." );
	}

	/**
	 * Records the identifier even for a non-board card, so a later save or "As card" still targets
	 * it.
	 */
	public void boardEdit( Card board ) {
		// Get the card/board
		identifier = board.identifierGet();

		// Clears old columns first, so reopening a board does not append to the previous one.
		columns.removeAll();
		// Set title
		title.setText( board.titleGet() );

		// Just a normal card
		if ( !board.isBoard() )
			return;

		// Get cards, parse
		String cColumns = board.tagGetAsOr( "_norsavan_board_columns", "" );
		Card[] cColumnsArray = TagUtility.parseCardList( cColumns );

		// Add columns
		for ( int i = 0; i < cColumnsArray.length; ++i ) {
			// The first column entry that cannot be resolved stops loading, and the rest of the
			// list is skipped.
			if ( cColumnsArray[i] == null ) {
				System.out.print( "Board '" + board.titleGet() + "': Failed to get card for column identifier index " + Integer.toString(i) + ", aborting column loading. Full columns tag: '" + cColumns + "'\n" );

				break;
			}

			insertColumnRaw( new ColumnWidget(this, cColumnsArray[i]) );
		}
	}

	/**
	 * Saves all columns and then the board card, and returns the updated card.
	 */
	public Card boardSave() {
		int i;
		Component[] listColumns = columns.getComponents();
		String sColumns = "";

		// Save columns
		for ( i = 0; i < listColumns.length; ++i ) {
			ColumnWidget column = (ColumnWidget) listColumns[i];
			// Saving first is required: a new column only gets its identifier from cardAdd inside
			// save, so reading it earlier would record zero.
			column.save();

			// Add to columns
			if ( sColumns.length() > 0 )
				sColumns += " ";
			sColumns += Long.toString( column.identifier );
		}

		// Get board
		Card board = Main.database.cardGetByIdentifier( identifier );
		if ( board == null )
			throw new RuntimeException();

		// Set values
		board.titleSet( title.getText() );
		// Set only columns if not empty, otherwise don't put there at all
		if ( sColumns.length() > 0 ) {
			// With at least one column, the card gets the board marker tag and the column list.
			// With none, both tags are removed, so the card is no longer treated as a board.
			board.tagValueSetOnly( "_norsavan_board", null );
			board.tagValueSetOnly( "_norsavan_board_columns", sColumns );
		} else {
			board.tagRemove( "_norsavan_board" );
			board.tagRemove( "_norsavan_board_columns" );
		}

		// Update board
		Main.database.cardUpdate( board, true );

		// Card may now be/not be shown in searches
		Main.refreshSearches();

		return board;
	}

	public void boardReset() {
		title.setText( "" );
		columns.removeAll();
	}

	/**
	 * Creates an unsaved column titled "New column". It is stored in the database on the next
	 * boardSave.
	 */
	public void insertColumn() {
		ColumnWidget widget = new ColumnWidget( this, null );
		widget.titleSet( "New column" );

		// The board listens for middle clicks on the column so it can remove it.
		widget.addMouseListener( this );
		columns.add( widget );
		columns.revalidate();
	}
	public void insertColumnRaw( ColumnWidget widget ) {
		widget.addMouseListener( this );
		columns.add( widget );
		columns.revalidate();
	}

	public int findColumn( ColumnWidget widget ) {
		Component[] listColumns = columns.getComponents();

		for ( int i = 0; i < listColumns.length; ++i )
			if ( listColumns[i] == widget )
				return i;

		return -1;
	}

	/**
	 * delete saves and then deletes the column card from the database. The widget is then taken
	 * out of the row and the layout is refreshed.
	 */
	public void removeColumn( ColumnWidget widget ) {
		widget.delete();
		columns.remove( widget );
		columns.validate();
		columns.repaint();
	}

	/**
	 * The card keeps its index in the new column, clamped to that column's size. For example, card
	 * 3 moved into a column of 2 cards is inserted at 2, the end. At the first or last column, the
	 * old and new columns are the same, so the card is removed and added back at the same index.
	 */
	public void moveCard( int oldColumn, int card, int newColumn ) {
		// Interpret values
		ColumnWidget cOldColumn = (ColumnWidget) columns.getComponent( oldColumn );
		ColumnWidget cNewColumn = (ColumnWidget) columns.getComponent( newColumn );

		// Pop the card
		ColumnCardWidget widget = cOldColumn.popCard( card );
		// A null result means no card was selected, so nothing moves.
		if ( widget == null )
			return;

		// Commit
		cNewColumn.insertCardRaw( widget, Math.min(card, cNewColumn.cardCount()) );
		// Reselects the moved card, so repeated shortcuts keep acting on it.
		widget.select();
	}

	public void buttonClickedAsCard() {
		// Saves first so the card editor receives the current board state.
		Card board = boardSave();

		Window parent = (Window) getTopLevelAncestor();
		parent.tabEdit.cardEdit( board );
		parent.tabSwitch( Window.Tab.EDIT );
	}
	/**
	 * Saves, clears the panel, then returns to the search tab.
	 */
	public void buttonClickedBack() {
		boardSave();
		boardReset();

		Window parent = (Window) getTopLevelAncestor();
		parent.tabSwitch( Window.Tab.SEARCH );
	}
	
	@Override
	public void actionPerformed( ActionEvent event ) {
		Object source = event.getSource();

		// The board's own Escape and Ctrl+S bindings arrive with the board as the source. Button
		// clicks arrive with the button as the source.
		if ( source == this ) {
			switch ( event.getActionCommand() ) {
				case KEY_ACTION_COMMIT:
					boardSave();
					break;
				case KEY_ACTION_BACK:
					buttonClickedBack();
					break;
			}
		} else {
			if ( source == back )
				buttonClickedBack();
			// Add column
			else if ( source == addColumn )
				insertColumn();
			// Edit as card
			else if ( source == editAsCard )
				buttonClickedAsCard();
		}

		// If source is a column
		if ( source instanceof ColumnWidget ) {
			// Column key bindings list the board as listener but the column as source, so they
			// fall through to here.
			ColumnWidget widgetSource = (ColumnWidget) source;
			int oldColumnNumber = findColumn( widgetSource );

			switch ( event.getActionCommand() ) {
				case KEY_ACTION_CARD_LEFT:
					moveCard( oldColumnNumber, widgetSource.selectedCard(), Math.max(oldColumnNumber - 1, 0) );
					break;
				case KEY_ACTION_CARD_RIGHT:
					moveCard( oldColumnNumber, widgetSource.selectedCard(), Math.min(oldColumnNumber + 1, columns.getComponentCount() - 1) );
					break;
				case KEY_ACTION_CARD_FULL_LEFT:
					moveCard( oldColumnNumber, widgetSource.selectedCard(), 0 );
					break;
				case KEY_ACTION_CARD_FULL_RIGHT:
					moveCard( oldColumnNumber, widgetSource.selectedCard(), columns.getComponentCount() - 1 );
					break;
			}
		}
	}

	/**
	 * Only middle clicks on a column delete it. Clicks on cards are handled by the column's own
	 * listener.
	 */
	@Override
	public void mouseClicked( MouseEvent event ) {
		if ( event.getButton() != MouseEvent.BUTTON2 )
			return;

		Object source = event.getSource();
		if ( !(source instanceof ColumnWidget) )
			return;

		removeColumn( (ColumnWidget) event.getSource() );
	}
	@Override public void mousePressed( MouseEvent event ) {}
	@Override public void mouseReleased( MouseEvent event ) {}
	@Override public void mouseEntered( MouseEvent event ) {}
	@Override public void mouseExited( MouseEvent event ) {}
}
