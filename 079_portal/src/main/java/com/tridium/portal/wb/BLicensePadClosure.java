/*
 * Declares an empty package-private final class with no members or behavior.
 */
package com.tridium.portal.wb;

final class BLicensePadClosure {}
