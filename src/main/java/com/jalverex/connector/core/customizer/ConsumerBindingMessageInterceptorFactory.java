package com.jalverex.connector.core.customizer;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.core.Ordered;

/**
 * Decides for each consumer binding whether it needs an interceptor. The connector asks every
 * factory in order and applies each interceptor it gets to the binding's received messages.
 */
public interface ConsumerBindingMessageInterceptorFactory extends Ordered {

    /**
     * Returns an interceptor for the binding, or null when this factory does not apply to it.
     */
    @Nullable ConsumerBindingMessageInterceptor createIfNecessary(String binderType, ConsumerProperties consumerProperties);
}
