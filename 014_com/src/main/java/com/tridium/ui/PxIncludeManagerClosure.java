/*
 * Declares an empty package-private final class with no members.
 */
package com.tridium.ui;

final class PxIncludeManagerClosure{}
