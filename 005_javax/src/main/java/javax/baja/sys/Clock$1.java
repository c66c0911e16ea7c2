/*
 * Declares an empty package-private final class with no members.
 */
package javax.baja.sys;

final class Clock$1
{
}
