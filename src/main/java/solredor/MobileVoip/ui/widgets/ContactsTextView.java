/*
 * Binds the generic token field to contact records: each chip shows a person, while the field's
 * own text holds numbers.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.call.AppCallListener;

import solredor.MobileVoip.ui.widgets.tokenautocomplete.TokenCompleteTextView;

/**
 * Recipient field of the compose screen: each recipient is a chip with the contact's name (or the
 * number when there is no name). A typed number that is not picked from the suggestions becomes a
 * recipient with the number as its name.
 */
public class ContactsTextView extends TokenCompleteTextView<AppCallListener.ContactInfo> {

    public ContactsTextView(Context context) {
        super(context);
    }

    public ContactsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(AppCallListener.ContactInfo contact) {
        // An empty name counts as missing, so a contact with a blank name still shows its number.
        String name = contact.displayName;
        if (name == null || name.isEmpty()) {
            name = contact.number;
        }
        return createChip(name);
    }

    @Override
    protected AppCallListener.ContactInfo defaultObject(String completionText) {
        return new AppCallListener.ContactInfo(completionText, completionText, "");
    }

    @Override
    protected String tokenText(AppCallListener.ContactInfo contact) {
        // The number is what each token stands for in the field, so getText() lists numbers even
        // though the chips show names. The name is used only when there is no number.
        return contact.number != null ? contact.number : String.valueOf(contact.displayName);
    }
}
