/*
 * Exposes one fixed expansion file version number through a static getter.
 */
package com.zenravik.expansion;

public class FrozenExpansionFileVersion
{
    private static final int version = 20011;

    public static int getVersion()
    {
        return version;
    }
}
