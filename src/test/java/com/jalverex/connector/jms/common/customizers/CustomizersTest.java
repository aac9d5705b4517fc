/*
 * Checks the four binding interceptor factories against the settings and topology that
 * CustomizersExample builds, so the test and the example share the same two workflows and six
 * binding names. Each test asks a factory for an interceptor by binder type and binding name. It
 * then runs a batched message through the interceptor and inspects the payload list or the list of
 * per-payload header maps under BinderHeaders.BATCH_HEADERS. Other tests check which factories
 * decline a binding by returning null, how interceptors fail on a message without batch headers,
 * and how LegacyTransformTypeMappingUtils converts maps and lists.
 */
package com.jalverex.connector.jms.common.customizers;

import static com.jalverex.connector.jms.common.customizers.CustomizersExample.batch;
import static com.jalverex.connector.jms.common.customizers.CustomizersExample.consumerProperties;
import static com.jalverex.connector.jms.common.customizers.CustomizersExample.producerProperties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.jcsmp.LegacyTransformTypeMappingUtils;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SDTStream;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

class CustomizersTest {
    /**
     * Transform is enabled for "transformed" and disabled for "legacy", so each workflow's
     * bindings reach a different factory; JUnit builds a new instance per test by default, so no
     * test sees another's state.
     */
    private final ConnectorProperties connectorProperties = CustomizersExample.connectorProperties();
    private final MicroIntegrationTopology topology = CustomizersExample.topology();
    private final JmsConsumerBindingInterceptorFactory jmsConsumer =
            new JmsConsumerBindingInterceptorFactory(connectorProperties, topology);
    private final LegacyJmsConsumerBindingInterceptorFactory legacyJmsConsumer =
            new LegacyJmsConsumerBindingInterceptorFactory(connectorProperties, topology);
    private final JmsProducerBindingInterceptorFactory jmsProducer =
            new JmsProducerBindingInterceptorFactory(new MimeTypeObjectMapperRegistry());
    private final LegacySolaceProducerBindingInterceptorFactory legacySolaceProducer =
            new LegacySolaceProducerBindingInterceptorFactory(connectorProperties, topology);

    @Test
    void jmsConsumerRemovesDestinationFromEveryBatchedHeadersMap() {
        // The batch has three payloads and three header maps, each holding jms_destination and a
        // jms_priority equal to its index, 0 to 2.
        Message<List<Object>> message = batch(CustomizersExample.received());
        Message<?> result = interceptor(jmsConsumer, "transformed-jms-in").after(message);

        // The same payload list comes back, so this interceptor changes only the batch headers.
        assertSame(message.getPayload(), result.getPayload());
        List<Map<String, Object>> batchHeaders = batchHeaders(result);
        assertEquals(3, batchHeaders.size());
        for (int i = 0; i < 3; i++) {
            assertFalse(batchHeaders.get(i).containsKey("jms_destination"));
            // The priority check proves each map keeps its other entries and stays at its position
            // in the list.
            assertEquals(i, batchHeaders.get(i).get("jms_priority"));
        }
    }

    @Test
    void legacyJmsConsumerMapsEachPayloadToSolace() {
        Message<?> result = interceptor(legacyJmsConsumer, "legacy-jms-in").after(batch(CustomizersExample.received()));

        // Payloads keep their order: the map becomes an SDTMap, the list an SDTStream, and the
        // string is unchanged.
        List<?> payloads = (List<?>) result.getPayload();
        assertInstanceOf(SDTMap.class, payloads.get(0));
        assertInstanceOf(SDTStream.class, payloads.get(1));
        assertEquals("text", payloads.get(2));
    }

    @Test
    void jmsProducerWritesNestedCollectionsAsJson() {
        // The JMS producer factory gets no settings or topology, so the test expects the same
        // output for both workflows.
        for (String bindingName : List.of("transformed-jms-out", "legacy-jms-out")) {
            Message<?> result = interceptor(jmsProducer, "jms", bindingName).before(batch(CustomizersExample.sent()));

            List<?> payloads = (List<?>) result.getPayload();
            // Top-level collections stay Java collections; only the nested map and list values
            // turn into JSON strings.
            assertEquals(Map.of("id", 1, "item", "{\"sku\":\"A1\"}"), payloads.get(0));
            assertEquals(List.of("a", "[\"b\",\"c\"]"), payloads.get(1));
            assertEquals("text", payloads.get(2));
        }
    }

    @Test
    void legacySolaceProducerWritesDestinationsAsStrings() {
        Message<?> result = interceptor(legacySolaceProducer, "solace", "legacy-solace-out").before(batch(CustomizersExample.sent()));

        for (Map<String, Object> headers : batchHeaders(result)) {
            assertEquals("queue://orders", headers.get("jms_destination"));
        }
    }

    @Test
    void otherBinderTypesGetNoInterceptor() {
        // Each factory declines a binder type other than its own, even for a binding name it would
        // otherwise take.
        assertNull(jmsConsumer.createIfNecessary("solace", consumerProperties("transformed-jms-in")));
        assertNull(legacyJmsConsumer.createIfNecessary("solace", consumerProperties("legacy-jms-in")));
        assertNull(jmsProducer.createIfNecessary("solace", producerProperties("transformed-jms-out")));
        assertNull(legacySolaceProducer.createIfNecessary("jms", producerProperties("legacy-solace-out")));
    }

