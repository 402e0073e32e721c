/*
 * Reads a raw resource as JSON into a SongLyrics object with Gson, returning null when the
 * resource id is null.
 */
package com.zenravik.parsers;

import android.content.Context;

import com.zenravik.lyrics.SongLyrics;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class LyricsParser {
    public static SongLyrics Parse(Integer resourceId, Context context)  {
        if (resourceId == null)
            return null;

        InputStream input = context
                .getResources().openRawResource(resourceId);

        Gson gson = new Gson();
        Reader      reader      = new InputStreamReader(input);
        try {
            return gson.fromJson(reader, SongLyrics.class);
        } finally {
            try {
                // Closing the reader also closes the raw resource stream; a failure to close is
                // ignored, so the parse result or parse exception stands.
                reader.close();
            } catch (IOException e) {
            }
        }
    }
}
