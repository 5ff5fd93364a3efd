/*
 * Starts the program by opening the database, loading the options card and then opening a search
 * window on the Swing event thread. All methods share static state: a fixed array of window slots,
 * the options card and its "new" flag, and the desktop handle. A new window takes the first free
 * slot, and closing the last window saves options, commits the database and exits. When a card is
 * saved, deleted or linked as a ghost, the matching method notifies every other window whose edit
 * tab holds the same card identifier. Saves and deletes then refresh searches. The class also
 * opens URIs and reads and writes the system clipboard.
 */
package norsavan;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.net.URI;

import javax.swing.SwingUtilities;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.WildcardQuery;

/**
    ...                                     ===== Main ====
    Entrypoint class for NorsaVan,
    along with some simple functions for the
    program as a whole.
*/

public class Main {
    public static final String PROGRAM_NAME = "NorsaVan";
    
        //Maximum number of app windows.
    public static final int MAX_WINDOWS = 8;
    
        //Database that stores data for all cards.
    public static Database database;
    
        //Internal card that stores our options.
    public static Card options;
    /**
     * True when optionsReload found no stored options card and built a fresh one, so optionsSave
     * must add it rather than update it. It is cleared after the first add.
     */
    private static boolean options__new;
    
        //Program instances,
        //allocated at start.
    public static Window[] windows = new Window[MAX_WINDOWS];
    
        //Desktop instance,
        //used to open URIs.
    public static Desktop desktop;
    
