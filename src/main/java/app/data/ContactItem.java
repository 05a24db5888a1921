/*
 * Pairs a number with its label. compareTo orders by label and then by number, case-insensitively,
 * through the null-aware compare helper.
 */
package app.data;

/**
 * One number of a contact with its label ("Mobile", "Work" ...), as the contact details list it.
 * Sorted by label, then by number.
 */
public class ContactItem implements Comparable<ContactItem>
{
    public final String value;
    public final String label;

    public ContactItem(String value, String label)
    {
        this.value = value;
        this.label = label;
    }

    @Override
    public int compareTo(ContactItem other)
    {
        int byLabel = compare(label, other.label);
        return byLabel != 0 ? byLabel : compare(value, other.value);
    }

    private static int compare(String a, String b)
    {
        // Nulls sort after any text, so a null label comes after "Work", and two nulls count as
        // equal.
        if (a == null)
            return b == null ? 0 : 1;
        if (b == null)
            return -1;
        return a.compareToIgnoreCase(b);
    }
}
