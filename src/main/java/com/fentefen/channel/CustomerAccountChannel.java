/*
 * Declares the customer account update bindings: one inbound subscribable channel and three
 * outbound channels, for normal publishing, requeueing and a simulated send, each bound under its
 * own name.
 */
package com.fentefen.channel;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

public interface CustomerAccountChannel {
    String CUSTOMER_ACCOUNT_UPDATE = "CUSTOMER_ACCOUNT_UPDATE";

    String OUTPUT = CustomerAccountChannel.CUSTOMER_ACCOUNT_UPDATE + "_OUTPUT";
    String INPUT = CustomerAccountChannel.CUSTOMER_ACCOUNT_UPDATE + "_INPUT";
    /**
     * Each name adds a distinct suffix to the shared prefix, for example
     * CUSTOMER_ACCOUNT_UPDATE_REQUEUE, so every method gets a separate binding.
     */
    String SIMULATE_OUTPUT = CustomerAccountChannel.CUSTOMER_ACCOUNT_UPDATE + "_SIMULATE_OUTPUT";
    String REQUEUE = CustomerAccountChannel.CUSTOMER_ACCOUNT_UPDATE + "_REQUEUE";

    @Input(CustomerAccountChannel.INPUT)
    SubscribableChannel subscribe();

    @Output(CustomerAccountChannel.OUTPUT)
    MessageChannel publish();

    @Output(CustomerAccountChannel.REQUEUE)
    MessageChannel requeue();

    @Output(CustomerAccountChannel.SIMULATE_OUTPUT)
    MessageChannel simulateSend();
}
