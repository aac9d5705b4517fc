package com.jalverex.connector.core.customizer;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.core.Ordered;

/**
 * Decides for each producer binding whether it needs an interceptor. The connector asks every
 * factory in order and applies each interceptor it gets to the messages the binding sends.
 */
public interface ProducerBindingMessageInterceptorFactory extends Ordered {

    /**
     * Returns an interceptor for the binding, or null when this factory does not apply to it.
     */
    @Nullable ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties properties);
}
