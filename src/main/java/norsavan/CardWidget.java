/*
 * Shows one card as a bevelled panel with its bold title above its wrapped, read-only content, and
 * opens the card for editing on a left click. A shift-click opens it in a new window on the edit
 * tab via Main.windowAdd, while a plain click reuses the window containing the panel. Only the
 * card's identifier is kept, and it is what the edit action receives.
 */
package norsavan;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class CardWidget extends JPanel {
	public long identifier;
	
	public CardWidget(Card card) {
		super();
		
		this.setLayout(new GridBagLayout());
		// Unboxing the Long throws NullPointerException for a card without an identifier tag.
		this.identifier = card.identifierGet();
		
		JLabel labelTitle = new JLabel(card.titleGet(), JLabel.LEFT);
		JTextArea labelContent = new JTextArea(card.contentGet());
		labelTitle.setFont(new Font("Monospaced", Font.BOLD, 16));
		labelContent.setFont(new Font("Monospaced", Font.PLAIN, 12));
		
		this.setMinimumSize(new Dimension(96, 32));
		this.setPreferredSize(new Dimension(128, 128));
		// Width is effectively unbounded so the card can stretch across its container, while
		// height is capped at 128.
		this.setMaximumSize(new Dimension(1000000000, 128));
		labelTitle.setMinimumSize(new Dimension(32, 32));
		this.setBorder(BorderFactory.createRaisedBevelBorder());
		labelContent.setEditable(false);
		labelContent.setLineWrap(true);
		labelContent.setWrapStyleWord(true);
		labelContent.setOpaque(false);
		
		GridBagConstraints constraint = new GridBagConstraints();
		constraint.anchor = GridBagConstraints.WEST;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.weightx = 1;
		this.add(labelTitle, constraint);
		constraint.anchor = GridBagConstraints.NORTHWEST;
		// gridx starts as RELATIVE (-1), so the increment makes it 0. With gridy still RELATIVE,
		// GridBagLayout places the content directly below the title rather than beside it.
		constraint.gridx++;
		constraint.fill = GridBagConstraints.BOTH;
		constraint.weighty = 0.5;
		this.add(labelContent, constraint);
		
		MouseAdapter listener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				switch (event.getButton()) {
				case MouseEvent.BUTTON1:
					boolean shift = (event.getModifiers() & MouseEvent.SHIFT_MASK) != 0;
					
					if (shift)
						Main.actionCardEdit(Main.windowAdd(Window.Tab.EDIT), identifier);
					else
						Main.actionCardEdit((Window)getTopLevelAncestor(), identifier);
					
					break;
				}
			}
		};
		this.addMouseListener(listener);
		// Clicks over the text area are delivered to it rather than to the panel, so it needs the
		// same listener.
		labelContent.addMouseListener(listener);
	}
}
