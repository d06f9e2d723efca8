/*
 * Unchecked exception that only passes its message to RuntimeException.
 */
package com.company.product.services.core.exceptions;

public class FeatureNotSupportedException extends RuntimeException {
    public FeatureNotSupportedException(String message) {
        super(message);
    }
}
