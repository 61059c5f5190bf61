/*
 * Declares a separate inbound and outbound binding pair for retrying customer account updates. It
 * sits alongside the main customer account channels.
 */
package com.fentefen.channel;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

public interface CustomerAccountRetryChannel {
    /**
     * Same prefix as CustomerAccountChannel, but the _RETRY_ suffixes keep these binding names
     * distinct from that interface's _INPUT and _OUTPUT.
     */
    String CUSTOMER_ACCOUNT_UPDATE = "CUSTOMER_ACCOUNT_UPDATE";

    String OUTPUT = CustomerAccountRetryChannel.CUSTOMER_ACCOUNT_UPDATE + "_RETRY_OUTPUT";
    String INPUT = CustomerAccountRetryChannel.CUSTOMER_ACCOUNT_UPDATE + "_RETRY_INPUT";

    @Input(CustomerAccountRetryChannel.INPUT)
    SubscribableChannel subscribe();

    @Output(CustomerAccountRetryChannel.OUTPUT)
    MessageChannel publish();
}
