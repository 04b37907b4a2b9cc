package com.valrinex.protect.properties;

import com.valrinex.common.util.AsProperties;
import com.valrinex.common.util.Property;
import com.valrinex.protect.ByAsProtect;
import com.valrinex.protect.ProtectException;
import com.valrinex.protect.ProtectType;
import com.valrinex.protect.SecretFactory;
import com.valrinex.protect.SecretResolver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ProtectedProperties extends AsProperties {

    private String mEncoding = null;
    
    /**
     * The user properties, with the annotations removed and sensitive values resolved.
     */
    private AsProperties mUserProperties;

    /**
     * Constructor.
     *
     * @param pEnv  the env to use or null for System.getenv()
     * @param pUseFiles whether to allow use of files
     */
    public ProtectedProperties(Map<String, String> pEnv, boolean pUseFiles) {
        // Does not load or parse, so getUserAsProperties() and mEncoding stay null.
        // parseProperties() uses this form to build the user copy.
        mEnv = (pEnv == null) ? System.getenv() : pEnv;
        setWriteDateInStore(false);
        mUseFiles = pUseFiles;
    }

    /**
     * Constructor.
     *
     * @param pIs the property input stream
     * @throws IOException If the file is invalid
     */
    public ProtectedProperties(InputStream pIs, boolean pUseFiles) throws IOException {
        this(null, pIs, null, pUseFiles);
    }

    /**
     * Constructor.
     *
     * @param pEnv  the env to use or null for System.getenv()
     * @param pIs   the input stream
     * @param pEncoding the encoding to use or null for UTF-8
     * @param pUseFiles whether to allow use of files
     * @throws IOException if unable to read the file
     */
    protected ProtectedProperties(Map<String, String> pEnv, InputStream pIs, String pEncoding, boolean pUseFiles) throws IOException {
        mEnv = (pEnv == null) ? System.getenv() : pEnv;
        mUseFiles = pUseFiles;
        // load() must run before parseProperties(), which iterates the loaded keys.
        load(pIs, pEncoding);
        parseProperties();
        setWriteDateInStore(false);
    }

    /**
     * Always closes pInStream, even when the caller passed it in, and ignores errors while
     * closing. The charset is kept for store().
     */
    public void load(InputStream pInStream, String pEncoding) throws IOException {
        if (pInStream == null) {
            throw new IllegalArgumentException("Null input stream not allowed.");
        }
        BufferedReader rd = null;
        try {
            BufferedInputStream bis = (pInStream instanceof BufferedInputStream)
                            ? (BufferedInputStream) pInStream
                            : new BufferedInputStream(pInStream);
            if (pEncoding == null) {
                pEncoding = "UTF-8";
            }
            mEncoding = pEncoding;
            rd = new BufferedReader(new InputStreamReader(bis, mEncoding));
            load(rd);
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception e) {
                }
            }
            try {
                pInStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Write the properties using the encoding they were loaded with.
     *
     * @param pOut output stream to write to
     * @param pComments comments to display (may be null)
     * @throws IOException if unable to write the file
     */
    @Override
    public void store(OutputStream pOut, String pComments) throws IOException {
        // Writes with the charset remembered by load(), which is UTF-8 when none was given.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(pOut, mEncoding));
        super.store(bw, pComments);
    }

    @Override
    protected ProtectedProperty createProperty(String pKey, String pValue, Property.Line[] pLines) {
        return new ProtectedProperty(pKey, pValue, pLines);
    }

    /**
     * Get a Configuration Property.
     *
     * @param pKey name of the property to get
     * @return the ProtectedProperty object or null
     */
    @Override
    public ProtectedProperty get(String pKey) {
        return (ProtectedProperty) super.get(pKey);
    }

    /**
     * Put a Property. Only ProtectedProperty instances are accepted.
     *
     * @param pValue the property to put
     * @return the previous property
     */
    @Override
    protected Property put(Property pValue) {
        // Keeps the casts in get() and internalGet() valid.
        if (!(pValue instanceof ProtectedProperty)) {
            throw new IllegalArgumentException("Not a ConfigProperty: " + pValue);
        }
        return super.put(pValue);
    }

    /**
     * Get a Property by key.
     *
     * @param pKey name of the property to get
     * @return the ProtectedProperty object or null
     */
    @Override
    protected ProtectedProperty internalGet(String pKey) {
        return (ProtectedProperty) super.internalGet(pKey);
    }

    /**
     * Build the user properties: annotations are removed and sensitive values are resolved.
     *
     * @throws IOException if unable to resolve a sensitive value
     */
    protected void parseProperties() throws IOException {
        ProtectedProperties trimmed = new ProtectedProperties(mEnv,mUseFiles);
        // The copy comes from the env-only constructor, whose encoding is null. Without this line,
        // its store() would hand a null charset name to OutputStreamWriter and fail.
        trimmed.mEncoding = mEncoding;
        trimmed.setLf(LineSep.LINUX);
        for (Iterator<String> e = keys(); e.hasNext(); ) {
            String key = e.next();
            ProtectedProperty p = get(key);
            // take the value as is, or the resolved value if sensitive
            String value = p.getValue();
            if (p.isSensitive()) {
                // May rewrite the stored value of p into protected form. The user copy still
                // receives the clear text returned here.
                value = makeSecure(p);
            }
            // Built from the trimmed lines with pParse false, so the commented and hidden flags
            // are copied explicitly below.
            Property userProp = new ProtectedProperty(p.getName(), value, p.getTrimmedLines(), false);
            userProp.setToBeCommented(p.isToBeCommented());
            userProp.setToBeHidden(p.isToBeHidden());
            // Its lines hold the value as the file has it; rewritten so that store() writes the clear text.
            if (p.isSensitive()) {
                userProp.replaceValue(value);
            }
            trimmed.put(userProp);
        }
        mUserProperties = trimmed;
    }
    ///////////// Private
    private final Map<String, String> mEnv;
    private boolean mNeedSave;
    private int mDecrypted;
    private final boolean mUseFiles;

    /**
     * Called from parseProperties. A protected secret is decrypted; a plain secret is protected in the property
     * (if a file password is available) so that it is not kept in clear text on disk.
     *
     * @param p the property that contains the secret
     * @return the clear text value of the secret
     * @throws IOException file not found and other I/O errors
     */
    String makeSecure(ProtectedProperty p) throws IOException {
        if (!p.isSensitive()) return p.getValue();
        String result = p.getValue();
        SecretResolver res = null;
        String defaultFolder = mEnv.get(ByAsProtect.ASPROTECT_FOLDER_PATH_PROP);
        try {
            // On a ProtectException res stays null, and the value is handled as an unprotected
            // secret below.
            res = SecretFactory.createResolver(result, mEnv);
        } catch (ProtectException e) {
            // not resolved using asprotect or is not implemented
        }
        if (res == null || res.getProtectType() == ProtectType.NONE) {
            // was not encrypted during creation. encrypt it.
            if (mEnv.get(ByAsProtect.DEFAULT_TOKEN_NAME) != null) {
                String protect = ByAsProtect.protect(result,
                        mEnv.get(ByAsProtect.DEFAULT_TOKEN_NAME)
                        , defaultFolder != null? new File(defaultFolder) : null
                        , p.getName(),mUseFiles);
                p.replaceValue(protect);
                // The loaded values now differ from the file (see isNeedSave()).
                mNeedSave = true;
            }
        } else {
            try {
                if (defaultFolder != null) {
                    // The default folder applies only to ASPROTECT resolvers, which the cast
                    // assumes are ByAsProtect.
                    if (res.getProtectType() == ProtectType.ASPROTECT) {
                        ((ByAsProtect) res).setDefaultFolder(defaultFolder);
                    }
                }
                result = new String(res.getSecret());
                mDecrypted++;
            } catch (ProtectException e) {
                throw new IOException("Could not decrypt [" + result + "]" + e, e);
            }
        }
        return result;
    }

    /**
     * Get the keys that have sensitive data.
     *
     * @return the result keys
     */
    public Set<String> getSensitiveKeys() {
        // A HashSet does not keep the key order of the file.
        Set<String> result = new HashSet<>();
        for (Iterator<String> e = keys(); e.hasNext(); ) {
            String key = e.next();
            ProtectedProperty p = get(key);
            if (p.isSensitive()) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Check if there's a requirement for saving the file.
     *
     * @return true if it's necessary to save
     */
    public boolean isNeedSave() {
        return mNeedSave;
    }

    /**
     * Counts only secrets decrypted by makeSecure() in this instance. Plain secrets that were only
     * protected are not counted.
     */
    public int decryptedCount() {
        return mDecrypted;
    }

    /**
     * Return the user properties.
     *
     * @return the properties
     */
    public AsProperties getUserAsProperties() {
        // Null unless parseProperties() has run, which the stream constructors do.
        return mUserProperties;
    }

    public Properties getUserProperties() {
        return mUserProperties.toProperties();
    }

    static void println(String pMsg) {
        System.out.println(pMsg);
    }


    private static String SOURCE_PROPS_ARG = "--source=";
    private static String DEST_PROPS_ARG = "--dest=";
    private static String OVERWRITE_ARG = "--overwrite=";

    static void usage() {
        println("usage: ProtectedProperties " + SOURCE_PROPS_ARG
                + "<source file> " + DEST_PROPS_ARG + "<dest file> [" + OVERWRITE_ARG+"<true | false>] ");
        println("where:");
        println("    source file   : the properties file containing annotations.");
        println("    dest file     : the generated properties file.");
        println("    overwrite     : Default is true. When true overwrite existing files even if the destination files are newer.");
        System.exit(1);
    }

    public static void main(String[] pArgs) {
        // usage() exits with status 1.
        if (pArgs.length < 2) {
            usage();
        }
        String sourceProps = null;
        String destProps = null;
        boolean overwrite = true;

        // Unknown arguments are ignored, and a repeated one overrides earlier ones. parseBoolean
        // gives false for any text but "true", ignoring case.
        for (int i = 0; i < pArgs.length; i++) {
            if (pArgs[i].startsWith(SOURCE_PROPS_ARG)) {
                sourceProps = pArgs[i].substring(SOURCE_PROPS_ARG.length());
            } else if (pArgs[i].startsWith(DEST_PROPS_ARG)) {
                destProps = pArgs[i].substring(DEST_PROPS_ARG.length());
            } else if (pArgs[i].startsWith(OVERWRITE_ARG)) {
                overwrite = Boolean.parseBoolean(pArgs[i].substring(OVERWRITE_ARG.length()));
            }
        }
        if ((sourceProps == null) || (destProps == null)) {
            println("Missing argument");
            usage();
        }
        try {
            File source = new File(sourceProps);
            if (!source.exists()) {
                throw new FileNotFoundException("source properties not found: " + source.getCanonicalPath());
            }
            File dest = new File(destProps);
            if (dest.exists()) {
                Date destd = new Date(dest.lastModified());
                Date srcd = new Date(source.lastModified());
                // Skips only when the destination is strictly newer and overwrite is false.
                // Otherwise the destination is deleted and written again.
                if (destd.compareTo(srcd) > 0) {
                    if (!overwrite) {
                        println("Destination properties is newer than source. Exiting.");
                        System.exit(0);
                    }
                }
                dest.delete();
            }
            // Reads with System.getenv() and files disabled. Only the user copy, holding resolved
            // clear-text secrets, is written. The source is not rewritten even when isNeedSave()
            // is true.
            ProtectedProperties cfg = new ProtectedProperties(new FileInputStream(source), false);
            AsProperties userProps = cfg.getUserAsProperties();
            FileOutputStream fos = new FileOutputStream(dest);
            try {
                userProps.store(fos, null);
            } finally {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            // Errors are printed, and main exits with status 1, as on a usage error.
            e.printStackTrace();
            System.exit(1);
        }

    }
}
