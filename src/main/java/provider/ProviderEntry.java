/*
 * Immutable holder of three numbers and a label, all set in the constructor and only read through
 * the getters.
 */
package provider;

/**
 * One provider of the built-in catalog: the numbers an account for it is created with and the
 * name it is shown under.
 */
public class ProviderEntry {

    private final int wxxProduct;
    private final int brand;
    private final int product;
    /**
     * All values are kept exactly as given; the catalog passes -1 for brand and product, and a
     * null label stays null.
     */
    private final String label;

    public ProviderEntry(int wxxProduct, int brand, int product, String label) {
        this.wxxProduct = wxxProduct;
        this.brand = brand;
        this.product = product;
        this.label = label;
    }

    public int getWxxProduct() {
        return wxxProduct;
    }

    public int getBrand() {
        return brand;
    }

    public int getProduct() {
        return product;
    }

    public String getLabel() {
        return label;
    }
}
