/*
 * An empty final package-private class with no members or behavior.
 */
package com.tridium.nd;

final class BINiagaraDeviceExt$1
{
}
