/*
 * Builds an options screen from a static tree of folders, category headings, checkboxes and
 * actions. The constructor lays out a breadcrumb bar, a scrolling list and Save/Discard buttons,
 * and seeds the path with the tree root. generate() rebuilds the list from the children of the
 * last folder on the path, and rebuilds one breadcrumb button per path entry. Every row's clicks
 * are re-sourced into this panel's actionPerformed, which trims the path, descends into a folder,
 * runs an action, writes a checkbox value into Main.options, or saves or reloads options. Nothing
 * on screen changes after a path change until generate() runs again.
 */
package norsavan;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

//
// .-----------------.
// | TabOptions      |
// '-----------------'
//
public class TabOptions extends JPanel implements ActionListener, Window.TabInterface {

    // Define option tree.
    public static final OptionTree OPTION_TREE;
    static {
        // Runs once, when the class loads, so every TabOptions panel shares this one tree.
        OPTION_TREE = new OptionTree();
        // The constructor puts this root first on each panel's path, so it is always the first
        // breadcrumb.
        OPTION_TREE.root = new OptionTree.OptionFolder("NorsaVan", "NorsaVan options.");

        final OptionTree.OptionFolder folder1;
        final OptionTree.OptionFolder folder2;
        final OptionTree.OptionFolder folder3;
        final OptionTree.OptionFolder folder4;

        // The value returned by add is kept so sub-entries can be attached to it below.
        folder1 = OPTION_TREE.add(new OptionTree.OptionFolder("1", "Folder one."));
        folder2 = OPTION_TREE.add(new OptionTree.OptionFolder("2", "Folder two."));
        folder3 = OPTION_TREE.add(new OptionTree.OptionFolder("3", "Folder three."));
        folder4 = OPTION_TREE.add(new OptionTree.OptionFolder("Development / Internal", "Development-related options. Be careful, those options were not designed with safety or intutiveness in mind. Misusing them could corrupt your card database."));

        folder1.add(new OptionTree.OptionFolder("1.1", "Folder one one."));
        folder1.add(new OptionTree.OptionFolder("1.2", "Folder one two."));
        folder1.add(new OptionTree.OptionFolder("1.3", "Folder one three."));

        folder2.add(new OptionTree.OptionFolder("2.1", "Folder two one."));
        folder2.add(new OptionTree.OptionFolder("2.2", "Folder two two."));
        folder2.add(new OptionTree.OptionFolder("2.3", "Folder two three."));

        folder3.add(new OptionTree.OptionFolder("3.1", "Folder three one."));
        folder3.add(new OptionTree.OptionFolder("3.2", "Folder three two."));
        folder3.add(new OptionTree.OptionFolder("3.3", "Folder three three."));

        // The tag is the key used to read and write this value in Main.options; false is passed as
        // the fallback when the row is built.
        folder4.add(new OptionTree.OptionCheckbox("_norsavan_option_show_internal_tags", "Show 'internal' tags.", "Show tags prefixed with '_', which are normally hidden.", false));
        folder4.add(new OptionTree.OptionCategory("Actions", ""));
        // onClick runs on the event thread when the button is pressed, so the resave blocks the
        // interface until it finishes.
        folder4.add(new OptionTree.OptionAction("Resave all cards", "Go over the whole card database, load each card and save each card. Does not update user edit timestamp, meaning card ordering should not change on the search page. This might be a useful thing to run after changing NorsaVan version (updating or downgrading).")
        {
            @Override
            public void onClick() {
                Main.database.databaseResaveAll();
            }
        });
    }

    // Logical path through tree. Used to display menu / breadcrumbs at the top.
    public Vector<OptionTree.OptionFolder> path = new Vector<OptionTree.OptionFolder>();

    // Interface elements / other labels.
    JPanel pathBox;
    /**
     * Vertical box that holds one row widget per child of the current folder; generate empties and
     * refills it.
     */
    Box optionList;

    // Utility.
    private static final String ACTION_PATH_BUTTON = "path_button";



    // .-----------------.
    // | Option          |
    // '-----------------'
    //
    private static class Option extends JPanel implements ActionListener {
        // Used to route events to containing `TabOptions`. Probably not the nicest way of doing this.
        TabOptions events;



