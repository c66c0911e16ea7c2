/*
 * Declares an empty package-private final class with no members.
 */
package com.tridium.backup.ui;

final class BBackupManagerClosure {}
