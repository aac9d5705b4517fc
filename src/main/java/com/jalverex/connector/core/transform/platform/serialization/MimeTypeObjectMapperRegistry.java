package com.jalverex.connector.core.transform.platform.serialization;

import java.util.Map;

import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Keeps the ObjectMapper that writes each target MIME type.
 */
public final class MimeTypeObjectMapperRegistry {
    private final Map<MimeType, ObjectMapper> targetObjectMappers =
            Map.of(MimeTypeUtils.APPLICATION_JSON, JsonMapper.builder().build());

    /**
     * Returns the mapper that writes the given MIME type. A type without one is refused.
     */
    public ObjectMapper getTargetObjectMapper(MimeType mimeType) {
        ObjectMapper objectMapper = targetObjectMappers.get(mimeType);
        if (objectMapper == null) {
            throw new IllegalArgumentException("No target ObjectMapper for %s".formatted(mimeType));
        }
        return objectMapper;
    }
}
