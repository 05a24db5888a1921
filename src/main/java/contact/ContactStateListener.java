package contact;

import app.call.MessageData;
import app.call.PushStorage;

/**
 * Receives the results of the app's own stores: the SMS store and the push inbox.
 */
public interface ContactStateListener extends MessageData.StoreListener, PushStorage.StoreListener
{
}
