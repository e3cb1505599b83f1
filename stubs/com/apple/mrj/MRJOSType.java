/*
 * Stand-in for the Mac OS runtime's MRJOSType: a four-character Mac OS
 * file type or creator code.
 */
package com.apple.mrj;

public class MRJOSType
{
    private int code;

    public MRJOSType(String fourChars)
    {
        for (int i = 0; i < 4; i++)
            code = (code << 8) | (i < fourChars.length() ? fourChars.charAt(i) & 0xFF : ' ');
    }

    public MRJOSType(int fourCharCode)
    {
        code = fourCharCode;
    }
}
