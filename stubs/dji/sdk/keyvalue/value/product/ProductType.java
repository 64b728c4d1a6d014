/* Stand-in for the DJI Mobile SDK v5: aircraft products. */
package dji.sdk.keyvalue.value.product;

public enum ProductType {
    M300_RTK,
    M30_SERIES,
    M350_RTK,
    DJI_MAVIC_3_ENTERPRISE_SERIES,
    DJI_MATRICE_400,
    DJI_MATRICE_4_SERIES,
    DJI_MATRICE_4D_SERIES,
    DJI_MINI_4_PRO,
    /** A product the app does not support. */
    DJI_MINI_3,
}
