/*
 * Configures the library's DownloaderService by returning three values the library asks for: a
 * public key string, a fixed salt array and the class name of the alarm receiver.
 */
package com.zenravik.expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class FrozenDownloaderService extends DownloaderService
{
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    public static final byte[] SALT = new byte[] {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
        12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    @Override
    public String getPublicKey()
    {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT()
    {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName()
    {
        // The fully qualified name points the library at FrozenAlarmReceiver, which in turn starts
        // this same service.
        return FrozenAlarmReceiver.class.getName();
    }

}
