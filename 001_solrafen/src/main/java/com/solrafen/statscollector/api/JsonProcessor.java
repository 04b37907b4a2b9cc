/*
 * Wraps one Jackson ObjectMapper, configured once in the constructor, that turns objects into JSON
 * text and back; serialize and deserialize both go through it, and getMapper hands out that same
 * instance.
 */
package com.solrafen.statscollector.api;

import com.google.inject.Inject;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class JsonProcessor {
  private final ObjectMapper m_Mapper;

  /**
   * Injection uses strict mode, where JSON carrying an unknown key makes deserialize throw.
   */
  @Inject
  public JsonProcessor() {
    this(true);
  }

  public JsonProcessor(final boolean p_FailOnUnknownProperties) {
    m_Mapper = new ObjectMapper();
    // Null properties are left out of the output, and names become snake case, so getRefUuid maps
    // to "ref_uuid" and isHttpsEnabled to "https_enabled".
    m_Mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    m_Mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
    m_Mapper.configure(
        DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, p_FailOnUnknownProperties);
  }

  public String serialize(final Object p_Obj) throws JsonGenerationException, JsonMappingException,
      IOException {
    return m_Mapper.writeValueAsString(p_Obj);
  }

  public <T> T deserialize(final String p_Json, final Class<T> p_Class)
      throws JsonParseException, JsonMappingException, IOException {
    return m_Mapper.readValue(p_Json, p_Class);
  }

  /**
   * Settings changed on the returned mapper also change how serialize and deserialize behave.
   */
  public ObjectMapper getMapper() {
    return m_Mapper;
  }
}
