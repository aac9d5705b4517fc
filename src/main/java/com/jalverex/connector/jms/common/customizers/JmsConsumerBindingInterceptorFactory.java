/*
 * Strips the jms_destination header from every per-message header map in the BatchHeaders of a
 * batched message received on a JMS consumer binding. createIfNecessary returns an interceptor
 * only for the jms binder and only when the workflow owning the binding has transform enabled, and
 * null otherwise. That check finds the binding's workflow id in the topology, then that workflow's
 * properties in the connector properties. The interceptor's after method rebuilds the header list
 * and the root message while the payload stays as it was.
 */
package com.jalverex.connector.jms.common.customizers;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.core.Ordered;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;

public final class JmsConsumerBindingInterceptorFactory implements ConsumerBindingMessageInterceptorFactory {
    private final ConnectorProperties connectorProperties;
    private final MicroIntegrationTopology topology;

    public JmsConsumerBindingInterceptorFactory(ConnectorProperties connectorProperties, MicroIntegrationTopology topology) {
        this.connectorProperties = connectorProperties;
        this.topology = topology;
    }

    @Override
    public @Nullable ConsumerBindingMessageInterceptor createIfNecessary(String binderType, ConsumerProperties consumerProperties) {
        // Any binder type other than the exact string jms, including a different letter case, gets
        // no interceptor.
        if (!"jms".equals(binderType)) {
            return null;
        }

        if (!isTransformEnabled(consumerProperties.getBindingName())) {
            return null;
        }

        return new Interceptor();
    }

    /**
     * Uses the same workflow lookup as the legacy JMS consumer factory but with the opposite
     * result, so for a given JMS binding only one of the two factories creates an interceptor.
     */
    private boolean isTransformEnabled(String bindingName) {
        String workflowId = topology.binding(bindingName).workflowId();
        WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
        return workflowProperties.getTransform().isEnabled();
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    private static final class Interceptor implements ConsumerBindingMessageInterceptor {

        @SuppressWarnings("unchecked")
        @Override
        public Message<?> after(Message<?> message) {
            // Remove the jms_destination header from all headers objects nested in batched messages.
            final List<Map<String, Object>> batchedHeaders =
                    message.getHeaders().get(BinderHeaders.BATCH_HEADERS, List.class);
            // A message without the BatchHeaders list is rejected rather than passed through, so
            // this interceptor only works on batched consumption.
            if (batchedHeaders == null) {
                throw new NullPointerException(
                        "JMS message is missing %s headers".formatted(BinderHeaders.BATCH_HEADERS));
            }

            // Batch order is kept: for a batch of three messages the new list has three header
            // objects in the same positions, each without jms_destination, and the list is
            // unmodifiable.
            List<Map<String, Object>> newBatchedHeaders = batchedHeaders.stream()
                    .map(h -> {
                        MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.fromMap(h);
                        headerAccessor.removeHeader("jms_destination");
                        return headerAccessor.getMessageHeaders();
                    })
                    .collect(Collectors.toUnmodifiableList());

            // The headers in the root message are immutable, so copy them into a mutable accessor.
            MessageHeaderAccessor rootHeaderAccessor = MessageHeaderAccessor.getMutableAccessor(message);
            rootHeaderAccessor.setHeader(BinderHeaders.BATCH_HEADERS, newBatchedHeaders);
            // The payload object is reused; only the headers, with BatchHeaders replaced, are new.
            return new GenericMessage<>(message.getPayload(), rootHeaderAccessor.getMessageHeaders());
        }

    }
}