    /**
     * The database must exist before optionsReload runs, since that method queries it. The first
     * window is created later on the event dispatch thread through invokeLater, not on the main
     * thread.
     */
    public static void main(String[] args) throws Exception {
        database = new Database();
        
            //Get desktop instance.
            //(Used to open URIs.)
        desktop = Desktop.getDesktop();
        
            //Reload options.
        optionsReload();
        
            //Open a window.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Main.windowAdd(Window.Tab.SEARCH);
            }
        });
    }
    
    /**
     * Scans from slot 0 and fills the lowest empty slot. For example, with slots 0 and 2 taken,
     * the new window goes into slot 1. It returns null once all MAX_WINDOWS slots are taken, so
     * callers get no window in that case.
     */
    public static Window windowAdd(Window.Tab tab) {
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] == null) {
                windows[i] = new Window(tab);
                return windows[i];
            }
        }
        
        System.out.print("Reached window limit! (Maximum "+Integer.toString(MAX_WINDOWS)+" windows.)\n");
        return null;
    }
    
    public static void windowClose(Window window) {
        int windows_open;
        
        windows_open = 0;
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] == window) {
                System.out.print("Closing window slot "+Integer.toString(i)+": '"+window.getTitle()+"'.\n");
                window.dispose();
                
                windows[i] = null;
            }
            // This check runs after the slot may have been cleared above, so the window being
            // closed is not counted as open.
            if (windows[i] != null) windows_open++;
        }
        
        // Options and database changes are flushed before System.exit, because the process ends at
        // that call.
        if (windows_open == 0) {
            System.out.print("No windows open, closing program..\n");
            
                //Force-save options, as we know we're quitting the application.
            optionsSave();
                //Force-commit database changes, same reason.
            database.databaseCommit();
            
            System.exit(0);
        }
    }
    
        //Get active window.
    public static Window windowGetActive() {
        // Returns the first window in slot order that reports isActive, or null when no window is
        // active.
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] != null && windows[i].isActive()) {
                return windows[i];
            }
        }
        return null;
    }
    
        //Pull options from database.
    public static void optionsReload() {
        WildcardQuery query;
        Card[] cards;
        
        // The "*" wildcard matches any card that has the _norsavan_options tag; with a limit of 1
        // only the first match is used.
        query = new WildcardQuery(new Term("_norsavan_options", "*"));
        // Only the first matching card is kept. When the search returns an empty array, a new
        // options card is built below.
        cards = database.searchCustom(query, 1, false).cards;
        
        // The assignment inside the condition records whether a fresh card was built, which
        // optionsSave reads later. The fresh card carries the same tag the query above searches
        // for.
        if ( (options__new = (cards.length == 0)) ) {
            options = new Card();
            options.titleSet("NorsaVan Options");
            options.contentSet("Internal card that stores all NorsaVan settings.");
            options.tagValueSetOnly("_norsavan_options", null);
        } else {
            options = cards[0];
        }
    }
    
        //Store our options back to the database.
    public static void optionsSave() {
        // The first save of a freshly built card adds it to the database, and every later save
        // updates it.
        if (options__new) {
            database.cardAdd(options);
            options__new = false;
        } else {
            database.cardUpdate(options, false);
        }
    }
    
        //Refresh all active searches.
    public static void refreshSearches() {
        Window window;
        
        // Every open window's search tab is marked dirty. Only windows currently showing the
        // search tab rerun their search now, while the others are only flagged.
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] != null) {
                window = windows[i];
                window.tabSearch.dirty = true;
                if (window.tabCurrent() == Window.Tab.SEARCH) {
                    window.tabSearch.refreshSearch();
                }
            }
        }
    }
    
    public static void actionCardCreate(Window window) {
        window.tabSwitch(Window.Tab.EDIT);
        window.tabEdit.cardCreate();
        System.out.print("Opening edit tab for newly created card.\n");
    }
    
        //Edit card.
    public static void actionCardEdit(Window window, long identifier) {
        Card card;
        
        // Looks up the card by identifier, switches the caller's window to the edit tab and loads
        // the card there.
        card = database.cardGetByIdentifier(identifier);
        window.tabSwitch(Window.Tab.EDIT);
        window.tabEdit.cardEdit(card);
        System.out.print("Opening edit tab to edit '"+card.titleGet()+"'.\n");
    }
    
        //Card was saved.
    public static void actionCardSaved(Window caller, Card card) {
        Window window;
        
        for (int i = 0; i < windows.length; i++) {
            // Short-circuit order matters here: the slot is read and compared to the caller first,
            // and the null check comes before any field of the window is used. Identifiers are
            // compared through longValue, so two separate Long objects holding, say, 42 still
            // match, whereas == on the Long objects would compare references.
            if (
                (window = windows[i]) != caller &&
                 window != null &&
                (window.tabCurrent() == Window.Tab.EDIT) &&
                !window.tabEdit.newCard &&
                (window.tabEdit.card.identifierGet().longValue() == card.identifierGet().longValue())) {
                // Only windows editing an already saved copy of this card are marked; the caller
                // and windows on other tabs are skipped.
                window.tabEdit.markDirty();
            }
        }
        refreshSearches();
    }
    
        //Ghost card was saved, so we should tell other windows to fit it into place.
    public static void actionCardLinkGhosts(Window caller, Card card) {
        Window window;
        
        for (int i = 0; i < windows.length; i++) {
            // Unlike the saved and deleted cases, this targets windows holding a new ghost card
            // with the same identifier, and no search refresh follows.
            if (
                (window = windows[i]) != caller &&
                 window != null &&
                (window.tabCurrent() == Window.Tab.EDIT) &&
                 window.tabEdit.newCard &&
                 window.tabEdit.ghost &&
                (window.tabEdit.card.identifierGet().longValue() == card.identifierGet().longValue())) {
                window.tabEdit.linkGhost(card);
            }
        }
    }
    
        //Card was deleted.
    public static void actionCardDeleted(Window caller, Card card) {
        Window window;
        
        for (int i = 0; i < windows.length; i++) {
            if (
                (window = windows[i]) != caller &&
                 window != null &&
                (window.tabCurrent() == Window.Tab.EDIT) &&
               !window.tabEdit.newCard &&
                (window.tabEdit.card.identifierGet().longValue() == card.identifierGet().longValue())) {
                
                // Other windows still editing the deleted card turn their edit tab into a ghost
                // rather than closing it.
                window.tabEdit.markGhost();
            }
        }
        refreshSearches();
    }
    
    public static void actionOpenURI(String uri_string) {
        URI uri;
        
        if (desktop == null) {
            System.err.print("Failed to open URI: No 'Desktop' instance.\n");
            return;
        }
        
        try {
            // The Desktop BROWSE action is preferred. The Linux fallback below is used only when
            // BROWSE is unsupported, and any other system just logs an error and returns.
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    uri = new URI(uri_string);
                    desktop.browse(uri);
            } else {
                            
                if (System.getProperty("os.name").equals("Linux")) {
                        //'Browse' is unsupported, so try opening the URI with external programs.
                    String[] applications;
                    String[] command;
                    boolean failed;
                    
                    applications = new String[] {
                        "xdg-open",  //Tried in order until one seems to work.
                    };
                    // Slot 1 always holds the URI, and slot 0 is overwritten with each candidate
                    // program in turn.
                    command = new String[] {null, uri_string};
                    System.out.print("URI: 'Browse' action is not supported, trying Linux-specific workarounds..\n");
                    
                    // The loop has no condition; it ends through the return once every program has
                    // been tried, or through the break on the first success.
                    for (int i = 0;;i++) {
                        if (i == applications.length) {
                            //All workarounds failed.
                            System.err.print("Failed to open URI: All Linux-specific workarounds seem to have failed.\n");
                            return;
                        }
                        
                        System.out.print("\tRunning '"+applications[i]+" "+uri_string+"'..\n");
                        command[0] = applications[i];
                        
                        failed = false;
                        try {
                            // exitValue is read right after exec. A process that has already
                            // exited with a nonzero code, or an exec that throws IOException,
                            // counts as failed.
                            if (Runtime.getRuntime().exec(command, null, null).exitValue() != 0) {
                                failed = true;
                            }
                        } catch (IOException e) {
                            failed = true;
                        } catch (IllegalThreadStateException e) {
                            //The process hasn't terminated yet, so it's
                            //assumed to be running fine.
                            failed = false;
                        }
                        
                        if (failed) continue;
                        System.out.print("URI: '"+applications[i]+"' seems to have worked.\n");
                        break;
                    }
                    
                } else {
                    System.err.print("Failed to open URI: 'Browse' action is not supported, and system-specific workarounds waren't triggered. (OS name: '"+System.getProperty("os.name")+"')\n");
                    return;
                }
            }
            
        } catch (Exception e) {
            // Any other exception, such as a malformed uri_string rejected by the URI constructor
            // or an error from browse, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
    
        //Get system clipboard.
    public static String clipboardGet() {
        Clipboard clipboard;
        DataFlavor flavour;
        
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        
        flavour = DataFlavor.stringFlavor;
        try {
            // Any failure, including clipboard contents with no string flavour, yields an empty
            // string instead of an exception.
            return (String)clipboard.getData(flavour);
        } catch (Exception e) {
            return "";
        }
    }
    
        //Set system clipboard.
    public static void clipboardSet(String text) {
        Clipboard clipboard;
        StringSelection string_selection;
        
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        
        string_selection = new StringSelection(text);
        System.out.print("Set system clipboard to '"+text+"'.\n");
        // The same selection object is passed as both the contents and the clipboard owner.
        clipboard.setContents(string_selection, string_selection);
    }
}
