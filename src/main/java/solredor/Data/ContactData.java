/*
 * Holds a contact's name; each call to setName overwrites it, null included.
 */
package solredor.Data;

/** A contact as the older version's ContactResolver reads it. */
public class ContactData {
	private String mName;

	public void setName(String name) {
		mName = name;
	}
}
