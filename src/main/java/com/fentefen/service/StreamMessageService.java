package com.fentefen.service;

import com.fentefen.constants.CommonConstants;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.stereotype.Service;

@Service
public class StreamMessageService {

    private static final Logger log = LoggerFactory.getLogger(StreamMessageService.class);

    /**
     * requeue the message to message broker with the incremented requeue count in its headers.
     * @param messageBody
     * @param headers
     * @param messageChannel
     * @param currentNumOfRequeue
     * @param <B>
     */
    protected <B> void reQueueMessage(B messageBody, MessageHeaders headers, MessageChannel messageChannel, int currentNumOfRequeue) {
        // Only the retry header is overridden. Every other incoming header is copied unchanged.
        Map<String, Object> headerParams = new HashMap<>();
        log.info("requeue - {} times.", currentNumOfRequeue + 1);
        // The pre-increment stores the new total. A message arriving with 2 leaves with 3, and the
        // log line above already shows 3.
        headerParams.put(CommonConstants.NUMBER_OF_REQUEUE_IN_HEADER, ++currentNumOfRequeue);
        sendMessage(messageChannel, messageBody, headers, headerParams);
    }

    /**
     * construct the stream message based on given parameters
     * @param messageBody
     * @param headers
     * @param headerParams
     * @param <B>
     * @return
     */
    protected <B> Message<B> constructMessage(B messageBody, MessageHeaders headers, Map<String, Object> headerParams) {
        // Headers are copied before headerParams are applied, so a headerParams entry replaces an
        // incoming header of the same name.
        MessageBuilder mb = MessageBuilder.withPayload(messageBody).copyHeaders(headers);

        for (Map.Entry<String, Object> entry : headerParams.entrySet()) {
            mb.setHeader(entry.getKey(), entry.getValue());
        }

        Message<B> message = mb.build();
        log.debug("The final message is {}", message);
        return message;
    }

    /**
     * send message to the channel, base on the message broker setting as input.
     * @param mc
     * @param messageBody
     * @param headers
     * @param headerParams
     * @param <B>
     */
    public <B> void sendMessage(MessageChannel mc, B messageBody, MessageHeaders headers, Map<String, Object> headerParams) {
        Message<B> message = constructMessage(messageBody, headers, headerParams);
        mc.send(message);
        log.debug("Send message: {}", message);
    }

}
