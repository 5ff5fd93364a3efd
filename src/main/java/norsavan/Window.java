/*
 * A frame that holds one instance of each tab panel in a CardLayout and shows one at a time. A
 * Tab's ordinal indexes TAB_NAMES and also the order in which panels are added to tabs, so the
 * enum, the names array and the add order must stay aligned. tabSwitch shows the card, notifies
 * any tab implementing TabInterface and sets the title. Closing goes through Main.windowClose, and
 * F2 opens a new search window.
 */
package norsavan;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

//
// .-----------------.
// | Window          |
// '-----------------'
//
public class Window extends JFrame implements ActionListener {
    // Tab types.
    public enum Tab {
        /**
         * Order must match TAB_NAMES and the add order in panelsCreate, since ordinals index both.
         */
        SEARCH,
        EDIT,
        COLUMN_BOARD,
        CALENDAR_BOARD,
        OPTIONS,
    };

    // Interface that represents a window tab. Needed to notify tabs their being switched to.
    public interface TabInterface {
        // Called after switching to the containing tab.
        void onSwitchedTo();
    }

    // Tab names for GUI.
    private static final String[] TAB_NAMES = {
        "Search",
        "Edit",
        "Column Board",
        "Calendar board",
        "Options",
    };

    // Keyboard action commands.
    public final String KEY_ACTION_NEW_WINDOW = "new_window";

    // Data.
    public TabSimpleSearch tabSearch;
    public TabEdit tabEdit;
    public TabColumnBoard tabColumnBoard;
    public TabCalendarBoard tabCalendarBoard;
    public TabOptions tabOptions;

    // Layout.
    private JPanel tabs;
    private CardLayout tabsLayout;

    // State.
    private Tab activeTab;



    // processWindowEvent()
    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        // super.processWindowEvent is not called, so the EXIT_ON_CLOSE set in the constructor and
        // any WindowListeners do not run from here; closing is left to Main.windowClose.
        switch (e.getID()) {
            case WindowEvent.WINDOW_CLOSING: {
                Main.windowClose(this);
            } break;
        }
    }



    // panelsCreate()
    private void panelsCreate()
    {
        tabsLayout = new CardLayout();
        tabs = new JPanel(tabsLayout);
        tabSearch = new TabSimpleSearch();
        tabEdit = new TabEdit();
        tabColumnBoard = new TabColumnBoard();
        tabCalendarBoard = new TabCalendarBoard();
        tabOptions = new TabOptions();

        add(tabs);
        tabs.add(tabSearch);
        tabs.add(tabEdit);
        tabs.add(tabColumnBoard);
        tabs.add(tabCalendarBoard);
        tabs.add(tabOptions);
        // CardLayout names come from TAB_NAMES by ordinal; tabSwitch shows cards by the same
        // names.
        tabsLayout.addLayoutComponent(tabSearch, TAB_NAMES[Tab.SEARCH.ordinal()]);
        tabsLayout.addLayoutComponent(tabEdit, TAB_NAMES[Tab.EDIT.ordinal()]);
        tabsLayout.addLayoutComponent(tabColumnBoard, TAB_NAMES[Tab.COLUMN_BOARD.ordinal()]);
        tabsLayout.addLayoutComponent(tabCalendarBoard, TAB_NAMES[Tab.CALENDAR_BOARD.ordinal()]);
        tabsLayout.addLayoutComponent(tabOptions, TAB_NAMES[Tab.OPTIONS.ordinal()]);

        // F2 fires anywhere in the focused window.
        tabs.registerKeyboardAction(this, KEY_ACTION_NEW_WINDOW, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }



    // actionPerformed()
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Compared by reference; it matches because the keyboard binding hands back this same
        // string object.
        if (e.getActionCommand() == KEY_ACTION_NEW_WINDOW) {
            Main.windowAdd(Tab.SEARCH);
        }
    }



    // Window
    public Window(Tab initialTab)
    {
        // panelsCreate must run first, as tabSwitch uses tabsLayout and tabs.
        panelsCreate();
        // activeTab is still null here, so the first switch is never skipped and the tab's
        // onSwitchedTo runs.
        tabSwitch(initialTab);

        setSize(512, 384);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        if (initialTab == Tab.OPTIONS) {
        }

        setVisible(true);
    }



    // tabSwitch()
    public void tabSwitch(Tab tab)
    {
        // Switching to the tab already shown does nothing, so onSwitchedTo is not called again.
        if (tab == activeTab) return;
        String cardName = TAB_NAMES[tab.ordinal()];
        tabsLayout.show(tabs, cardName);

        // Notify incoming tab that it's being switched to.
        Component comp = tabs.getComponent(tab.ordinal());
        // The panel is found by ordinal, which relies on the add order in panelsCreate.
        if (comp instanceof TabInterface) {
            TabInterface iface = (TabInterface)comp;
            iface.onSwitchedTo();
        }
        activeTab = tab;
        setTitle(preferredTitle(TAB_NAMES[activeTab.ordinal()]));
    }



    // tabCurrent()
    public Tab tabCurrent()
    {
        return activeTab;
    }



    // preferredTitle()
    public String preferredTitle(String subtitle)
    {
        return "NorsaVan - " + subtitle;
    }
}
