/*
 * Points the asprotect and asunprotect paths from SrUtils, by symbolic link, at the same-named
 * files under stubs/bin relative to the working directory, leaving paths that already exist alone.
 */
package com.valrinex.protect;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The asprotect and asunprotect stand-ins of stubs/bin, linked where the library looks for them.
 */
public final class StandIns
{
    private StandIns()
    {
    }

    public static void linkProtectPrograms() throws Exception
    {
        for(String path : new String[] {SrUtils.ASPROTECT_PATH, SrUtils.ASUNPROTECT_PATH})
        {
            Path link = Paths.get(path);
            if(!Files.exists(link))
            {
                Files.createDirectories(link.getParent());
                // A broken link counts as missing to Files.exists, yet it would still make
                // createSymbolicLink fail.
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, new File("stubs/bin", link.getFileName().toString()).getAbsoluteFile().toPath());
            }
        }
    }
}
