// Stand-in for Play billing's QueryProductDetailsParams.Product.Builder.
package billing;

public final class ProductBuilder {
    public final int kind;
    /**
     * Unchecked; Play billing's build() rejects a null id.
     */
    public String productId;
    public String productType;

    public ProductBuilder(int kind) {
        this.kind = kind;
    }
}
