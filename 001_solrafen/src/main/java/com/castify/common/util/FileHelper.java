/*
 * Reads whole files into memory. The text variant decodes the bytes with the named charset, and an
 * unknown name raises UnsupportedEncodingException, which is an IOException.
 */
package com.castify.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileHelper
{
    private FileHelper()
    {
    }

    public static byte[] readFileContents(File p_File) throws IOException
    {
        return Files.readAllBytes(p_File.toPath());
    }

    public static String readFileContentsToString(File p_File, String p_Encoding) throws IOException
    {
        return new String(readFileContents(p_File), p_Encoding);
    }
}
