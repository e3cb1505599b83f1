/*
 * Stand-in for the Mac OS runtime's MRJFileUtils. Other file systems have
 * no file type or creator, so the codes are kept in memory: the defaults for
 * new files and the creator given to each file.
 */
package com.apple.mrj;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class MRJFileUtils
{
    private static MRJOSType defaultFileType;
    private static MRJOSType defaultFileCreator;
    private static Hashtable creators = new Hashtable();

    public static void setDefaultFileType(MRJOSType type)
    {
        defaultFileType = type;
    }

    public static void setDefaultFileCreator(MRJOSType creator)
    {
        defaultFileCreator = creator;
    }

    public static void setFileCreator(File file, MRJOSType creator) throws IOException
    {
        if (!file.exists())
            throw new IOException("File not found: " + file.getPath());
        creators.put(file.getAbsolutePath(), creator);
    }
}
