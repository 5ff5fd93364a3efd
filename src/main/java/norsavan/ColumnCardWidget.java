/*
 * Represents one card inside a board column as an editable title field whose text is written back
 * to Main.database on save. A null card yields a new, unsaved widget: the first save creates a
 * card tagged as a column-only card and records its identifier, and later saves update that card.
 * Selection is tied to keyboard focus of the title field, and the size queries report a height of
 * at least 64 pixels.
 */
package norsavan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

class ColumnCardWidget extends JPanel {

	public JTextArea title;
	public boolean newCard;
	public long identifier;
	static final int CARD_MINIMUM_HEIGHT = 64;
	
	public ColumnCardWidget(Card card) {
		super();
		
		this.setLayout(new BorderLayout());
		this.title = new JTextArea("");
		this.title.setFont(new Font("Monospaced", Font.BOLD, 16));
		this.setBorder(BorderFactory.createRaisedBevelBorder());
		this.title.setEditable(true);
		this.title.setLineWrap(true);
		this.title.setWrapStyleWord(true);
		this.title.setOpaque(false);
		this.add(this.title, BorderLayout.CENTER);
		
		// Forward mouse events so that mouse click selection works well.
		MouseAdapter listener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Re-targeting the event to the panel and passing it through processMouseEvent
				// lets the panel's own mouse listeners see clicks that land on the title.
				event.setSource(ColumnCardWidget.this);
				ColumnCardWidget.this.processMouseEvent(event);
			}
		};
		this.title.addMouseListener(listener);
		
		this.newCard = card == null;
		if (!this.newCard) {
			this.identifier = card.identifierGet();
			this.title.setText(card.titleGet());
		}
	}
	
	@Override
	public Dimension getMinimumSize() {
		Dimension min = super.getMinimumSize();
		// Raises only short heights: a computed 20 becomes 64, while 100 stays 100.
		min.height = Math.max(ColumnCardWidget.CARD_MINIMUM_HEIGHT, min.height);
		return min;
	}
	
	@Override
	public Dimension getMaximumSize() {
		Dimension max = super.getMaximumSize();
		// The same floor applies to the maximum, so a layout that honours it never squeezes the
		// card below 64.
		max.height = Math.max(ColumnCardWidget.CARD_MINIMUM_HEIGHT, max.height);
		return max;
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension pre = super.getPreferredSize();
		pre.height = Math.max(ColumnCardWidget.CARD_MINIMUM_HEIGHT, pre.height);
		return pre;
	}
	
	public void save() {
		try {
			if (this.newCard) {
				Card card = new Card();
				card.titleSet(this.title.getText());
				card.tagValueSetOnly(Card.TAG_BOARD_COLUMN_CARD, Card.VALUE_BOARD_COLUMN_CARD_ONLY);
				this.identifier = Main.database.cardAdd(card);
				// Cleared only after cardAdd returns, so later saves update this card instead of
				// adding another.
				this.newCard = false;
			} else {
				Card card = Main.database.cardGetByIdentifier(this.identifier);
				if (card == null)
					throw new RuntimeException("Null card on update try.");
				
				card.titleSet(this.title.getText());
				Main.database.cardUpdate(card, true);
			}
		} catch (Exception e) {
			// Every failure, including the null-card case, is rethrown unchecked with the original
			// as cause.
			throw new RuntimeException(e);
		}		
	}
	
	public void delete() {
		// identifier is still 0 here, since it is only set from a card or by save.
		if (this.newCard) // Nothing to delete for a card that wasn't saved.
			return;
		
		Main.database.cardDeleteByIdentifier(this.identifier, true);
	}
	
	public boolean isSelected() {
		// Focus on the title stands for selection, so moving focus away deselects the card.
		return this.title.isFocusOwner();
	}
	
	public void select() {
		this.title.requestFocusInWindow();
	}
}
