package com.castify.common.security;

import java.security.PublicKey;
import java.util.Base64;

public final class KeyHelper
{
    private KeyHelper()
    {
    }

    /** The X.509 encoding of the key in PEM, 64 characters a line. */
    public static String encodePem(PublicKey p_Key)
    {
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(p_Key.getEncoded());
        return "-----BEGIN PUBLIC KEY-----\n" + body + "\n-----END PUBLIC KEY-----\n";
    }
}