        // actionPerformed()
        @Override public void actionPerformed(ActionEvent e) {
            // The event is re-created with this row as its source, so TabOptions can tell which
            // row fired by checking the source's class. The command, time and modifiers of the
            // inner button or checkbox are passed through unchanged.
            if (events != null) {
                events.actionPerformed(new ActionEvent(this, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
            }
        }
    }



    // .-----------------.
    // | OptionFolder    |
    // '-----------------'
    //
    private static class OptionFolder extends Option {
        /**
         * Read by TabOptions.actionPerformed, which pushes it onto the path when this row is
         * clicked.
         */
        OptionTree.OptionFolder option;



        // OptionFolder.
        public OptionFolder(TabOptions events, OptionTree.OptionFolder option) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            this.events = events;
            this.option = option;

            JButton button = new JButton(this.option.brief);
            add(button);
            // A folder with an empty hint gets no tooltip; hint must not be null, since length()
            // is called on it.
            if (this.option.hint.length() > 0) button.setToolTipText(this.option.hint);
            // The row, not the tab, listens, so the event reaches TabOptions only through
            // Option.actionPerformed with this row as source.
            button.addActionListener(this);
        }
    }



    // .-----------------.
    // | OptionCategory  |
    // '-----------------'
    //
    private static class OptionCategory extends Option {
        OptionTree.OptionCategory option;



        // OptionCategory.
        public OptionCategory(TabOptions events, OptionTree.OptionCategory option) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            this.events = events;
            this.option = option;

            // A category is only a label, with no listener, so it acts as a heading between rows
            // and never produces events.
            JLabel label = new JLabel(this.option.brief);
            add(label);
            if (this.option.hint.length() > 0) label.setToolTipText(this.option.hint);
        }
    }



    // .-----------------.
    // | OptionCheckbox  |
    // '-----------------'
    //
    private static class OptionCheckbox extends Option {
        OptionTree.OptionCheckbox option;
        JCheckBox checkbox;



        // OptionCheckbox.
        public OptionCheckbox(TabOptions events, OptionTree.OptionCheckbox option) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            this.events = events;
            this.option = option;

