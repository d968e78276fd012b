package com.dalteria.core.utils;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON conversion with Jackson for the values kept in the shared preferences and in intent extras.
 * Unknown properties are ignored, so JSON written by an older or newer app version still reads.
 * Failures are logged and answered with null, never thrown.
 */
public class ObjectUtil {

    private static final String TAG = "ObjectUtil";

    /**
     * One shared mapper: a configured ObjectMapper can be used from several threads, and building
     * one is costly.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Returns the JSON text of the object, or null if it cannot be written.
     */
    public static String convertToString(Object object) {
        try {
            // A null object is written as the text null, which convertToObject reads back as null.
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Cannot write JSON", e);
            return null;
        }
    }

    /**
     * Reads the JSON text as the type given by the reference; null for null, empty or invalid text.
     */
    public static <T> T convertToObject(TypeReference<T> typeReference, String json) {
        // Null or empty text means nothing was stored, so null is returned without logging an
        // error.
        if (!StringUtils.hasLength(json)) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, typeReference);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read JSON", e);
            return null;
        }
    }
}
