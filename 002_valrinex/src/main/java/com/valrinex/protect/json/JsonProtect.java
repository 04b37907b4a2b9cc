/*
 * Adds Jackson handling for properties annotated @Sensitive and for SensitiveMap values, in one of
 * two modes fixed at construction. In masking mode, from the default constructor, output shows
 * NO_PASSWORD in place of each value. In encryption mode, from the other constructors, values are
 * passed to ByAsProtect.protect on write and resolved back to plaintext on read.
 * createConfiguredObjectMapper wires the parts in order: createObjectMapper, addSerializers, a
 * default property filter, and setAnnotationIntrospector. In encryption mode the mapper's factory
 * stores each new generator in a thread-local, so converters can work out the dotted JSON path of
 * the value being written and pass it to protect. ranProtect and ranUnprotect report whether any
 * value was actually converted.
 */
package com.valrinex.protect.json;

import com.valrinex.protect.ByAsProtect;
import com.valrinex.protect.ProtectException;
import com.valrinex.protect.ProtectType;
import com.valrinex.protect.SecretFactory;
import com.valrinex.protect.SecretResolver;
import com.valrinex.protect.TokenType;
import com.valrinex.protect.annotations.Sensitive;
import com.valrinex.protect.model.SensitiveMap;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.filter.FilteringGeneratorDelegate;
import com.fasterxml.jackson.core.filter.TokenFilter;
import com.fasterxml.jackson.core.io.IOContext;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is for handling Jackson annotated Sensitive properties.
 * <p>
 * If created with the default constructor, serialization replaces the sensitive values with {@link #NO_PASSWORD}.
 * <p>
 * If created with a password and a protect folder, or with a password file, sensitive values are ASPROTECTed
 * on serialization and unprotected on deserialization. A password file's first line is used as the password.
 */
public class JsonProtect
{
    private static final Logger LOG = LoggerFactory.getLogger(JsonProtect.class);

    /**
     * Selects between masking (false) and protect/unprotect (true) in every factory method below.
     */
    private final boolean mForEncryption;
    private final File mProtectFolder;
    private final String mPassword;
    private final File mPasswordFile;
    /**
     * Passed through unchanged to ByAsProtect.protect.
     */
    private final boolean mUseFiles;
    /**
     * Set the first time a value is converted and never cleared, so they cover every mapper built
     * from this instance.
     */
    private boolean mRanUnprotect;
    private boolean mRanProtect;

    /**
     * Both public encryption constructors pass true for pForEncryption, and they run their own
     * argument checks only after this constructor returns.
     */
    private JsonProtect(String pPassword, File pProtectFolder, boolean pUseFiles, File pPasswordFile,
            boolean pForEncryption) throws IOException
    {
        super();
        this.mProtectFolder = pProtectFolder;
        this.mUseFiles = pUseFiles;
        this.mPasswordFile = pPasswordFile;
        this.mForEncryption = pForEncryption;
        // A readable password file overrides pPassword with its first line. If reading fails, the
        // construction fails, so values are never left in plaintext for want of the password.
        if (pPasswordFile != null && pPasswordFile.isFile()) {
            try {
                pPassword = Files.readFirstLine(mPasswordFile, StandardCharsets.UTF_8);
            }
            catch (final IOException io) {
                throw new IOException("Unable to read [" + mPasswordFile.getAbsolutePath() + "]", io);
            }
        }
        mPassword = pPassword;
    }

    public JsonProtect()
    {
        super();
        mPassword = null;
        mProtectFolder = null;
        mUseFiles = false;
        mPasswordFile = null;
        mForEncryption = false;
    }


    /**
     * The folder must exist only when pUseFiles is true, and then a null folder throws
     * NullPointerException at exists().
     */
    public JsonProtect(final String pPassword, final File pProtectFolder, final boolean pUseFiles) throws IOException
    {
        this(pPassword, pProtectFolder, pUseFiles, null, true);
        if (pUseFiles && !pProtectFolder.exists()) {
            throw new IOException("Folder [" + pProtectFolder.getAbsolutePath() + "] does not exist.");
        }
    }

    /**
     * By the time these checks run, the delegated constructor has already read the file if it
     * exists, so the checks only turn a null or missing file into an IOException.
     */
    public JsonProtect(final File pPasswordFile) throws IOException
    {
        this(null, null, false, pPasswordFile, true);
        if (pPasswordFile == null) {
            throw new IOException("Null password file not allowed");
        }
        if (!pPasswordFile.isFile()) {
            throw new IOException("File [" + pPasswordFile.getAbsolutePath() + "] does not exist.");
        }
    }

    /**
     * Each call in encryption mode builds a new factory and replaces mJsonFactory, so only the
     * latest mapper's factory is kept in the field.
     */
    public ObjectMapper createObjectMapper()
    {
        if (!mForEncryption) {
            return new ObjectMapper();
        }
        // MappingJsonFactory is subclassed so that every generator this mapper creates, for both
        // character and byte output, is wrapped and registered on the current thread.
        mJsonFactory = new MappingJsonFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            protected JsonGenerator _createGenerator(final Writer out, final IOContext ctxt) throws IOException
            {
                final JsonGenerator jg = super._createGenerator(out, ctxt);
                // A filter that overrides nothing leaves the output unchanged, but the delegate
                // exposes getFilterContext(), which getObjectPath() reads. The thread-local lets
                // converters, which get no generator argument, find the generator writing on this
                // thread.
                FilteringGeneratorDelegate jsonGenerator = new FilteringGeneratorDelegate(jg, new TokenFilter() {
                }, true, true);
                s_LOCAL_JSON_GEN.set(jsonGenerator);
                return jsonGenerator;
            }

            @Override
            protected JsonGenerator _createUTF8Generator(final OutputStream out, final IOContext ctxt) throws IOException
            {
                // Byte output is written through the Writer-based path as well, so the thread-local
                // always holds the generator of the current write.
                return _createGenerator(_createWriter(out, JsonEncoding.UTF8, ctxt), ctxt);
            }
        };
        final ObjectMapper result = new ObjectMapper(mJsonFactory);
        // Ties the factory back to the mapper, so parsers and generators made directly from the
        // factory can read and write whole objects.
        mJsonFactory.setCodec(result);
        return result;
    }

    /**
     * In masking mode no deserializer is added, so SensitiveMap input is read by Jackson's default
     * handling, without unprotecting.
     */
    public void addSerializers(final SimpleModule pModule)
    {
        if (!mForEncryption) {
            pModule.addSerializer(SensitiveMap.class, new SensitiveMapSerializer());
            return;
        }
        pModule.addSerializer(SensitiveMap.class, new SensitiveMapProtectSerializer());
        pModule.addDeserializer(SensitiveMap.class, new SensitiveMapUnprotectDeserializer());
    }

    public void setAnnotationIntrospector(ObjectMapper pMapper)
    {
        if (!mForEncryption) {
            pMapper.setAnnotationIntrospector(new SensitiveAnnotationInspector());
            return;
        }
        pMapper.setAnnotationIntrospector(new SecretInspector());
    }

    /**
     * The default filter overrides nothing and so writes every property. It is needed because
     * CustomAnnotationInspector gives most classes the filter id "DateTimeSpecFilter", and Jackson
     * fails on a filter id that no FilterProvider resolves.
     */
    public ObjectMapper createConfiguredObjectMapper()
    {
        final ObjectMapper result = createObjectMapper();
        SimpleModule module = new SimpleModule();
        addSerializers(module);
        result.registerModule(module);
        result.setFilterProvider(
                new SimpleFilterProvider().setDefaultFilter(new SimpleBeanPropertyFilter() {
                }));
        setAnnotationIntrospector(result);
        return result;
    }

    /**
     * Fixed mask written in place of every sensitive value in masking mode.
     */
    public static final String NO_PASSWORD = "xxxxx";

    /**
     * Ignores its input, so each annotated value is written as NO_PASSWORD whatever its content.
     */
    private static class PasswordConverter extends StdConverter<String, String> {
        @Override
        public String convert(String pValue)
        {
            return NO_PASSWORD;
        }
    }

    private static final PasswordConverter PASSWORD_CONVERTER = new PasswordConverter();

    private static class SensitiveAnnotationInspector extends CustomAnnotationInspector {
        private static final long serialVersionUID = 1L;

        protected < A extends Annotation > A findAnnotation(final Annotated pAnnotated, final Class<A> pAnnoClass)
        {
            return pAnnotated.getAnnotation(pAnnoClass);
        }

        @Override
        public Object findSerializationConverter(final Annotated pA)
        {
            Sensitive ann = findAnnotation(pA, Sensitive.class);
            if (ann != null) {
                return PASSWORD_CONVERTER;
            }
            return super.findSerializationConverter(pA);
        }
    }


    /**
     * Writes each entry that has a non-null key and value as key: NO_PASSWORD. Entries with a null
     * key or value are left out, and a key that is not a String throws ClassCastException.
     */
    public static class SensitiveMapSerializer extends StdSerializer<SensitiveMap> {

        private static final long serialVersionUID = 1L;

        public SensitiveMapSerializer() {
            super(SensitiveMap.class);
        }

        /**
         * Only a null map counts as empty, so an empty SensitiveMap is still written as {} under
         * NON_EMPTY inclusion.
         */
        @Override
        public boolean isEmpty(final SerializerProvider prov, final SensitiveMap value) {
            return value == null;
        }

        @Override
        public void serialize(final SensitiveMap pValue, final JsonGenerator pJgen,
                final SerializerProvider pProvider) throws IOException, JsonProcessingException
        {
            pJgen.writeStartObject(pValue);
            for (final Map.Entry<?, ?> entry : pValue.entrySet()) {
                final Object value = entry.getValue();
                final String key = (String)entry.getKey();
                if ((key != null) && (value != null)) {
                    pProvider.defaultSerializeField(key, NO_PASSWORD, pJgen);
                }
            }
            pJgen.writeEndObject();
        }
    }

    /**
     * Set each time the encryption-mode factory creates a generator and never cleared, so it holds
     * the most recent generator made on this thread.
     */
    private static ThreadLocal<FilteringGeneratorDelegate> s_LOCAL_JSON_GEN = new ThreadLocal<>();
    private JsonFactory mJsonFactory;

    /**
     * Walks the filter contexts from the innermost one to the root, collects each non-null current
     * name, and joins them in reverse. For example, writing field "password" inside the object
     * under field "db" gives "db.password". Array contexts have no name, so indexes do not appear.
     * Returns an empty string when no generator has been registered on this thread.
     */
    String getObjectPath()
    {
        FilteringGeneratorDelegate gen = s_LOCAL_JSON_GEN.get();
        if (gen == null) {
            return "";
        }
        JsonStreamContext ctx = gen.getFilterContext();
        ArrayList<String> paths = new ArrayList<>();
        while (ctx != null) {
            if (ctx.getCurrentName() != null) {
                paths.add(ctx.getCurrentName());
            }
            ctx = ctx.getParent();
        }
        StringJoiner sj = new StringJoiner(".");
        for (int i = paths.size() - 1; i >= 0; i--) {
            sj.add(paths.get(i));
        }
        return sj.toString();
    }

    public boolean ranUnprotect()
    {
        return mRanUnprotect;
    }

    public boolean ranProtect()
    {
        return mRanProtect;
    }

    /**
     * A value that already has a protect type is returned unchanged, so re-serializing protected
     * data does not protect it twice. If the type lookup throws, the value is treated as NONE and
     * protected. With no password the plaintext is returned as is. With a password file, a query
     * naming the file as a FILE token is passed along. An IOException becomes a RuntimeException
     * so it can leave a Jackson converter, and mRanProtect is set only after a value has been
     * protected.
     */
    String protect(final String pValue, final String pPath)
    {
        ProtectType ptype = ProtectType.NONE;
        try {
            ptype = SecretFactory.getProtectType(pValue);
        }
        catch (ProtectException e) {
            LOG.warn("Error getting protect type: " + e);
        }
        if (ptype != ProtectType.NONE) {
            return pValue;
        }
        if ((mPassword == null) || mPassword.isEmpty()) {
            return pValue;
        }
        Properties query = null;
        if (mPasswordFile != null) {
            query = new Properties();
            query.setProperty(SecretFactory.TOKEN_TYPE, TokenType.FILE.getType());
            query.setProperty(SecretFactory.TOKEN_NAME, mPasswordFile.getAbsolutePath());
        }
        try {
            final String result = ByAsProtect.protect(pValue, mPassword, mProtectFolder, pPath, mUseFiles, query);
            mRanProtect = true;
            return result;
        }
        catch (final IOException io) {
            throw new RuntimeException(io);
        }
    }

    /**
     * A resolver failure or NONE type means the text is plain, and it is returned unchanged.
     * ASPROTECT values are decrypted locally when a password and protect folder are known;
     * otherwise the resolver supplies the secret. Instances built from a password file have no
     * protect folder, so their values always take the resolver path.
     */
    String unprotect(final String pValue)
    {
        SecretResolver sr = null;
        try {
            sr = SecretFactory.createResolver(pValue);
        }
        catch (ProtectException e1) {
            // ignore
        }
        if ((sr == null) || (sr.getProtectType() == ProtectType.NONE)) {
            return pValue; // not protected
        }
        // password available and value is ASPROTECT:
        if ((mPassword != null) && (!mPassword.isEmpty()) && (mProtectFolder != null)
                && ByAsProtect.isAsProtect(pValue)) {
            try {
                final char[] pwd = ByAsProtect.unprotect(pValue, mPassword, mProtectFolder);
                mRanUnprotect = true;
                return new String(pwd);
            }
            catch (final IOException io) {
                throw new RuntimeException(io);
            }
        }
        try {
            final char[] pwd = sr.getSecret();
            // Reaching this line the type is already known not to be NONE, so the flag is set.
            mRanUnprotect = (sr.getProtectType() != ProtectType.NONE);
            return new String(pwd);
        }
        catch (ProtectException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Non-static so it uses this instance's password and flags. The inspector creates a new
     * converter per annotated member, with mSerial choosing the direction.
     */
    private class SecretConverter extends StdConverter<String, String> {
        private final boolean mSerial;

        SecretConverter(boolean pSerial)
        {
            mSerial = pSerial;
        }

        String serialize(final String pValue)
        {
            // The path is read while the property's field name is the current name in the
            // generator context, so it ends with that property's name.
            return protect(pValue, getObjectPath());
        }

        String deserialize(final String pValue)
        {
            return unprotect(pValue);
        }

        @Override
        public String convert(String pValue)
        {
            return mSerial ? serialize(pValue) : deserialize(pValue);
        }
    }

    /**
     * An explicit filter id wins. Map types get none, and every other annotated type gets
     * "DateTimeSpecFilter", which the default filter in createConfiguredObjectMapper resolves.
     * Both inspectors inherit this.
     */
    public static class CustomAnnotationInspector extends JacksonAnnotationIntrospector {
        private static final long serialVersionUID = 1L;

        @Override
        public Object findFilterId(final Annotated pAc)
        {
            final Object id = super.findFilterId(pAc);
            if (null != id) {
                return id;
            }
            if (Map.class.isAssignableFrom(pAc.getRawType())) {
                return null;
            }
            return "DateTimeSpecFilter";
        }
    }

    private class SecretInspector extends CustomAnnotationInspector {
        private static final long serialVersionUID = 1L;

        protected < A extends Annotation > A findAnnotation(final Annotated pAnnotated, final Class<A> pAnnoClass)
        {
            return pAnnotated.getAnnotation(pAnnoClass);
        }

        @Override
        public Object findSerializationConverter(final Annotated pA)
        {
            Sensitive ann = findAnnotation(pA, Sensitive.class);
            if (ann != null) {
                return new SecretConverter(true);
            }
            return super.findSerializationConverter(pA);
        }

        @Override
        public Object findDeserializationConverter(final Annotated pA)
        {
            Sensitive ann = findAnnotation(pA, Sensitive.class);
            if (ann != null) {
                return new SecretConverter(false);
            }
            return super.findDeserializationConverter(pA);
        }
    }

    /**
     * Protects each entry with non-null key and value under the path mpath + "." + key. For a map
     * under field "secrets", the key "db" gives "secrets.db"; a map written at the root gives
     * ".db". Values must be Strings, or the cast throws ClassCastException.
     */
    private class SensitiveMapProtectSerializer extends StdSerializer<SensitiveMap> {

        private static final long serialVersionUID = 1L;

        public SensitiveMapProtectSerializer() {
            super(SensitiveMap.class);
        }

        @Override
        public boolean isEmpty(final SerializerProvider prov, final SensitiveMap value) {
            return value == null;
        }

        @Override
        public void serialize(final SensitiveMap pValue, final JsonGenerator pJgen,
                final SerializerProvider pProvider) throws IOException, JsonProcessingException
        {
            pJgen.writeStartObject(pValue);
            // Read after writeStartObject, while the new object context has no name yet, so the
            // path ends at the field that holds the map.
            String mpath = getObjectPath();
            for (final Map.Entry<?, ?> entry : pValue.entrySet()) {
                String value = (String)entry.getValue();
                final String key = (String)entry.getKey();
                if ((key != null) && (value != null)) {
                    value = protect(value, mpath + "." + key);
                    pProvider.defaultSerializeField(key, value, pJgen);
                }
            }
            pJgen.writeEndObject();
        }
    }

    /**
     * Reads a JSON object into a SensitiveMap, unprotecting each non-null value; null values are
     * stored as null.
     */
    private class SensitiveMapUnprotectDeserializer extends StdDeserializer<SensitiveMap> {

        private static final long serialVersionUID = 1L;

        public SensitiveMapUnprotectDeserializer() {
            super(SensitiveMap.class);
        }

        /**
         * Unwraps InvocationTargetException chains and rethrows Errors and plain IOExceptions
         * unchanged. Everything else, including the RuntimeException from unprotect, is wrapped
         * with the map and key as path, and a null key is shown as "N/A".
         */
        protected void wrapAndThrow(Throwable pT, Object pRef, String pKey) throws IOException {
            while (pT instanceof InvocationTargetException && pT.getCause() != null) {
                pT = pT.getCause();
            }
            if (pT instanceof Error) {
                throw (Error) pT;
            }
            if (pT instanceof IOException && (!(pT instanceof JsonMappingException))) {
                throw (IOException) pT;
            }
            if (pKey == null) pKey = "N/A";
            throw JsonMappingException.wrapWithPath(pT, pRef, pKey);
       }
        /**
         * Accepts a parser positioned on START_OBJECT or already on a FIELD_NAME. An object that
         * is already at END_OBJECT yields an empty map, and reportWrongTokenException throws on
         * any other token.
         */
        protected final void _readAndBindStringKeyMap(JsonParser p, DeserializationContext ctxt,
                SensitiveMap result)
                        throws IOException
            {
                String key;

                if (p.isExpectedStartObjectToken()) {
                    key = p.nextFieldName();
                } else {
                    JsonToken t = p.getCurrentToken();
                    if (t == JsonToken.END_OBJECT) {
                        return;
                    }
                    if (t != JsonToken.FIELD_NAME) {
                            ctxt.reportWrongTokenException(p, JsonToken.FIELD_NAME, null);
                    }
                    key = p.getCurrentName();
                }

                StringDeserializer deser = new StringDeserializer();
                // nextFieldName returns null at the closing END_OBJECT, which ends the loop.
                // Duplicate keys overwrite earlier values through put.
                for (; key != null; key = p.nextFieldName()) {
                    JsonToken t = p.nextToken(); // to get to value
                    try {
                        String value=null;
                        if(t != JsonToken.VALUE_NULL) {
                            // StringDeserializer reads scalar JSON values as text before unprotect
                            // is applied to them.
                            String jsonValue = deser.deserialize(p, ctxt);
                            value = unprotect(jsonValue);
                        }
                        result.put(key, value);
                    } catch (Exception e) {
                            wrapAndThrow(e, result, key);
                    }
                }
            }

        @Override
        public SensitiveMap deserialize(final JsonParser pParser, final DeserializationContext pCtxt) throws IOException, JsonProcessingException
        {
            final SensitiveMap result = new SensitiveMap();
            // Records the map as the parser's current value, so errors and nested handling can
            // refer to it.
            pParser.setCurrentValue(result);
            JsonToken t = pParser.getCurrentToken();
            // Any token other than START_OBJECT or FIELD_NAME goes to the context's
            // unexpected-token handling, and whatever it returns is cast to SensitiveMap.
            if (t != JsonToken.START_OBJECT && t != JsonToken.FIELD_NAME) {
                return (SensitiveMap) pCtxt.handleUnexpectedToken(SensitiveMap.class, pParser);
            }
            _readAndBindStringKeyMap(pParser, pCtxt, result);
            return result;
        }
    }
}
