/*
 * Lazily builds, once, a one-entry provider list from the running application's brand name, behind
 * a lazily created singleton. Both steps are synchronized, so calls that race on first use still
 * create only one catalog and one list.
 */
package provider;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

/**
 * The providers this app knows without asking the server: its own brand under the default
 * product 203 (the product the registration form opens with). Brand and product are left to the
 * server (-1, as in the application's configuration). Used when the received provider list has
 * no entry for a product.
 */
public class ProviderCatalog {

    /** The product the registration form uses when none was chosen. */
    public static final int DEFAULT_WXX_PRODUCT = 203;

    private static ProviderCatalog instance;

    private ArrayList<ProviderEntry> providers;

    private ProviderCatalog() {
    }

    public static synchronized ProviderCatalog getInstance() {
        if (instance == null) {
            instance = new ProviderCatalog();
        }
        return instance;
    }

    /**
     * Built on first use, when the application (and with it the brand name) exists.
     */
    public synchronized ArrayList<ProviderEntry> getProviders() {
        if (providers == null) {
            ArrayList<ProviderEntry> list = new ArrayList<ProviderEntry>();
            MobileApplication application = MobileApplication.instance;
            // If the application object does not exist yet, an empty list is returned and not
            // kept, so a later call tries again.
            if (application != null) {
                // The label is the brand name, which is still null if configure() has not run.
                list.add(new ProviderEntry(DEFAULT_WXX_PRODUCT, -1, -1, application.getBrandName()));
                providers = list;
            }
            // Callers get the cached list itself, so any change one of them makes is seen by every
            // later caller.
            return list;
        }
        return providers;
    }
}
