package norsavan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class GUIToolbox {
	/* Extend JPanel to be scrollable by default.
	 */
	public static class JPanelScrollable extends JPanel implements Scrollable {
		/**
		 * When true, height follows the viewport and width may exceed it. When false, width
		 * follows the viewport and height may exceed it.
		 */
		public boolean scrollVertical = false;
		/* Constructors with same signature as JPanel.
		 */
		public JPanelScrollable () {
			super();
		}
		public JPanelScrollable (LayoutManager layout) {
			super(layout);
		}
		public Dimension getPreferredScrollableViewportSize () {
			return getPreferredSize();
		}
		/**
		 * One scroll unit is 10 pixels in either direction.
		 */
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			if (orientation == SwingConstants.VERTICAL){
				return 10;
			} else {
				return 10;
			}
		}
		/**
		 * A block is one visible extent minus 10 pixels of overlap, e.g. 300 visible gives 290.
		 */
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			if (orientation == SwingConstants.VERTICAL){
				return visibleRect.height - 10;
			} else {
				return visibleRect.width - 10;
			}
		}
		public boolean getScrollableTracksViewportWidth() {
			return !scrollVertical;
		}
		public boolean getScrollableTracksViewportHeight() {
			return scrollVertical;
		}
	}

	/* Get the index of a component within its parent.
	 * Returns -1 if not found.
	 */
	public static final int componentGetIndex (Component component) {
		// Returns -1 for null or parentless components, as for a component not found.
		if ((component == null) || (component.getParent() == null)) {
			return -1;
		}
		Container parent = component.getParent();
		for (int compIterator = 0; compIterator < parent.getComponentCount(); compIterator++) {
			if (parent.getComponent(compIterator) == component) {
				return compIterator;
			}
		}
		return -1;
	}

	/* A LayoutManager for the card edit panel.
	 * Assumes the container contains (in this order): titleS, contentPane, contentScroll
	 * Assumes panel size cannot be determined from parent container size
	 */
	public static class CardEditLayout implements LayoutManager {
		/**
		 * Returns a fixed 1x1 minimum.
		 */
		public Dimension minimumLayoutSize (Container parent) {
			// not really required for our purposes
			return new Dimension(1, 1);
		}
		public Dimension preferredLayoutSize (Container container) {
			// a lot of this modifies widget states
			// don't worry about it, shouldn't infinitely recurse
			Dimension layoutSize = new Dimension();
			// width
			layoutSize.width = container.getParent().getSize().width;
			// height
			{
				// Width comes from the parent's current width, so the container must already have
				// a parent. The assert below only runs with assertions enabled; the order is
				// title, content pane, content scroll.
				Component[] children = container.getComponents();
				assert children.length == 3;
				Component contentPane = children[1];
				Component contentScroll = children[2];

				// to get preferredSize of contentPane and contentScroll, set their maximum size
				// absolute minimum size doesn't matter, won't affect calculation
				contentPane.setMaximumSize(new Dimension(layoutSize.width, Integer.MAX_VALUE));
				// Capping the width makes the preferred heights reflect wrapping at the panel
				// width.
				contentScroll.setMaximumSize(new Dimension(layoutSize.width, Integer.MAX_VALUE));

				// now get preferredSize
				layoutSize.height = 40 + // title
					4 + // gap between title and widgets
					Math.max(contentPane.getPreferredSize().height, 384) + // contentPane
					contentScroll.getPreferredSize().height + // contentScroll
					512; // extra padding
			}
			// Height is 40 + 4 + max(pane, 384) + scroll + 512. E.g. pane 200 and scroll 100 give
			// 44 + 384 + 100 + 512 = 1040.
			return layoutSize;
		}

		public void addLayoutComponent(String name, Component component) {
			// do nothing
		}
		public void removeLayoutComponent(Component component) {
			// do nothing
		}
		public void layoutContainer(Container container) {
			Component[] children = container.getComponents();
			assert children.length == 3;
			Component titleS = children[0];
			Component contentPane = children[1];
			Component contentScroll = children[2];

			// Reuses the parent width from preferredLayoutSize, which also sets the maximum sizes
			// again.
			int componentWidth = preferredLayoutSize(container).width;

			// to get preferredSize of contentPane and contentScroll, set their maximum size
			// absolute minimum size doesn't matter, won't affect calculation
			contentPane.setMaximumSize(new Dimension(componentWidth, Integer.MAX_VALUE));
			contentScroll.setMaximumSize(new Dimension(componentWidth, Integer.MAX_VALUE));
			int contentPaneHeight = Math.max(contentPane.getPreferredSize().height, 384);
			// The 512 padding is given to the scroll component's own height, so the laid-out total
			// equals the preferred height.
			int contentScrollHeight = contentScroll.getPreferredSize().height + 512;

			// place components
			int currentX = 0;
			int currentY = 0;
			// Title row is 40 high, followed by a 4 pixel gap.
			titleS.setBounds(currentX, currentY, componentWidth, 40);
			currentY += 40 + 4;
			contentPane.setBounds(currentX, currentY, componentWidth, contentPaneHeight);
			currentY += contentPaneHeight;
			contentScroll.setBounds(currentX, currentY, componentWidth, contentScrollHeight);
			currentY += contentScrollHeight;
		}
	}
}
