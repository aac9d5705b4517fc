package com.jalverex.connector.core.customizer;

import org.springframework.messaging.Message;

/**
 * Rewrites the messages of one producer binding. The connector applies it to every message the
 * binding is about to send.
 */
public interface ProducerBindingMessageInterceptor {

    /**
     * Returns the message that the binding sends in place of the given one.
     */
    Message<?> before(Message<?> message);
}
