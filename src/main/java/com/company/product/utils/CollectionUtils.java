/*
 * Copies an array's elements into a new ArrayList that, unlike the Arrays.asList view, can grow
 * and shrink.
 */
package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class CollectionUtils {
    public static <T> ArrayList<T> arl(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
