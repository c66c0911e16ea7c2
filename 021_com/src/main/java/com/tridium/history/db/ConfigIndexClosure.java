/*
 * Declares an empty package-private final class with no members.
 */
package com.tridium.history.db;

final class ConfigIndexClosure {}
