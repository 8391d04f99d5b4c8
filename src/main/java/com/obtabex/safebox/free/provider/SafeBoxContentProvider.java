/*
 * Subclass that inherits every behavior of the shared SafeBox content provider unchanged.
 */
package com.obtabex.safebox.free.provider;

public class SafeBoxContentProvider extends com.obtabex.safebox.provider.SafeBoxContentProvider {
}
