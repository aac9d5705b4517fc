package com.jalverex.connector.jms.common.customizers;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import jakarta.jms.Queue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.core.OrderComparator;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Does the connector's part for the four factories. Two workflows, one with transform enabled and
 * one with it disabled, each hold a JMS consumer, a JMS producer and a Solace producer binding. Every
 * binding gets a batched message through the interceptors that the factories hand out, and the
 * message is printed before and after.
 */
public final class CustomizersExample {
    static final String TRANSFORMED = "transformed";
    static final String LEGACY = "legacy";

    private CustomizersExample() {
    }

    public static void main(String[] args) {
        ConnectorProperties connectorProperties = connectorProperties();
        MicroIntegrationTopology topology = topology();
        List<ConsumerBindingMessageInterceptorFactory> consumerFactories = new ArrayList<>(List.of(
                new JmsConsumerBindingInterceptorFactory(connectorProperties, topology),
                new LegacyJmsConsumerBindingInterceptorFactory(connectorProperties, topology)));
        List<ProducerBindingMessageInterceptorFactory> producerFactories = new ArrayList<>(List.of(
                new JmsProducerBindingInterceptorFactory(new MimeTypeObjectMapperRegistry()),
                new LegacySolaceProducerBindingInterceptorFactory(connectorProperties, topology)));
        OrderComparator.sort(consumerFactories);
        OrderComparator.sort(producerFactories);

        for (String workflowId : List.of(TRANSFORMED, LEGACY)) {
            System.out.println("== workflow " + workflowId);
            receive(consumerFactories, workflowId + "-jms-in", batch(received()));
            send(producerFactories, "jms", workflowId + "-jms-out", batch(sent()));
            send(producerFactories, "solace", workflowId + "-solace-out", batch(sent()));
        }
    }

    /**
     * Returns the settings of the two workflows.
     */
    static ConnectorProperties connectorProperties() {
        ConnectorProperties connectorProperties = new ConnectorProperties();
        for (String workflowId : List.of(TRANSFORMED, LEGACY)) {
            WorkflowProperties workflowProperties = new WorkflowProperties();
            workflowProperties.getTransform().setEnabled(workflowId.equals(TRANSFORMED));
            connectorProperties.getWorkflows().put(workflowId, workflowProperties);
        }
        return connectorProperties;
    }

    /**
     * Returns the topology that puts the three bindings named after each workflow in it.
     */
    static MicroIntegrationTopology topology() {
        Map<String, String> workflowIdsByBindingName = new LinkedHashMap<>();
        for (String workflowId : List.of(TRANSFORMED, LEGACY)) {
            for (String binding : List.of("-jms-in", "-jms-out", "-solace-out")) {
                workflowIdsByBindingName.put(workflowId + binding, workflowId);
            }
        }
        return new MicroIntegrationTopology(workflowIdsByBindingName);
    }

    /**
     * Returns the payloads of a batch as JMS delivers it: a flat map, a flat list and a string.
     */
    static List<Object> received() {
        return List.of(Map.of("id", 1, "item", "A1"), List.of("a", "b"), "text");
    }

    /**
     * Returns the payloads of a batch as a workflow sends it: a map holding a nested map, a list
     * holding a nested list and a string.
     */
    static List<Object> sent() {
        return List.of(Map.of("id", 1, "item", Map.of("sku", "A1")), List.of("a", List.of("b", "c")), "text");
    }

    /**
     * Returns a batched message with one headers map per payload, each with a jms_destination.
     */
    static Message<List<Object>> batch(List<Object> payloads) {
        List<Map<String, Object>> batchHeaders = new ArrayList<>();
        for (int i = 0; i < payloads.size(); i++) {
            batchHeaders.add(Map.of("jms_destination", new ExampleQueue("orders"), "jms_priority", i));
        }
        return MessageBuilder.withPayload(payloads).setHeader(BinderHeaders.BATCH_HEADERS, batchHeaders).build();
    }

    static ConsumerProperties consumerProperties(String bindingName) {
        ConsumerProperties consumerProperties = new ConsumerProperties();
        consumerProperties.populateBindingName(bindingName);
        return consumerProperties;
    }

    static ProducerProperties producerProperties(String bindingName) {
        ProducerProperties producerProperties = new ProducerProperties();
        producerProperties.populateBindingName(bindingName);
        return producerProperties;
    }

    private static void receive(List<ConsumerBindingMessageInterceptorFactory> factories, String bindingName,
            Message<?> message) {
        List<String> applied = new ArrayList<>();
        Message<?> result = message;
        for (ConsumerBindingMessageInterceptorFactory factory : factories) {
            ConsumerBindingMessageInterceptor interceptor = factory.createIfNecessary("jms", consumerProperties(bindingName));
            if (interceptor != null) {
                applied.add(factory.getClass().getSimpleName());
                result = interceptor.after(result);
            }
        }
        print("jms consumer " + bindingName, applied, message, result);
    }

    private static void send(List<ProducerBindingMessageInterceptorFactory> factories, String binderType,
            String bindingName, Message<?> message) {
        List<String> applied = new ArrayList<>();
        Message<?> result = message;
        for (ProducerBindingMessageInterceptorFactory factory : factories) {
            ProducerBindingMessageInterceptor interceptor = factory.createIfNecessary(binderType, producerProperties(bindingName));
            if (interceptor != null) {
                applied.add(factory.getClass().getSimpleName());
                result = interceptor.before(result);
            }
        }
        print(binderType + " producer " + bindingName, applied, message, result);
    }

    private static void print(String binding, List<String> applied, Message<?> before, Message<?> after) {
        System.out.println(binding + ": applied " + applied);
        System.out.println("  payload before: " + before.getPayload());
        System.out.println("  payload after:  " + after.getPayload());
        System.out.println("  batch headers before: " + before.getHeaders().get(BinderHeaders.BATCH_HEADERS));
        System.out.println("  batch headers after:  " + after.getHeaders().get(BinderHeaders.BATCH_HEADERS));
    }

    /**
     * Stands in for a JMS provider's queue. Its string form names it, as a provider's does.
     */
    record ExampleQueue(String name) implements Queue {

        @Override
        public String getQueueName() {
            return name;
        }

        @Override
        public String toString() {
            return "queue://" + name;
        }
    }
}
