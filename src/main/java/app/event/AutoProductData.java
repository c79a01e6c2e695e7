/*
 * Immutable ProductData holding a nullable product id; equality and hashing depend on that id
 * alone.
 */
package app.event;

final class AutoProductData extends ProductData {

    private final Integer productId;

    AutoProductData(Integer productId) {
        this.productId = productId;
    }

    @Override
    public Integer getProductId() {
        return productId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any ProductData with an equal id, two null ids included.
        if (o instanceof ProductData) {
            Integer otherId = ((ProductData) o).getProductId();
            return productId == null ? otherId == null : productId.equals(otherId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For id 5 this gives 5 ^ 1000003 = 1000006; a null id gives 1000003.
        return (productId == null ? 0 : productId.hashCode()) ^ 1000003;
    }

    @Override
    public String toString() {
        return "ProductData{productId=" + productId + "}";
    }
}
