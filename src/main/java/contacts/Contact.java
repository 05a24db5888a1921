/*
 * Holds one contact's data and orders contacts for lists. Numbers go in through addNumber, which
 * wraps each in a ContactMatch. The ContactMatch carries the compact and keypad forms from
 * normalizeNumber and normalizeQuery. addNumber also makes the first number the main one, unless
 * setPhoneNumber set one before. The forms are worked out once, when a number is added. compareTo
 * puts favorites first and then sorts by name.
 */
package contacts;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * One contact as the contact lists, the contact details and the message screen show it: a name, its
 * numbers with their labels and, once loaded, its pictures. PhoneDataControl builds them from the
 * phone's contacts and from the VoIP contact source.
 */
public class Contact implements Comparable<Contact>
{
    /**
     * Where a contact comes from. The value is what screens pass to each other in a Bundle.
     */
    public enum ContactType
    {
        /**
         * The numbers are what getValue() returns and fromValue() reads back, so they must stay
         * unique; fromValue returns the first constant that matches.
         */
        Unknown(0),
        Phone(1),
        Voip(2);

        private final int value;

        ContactType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Unknown for any value that is not a type.
         */
        public static ContactType fromValue(int value)
        {
            // A plain scan of the three constants: fromValue(2) gives Voip, fromValue(7) gives
            // Unknown.
            for (ContactType type : values())
            {
                if (type.value == value)
                    return type;
            }
            return Unknown;
        }
    }

    /**
     * One number of the contact with its label, plus the two forms searches compare against.
     */
    public static class ContactMatch
    {
        public String number;
        public String label;
        /** The number without separators, "+" kept: "+31 (6) 12-34" gives "+3161234". */
        public String compactNumber;
        /** Only the digits, keypad letters turned into digits: "0800-FLOWERS" gives "08003569377". */
        public String keypadNumber;

        public ContactMatch(String number, String label)
        {
            this.number = number;
            this.label = label;
            // Both forms are computed once here; assigning number later leaves them as they were.
            this.compactNumber = normalizeNumber(number);
            this.keypadNumber = normalizeQuery(number, true);
        }
    }

    private String id;
    private String name;
    private String phoneNumber;
    private String normalizedNumber;
    /**
     * A contact counts as domestic until setDomestic says otherwise.
     */
    private boolean domestic = true;
    private boolean favorite = false;
    private ContactType type = ContactType.Unknown;
    /**
     * Only ever added to, so its order is the order in which addNumber was called.
     */
    private final ArrayList<ContactMatch> matches = new ArrayList<>();
    private Bitmap avatar;
    private Bitmap photo;
    private String lastCall;

    public Contact()
    {
    }

    /**
     * The keypad form of a search text when keypad is set: letters become their keypad digits and
     * everything else but digits is dropped ("Anna" gives "2662"). Otherwise the trimmed text.
     * Null gives "".
     */
    public static String normalizeQuery(String query, boolean keypad)
    {
        if (query == null)
            return "";

        // Plain search text is only trimmed: "  Anna " gives "Anna", case untouched.
        if (!keypad)
            return query.trim();

        // Letters become digits before the filter, so they survive it; "+31 6" gives "316", losing
        // the "+", unlike normalizeNumber.
        return PhoneNumberUtils.convertKeypadLettersToDigits(query).replaceAll("[^0-9]", "");
    }

    /**
     * The number with only its digits and "+" left; never null.
     */
    public static String normalizeNumber(String number)
    {
        if (number == null)
            return "";

        // Keeps every "+", not only a leading one: "1+2" stays "1+2".
        return number.replaceAll("[^0-9+]", "");
    }

    public String getId()
    {
        return id;
    }

    public void setContactId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ContactType getType()
    {
        return type;
    }

    public void setType(ContactType type)
    {
        this.type = type;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    /**
     * False when its number (the last one added decides) is dialled with a foreign country code.
     */
    public void setDomestic(boolean domestic)
    {
        this.domestic = domestic;
    }

    /**
     * The digits a keypad search matches this contact with.
     */
    public void setNormalizedNumber(String normalizedNumber)
    {
        this.normalizedNumber = normalizedNumber;
    }

    /**
     * Adds a number with its label; the first number added is the contact's main number unless
     * one was set.
     */
    public ContactMatch addNumber(String number, String label)
    {
        ContactMatch match = new ContactMatch(number, label);
        matches.add(match);

        // Only a null main number is replaced, so one set by setPhoneNumber keeps its place as
        // numbers are added; setPhoneNumber(null) lets the next added number take over.
        if (phoneNumber == null)
            phoneNumber = number;

        return match;
    }

    /**
     * The main number: the one set, else the first one added; null without numbers.
     */
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The numbers with their labels, in the order they were added.
     */
    public ContactMatch[] getPhoneEntries()
    {
        // A new array each call, but holding the same ContactMatch objects, so edits to an entry's
        // fields show in the contact.
        return matches.toArray(new ContactMatch[matches.size()]);
    }

    /**
     * The numbers in the same order and count as getPhoneEntries().
     */
    public ArrayList<String> getPhoneNumbers()
    {
        ArrayList<String> numbers = new ArrayList<>();
        for (ContactMatch match : matches)
            numbers.add(match.number);

        return numbers;
    }

    public boolean hasAvatar()
    {
        return avatar != null;
    }

    public Bitmap getAvatar()
    {
        return avatar;
    }

    public void setAvatar(Bitmap avatar)
    {
        this.avatar = avatar;
    }

    public boolean hasPhoto()
    {
        return photo != null;
    }

    public Bitmap getPhoto()
    {
        return photo;
    }

    public void setPhoto(Bitmap photo)
    {
        this.photo = photo;
    }

    /**
     * Text of the last call with this contact. The contact loads do not read the call log, so
     * none is known.
     */
    public boolean hasLastCall()
    {
        return lastCall != null;
    }

    public String getLastCall()
    {
        return lastCall;
    }

    /**
     * Favorites first, then by name, ignoring case; contacts without a name come last.
     */
    @Override
    public int compareTo(Contact other)
    {
        // Favorite status decides before the name: a favorite with no name still comes before a
        // non-favorite "Anna".
        if (favorite != other.favorite)
            return favorite ? -1 : 1;
        // With equal favorite status, two unnamed contacts compare equal and an unnamed one sorts
        // after a named one.
        if (name == null)
            return other.name == null ? 0 : 1;
        if (other.name == null)
            return -1;

        // "bob" sorts after "Anna", and "anna" and "Anna" compare equal.
        return name.compareToIgnoreCase(other.name);
    }
}
