/*
 * Holds one protection setting made of a type, a token, a token type and a token file, and
 * compares and hashes instances by all four fields. The setters are package-private, so code
 * outside the package changes values through the fluent with methods on the instance itself or
 * through a Builder. A Builder starts either from a fresh config, whose type the default
 * constructor sets to ASPROTECT, or from a field-by-field clone made by copy(). build() hands the
 * config over once and drops the Builder's reference to it.
 */
package com.valrinex.protect.config;

import com.valrinex.protect.ProtectType;
import com.valrinex.protect.TokenType;

public class ProtectConfig implements Cloneable
{
    /**
     * Null-safe comparison: two nulls are equal, and a null pA with a non-null pB is not.
     */
    public static boolean equals(final ProtectConfig pA, final ProtectConfig pB)
    {
        if (pA == null) {
            return (pB == null);
        }
        return pA.equals(pB);
    }

    /**
     * The default constructor replaces this NONE with ASPROTECT, so NONE survives only when a null
     * or NONE type is passed in.
     */
    private ProtectType mType = ProtectType.NONE;
    private String mToken;
    /**
     * Unlike the type, the token type accepts null through setTokenType, and equals and hashCode
     * allow for that.
     */
    private TokenType mTokenType = TokenType.ENV;
    private String mTokenFile;

    public ProtectConfig()
    {
        setType(ProtectType.ASPROTECT);
    }

    public ProtectConfig(final ProtectType pType, final String pToken)
    {
        setType(pType);
        mToken = pToken;
    }

    public ProtectType getType()
    {
        return mType;
    }

    /**
     * Mapping null to NONE keeps mType non-null: it starts as NONE and this is the only place it
     * is assigned.
     */
    void setType(ProtectType pType)
    {
        if (pType == null) {
            pType = ProtectType.NONE;
        }
        this.mType = pType;
    }

    public String getToken()
    {
        return mToken;
    }

    void setToken(final String pToken)
    {
        this.mToken = pToken;
    }

    /**
     * Object.clone copies the four fields, which hold only strings and enums, so Builder edits on
     * the copy leave this instance unchanged. The class implements Cloneable, so the catch turns a
     * checked exception into an unchecked one.
     */
    public Builder copy()
    {
        try {
            return new Builder((ProtectConfig)clone());
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Changes and returns this same instance, unlike copy(). Because hashCode covers the type, an
     * instance already used as a hash key gets a different hash.
     */
    public ProtectConfig withType(final ProtectType pType)
    {
        setType(pType);
        return this;
    }

    public ProtectConfig withToken(final String pToken)
    {
        setToken(pToken);
        return this;
    }

    public TokenType getTokenType()
    {
        return mTokenType;
    }

    void setTokenType(final TokenType pTokenType)
    {
        this.mTokenType = pTokenType;
    }

    public String getTokenFile()
    {
        return mTokenFile;
    }

    void setTokenFile(final String pTokenFile)
    {
        this.mTokenFile = pTokenFile;
    }

    /**
     * Uses the same four fields as equals, so equal configs get equal hashes.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mToken == null) ? 0 : mToken.hashCode());
        result = prime * result + ((mTokenFile == null) ? 0 : mTokenFile.hashCode());
        result = prime * result + ((mTokenType == null) ? 0 : mTokenType.hashCode());
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ProtectConfig other = (ProtectConfig)obj;
        if (mToken == null) {
            if (other.mToken != null)
                return false;
        }
        else if (!mToken.equals(other.mToken))
            return false;
        if (mTokenFile == null) {
            if (other.mTokenFile != null)
                return false;
        }
        else if (!mTokenFile.equals(other.mTokenFile))
            return false;
        // Enum constants are singletons, so identity comparison is enough and also handles null.
        if (mTokenType != other.mTokenType)
            return false;
        if (mType != other.mType)
            return false;
        return true;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Edits a private ProtectConfig in place through the package-private setters and returns it
     * from build().
     */
    public static class Builder {
        private ProtectConfig mDelegate;

        private Builder()
        {
            this(new ProtectConfig());
        }

        private Builder(final ProtectConfig pDelegate)
        {
            this.mDelegate = pDelegate;
        }

        /**
         * The delegate is cleared, so a second build() returns null and any with call after
         * build() throws NullPointerException.
         */
        public ProtectConfig build()
        {
            final ProtectConfig tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        public Builder withType(ProtectType pType)
        {
            mDelegate.setType(pType);
            return this;
        }

        public Builder withToken(final String pToken)
        {
            mDelegate.setToken(pToken);
            return this;
        }

        public Builder withTokenType(final TokenType pTokenType)
        {
            mDelegate.setTokenType(pTokenType);
            return this;
        }

        public Builder withTokenFile(final String pTokenFile)
        {
            mDelegate.setTokenFile(pTokenFile);
            return this;
        }
    }


}
