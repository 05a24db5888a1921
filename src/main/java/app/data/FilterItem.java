/*
 * Holds a label that never changes and a selected flag that callers can toggle. Nothing here
 * enforces that only one item is selected.
 */
package app.data;

/**
 * One entry of the contact filter list: its label and whether it is the chosen one.
 */
public class FilterItem
{
    private final String name;
    private boolean selected;

    public FilterItem(String name, boolean selected)
    {
        this.name = name;
        this.selected = selected;
    }

    public String getName()
    {
        return name;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
