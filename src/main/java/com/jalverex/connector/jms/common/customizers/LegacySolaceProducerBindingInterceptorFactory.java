/*
 * Converts the jms_destination header of each batched message to a string before it is published
 * on a Solace producer binding. The factory creates the interceptor only for the solace binder and
 * only when the binding's workflow has transform disabled, which it finds through the topology and
 * the connector properties. before reads the BatchHeaders list and rewrites each entry. It then
 * rebuilds the root message with the same payload and the new list. The factory reports the
 * highest precedence under Spring's Ordered.
 */
package com.jalverex.connector.jms.common.customizers;

import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import jakarta.jms.Destination;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.core.Ordered;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;

public class LegacySolaceProducerBindingInterceptorFactory implements ProducerBindingMessageInterceptorFactory {
    private final ConnectorProperties connectorProperties;
    private final MicroIntegrationTopology topology;

    public LegacySolaceProducerBindingInterceptorFactory(ConnectorProperties connectorProperties, MicroIntegrationTopology topology) {
        this.connectorProperties = connectorProperties;
        this.topology = topology;
    }

    @Override
    public @Nullable ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties properties) {
        // The binder type must equal solace exactly; every other binder, including jms, gets null.
        if (!"solace".equals(binderType)) {
            return null;
        }

        if (!isLegacyTransformEnabled(properties.getBindingName())) {
            return null;
        }

        return new Interceptor();
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    private boolean isLegacyTransformEnabled(String bindingName) {
        String workflowId = topology.binding(bindingName).workflowId();
        WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
        // This is the same lookup the other factories use; because of the negation, an enabled
        // transform suppresses this interceptor.
        return !workflowProperties.getTransform().isEnabled();
    }

    private static class Interceptor implements ProducerBindingMessageInterceptor {

        @SuppressWarnings("unchecked")
        @Override
        public Message<?> before(Message<?> message) {
            // Replace Destination values of the jms_destination header in each batched headers object
            // with their string form.
            List<Map<String, Object>> sourceBatchedHeaders =
                    message.getHeaders().get(BinderHeaders.BATCH_HEADERS, List.class);
            // Without the BatchHeaders list there are no per-message headers to rewrite, so the
            // message is rejected instead of published.
            if (sourceBatchedHeaders == null) {
                throw new NullPointerException(
                        "Solace message is missing %s headers".formatted(BinderHeaders.BATCH_HEADERS));
            }

            List<Map<String, Object>> newBatchedHeaders = sourceBatchedHeaders.stream()
                    .map(h -> {
                        MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.fromMap(h);
                        Object headerValue = headerAccessor.getHeader("jms_destination");
                        // Only a jakarta.jms.Destination is converted, using its toString result.
                        // A value that is already a string, any other type, or an absent header is
                        // left as it was.
                        if (headerValue instanceof Destination destination) {
                            headerAccessor.setHeader("jms_destination", destination.toString());
                        }
                        // Each entry becomes a new MessageHeaders built from the accessor; the
                        // list keeps the batch order and is unmodifiable.
                        return headerAccessor.getMessageHeaders();
                    })
                    .collect(Collectors.toUnmodifiableList());

            // The headers in the root message are immutable, so copy them into a mutable accessor.
            MessageHeaderAccessor rootHeaderAccessor = MessageHeaderAccessor.getMutableAccessor(message);
            rootHeaderAccessor.setHeader(BinderHeaders.BATCH_HEADERS, newBatchedHeaders);
            // The payload list passes through unchanged; only the root headers, with BatchHeaders
            // replaced, are new.
            return new GenericMessage<>(message.getPayload(), rootHeaderAccessor.getMessageHeaders());
        }
    }

}