            // The initial checked state is read from Main.options each time the row is built, so a
            // rebuild after Discard shows the reloaded value.
            checkbox = new JCheckBox(this.option.brief, Main.options.optionGetBool(this.option.tag, this.option.default_value));
            add(checkbox);
            if (this.option.hint.length() > 0) checkbox.setToolTipText(this.option.hint);
            checkbox.addActionListener(this);
        }
    }



    // .-----------------.
    // | OptionSlider    |
    // '-----------------'
    //
    private static class OptionSlider extends Option {
    }



    // .-----------------.
    // | OptionNumberCounter  |
    // '-----------------'
    //
    private static class OptionNumberCounter extends Option {
    }



    // .-----------------.
    // | OptionString    |
    // '-----------------'
    //
    private static class OptionString extends Option {
    }



    // .-----------------.
    // | OptionAction    |
    // '-----------------'
    //
    private static class OptionAction extends Option {
        OptionTree.OptionAction option;



        // OptionAction.
        public OptionAction(TabOptions events, OptionTree.OptionAction option) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            this.events = events;
            this.option = option;

            JButton button = new JButton(this.option.brief);
            add(button);
            if (this.option.hint.length() > 0) button.setToolTipText(this.option.hint);
            // Pressing the button reaches TabOptions, which calls option.onClick().
            button.addActionListener(this);
        }
    }



    // Buttons.
    JButton save;
    JButton discard;



    // TabOptions.
    public TabOptions() {
        setLayout(new java.awt.BorderLayout());
        pathBox = new JPanel();
        optionList = Box.createVerticalBox();
        // Kept final only for the scroll policy set at the end of the constructor.
        final JScrollPane optionListPane = new JScrollPane(optionList);
        JPanel savePanel = new JPanel();
        save = new JButton("Save");
        discard = new JButton("Discard");

        pathBox.setLayout(new FlowLayout(FlowLayout.LEFT));
        savePanel.setLayout(new BorderLayout());

        add(pathBox, BorderLayout.NORTH);
        add(optionListPane, BorderLayout.CENTER);
        add(savePanel, BorderLayout.SOUTH);
        savePanel.add(save, BorderLayout.CENTER);
        savePanel.add(discard, BorderLayout.EAST);
        save.addActionListener(this);
        discard.addActionListener(this);
        save.setToolTipText("Save option changes to disk.");
        discard.setToolTipText("Discard pending option changes, reload save options from disk.");

        // Nothing is built here; the list stays empty until generate runs, which onSwitchedTo
        // does.
        path.add(OPTION_TREE.root);

        optionListPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    }



    // onSwitchedTo()
    public void onSwitchedTo() {
        // The list is rebuilt each time the tab is shown, so values changed while it was hidden
        // are picked up.
        generate();
    }



    // generate()
    public void generate() {
        // Old rows are dropped and new ones created; no row widget is reused between rebuilds.
        optionList.removeAll();
        pathBox.removeAll();

        // Add each child of folder.
        OptionTree.OptionFolder folder = path.get(path.size()-1);
        // The path always holds at least the root, because the constructor adds it and trimming
        // keeps at least one entry, so the last index is never -1.
        for (int i = 0; i < folder.options.size(); i++) {
            OptionTree.Option option = folder.options.get(i);
            if (option instanceof OptionTree.OptionFolder) {
                optionList.add(new OptionFolder(this, (OptionTree.OptionFolder)option));
            } else if (option instanceof OptionTree.OptionCategory) {
                optionList.add(new OptionCategory(this, (OptionTree.OptionCategory)option));
            } else if (option instanceof OptionTree.OptionCheckbox) {
                optionList.add(new OptionCheckbox(this, (OptionTree.OptionCheckbox)option));
            } else if (option instanceof OptionTree.OptionAction) {
                optionList.add(new OptionAction(this, (OptionTree.OptionAction)option));
            } else {
                // Unknown node types are logged and skipped rather than stopping the rest of the
                // list.
                System.out.print("TabOptions, generate: Unknown option type '" + option.getClass().getName() + "', cannot create interface element.\n");
            }
        }
        // The glue takes up the spare height so the rows stay packed at the top.
        optionList.add(Box.createVerticalGlue());

        // Add path items.
        for (int i = 0; i < path.size(); i++) {
            // Buttons are added in path order before the trailing glue, so a button's index in
            // pathBox equals its path index; actionPerformed relies on this.
            JButton button = new JButton(path.get(i).brief);
            pathBox.add(button);
            // All breadcrumb buttons share one command; which one was clicked is found by its
            // position, not by its command.
            button.setActionCommand(ACTION_PATH_BUTTON);
            button.addActionListener(this);
            if (path.get(i).hint.length() > 0) {
                button.setToolTipText(path.get(i).hint);
            }
        }
        pathBox.add(Box.createHorizontalGlue());

        // revalidate is needed after removeAll and add on a panel that is already shown, or the
        // new rows are not laid out.
        revalidate();
        repaint();
    }



    // actionPerformed()
    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();

        switch (e.getActionCommand()) {
            case ACTION_PATH_BUTTON: {
                // Example: with the path [root, Development / Internal], clicking the first
                // breadcrumb matches i = 0, setSize(1) drops the inner folder, and the root's
                // children are shown again.
                Component[] buttons = pathBox.getComponents();
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i] == source) {
                        path.setSize(i+1);
                        generate();
                        return;
                    }
                }
            } break;
        }

        // If a breadcrumb was not matched above, control falls through to these checks on the
        // source.
        if (source == save) {
            Main.optionsSave();
        } else if (source == discard) {
            // The panel is rebuilt after the reload so the checkboxes show the values that were
            // read back.
            Main.optionsReload();
            generate();
        } else if (source instanceof OptionFolder) {
            OptionFolder castSource = (OptionFolder)(source);
            // Descending pushes the folder's node and redraws; the new node becomes the last path
            // entry and is what generate lists.
            path.add(castSource.option);
            generate();
        } else if (source instanceof OptionAction) {
            OptionAction castSource = (OptionAction)(source);
            castSource.option.onClick();
        } else if (source instanceof OptionCheckbox) {
            OptionCheckbox castSource = (OptionCheckbox)(source);
            // The value goes into Main.options at once; the Save button's tooltip describes
            // writing option changes to disk.
            Main.options.optionSetBool(castSource.option.tag, castSource.checkbox.isSelected());
            System.out.print((castSource.checkbox.isSelected() ? "Checked" : "Unchecked") + " '" + castSource.option.tag + "'.\n");
        }
    }
}
