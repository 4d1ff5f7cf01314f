/*
 * Exposes a fixed package name, version string and product name through one shared instance; the
 * private constructor stops other instances being created.
 */
package com.lanranex.module.paymentpos.library;

public final class ProductInfo {

    public static final ProductInfo instance = new ProductInfo();

    private static final String packageName = "com.lanranex.module.paymentpos";

    private static final String version = "2.8.2";

    private static final String productName = "PaymentPOS";

    private ProductInfo() {
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getVersion() {
        return version;
    }

    public final String getProductName() {
        return productName;
    }
}
