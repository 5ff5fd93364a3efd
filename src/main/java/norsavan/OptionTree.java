/*
 * Defines option descriptors as a tree. Each Option holds a tag, a short label, a hint and a typed
 * default value. Subclasses add numeric ranges or act as folders, categories or actions. Options
 * are attached under a single root folder through add, which returns the same object so callers
 * keep a reference typed as the subclass. No option values are read or stored here.
 */
package norsavan;

import java.util.ArrayList;

public class OptionTree {
  
    /**
     * T is the type of default_value. The no-argument constructor leaves every field unset for
     * subclasses that assign the fields themselves.
     */
    public static class Option<T> {
        public String tag;
        public String brief;
        public String hint;
        public T default_value;
        
        public Option() {
        }
        
        public Option(String tag, String brief, String hint, T default_value) {
            this.tag = tag;
            this.brief = brief;
            this.hint = hint;
            this.default_value = default_value;
        }
    }
    
    /**
     * A folder has no tag. Its children list keeps options in insertion order and may hold any
     * option type, including other folders.
     */
    public static class OptionFolder extends Option<Void> {
        public ArrayList<Option<?>> options = new ArrayList<>();
        
        public OptionFolder(String brief, String hint) {
            this.brief = brief;
            this.hint = hint;
        }
        
        /**
         * Returns its argument unchanged, so a caller can write `x = folder.add(new
         * OptionCheckbox(...))` and keep the concrete type.
         */
        public <T extends Option> T add(T option) {
            options.add(option);
            return option;
        }
    }
    
    /**
     * Unlike OptionFolder, a category has no child list, so nothing can be added under it.
     */
    public static class OptionCategory extends Option<Void> {
        public OptionCategory(String brief, String hint) {
            this.brief = brief;
            this.hint = hint;
        }
    }
    
    public static class OptionCheckbox extends Option<Boolean> {
        public OptionCheckbox(String tag, String brief, String hint, Boolean default_value) {
            super(tag, brief, hint, default_value);
        }
    }
    
    /**
     * The 0 to 1 defaults are always replaced by the constructor arguments.
     */
    public static class OptionSlider extends Option<Float> {
        public float minimum = 0.0f;
        public float maximum = 1.0f;
        
        public OptionSlider(String tag, String brief, String hint, float default_value, float minimum, float maximum) {
            this.tag = tag;
            this.brief = brief;
            this.hint = hint;
            this.default_value = default_value;
            this.minimum = minimum;
            this.maximum = maximum;
        }
    }
    
    /**
     * Adds a step size alongside the integer range; all three are taken from the constructor.
     */
    public static class OptionNumberCounter extends Option<Integer> {
        public int minimum = 0;
        public int maximum = 10;
        public int step = 1;
        
        public OptionNumberCounter(String tag, String brief, String hint, int default_value, int minimum, int maximum, int step) {
            this.tag = tag;
            this.brief = brief;
            this.hint = hint;
            this.default_value = default_value;
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
        }
    }
    
    /**
     * Has only the implicit no-argument constructor, so its fields stay unset until they are
     * assigned after construction.
     */
    public static class OptionString extends Option<String> {
    }
    
    public static class OptionAction extends Option<Void> {
        public OptionAction(String brief, String hint) {
            this.brief = brief;
            this.hint = hint;
        }
        
        /**
         * The body is empty, so clicking does nothing unless a subclass overrides this method.
         */
        public void onClick() {
        }
    }
    
    public OptionFolder root = new OptionFolder("root", "Root of the options.");
    
    /**
     * Delegates to the root folder, so every option added through the tree lands directly under
     * root.
     */
    public <T extends Option> T add(T option) { return root.add(option); }
}
