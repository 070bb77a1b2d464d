/*
 * Supplies the FilterResult that a filter run starts from.
 */
package io.vinci.android.filter;

public interface FilterSource {
    FilterResult getResult();
}
