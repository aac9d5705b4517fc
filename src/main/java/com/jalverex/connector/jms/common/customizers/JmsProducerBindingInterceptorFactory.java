/*
 * Flattens nested structures in outgoing batched JMS payloads by turning any map or collection
 * found one level inside a map or list element into a JSON string. The factory fetches the JSON
 * ObjectMapper from the MIME-type registry once, at construction. It hands that same instance to
 * every interceptor it creates, which happens for every jms producer binding whatever its
 * properties. before treats the payload as a list of batch elements, processes each one, and
 * rebuilds the message with the original headers.
 */
package com.jalverex.connector.jms.common.customizers;

import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.core.Ordered;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.util.MimeTypeUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

public final class JmsProducerBindingInterceptorFactory implements ProducerBindingMessageInterceptorFactory {
    private final ObjectMapper objectMapper;

    public JmsProducerBindingInterceptorFactory(MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
        this.objectMapper = mimeTypeObjectMapperRegistry.getTargetObjectMapper(MimeTypeUtils.APPLICATION_JSON);
    }

    @Override
    public @Nullable ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties properties) {
        if (!"jms".equals(binderType)) {
            return null;
        }

        return new Interceptor(objectMapper);
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    private static final class Interceptor implements ProducerBindingMessageInterceptor {
        private final ObjectMapper objectMapper;

        public Interceptor(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Message<?> before(Message<?> message) {
            // The payload must be a List; any other payload type fails here with a
            // ClassCastException.
            List<Object> batchPayloads = (List<Object>) message.getPayload();
            List<Object> newBatchPayloads = batchPayloads.stream()
                    .map(this::processMessage)
                    .toList();
            return new GenericMessage<>(newBatchPayloads, message.getHeaders());
        }

        @SuppressWarnings("unchecked")
        private Object processMessage(Object payload) {
            // Nested maps and collections inside a map or list payload are serialized to JSON strings.
            if (payload instanceof Map) {
                // Copying into a HashMap leaves the incoming map unchanged, but it does not keep
                // any key order that map had.
                Map<String, Object> map = new HashMap<>((Map<String, Object>) payload);
                // Example: for {id=1, tags=[a, b]} the id stays 1 and tags now holds the mapper's
                // JSON text for the list [a, b].
                map.replaceAll((k, v) -> flattenIfNecessary(v));
                return map;
            }
            if (payload instanceof List) {
                List<Object> list = new ArrayList<>((List<Object>) payload);
                list.replaceAll(this::flattenIfNecessary);
                return list;
            }
            // Elements that are neither a Map nor a List, such as a string or a Set, are returned
            // unchanged.
            return payload;
        }

        private @Nullable Object flattenIfNecessary(@Nullable Object v) {
            if (v == null) {
                return null;
            }
            // Only this one level is converted; anything nested deeper is written by the mapper as
            // part of the same JSON string.
            if (v instanceof Map || v instanceof Collection) {
                try {
                    return objectMapper.writeValueAsString(v);
                } catch (JacksonException e) {
                    // A serialization failure aborts the whole batch with a MessagingException
                    // that keeps the Jackson exception as its cause.
                    throw new MessagingException("Failed to flatten nested collections in payload", e);
                }
            }
            return v;
        }
    }
}
