/* Stand-in for the DJI Mobile SDK v5: the product keys the app reads, sets or performs. */
package dji.sdk.keyvalue.key;

import dji.sdk.keyvalue.value.product.ProductType;

public final class ProductKey {
    private ProductKey() {
    }

    private static <T> DJIKeyInfo<T> key(String name) {
        return new DJIKeyInfo<>("Product", name);
    }

    public static final DJIKeyInfo<Boolean> KeyConnection = key("Connection");
    public static final DJIKeyInfo<ProductType> KeyProductType = key("ProductType");
}
