// Stand-in for Play billing's QueryProductDetailsParams: the products to query.
package billing;

import com.google.android.gms.internal.play_billing.c_2;

import query.ProductQueryBuilder;

public final class ProductQuery {
    public final c_2 productList;

    /**
     * Takes any list; Play billing rejects empty or mixed-type lists.
     */
    public ProductQuery(ProductQueryBuilder builder) {
        productList = builder.productList;
    }
}
