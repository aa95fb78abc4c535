// Stand-in for Play billing's QueryProductDetailsParams.Builder.
package query;

import com.google.android.gms.internal.play_billing.c_2;

import common.ConstructorTag;

public final class ProductQueryBuilder {
    public c_2 productList;

    public ProductQueryBuilder(ConstructorTag tag) {
    }
}
