/*
 * Builds a Swing board editor with a title field, a horizontally scrolling row of columns and a
 * button bar. Each column is a ColumnWidget holding a vertical stack of ColumnCardWidget cards
 * built from Card objects, and the card whose text area holds keyboard focus counts as selected.
 * ALT with the arrow and paging keys moves the selected card. Up, down, page up and page down are
 * handled inside the column, while left, right, home and end go to the owning TabColumns, which
 * pops the card from one column and inserts it into another. Double-clicking a column edits its
 * title, and middle-clicking deletes a card or a column.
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

// FIXME Add file i/o.
// IDEA Use timestamps to remember load/access/modification time.

public class TabColumns extends JPanel implements ActionListener, MouseListener {
	/**
	 * Width of a card and of a column's add button.
	 */
	static final int COLUMN_CONTENT_WIDTH=256;
	/**
	 * Adds 16 pixels for the 8-pixel left and right empty border that ColumnWidget puts around its
	 * titled border, so columns are 256+16=272 wide.
	 */
	static final int COLUMN_WIDTH=COLUMN_CONTENT_WIDTH+16;
	
	/**
	 * Action command strings shared by the key bindings and the switch statements, so each value
	 * must stay distinct.
	 */
	public final String KEY_ACTION_CARD_UP="card_up";
	public final String KEY_ACTION_CARD_DOWN="card_down";
	public final String KEY_ACTION_CARD_FULL_UP="card_full_up";
	public final String KEY_ACTION_CARD_FULL_DOWN="card_full_down";
	
	/**
	 * Cross-column commands are bound inside each ColumnWidget but delivered to
	 * TabColumns.actionPerformed.
	 */
	public final String KEY_ACTION_CARD_LEFT="card_left";
	public final String KEY_ACTION_CARD_RIGHT="card_right";
	public final String KEY_ACTION_CARD_FULL_LEFT="card_full_left";
	public final String KEY_ACTION_CARD_FULL_RIGHT="card_full_right";
	
	long columnsCard;
	JTextField title;
	/**
	 * Holds the ColumnWidget children in display order, and every column index used by findColumn
	 * and moveCard refers to this order.
	 */
	Box columns;
	JScrollPane scroll;
	
	// IDEA Also use InfoDialog with these?
	JButton back;
	JButton addColumn;
	JButton editAsCard;
	
	// Title should be editable on a single click (maybe even optional),
	// and BorderFactory compound border draws over it.
	private class ColumnWidget extends JPanel implements ActionListener, MouseListener {
		JTextField titleEdit;
		Box cards;
		JButton addCard;
		
		/**
		 * The owner receives the cross-column key actions, because only it can reach sibling
		 * columns.
		 */
		public ColumnWidget(TabColumns owner) {
			setLayout(new GridBagLayout());
			
			titleEdit=new JTextField(""); // This also drives positions of other components... Why?
			cards=Box.createVerticalBox();
			addCard=new JButton("+");
			
			titleEdit.setFont(new Font(Font.MONOSPACED,Font.PLAIN,16));
			addCard.setFont(new Font(Font.MONOSPACED,Font.BOLD,32));
			
			GridBagConstraints val=new GridBagConstraints();
			
			// One grid column with four rows: the title field, the card stack, the add button and
			// bottom glue.
			val.anchor=GridBagConstraints.NORTHWEST;
			val.fill=GridBagConstraints.HORIZONTAL;
			val.weightx=1;
			val.weighty=0;
			val.gridx=0;
			val.gridy=0;
			add(titleEdit,val);
			
			val.gridy++;
			add(cards,val);
			
			val.gridy++;
			add(addCard,val);
			
			val.gridy++;
			val.weighty=1; // IDEA Depends on card count... Try something other than just gluing the bottom here?
			// The glue row is the only one with weighty 1, so it takes all spare height and keeps
			// the other rows packed at the top.
			add(Box.createVerticalGlue(),val);
			
			addCard.setPreferredSize(new Dimension(COLUMN_CONTENT_WIDTH,64));
			addCard.setMaximumSize(new Dimension(COLUMN_CONTENT_WIDTH,64));
			addCard.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			// Caps the width at COLUMN_WIDTH so the horizontal Box cannot widen columns, while the
			// very large height lets a column stretch vertically.
			setMaximumSize(new Dimension(COLUMN_WIDTH,1000000));
			// The field stays hidden until a double-click, and the border shows the visible title
			// in the meantime.
			titleEdit.setVisible(false);
			titledBorder=BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"",TitledBorder.LEADING,TitledBorder.TOP,new Font(Font.MONOSPACED,Font.BOLD,16));
			
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0,8,0,8),titledBorder));
			
			addMouseListener(this);
			
			// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these fire while focus is in any card text
			// area of this column. The resulting events carry this column as their source, which
			// both actionPerformed methods check or cast.
			this.registerKeyboardAction(this,KEY_ACTION_CARD_UP,KeyStroke.getKeyStroke(KeyEvent.VK_UP,KeyEvent.ALT_DOWN_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(this,KEY_ACTION_CARD_DOWN,KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,KeyEvent.ALT_DOWN_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(this,KEY_ACTION_CARD_FULL_UP,KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,KeyEvent.ALT_DOWN_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(this,KEY_ACTION_CARD_FULL_DOWN,KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,KeyEvent.ALT_DOWN_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(owner,owner.KEY_ACTION_CARD_LEFT,KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,KeyEvent.ALT_DOWN_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(owner,owner.KEY_ACTION_CARD_RIGHT,KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,KeyEvent.ALT_DOWN_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(owner,owner.KEY_ACTION_CARD_FULL_LEFT,KeyStroke.getKeyStroke(KeyEvent.VK_HOME,KeyEvent.ALT_DOWN_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			this.registerKeyboardAction(owner,owner.KEY_ACTION_CARD_FULL_RIGHT,KeyStroke.getKeyStroke(KeyEvent.VK_END,KeyEvent.ALT_DOWN_MASK),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			
			addCard.addActionListener(this);
			// Losing focus commits the title, so clicking anywhere else ends editing.
			titleEdit.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {}
				@Override
				public void focusLost(FocusEvent e) {
					titleCommit();
				}
			});
			
			addCard.setToolTipText("Add card.");
		}
		
		TitledBorder titledBorder;
		public void titleSet(String text) {
			titledBorder.setTitle(text);
			repaint();
		}
		public String titleGet() {
			return titledBorder.getTitle();
		}
		
		/**
		 * Copies the current title into the field, then blanks the border title while the field is
		 * shown. Revalidating lays out the newly visible field before it takes focus.
		 */
		public void titleEdit() {
			titleEdit.setText(titleGet());
			titleEdit.setVisible(true);
			titleSet("              ");
			revalidate();
			titleEdit.grabFocus();
		}
		public void titleCommit() {
			// Commits only while editing is active, so a repeated focus loss cannot overwrite the
			// border title with stale field text.
			if(!titleEdit.isVisible()) return;
			titleSet(titleEdit.getText());
			titleEdit.setVisible(false);
			revalidate();
		}
		
		public void insertCard(Card source,int index) {
			insertCardRaw(new ColumnCardWidget(source),index);
		}
		
		/**
		 * Marks index -1 as append, so with 3 cards the index becomes 3. The card's mouse listener
		 * is this column, which lets middle-clicks on the card reach mouseClicked below.
		 */
		public void insertCardRaw(ColumnCardWidget card,int index) {
			// Insert a card on a specific index, including appending.
			if(index==-1)
				index=cards.getComponentCount();
			
			card.addMouseListener(this);
			cards.add(card,index);
			cards.revalidate();
		}
		
		/**
		 * Moves a card by removing it and adding it back, so the destination counts positions
		 * after the removal. Removing drops focus, so a selected card is reselected afterwards. A
		 * source of -1, meaning no selection, does nothing.
		 */
		public void moveCard(int source,int destination) {
			// FIXME There was supposed to be a direct way to do this in Swing's Box.
			if(source<0) return;
			ColumnCardWidget card=(ColumnCardWidget)cards.getComponent(source);
			boolean selected=card.isSelected();
			cards.remove(source);
			cards.add(card,destination);
			cards.revalidate();
			if(selected) card.select();
		}
		
		// Gets-and-removes a card.
		public ColumnCardWidget popCard(int index) {
			// Returns null for a negative index, and callers treat null as nothing to move. The
			// listener is removed so the receiving column can attach its own.
			if(index<0) return null;
			ColumnCardWidget result=(ColumnCardWidget)cards.getComponent(index);
			cards.remove(index);
			result.removeMouseListener(this);
			return result;
		}
		
		/**
		 * Scans the cards linearly for the one whose text area owns focus.
		 */
		public int selectedCard() { // -1 if not found
			// FIXME There was supposed to be a direct way to do this in Swing's Box.
			Component[] childArray=cards.getComponents();
			for(int a=0;a<childArray.length;a++)
				if(((ColumnCardWidget)childArray[a]).isSelected())
					return a;
			System.out.print("Selected card not found.");
			return -1;
		}
		
		public int cardCount() {
			return cards.getComponentCount();
		}
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			Object source=arg0.getSource();
			if(source==this) {
				// The card index may be -1 when nothing is focused, and moveCard then returns
				// early. The clamps keep moves in range, so up from row 0 stays at 0 and down from
				// the last row stays last.
				int card=selectedCard();
				switch(arg0.getActionCommand()) { // This is getting out of hand.
					case KEY_ACTION_CARD_UP:
						System.out.print("Move card up.\n");
						moveCard(card,Math.max(card-1,0));
					break;
					case KEY_ACTION_CARD_DOWN:
						System.out.print("Move card down.\n");
						moveCard(card,Math.min(card+1,cards.getComponentCount()-1));
					break;
					case KEY_ACTION_CARD_FULL_UP:
						System.out.print("Move card full up.\n");
						moveCard(card,0);
					break;
					case KEY_ACTION_CARD_FULL_DOWN:
						System.out.print("Move card full down.\n");
						moveCard(card,cards.getComponentCount()-1);
					break;
				}
			} else if(source==addCard) {
				// The add button always appends a fresh Card titled "New card".
				Card card=new Card();
				card.titleSet("New card");
				insertCard(card,-1);
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent arg0) {
			Object source=arg0.getSource();
			if(source==this) {
				// Double-click - edit title.
				// TODO Popup for a big edit as a second window if CTRL pressed. Works on addColumn too.
				if(arg0.getButton()==MouseEvent.BUTTON1&&arg0.getClickCount()>=2) {
					titleEdit();
				}
			} else if(source instanceof ColumnCardWidget) {
				// Middle-click - remove card.
				if(arg0.getButton()==MouseEvent.BUTTON2) {
					// Only middle-clicks remove a card.
					cards.remove((ColumnCardWidget)arg0.getSource());
					cards.revalidate();
				}
			}
		}
		@Override
		public void mouseEntered(MouseEvent arg0) {}
		@Override
		public void mouseExited(MouseEvent arg0) {}
		@Override
		public void mousePressed(MouseEvent arg0) {}
		@Override
		public void mouseReleased(MouseEvent arg0) {}
	}
	
	private class ColumnCardWidget extends JPanel {
		/**
		 * Copied from the Card once at construction and not updated afterwards.
		 */
		public long identifier; // Foreign key.
		public JTextArea title;
		
		public ColumnCardWidget(Card source) {
			setLayout(new BorderLayout());
			
			identifier=source.identifierGet();
			title=new JTextArea(source.titleGet());
			
			title.setFont(new Font(Font.MONOSPACED,Font.BOLD,16));
			// Width is fixed at the content width, and height may range from 64 to 128.
			setMinimumSize(new Dimension(COLUMN_CONTENT_WIDTH,64));
			setPreferredSize(new Dimension(COLUMN_CONTENT_WIDTH,64));
			setMaximumSize(new Dimension(COLUMN_CONTENT_WIDTH,128));
			this.setBorder(BorderFactory.createRaisedBevelBorder());
			
			title.setEditable(true);
			title.setLineWrap(true);
			title.setWrapStyleWord(true);
			title.setOpaque(false);
			
			add(title,BorderLayout.CENTER);
			
			// Forward clicks on the text to the card itself.
			MouseAdapter mouse=new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					e.setSource(ColumnCardWidget.this);
					processMouseEvent(e);
				}
			};
			
			title.addMouseListener(mouse);
		}
		
		/**
		 * Selection is defined purely by focus, and there is no separate selected flag.
		 */
		public boolean isSelected() {
			return title.isFocusOwner();
		}
		
		public void select() {
			title.requestFocusInWindow();
		}
	}
	
	// Public basic functions.
	public TabColumns() {
		setLayout(new BorderLayout());
		
		title=new JTextField("");
		back=new JButton("Back");
		addColumn=new JButton("Add column");
		editAsCard=new JButton("As card");
		
		Box horizontal=Box.createHorizontalBox();
		columns=Box.createHorizontalBox();
		// Wrapping the columns in a scroll pane lets boards wider than the window scroll sideways.
		scroll=new JScrollPane(columns);
		
		title.setFont(new Font(Font.MONOSPACED,Font.PLAIN,32));
		
		horizontal.add(back);
		horizontal.add(Box.createHorizontalGlue());
		horizontal.add(addColumn);
		horizontal.add(editAsCard);
		
		add(title,BorderLayout.NORTH);
		add(scroll,BorderLayout.CENTER);
		add(horizontal,BorderLayout.SOUTH);
		
		// Only addColumn is handled in this class; back and editAsCard get no listener here.
		addColumn.addActionListener(this);
		// Handle back and editAsCard in main window?
		
		back.setToolTipText("Go back to where the card was accessed from.");
		addColumn.setToolTipText("Add new column to the board.");
		editAsCard.setToolTipText("Edit the board as a regular card.");
		
		// Starts from an empty board.
		columnsNew();
	}
	
	public void columnsNew() {
		title.setText("New board");
		// Drops every column together with its cards.
		columns.removeAll();
	}
	public void columnsEdit(Card card) {
		
	}
	public void columnsSave() {
		// Include the state of cards.
		
		// Append current size to the file.
		
		// Go to the beginning of the file.
		
		// Fetch title, append/overwrite to the file in the data directory.
		
		// Add a serial (own or inferred), title, file name, copyright, license keywords into MainWindow.cards.
	}
	
	public void insertColumn() {
		// Append, always.
		ColumnWidget column=new ColumnWidget(this);
		column.titleSet("New column");
		// TabColumns listens to each column so it can delete that column on a middle-click.
		column.addMouseListener(this);
		columns.add(column);
		columns.revalidate(); // Double?
	}
	/**
	 * Compares by identity and returns -1 when q is not a child of columns.
	 */
	public int findColumn(ColumnWidget q) {
		Component[] columnArray=columns.getComponents();
		for(int a=0;a<columnArray.length;a++)
			if(columnArray[a]==q)
				return a;
		return -1;
	}
	/**
	 * Reinserts the card at its old row, clamped to the end of the destination column. A card at
	 * row 3 moved to a column with 2 cards lands at row 2. When the source and destination are the
	 * same column, as when moving left from column 0, the card returns to the same row. Refocusing
	 * keeps the card selected, so repeated key presses keep moving it.
	 */
	public void moveCard(int sourceColumn,int sourceCard,int destinationColumn) {
		ColumnWidget sourceWidget=(ColumnWidget)columns.getComponent(sourceColumn);
		ColumnWidget destinationWidget=(ColumnWidget)columns.getComponent(destinationColumn);
		ColumnCardWidget card=sourceWidget.popCard(sourceCard);
		if(card==null) return;
		destinationWidget.insertCardRaw(card,Math.min(sourceCard,destinationWidget.cardCount()));
		card.select();
	}
	
	// IDEA Also put UP and DOWN here, check if focus owner in all columns.
	@Override
	public void actionPerformed(ActionEvent arg0) {
		if(arg0.getSource()==addColumn) {
			insertColumn();
			return;
		}
		
		// Any other source is a column that delivered one of its cross-column bindings.
		ColumnWidget column=(ColumnWidget)arg0.getSource();
		if(column==null)
			return;
		int columnIndex=findColumn(column);
		
		switch(arg0.getActionCommand()) { // This is getting out of hand.
			case KEY_ACTION_CARD_LEFT:
				// Left from column 0 targets column 0, so the card stays where it is.
				moveCard(columnIndex,column.selectedCard(),Math.max(columnIndex-1,0));
			break;
			case KEY_ACTION_CARD_RIGHT:
				moveCard(columnIndex,column.selectedCard(),Math.min(columnIndex+1,columns.getComponentCount()-1));
			break;
			case KEY_ACTION_CARD_FULL_LEFT:
				// TODO Create a new column to the left, if missing.
				moveCard(columnIndex,column.selectedCard(),0);
			break;
			case KEY_ACTION_CARD_FULL_RIGHT:
				// TODO Create a new column to the right, if missing.
				moveCard(columnIndex,column.selectedCard(),columns.getComponentCount()-1);
			break;
		}
	}
	@Override
	public void mouseClicked(MouseEvent arg0) {
		// TODO Optional delete button...
		// Middle-click - remove column.
		if(arg0.getButton()==MouseEvent.BUTTON2) {
			// Ignores middle-clicks whose source is not a column.
			if(!(arg0.getSource() instanceof ColumnWidget)) return;
			columns.remove((ColumnWidget)arg0.getSource());
			columns.validate(); // Double?
			columns.repaint();
		}
	}
	@Override
	public void mouseEntered(MouseEvent arg0) {}
	@Override
	public void mouseExited(MouseEvent arg0) {}
	@Override
	public void mousePressed(MouseEvent arg0) {}
	@Override
	public void mouseReleased(MouseEvent arg0) {}
}
