package com.jalverex.connector.core.customizer;

import org.springframework.messaging.Message;

/**
 * Rewrites the messages of one consumer binding. The connector applies it to every message the
 * binding receives, before the workflow sees it.
 */
public interface ConsumerBindingMessageInterceptor {

    /**
     * Returns the message that the workflow receives in place of the given one.
     */
    Message<?> after(Message<?> message);
}
