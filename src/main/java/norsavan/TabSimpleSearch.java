/*
 * Search tab: a text field, a menu button and a create button above a scrolling list of
 * CardWidgets. Every edit to the field runs a search through Main.database, rebuilds the result
 * list and updates the window title before and after. An empty query lists searchTopRecent(32)
 * instead. The dirty flag lets onSwitchedTo skip searching again until something sets it. Ctrl+S
 * commits the database, and the menu opens options, switches to the calendar tab or resaves all
 * cards.
 */
package norsavan;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//
// .-----------------.
// | TabSimpleSearch |
// '-----------------'
//
public class TabSimpleSearch extends JPanel implements ActionListener, Window.TabInterface {

    // Keyboard action commands.
    private final String KEY_ACTION_COMMIT = "commit";

    // Fields / layout elements.
    private JTextField field;
    private JButton create;
    private JButton context;
    private JPopupMenu menu;
    private Box results;
    /**
     * Starts true so the first onSwitchedTo runs a search; it is public so code outside can ask
     * for a refresh on the next switch.
     */
    public boolean dirty = true;
    private JScrollPane scroll;
    private JMenuItem menu_options;
    private JMenuItem menu_calendar;
    private JMenuItem menu_resaveAll;

    // Utility.
    private int lastTotalFound = -1;



    // search()
    final void search()
    {
        // Re-run on the event dispatch thread when called from elsewhere.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Swing components may only be touched on the event thread, so a call from another
            // thread queues itself there and returns; any thread may call search().
            SwingUtilities.invokeLater(
            new Runnable()
            {
                @Override
                public void run()
                {
                    search();
                }
            });
            return;
        }
        Database.SearchResult sr;

        if (field.getText().length() > 0) {
            sr = Main.database.searchSimple(field.getText());
        } else {
            // With no query, at most 32 cards are asked for.
            sr = Main.database.searchTopRecent(32);
        }
        // cards.length may be below total, for example "Displaying 32/120 matches." when 120 cards
        // match.
        System.out.print("Search: Displaying " + sr.cards.length + "/" + sr.total + " matches.\n");
        // Kept for updateTitle; -1 means no search has finished yet.
        lastTotalFound = sr.total;

        results.removeAll();

        for (Card card : sr.cards) {
            CardWidget cw = new CardWidget(card);
            results.add(cw);
        }
        // Children were replaced, so the box is laid out and repainted again.
        results.validate();
        results.repaint();
        // The scroll reset is queued behind events already waiting, rather than done now.
        SwingUtilities.invokeLater(
        new Runnable()
        {
            @Override
            public void run()
            {
                scrollTop();
            }
        });
    }



    // refreshSearch()
    public void refreshSearch() {
        search();
        // dirty is cleared at once, even when search only queued itself from another thread.
        dirty = false;
    }



    // scrollTop()
    final void scrollTop()
    {
        scroll.getVerticalScrollBar().setValue(0);
    }



    // updateTitle()
    private void updateTitle() {
        // The tab must sit inside a Window; otherwise owner is null and the setTitle calls fail.
        Window owner = (Window)getTopLevelAncestor();
        String text = field.getText();

        if (text.length() > 0) {
            // Called before and after search: typing "ab" after a search that found 5 first shows
            // "Found 5: ab", then "Found 3: ab" once the new search finds 3.
            if (lastTotalFound != -1) {
                owner.setTitle(owner.preferredTitle("Found " + lastTotalFound + ": " + text));
            } else {
                owner.setTitle(owner.preferredTitle("Searching: " + text));
            }
        } else {
            owner.setTitle(owner.preferredTitle("Search"));
        }
    }



    // buttonClickedCreate()
    private void buttonClickedCreate(boolean shiftClicked)
    {
        // Shift opens a new window on the edit tab and creates the card there; otherwise the card
        // is created in this window.
        if (shiftClicked) Main.actionCardCreate(Main.windowAdd(Window.Tab.EDIT));
        else Main.actionCardCreate((Window)getTopLevelAncestor());
    }



    // TabSimpleSearch
    public TabSimpleSearch()
    {
        setLayout(new java.awt.BorderLayout());
        JPanel fieldPanel = new JPanel(new java.awt.BorderLayout());
        Box buttons = Box.createHorizontalBox();
        context = new JButton("=");
        create = new JButton("+");
        field = new JTextField();
        results = Box.createVerticalBox();
        scroll = new JScrollPane(results);
        menu = new JPopupMenu("Menu");
        menu_options = menu.add("Options");
        menu_calendar = menu.add("Calendar board");
        menu_resaveAll = menu.add("Resave all cards (developer)");

        context.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
        create.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
        field.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));

        // Each arrow or wheel step scrolls 128 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(128);
        // In the NORTH row only the preferred height of 32 matters; the field stretches to the
        // row's width.
        field.setPreferredSize(new Dimension(32, 32));

        add(fieldPanel, java.awt.BorderLayout.NORTH);
        fieldPanel.add(field, java.awt.BorderLayout.CENTER);
        fieldPanel.add(buttons, java.awt.BorderLayout.EAST);
        buttons.add(context);
        buttons.add(create);
        add(scroll, java.awt.BorderLayout.CENTER);
        scroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        create.addActionListener(this);
        context.addActionListener(this);
        menu_options.addActionListener(this);
        menu_calendar.addActionListener(this);
        menu_resaveAll.addActionListener(this);
        // Insert, remove and attribute changes are all handled the same way.
        field.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent ev)
            {
                updateTitle();
                search();
                updateTitle();
            }
            @Override
            public void removeUpdate(DocumentEvent ev)
            {
                updateTitle();
                search();
                updateTitle();
            }
            @Override
            public void insertUpdate(DocumentEvent ev)
            {
                updateTitle();
                search();
                updateTitle();
            }
        });
        // Ctrl+S fires anywhere in the focused window and arrives in actionPerformed with this
        // panel as the source.
        registerKeyboardAction(this, KEY_ACTION_COMMIT, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

        field.setToolTipText("Search query.");
        create.setToolTipText("Create new card. Shift-click to open it in a new window.");
        context.setToolTipText("Bring up a menu with more actions.");
        menu_options.setToolTipText("All NorsaVan settings.");
        menu_calendar.setToolTipText("Open calendar board.");
        menu_resaveAll.setToolTipText("Resave all cards. Might be useful if you updated program version and database format changed.");
    }


    // actionPerformed()
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Object originating this event.
        final Object source = e.getSource();

        // Only the keyboard binding uses this panel as the source; any other command on it is
        // ignored.
        if (source == this) {
            switch (e.getActionCommand()) {
                case KEY_ACTION_COMMIT: {
                    Main.database.databaseCommit();
                } break;
                default: {
                    
                } break;
            }
        } else if (source == create) {
            buttonClickedCreate((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
        } else if (source == context) {
            // The popup opens at the top-left corner of the "=" button.
            menu.show((Component)source, 0, 0);
        } else if (source == menu_options) {
            Main.windowAdd(Window.Tab.OPTIONS);
        } else if (source == menu_calendar) {
            ((Window)getTopLevelAncestor()).tabSwitch(Window.Tab.CALENDAR_BOARD);
        } else if (source == menu_resaveAll) {
            // After the resave, Main is asked to refresh searches so result lists are rebuilt.
            Main.database.databaseResaveAll();
            Main.refreshSearches();
        }
    }



    // onSwitchedTo()
    public void onSwitchedTo() {
        if (dirty) {
            refreshSearch();
            dirty = false;
        }
    }
}
