/*
 * Declares a package-private final class with no fields or methods.
 */
package com.tridium.collection;

final class BEmptyTableClosure {}
