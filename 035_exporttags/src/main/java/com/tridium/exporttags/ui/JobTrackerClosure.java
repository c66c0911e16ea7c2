/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.tridium.exporttags.ui;

final class JobTrackerClosure {}
