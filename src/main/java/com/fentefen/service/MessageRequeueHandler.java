package com.fentefen.service;

import com.fentefen.constants.CommonConstants;
import com.fentefen.domain.BaseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.stereotype.Component;

/**
 * Bound to properties under spring.cloud.stream.policies.requeue; the field values below apply
 * when none are set.
 */
@Component
@ConfigurationProperties(prefix = "spring.cloud.stream.policies.requeue")
@Data
public class MessageRequeueHandler {

    private static final Logger log = LoggerFactory.getLogger(MessageRequeueHandler.class);

    /**
     * Requeue is allowed while the count already done is below this. With 3, counts 0, 1 and 2
     * requeue, and 3 takes the failure path.
     */
    private int maxNumberOfRetryByRequeue = 3;

    private List<Class> requeueExclusionOfException = new ArrayList<>();

    @Autowired
    @Qualifier("errorChannel")
    private MessageChannel globalErrorChannel;

    @Autowired
    @Qualifier("streamMessageService")
    private StreamMessageService streamMessageService;

    /**
     * the handler to handdle the requeue success or failure.
     * @param currentNumberOfRetryByRequeue
     * @param e
     * @param sHandler
     * @param fHandler
     */
    public void handleRequeue(Integer currentNumberOfRetryByRequeue, Throwable e, RequeueSuccessHandler sHandler, RequeueFailureHandler fHandler) {
        // Exactly one of the two handlers runs per call.
        if (this.canRequeue(currentNumberOfRetryByRequeue, e)) {
            sHandler.executeRequeue(currentNumberOfRetryByRequeue);
        } else {
            fHandler.processFailure();
        }

    }

    /**
     * enchancment the logic for when could to requeue a message
     * @param currentNumberOfRetryByRequeue the current times of requeue
     * @param e the error object when met exceptions
     */
    public boolean canRequeue(Integer currentNumberOfRetryByRequeue, Throwable e) {
        // A message that was never requeued carries no count, so null is treated as zero.
        if (currentNumberOfRetryByRequeue == null) {
            currentNumberOfRetryByRequeue = 0;
        }

        log.debug("Requeue - Check if match the requeue condition, retried -> {} times before", currentNumberOfRetryByRequeue);

        boolean allowToRequeue = currentNumberOfRetryByRequeue < getMaxNumberOfRetryByRequeue();

        if (allowToRequeue) {
            // This check runs only while the count is under the limit, so e is read only on this
            // branch.
            allowToRequeue = !requeueExclusionOfException.parallelStream().anyMatch(error -> error.isAssignableFrom(e.getClass()));
        }

        log.debug("Retry - Check if matched the requeue rules, the result is {}", allowToRequeue);

        return allowToRequeue;
    }

    /**
     * process the requeue for the consumer exceptions. the requeue times will be added in message headers.
     * @param messageBody
     * @param headers
     * @param requeueChannel
     * @param outputChannel
     * @param ex
     * @param <B>
     */
    public <B extends BaseEntity> void handle(B messageBody, MessageHeaders headers, MessageChannel requeueChannel, MessageChannel outputChannel, Throwable ex, String messageKey) {
        // The header holds how many requeues were already done.
        // StreamMessageService.reQueueMessage writes it.
        Integer retriedCountInHeader = (Integer) headers.get(CommonConstants.NUMBER_OF_REQUEUE_IN_HEADER);
        retriedCountInHeader = (retriedCountInHeader == null) ? 0 : retriedCountInHeader;
        // The success path gets the current count and reQueueMessage stores count plus one, so the
        // header goes 1, 2, 3 across requeues.
        this.handleRequeue(retriedCountInHeader, ex,
                (numOfRequeue) -> streamMessageService.reQueueMessage(messageBody, headers, requeueChannel, numOfRequeue),
                () -> {
                    log.warn("Requeue - Failed after requeue X times:" + ex.getMessage());

                    messageBody.setStatus(CommonConstants.STRING_SUCCESS);

                    /**
                     * let the application to know that this message is processed and moved to failured message queue.
                     */
                    streamMessageService.sendMessage(outputChannel, messageBody, headers, new HashMap<>());

                    /**
                     * if requeued for failed after .e.g 3 times, then send it to error channel
                     */
                    Map<String, Object> headerParams = new HashMap<>();
                    // The message key is added only to the error message. The output message keeps
                    // just the incoming headers.
                    headerParams.put(KafkaHeaders.MESSAGE_KEY, messageKey);
                    // The exception itself is the payload here, sent with the original headers.
                    streamMessageService.sendMessage(globalErrorChannel, ex, headers, headerParams);
                });
    }

    @FunctionalInterface
    public interface RequeueSuccessHandler {
        /**
         * Receives the count before it is incremented.
         */
        void executeRequeue(int currentNumOfRequeue);
    }

    @FunctionalInterface
    public interface RequeueFailureHandler {
        void processFailure();
    }
}
