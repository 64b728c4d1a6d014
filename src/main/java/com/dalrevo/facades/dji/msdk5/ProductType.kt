package com.dalrevo.facades.dji.msdk5

import dji.sdk.keyvalue.value.product.ProductType

/**
 * The product's name for people: its type name with spaces, e.g. "M300 RTK".
 */
fun ProductType.getDisplayName(): String = name.replace('_', ' ')
