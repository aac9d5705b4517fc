/*
 * Converts each payload of a batched message received on a JMS consumer binding with
 * LegacyTransformTypeMappingUtils.mapToSolace and keeps the original headers. The factory creates
 * this interceptor only for the jms binder and only when the binding's workflow has transform
 * disabled. That is the inverse of the condition the non-legacy JMS consumer factory uses. It
 * reports the lowest precedence, so in Spring's Ordered sorting it comes after the factories that
 * declare the highest precedence.
 */
package com.jalverex.connector.jms.common.customizers;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.jcsmp.LegacyTransformTypeMappingUtils;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.core.Ordered;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;

public final class LegacyJmsConsumerBindingInterceptorFactory implements ConsumerBindingMessageInterceptorFactory {
    private final ConnectorProperties connectorProperties;
    private final MicroIntegrationTopology topology;

    public LegacyJmsConsumerBindingInterceptorFactory(ConnectorProperties connectorProperties, MicroIntegrationTopology topology) {
        this.connectorProperties = connectorProperties;
        this.topology = topology;
    }

    @Override
    public @Nullable ConsumerBindingMessageInterceptor createIfNecessary(String binderType, ConsumerProperties consumerProperties) {
        if (!"jms".equals(binderType)) {
            return null;
        }

        if (!isLegacyTransformEnabled(consumerProperties.getBindingName())) {
            return null;
        }

        return new Interceptor();
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }

    private boolean isLegacyTransformEnabled(String bindingName) {
        String workflowId = topology.binding(bindingName).workflowId();
        WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
        // Because of the negation, a workflow with transform enabled yields false here and
        // therefore gets no interceptor.
        return !workflowProperties.getTransform().isEnabled();
    }

    private static final class Interceptor implements ConsumerBindingMessageInterceptor {

        @Override
        public Message<?> after(Message<?> message) {
            // Map each JMS payload in the batch to its Solace equivalent type.
            List<?> batchPayloads = (List<?>) message.getPayload();
            // The payload must be a List of batch elements; the element count and order are kept,
            // and the new list is unmodifiable.
            List<?> newBatchPayloads = batchPayloads.stream()
                    .map(LegacyTransformTypeMappingUtils::mapToSolace)
                    .toList();
            return new GenericMessage<>(newBatchPayloads, message.getHeaders());
        }

    }
}
