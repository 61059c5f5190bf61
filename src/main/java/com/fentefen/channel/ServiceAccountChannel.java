/*
 * Declares a Spring Cloud Stream binding pair for service account updates: one subscribable
 * inbound channel and one outbound channel for publishing.
 */
package com.fentefen.channel;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

public interface ServiceAccountChannel {
    String SERVICE_ACCOUNT_UPDATE = "SERVICE_ACCOUNT_UPDATE";

    /**
     * Resolves to SERVICE_ACCOUNT_UPDATE_OUTPUT and SERVICE_ACCOUNT_UPDATE_INPUT, the keys used in
     * binding configuration.
     */
    String OUTPUT = ServiceAccountChannel.SERVICE_ACCOUNT_UPDATE + "_OUTPUT";
    String INPUT = ServiceAccountChannel.SERVICE_ACCOUNT_UPDATE + "_INPUT";

    @Input(ServiceAccountChannel.INPUT)
    SubscribableChannel subscribe();

    @Output(ServiceAccountChannel.OUTPUT)
    MessageChannel publish();
}
