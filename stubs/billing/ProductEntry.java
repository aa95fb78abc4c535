// Stand-in for Play billing's QueryProductDetailsParams.Product: one product to query.
package billing;

public final class ProductEntry {
    public final String productId;
    public final String productType;

    /**
     * Null fields are kept; Play billing's build() throws on them.
     */
    public ProductEntry(ProductBuilder builder) {
        productId = builder.productId;
        productType = builder.productType;
    }
}