    @Test
    void transformSettingPicksTheFactories() {
        // Transform enabled selects only the non-legacy consumer factory, and transform disabled
        // selects only the legacy one.
        assertNotNull(jmsConsumer.createIfNecessary("jms", consumerProperties("transformed-jms-in")));
        assertNull(legacyJmsConsumer.createIfNecessary("jms", consumerProperties("transformed-jms-in")));
        assertNull(jmsConsumer.createIfNecessary("jms", consumerProperties("legacy-jms-in")));
        assertNotNull(legacyJmsConsumer.createIfNecessary("jms", consumerProperties("legacy-jms-in")));
        // The Solace binding of the transformed workflow is in the topology but gets no legacy
        // interceptor, because that workflow has transform enabled.
        assertNull(legacySolaceProducer.createIfNecessary("solace", producerProperties("transformed-solace-out")));
    }

    @Test
    void messagesWithoutBatchHeadersFail() {
        // Without a BATCH_HEADERS header, the header lookup yields null, and both interceptors
        // must fail with a NullPointerException.
        Message<List<Object>> unbatched = MessageBuilder.withPayload(CustomizersExample.received()).build();

        ConsumerBindingMessageInterceptor consumer = interceptor(jmsConsumer, "transformed-jms-in");
        assertThrows(NullPointerException.class, () -> consumer.after(unbatched));
        ProducerBindingMessageInterceptor producer = interceptor(legacySolaceProducer, "solace", "legacy-solace-out");
        assertThrows(NullPointerException.class, () -> producer.before(unbatched));
    }

    @Test
    void jmsProducerKeepsNullsAndLeavesTheInboundMapUnchanged() {
        // A HashMap is used because Map.of rejects null values, and the test needs a null entry.
        Map<String, Object> inbound = new HashMap<>();
        inbound.put("missing", null);
        inbound.put("item", Map.of("sku", "A1"));
        List<Object> payloads = List.of(inbound);

        Message<?> result = interceptor(jmsProducer, "jms", "transformed-jms-out").before(batch(payloads));

        Map<?, ?> outbound = (Map<?, ?>) ((List<?>) result.getPayload()).get(0);
        // The null value comes through as null rather than being written as JSON.
        assertNull(outbound.get("missing"));
        assertEquals("{\"sku\":\"A1\"}", outbound.get("item"));
        // The inbound nested map is still a map, so the interceptor writes its output into a new
        // map and leaves the one it was given unchanged.
        assertEquals(Map.of("sku", "A1"), inbound.get("item"));
    }

    @Test
    void legacySolaceProducerKeepsStringDestinations() {
        // The destination is already a string here, unlike the ExampleQueue that batch() puts in.
        Message<?> message = MessageBuilder.withPayload(List.of("text"))
                .setHeader(BinderHeaders.BATCH_HEADERS, List.of(Map.of("jms_destination", "topic/orders")))
                .build();

        Message<?> result = interceptor(legacySolaceProducer, "solace", "legacy-solace-out").before(message);

        // A string destination passes through unchanged.
        assertEquals("topic/orders", batchHeaders(result).get(0).get("jms_destination"));
    }

    @Test
    void mapToSolaceKeepsEntriesAndOrder() throws Exception {
        SDTMap map = (SDTMap) LegacyTransformTypeMappingUtils.mapToSolace(Map.of("id", 1, "item", "A1"));
        assertEquals(1, map.getInteger("id"));
        assertEquals("A1", map.getString("item"));

        // Reading the stream back in order checks element order, and hasRemaining returning false
        // proves nothing extra was written.
        SDTStream stream = (SDTStream) LegacyTransformTypeMappingUtils.mapToSolace(List.of("a", "b"));
        assertEquals("a", stream.readString());
        assertEquals("b", stream.readString());
        assertFalse(stream.hasRemaining());
    }

    /**
     * Consumer interceptors are always requested for binder type "jms"; assertNotNull fails the
     * test right away if the factory declines, instead of a later NullPointerException.
     */
    private static ConsumerBindingMessageInterceptor interceptor(ConsumerBindingMessageInterceptorFactory factory,
            String bindingName) {
        ConsumerBindingMessageInterceptor interceptor = factory.createIfNecessary("jms", consumerProperties(bindingName));
        assertNotNull(interceptor);
        return interceptor;
    }

    private static ProducerBindingMessageInterceptor interceptor(ProducerBindingMessageInterceptorFactory factory,
            String binderType, String bindingName) {
        ProducerBindingMessageInterceptor interceptor = factory.createIfNecessary(binderType, producerProperties(bindingName));
        assertNotNull(interceptor);
        return interceptor;
    }

    /**
     * The cast is unchecked, and the method returns null when the message has no batch headers.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> batchHeaders(Message<?> message) {
        return (List<Map<String, Object>>) message.getHeaders().get(BinderHeaders.BATCH_HEADERS);
    }
}
