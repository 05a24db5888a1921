/*
 * Lets callers add action callbacks without being able to register or unregister the receiver.
 */
package shared.MobileVoip;

/**
 * The list of app broadcasts a screen or controller wants: one callback per action.
 */
public interface BroadcastSubscription {

    void subscribe(String action, BroadcastReceivers.ReceiverCallback callback);
}
