/*
 * Declares a Spring Cloud Stream binding pair for billing account updates. The application
 * subscribes to one inbound channel and sends on one outbound channel.
 */
package com.fentefen.channel;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

public interface BillingAccountChannel {
    String BILLING_ACCOUNT_UPDATE = "BILLING_ACCOUNT_UPDATE";

    /**
     * Binding names come out as BILLING_ACCOUNT_UPDATE_OUTPUT and BILLING_ACCOUNT_UPDATE_INPUT,
     * and binding configuration is keyed by these exact strings.
     */
    String OUTPUT = BillingAccountChannel.BILLING_ACCOUNT_UPDATE + "_OUTPUT";
    String INPUT = BillingAccountChannel.BILLING_ACCOUNT_UPDATE + "_INPUT";

    @Input(BillingAccountChannel.INPUT)
    SubscribableChannel subscribe();

    @Output(BillingAccountChannel.OUTPUT)
    MessageChannel publish();
}
