/*
 * Each page kind carries an int value. Contacts and History continue the numbering after the three
 * pager positions, Unknown is -1, and no lookup from value back to constant is defined here.
 */
package solredor.MobileVoip.enums;

/**
 * The kind of page a fragment is in a tab control. The value of Call, Message and MobileTopUp is
 * the page's position in TabControlFragment's pager (tab order Call, Message, MobileTopUp);
 * ContainerFragment also gives its view this value as id.
 */
public enum TabFragmentType {
    Unknown(-1),
    Call(0),
    Message(1),
    MobileTopUp(2),
    Contacts(3),
    History(4);

    private final int value;

    TabFragmentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
