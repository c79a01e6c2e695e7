/*
 * Product id wrapper; of builds the id-compared AutoProductData, allowing null ids.
 */
package app.event;

public abstract class ProductData {

    public static ProductData of(Integer productId) {
        return new AutoProductData(productId);
    }

    public abstract Integer getProductId();
}
