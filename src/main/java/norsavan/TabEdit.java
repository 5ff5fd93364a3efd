/*
 * Swing panel that edits a single card: a title field, a wrapping content area and a row of tag
 * buttons, all scrolled together above a toolbar. cardCreate or cardEdit loads the state, and any
 * text edit flips the card to dirty, which updateStatus shows in the window title and the back
 * button. Tags are edited inline through one shared text field that is slotted into the tag row
 * and parsed as "name:value" when it loses focus. Button, menu item, shortcut and tag-widget
 * actions all arrive at actionPerformed, which picks the handler by comparing the event source.
 * Saving writes to Main.database and then either stays on the card or resets and switches to the
 * search tab.
 */
package norsavan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TabEdit extends JPanel implements ActionListener, MouseListener {
  /**
   * Action commands attached to the keyboard registrations and matched in actionPerformed's
   * switch; they are constant strings, so they can serve as case labels.
   */
  private final String                  KEY_ACTION_BACK = "back",
                                        KEY_ACTION_SAVE = "save";
  
  /**
   * Card under edit; reset() sets it to null, so handlers that use it assume a card was loaded
   * first.
   */
  public Card                           card            = null;
  /**
   * newCard picks add versus update on save; dirty drives the "Cancel" and "Edit*" labels; ghost
   * marks a new card that is being created only so it can be linked to another card.
   */
  public boolean                        newCard         = true,
                                        dirty           = true,
                                        ghost           = false;
  /**
   * Widget being edited through editedTagField, or null when the field is adding a new tag;
   * tagCommit branches on this.
   */
  private TagWidget                     editedTag       = null;
  
  /**
   * A single editedTagField is shared by adding and editing, so at most one tag is open for
   * editing at a time.
   */
  private JTextField                    editedTagField, title;
  private JScrollPane                   scroll;
  private JTextArea                     content;
  private JPanel                        tags;
  private JButton                       addTag,
                                        back, options, delete, editAsBoard, save;
  private JPopupMenu                    cardMenu,        tagMenu;
  private JMenuItem                     cardMenu_hidden, tagMenu_OpenUri, tagMenu_CopyValue,
                                        cardMenu_board;
  
  
  public TabEdit () {
    // Title, content and tags are stacked by the custom layout and wrapped in the scroll pane, so
    // they scroll as one.
    JPanel  centerContainer = new JPanel(new GUIToolbox.CardEditLayout());
    Box     box             = Box.createHorizontalBox();
    
    setLayout(new BorderLayout());
    
    scroll        = new JScrollPane(centerContainer);
    title         = new JTextField();
    content       = new JTextArea();
    tags          = new JPanel();
    editedTagField = new JTextField();
    addTag        = new JButton("+");
    back          = new JButton();
    delete        = new JButton("Delete");
    options       = new JButton("Options");
    editAsBoard   = new JButton("As board");
    save          = new JButton("Save");
    
    tagMenu          = new JPopupMenu("Tag menu");
    tagMenu_OpenUri   = tagMenu.add("Open as URI");
    tagMenu_CopyValue = tagMenu.add("Copy value");
    cardMenu         = new JPopupMenu("Options");
    cardMenu_hidden   = new JCheckBoxMenuItem("Hidden card");
    cardMenu.add(cardMenu_hidden);
    // Left blank here; cardCreate and updateOptions set its text to match whether the card has a
    // board.
    cardMenu_board    = cardMenu.add("");
    
    tags.setLayout(new FlowLayout());
    
    title.setFont      (new Font("Monospaced", Font.PLAIN, 32));
    content.setFont     (new Font("Monospaced", Font.PLAIN, 16));
    editedTagField.setFont(new Font("Monospaced", Font.PLAIN, 12));
    
    // Wheel and arrow scrolling move 16 pixels per step.
    scroll.getVerticalScrollBar().setUnitIncrement(16);
    
    // Caps the title's height at 64 so the layout does not stretch it vertically.
    title.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
    content.setLineWrap( true);
    
    add(scroll, BorderLayout.CENTER);
    centerContainer.add(title);
    centerContainer.add(content);
    centerContainer.add(tags);
    add(box, BorderLayout.SOUTH);
    
    box.add(back);
    box.add(Box.createHorizontalGlue());
    box.add(delete);
    box.add(options);
    box.add(editAsBoard);
    box.add(save);
    
    back.addActionListener       (this);
    delete.addActionListener       (this);
    options.addActionListener       (this);
    editAsBoard.addActionListener(this);
    save.addActionListener       (this);
    addTag.addActionListener    (this);
    // getSubElements returns only the items added so far, so a menu item added after this loop
    // would get no listener.
    for (MenuElement item : cardMenu.getSubElements()) {
      if (item instanceof JMenuItem) ((JMenuItem) item).addActionListener(this);
    }
    for (MenuElement item : tagMenu.getSubElements()) {
      if (item instanceof JMenuItem) ((JMenuItem) item).addActionListener(this);
    }
    
    // Focus loss is the point where a tag edit is applied, for example when the user clicks
    // elsewhere.
    editedTagField.addFocusListener(new FocusListener() { // Commit tag when focus is lost.
      public void focusGained(FocusEvent event) {}
      
      public void focusLost(FocusEvent event) {
        tagCommit();
      }
    });
    // Every insert or removal in the title or content marks the card dirty, including programmatic
    // setText calls.
    DocumentListener docListener = new DocumentListener() {
      public void changedUpdate(DocumentEvent event) { markDirty(); }
      public void removeUpdate (DocumentEvent event) { markDirty(); }
      public void insertUpdate (DocumentEvent event) { markDirty(); }
    };
    title.getDocument  ().addDocumentListener(docListener);
    content.getDocument().addDocumentListener(docListener);
    
    // Register shortcuts.
    registerKeyboardAction(this, KEY_ACTION_BACK, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),       JComponent.WHEN_IN_FOCUSED_WINDOW);
    // WHEN_IN_FOCUSED_WINDOW makes ESC and Ctrl+S fire whichever child has focus; the event's
    // source is this panel, which actionPerformed checks first.
    registerKeyboardAction(this, KEY_ACTION_SAVE, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    
    // Tooltips.
    title.setToolTipText       ("Card title.");
    back.setToolTipText       ("Go back without saving. Can also use [ESC].");
    delete.setToolTipText       ("Delete the card. There is no confirmation, nor going back.");
    options.setToolTipText       ("Various card options");
    editAsBoard.setToolTipText("Edit this card as board.");
    save.setToolTipText       ("Save and go back. Shift-click to save without exiting. Can also use [CTRL]+[S].");
    cardMenu_hidden.setToolTipText("Exclude the card from search results.");
    addTag.setToolTipText       ("Add new tag.");
    tagMenu_OpenUri.setToolTipText  ("Open tag's value as URI; most commonly a file path ('file://') or URL ('http://').");
    tagMenu_CopyValue.setToolTipText("Copy tag's value to clipboard.");
  }
  
  // Scroll the view of the scrollbar.
  final void scrollTop() {
    scroll.getVerticalScrollBar().setValue(0);
  }
  /**
   * Scrolls to the end: the largest usable value is maximum minus visible amount, e.g. 1000 - 300
   * = 700.
   */
  private void scrollBottom() {
    JScrollBar bar = scroll.getVerticalScrollBar();
    
    bar.setValue(bar.getMaximum() - bar.getVisibleAmount());
  }
  
  
  // Edit new card.
  public void cardCreate() {
    // Title and content are not cleared here; they keep whatever reset() left in them.
    newCard  = true;
    ghost    = false;
    card     = new Card();
    dirty    = true;
    
    // The card is assigned before updateOptions because that method reads its tags.
    updateStatus();
    updateOptions();
    // A new card is not in the database, so there is nothing to delete.
    delete.setVisible(false);
    cardMenu_board.setText("Attach board");
    cardMenu_board.setToolTipText("Attach a column board to this card.");
    
    updateTags();
  }
  
  // Edit existing card.
  public void cardEdit(Card card) {
    newCard    = false;
    ghost      = false;
    this.card = card;
    
    // These setText calls fire the document listener and mark the card dirty, which is why dirty
    // is cleared after them.
    title.setText  (card.titleGet());
    content.setText(card.contentGet());
    dirty = false;
    
    updateStatus();
    updateOptions();
    delete.setVisible(true);
    updateTags();
    // Scroll once the pending layout updates have been processed.
    SwingUtilities.invokeLater(new Runnable() { public void run() { scrollTop(); }});
  }
  
  // Mark the card as having unsaved changes.
  public void markDirty() {
    dirty = true;
    updateStatus();
  }
  
  /* Used to create a card for the sole purpose of connecting to the
   * current card.
   */
  public void markGhost() {
    // Only flags change here; the card object itself is left as it is.
    ghost    = true;
    newCard  = true;
    dirty    = true;
    updateStatus();
  }
  
  // See markGhost.
  public void linkGhost(Card ghost) {
    // Throws unless markGhost was called first.
    if (!this.ghost) throw new RuntimeException();
    newCard = false;
    this.ghost   = false;
    dirty   = true;
    
    // The parameter shadows the ghost field, so the passed card receives its own identifier under
    // this tag.
    ghost.tagValueSetOnly("_norsavan_identifier", ghost.identifierGet());
  }
  
  // Called when leaving the tab.
  private void reset() {
    // Clearing the text fires the document listener, so the card is marked dirty and the window
    // title is refreshed while card is still set.
    title  .setText("");
    content.setText("");
    card  = null;
    ghost = false;
  }
  
  // Update window title and the back button to reflect the card state.
  private void updateStatus() {
    // Assumes the panel sits inside the application's Window; without a top-level ancestor, parent
    // is null and setTitle fails.
    Window  parent = (Window) getTopLevelAncestor();
    String  text   = title.getText(),
            method;
    
    // newCard is checked first, so a new card shows "Create" whether or not it is dirty.
    if      (newCard) method = "Create";
    else if (dirty)   method = "Edit*";
    else              method = "Edit";
    
    if (text.length() > 0) parent.setTitle(parent.preferredTitle(method + ": " + text));
    else                   parent.setTitle(parent.preferredTitle(method));
    
    if (!dirty) {
      back.setText("Back");
      back.revalidate();
    }
    else back.setText("Cancel");
  }
  
  // Update the options that can be set.
  private void updateOptions() {
    // The board button is shown only when the card carries the board tag.
    editAsBoard.setVisible  (card.tagHas("_norsavan_board"));
    cardMenu_board.setText  (card.tagHas("_norsavan_board") ? "Remove board" : "Attach board");
    cardMenu_board.setToolTipText(card.tagHas("_norsavan_board") ? "Delete this card's attached column board, potentially deleting all contained cards." : "Attach a column board to this card.");
    
    // The hidden-card item is always disabled here.
    cardMenu_hidden.setEnabled(false);
    // Enabled only when there is no board, so the "Remove board" label is always shown disabled.
    cardMenu_board.setEnabled(!card.tagHas("_norsavan_board"));
  }
  
  // Redraw all tags and the 'add tag' button.
  private void updateTags() {
    tags.removeAll();
    
    // The option defaults to false, so tags whose names start with "_" are hidden unless it is
    // turned on.
    boolean hideSpecialTags = !Main.options.optionGetBool("_norsavan_option_show_internal_tags", false);
    
    for (String tagName : card.tagNames()) {
      if (tagName.startsWith("_") && hideSpecialTags) continue;
      
      // One widget per value, so a tag holding three values shows three buttons.
      for (Object tagValue : card.tagValues(tagName)) {
        TagWidget widget = new TagWidget(tagName, tagValue);
        
        tags.add(widget);
        widget.addActionListener(this);
        widget.addMouseListener (this);
      }
    }
    // addTag is always kept last, because tagAdd and tagCommit compute insert positions from its
    // index.
    tags.add(addTag);
    
    tags.validate();
    tags.repaint();
  }
  
  // Add a new tag by clicking '+' (addTag).
  private void tagAdd() {
    // Insert text field before 'Add tag' button.
    tags.add(editedTagField, GUIToolbox.componentGetIndex(addTag));
    
    editedTagField.setText   ("");
    // A fixed 12 columns for the empty field; tagEdit sets 0 so the width follows the preferred
    // size of the text instead.
    editedTagField.setColumns(12);
    editedTagField.grabFocus ();
    
    tags.validate();
    tags.repaint();
    
    System.out.print("Opened new tag for editing.\n");
  }
  
  // Remove tag by clicking it with middle mouse button.
  private void tagRemove(TagWidget tag) {
    System.out.print("Removed tag '" + tag.tag + "' with value '" + tag.value + "'.\n");
    // Removes this one value from the card and its widget from the row; any other values of the
    // same tag stay.
    card.tagValueRemove(tag.tag, tag.value);
    tags.remove(tag);
    markDirty();
    
    tags.validate();
    tags.repaint();
  }
  
  // Edit tag by clicking it.
  private void tagEdit(TagWidget tag) {
    editedTag = tag;
    
    // The field takes the widget's index and the widget is then hidden, so the field appears in
    // its place until tagCommit shows the widget again.
    tags.add(editedTagField, GUIToolbox.componentGetIndex(editedTag));
    // Uses the same "name:value" form that tagCommit parses back.
    if (editedTag.value != null) editedTagField.setText(editedTag.tag + ":" + editedTag.value.toString());
    else                         editedTagField.setText(editedTag.tag);
    editedTagField.setColumns(0);
    
    editedTagField.grabFocus();
    editedTag.setVisible(false);
    
    tags.validate();
    tags.repaint();
    
    System.out.print("Opened existing tag for editing.\n");
  }
  
  // Commit the tag and add it to the card by clicking away (editedTagField).
  private void tagCommit() {
    String[]  split = editedTagField.getText().split(":", 2);
    String    name  = split[0], value;
    if (split.length > 1 && !split[1].equals("")) value = split[1];
    else                                          value = null;
    
    if (editedTag != null) { // If editing existing tag.
      String  name1  = editedTag.tag;
      Object  value1 = editedTag.value;
      
      logTagChange(name1, value1, name, value);
      if (name1.equals(name)) {
        // True when the value changed, including from null to a string; null to null and equal
        // strings are skipped.
        if ((value1 != null && !value1.equals(value)) || (value1 == null && value1 != value)) {
          card.tagValueReplace(name1, value1, value);
          editedTag.value = value;
          editedTag.update();
          markDirty();
        }
      }
      else {
        // A rename is done as remove plus add; an empty name removes the widget instead of
        // renaming it.
        card.tagValueRemove(name1, value1);
        card.tagValueAdd(name, value);
        
        if (!name.equals("")) { // Renamed.
          editedTag.tag   = name;
          editedTag.value = value;
          editedTag.update();
        }
        else { // Removed.
          tags.remove(editedTag);
        }
        markDirty();
      }
      // Restores the widget hidden by tagEdit; after a removal it is no longer in the row.
      editedTag.setVisible(true);
    }
    else { // If adding new tag.
      if (!name.equals("")) { // Tag of type, value.
        // When tagValueAdd reports false, no widget is created and the log shows no changes.
        if (card.tagValueAdd(name, value)) {
          TagWidget widget = new TagWidget(name, value);
          
          // The edit field still sits just before addTag, so this inserts at the field's index:
          // [t1, field, +] has "+" at 2, the widget goes to 1, and removing the field leaves [t1,
          // widget, +].
          tags.add(widget, GUIToolbox.componentGetIndex(addTag) - 1); // Add one before addTag.
          widget.addActionListener(this);
          widget.addMouseListener (this);
          
          logTagChange("", null, name, value);
        }
        else logTagChange("", null, "", null);
        
        // Marked dirty even when the card refused the tag.
        markDirty();
      }
      else logTagChange("", null, "", null);
    }
    
    // Clearing editedTag makes the next commit count as an add unless tagEdit sets it again.
    editedTagField.setText("");
    tags.remove    (editedTagField);
    editedTag    = null;
    
    tags.validate();
    tags.repaint();
  }
  
  /* Log output the changes made to the tags list. The supplied Objects
   * should be either Strings or null; the output may be incorrect
   * otherwise.
   */
  private void logTagChange(String nameFrom, Object valueFrom, String nameTo, Object valueTo) {
    // Picks the message from the names: an empty nameFrom means an add, equal names mean a value
    // change, and anything else is a rename or, with an empty nameTo, a removal.
    System.out.print("Comitted changes to tag: ");
    if      (nameFrom.equals("")) { // Tag added.
      if (!nameTo.equals("")) {
        if (valueTo == null) System.out.print("Added tag '" + nameTo + "' (with no value)\n");
        else                 System.out.print("Added tag '" + nameTo + "' with value '" + valueTo.toString() + "'\n");
      }
      else System.out.print("No changes.\n");
    }
    else if (nameFrom.equals(nameTo)) { // Tag value changed.
      if (valueFrom == null) { // Value assigned.
        if (valueTo == null) System.out.print("No changes (tag '" + nameFrom + "' with no value)\n");
        else                 System.out.print("Assigned value of tag '" + nameFrom + "' to '" + valueTo.toString() + "'\n");
      }
      else {
        if (valueTo == null)    System.out.print("Cleared value of tag '" + nameFrom + "' (was '" + valueFrom.toString() + "')\n");
        else if (valueFrom.equals(valueTo)) System.out.print("No changes (tag '" + nameFrom + "' with value '" + valueFrom + "')\n");
        else                                System.out.print("Changed value of tag '" + nameFrom + "' from '" + valueFrom.toString() + "' to '" + valueTo.toString() + "'\n");
      }
    }
    else { // Tag name changed.
      if      (nameTo.equals(""))  { // Tag deleted.
        if (valueFrom == null) System.out.print("Removed tag '" + nameFrom + "' (with no value)\n");
        else                   System.out.print("Removed tag '" + nameFrom + "' with value '" + valueFrom.toString() + "'\n");
      }
      else if (valueFrom == null) {
        if (valueTo == null) System.out.print("Renamed tag '" + nameFrom + "' -> '" + nameTo + "'\n");
        else                 System.out.print("Changed tag '" + nameFrom + "' -> '" + nameTo + "': '" + valueTo.toString() + "'\n");
      }
      else {
        if (valueTo == null) System.out.print("Changed tag '" + nameFrom + "': '" + valueFrom.toString() + "' -> '" + nameTo + "'\n");
        else                 System.out.print("Changed tag '" + nameFrom + "': '" + valueFrom.toString() + "' -> '" + nameTo + "': '" + valueTo.toString() + "'\n");
      }
    }
  }
  
  
  // Return to search tab by clicking back button.
  private void buttonClickedBack() {
    // Leaves without saving; unsaved edits are lost when reset() clears the fields.
    Window parent = (Window) getTopLevelAncestor();
    
    reset();
    parent.tabSwitch(Window.Tab.SEARCH);
  }
  
  // Delete card (from the database) by clicking delete button.
  private void buttonClickedDelete() {
    // A card that was never added has no database entry to delete.
    if (newCard) return;
    
    Main.database.cardDeleteByIdentifier(card.identifierGet());
    Window parent = (Window) getTopLevelAncestor();
    
    // Called before reset(), which sets card to null.
    Main.actionCardDeleted(parent, card);
    reset();
    parent.tabSwitch(Window.Tab.SEARCH);
  }
  
  // Edit card as board by clicking button.
  private void buttonClickedEditAsBoard() {
    Window  parent = (Window) getTopLevelAncestor();
    
    // Saving with preserve first ensures the card is stored and, if new, reloaded as an existing
    // card before the board tab receives it.
    buttonClickedSave(true);
    parent.tabColumnBoard.boardEdit(card);
    reset();
    parent.tabSwitch(Window.Tab.COLUMN_BOARD);
  }
  
  // Save card to database by clicking save button.
  private void buttonClickedSave(boolean preserve) {
    Window  parent = (Window) getTopLevelAncestor();
    
    card.titleSet  (title  .getText());
    card.contentSet(content.getText());
    if (newCard) {
      // Only a ghost card keeps its identifier tag when first added.
      if (!ghost) card.tagRemove("_norsavan_identifier");
      Main.database.cardAdd(card);
      // Linking happens after cardAdd, once the card exists in the database.
      if (ghost) Main.actionCardLinkGhosts(parent, card);
    }
    else {
      Main.database.cardUpdate(card, true);
    }
    // Cleared before the save notification and before any status refresh, so the label reads
    // "Edit" and "Back".
    dirty = false;
    
    Main.actionCardSaved(parent, card);
    if (preserve) {
      // A new card is reloaded through cardEdit, which clears newCard and shows the delete button;
      // an existing card only needs its status refreshed.
      if (newCard) cardEdit(card);
      else         updateStatus();
    }
    else {
      reset();
      parent.tabSwitch(Window.Tab.SEARCH);
    }
  }
  
  
  // Handle shortcuts, buttons, menu items and tag widget clicks.
  public void actionPerformed(ActionEvent event) {
    Object  source   = event.getSource();
    
    if (source == this) {
      switch (event.getActionCommand()) {
        case KEY_ACTION_BACK: buttonClickedBack  (); break;
        // Ctrl+S saves and stays on the card, then also calls databaseCommit, which the Save
        // button path does not.
        case KEY_ACTION_SAVE: buttonClickedSave(true); Main.database.databaseCommit(); break;
      }
    }
    else if (source == back) {
      buttonClickedBack();
    }
    else if (source == editAsBoard) {
      buttonClickedEditAsBoard();
    }
    else if (source == delete) {
      buttonClickedDelete();
    }
    else if (source == options) {
      // The menu opens at the options button's top-left corner.
      cardMenu.show(options, 0, 0);
    }
    else if (source == save) {
      // Holding Shift while clicking keeps the card open after saving.
      buttonClickedSave((event.getModifiers() & InputEvent.SHIFT_MASK) != 0);
    }
    else if (source == addTag) {
      tagAdd();
    }
    else if (source == cardMenu_board) {
      // Only the attach path acts: it saves and opens the board tab; removal only prints a
      // message.
      if (!card.tagHas("_norsavan_board")) buttonClickedEditAsBoard();
      else System.out.print("Tried to remove a column board from a card. This can't be done presently.\n");
    }
    else if (source instanceof TagWidget) {
      tagEdit((TagWidget) source);
    }
    else if (source == tagMenu_OpenUri) {
      // The invoker is the TagWidget the menu was shown on; this item is enabled only when that
      // value is a String, so the cast matches.
      Main.actionOpenURI((String) ((TagWidget) tagMenu.getInvoker()).value);
    }
    else if (source == tagMenu_CopyValue) {
      // String.valueOf turns the value into text for the clipboard; the item is enabled only for
      // non-null values.
      Main.clipboardSet(String.valueOf(((TagWidget) tagMenu.getInvoker()).value));
    }
  }
  
  public void mouseClicked(MouseEvent event) {
    Object source = event.getSource();
    
    // A middle-button click removes the tag value without asking.
    if (event.getButton() == MouseEvent.BUTTON2 && source instanceof TagWidget) tagRemove((TagWidget) source);
  }
  
  private boolean possiblyShowTagContextMenu(MouseEvent event) {
    // Platforms differ on whether the popup trigger comes on press or release, so both
    // mousePressed and mouseReleased call this.
    if (event.isPopupTrigger() && event.getSource() instanceof TagWidget) {
      TagWidget source = (TagWidget) event.getSource();
      
      tagMenu_OpenUri  .setEnabled(source.value instanceof String);
      tagMenu_CopyValue.setEnabled(source.value != null);
      
      tagMenu.show(source, event.getX(), event.getY());
      return true;
    }
    return false;
  }
  
  public void mousePressed (MouseEvent event) { if (possiblyShowTagContextMenu(event)) return; }
  public void mouseEntered (MouseEvent event) {}
  public void mouseExited  (MouseEvent event) {}
  public void mouseReleased(MouseEvent event) { if (possiblyShowTagContextMenu(event)) return; }
  
  /**
   * Button that shows one name/value pair; tagCommit changes its fields directly and must call
   * update() afterwards to refresh the label.
   */
  class TagWidget extends JButton {
    public String tag;
    public Object value;
    
    public TagWidget(String tag, Object value) {
      this.tag   = tag;
      this.value = value;
      
      setToolTipText("Click to edit this tag. Use ':' to delimit name and value.");
      
      update();
    }
    
    public void update() {
      // Shows "name: value" with a space, unlike the "name:value" form used in the edit field.
      if (value != null) setText(tag + ": " + value.toString());
      else               setText(tag);
    }
  }
}
