/*
 * Builds a Reactor retry companion that lets a failing source be resubscribed up to a configured
 * number of times, with a delay that grows linearly, unless the error's class is excluded.
 * canRetry pairs each error with its attempt index and asks checkRetryRules whether to continue.
 * If allowed, it maps the index to a delay; otherwise it rethrows the error so retrying ends.
 * Settings are bound from configuration properties.
 */
package com.fentefen.service;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
@ConfigurationProperties("spring.cloud.stream.policies.retries")
@Data
public class StreamRetryPolicy {

    private static final Logger log = LoggerFactory.getLogger(StreamRetryPolicy.class);

    /**
     * With the default of four, indexes 0 to 3 are allowed and index 4 fails the check, so the
     * fifth error propagates.
     */
    private int maxNumberOfRetries = 4;

    /**
     * Step of the linear back off in milliseconds; the delay is the index times this value.
     */
    private long intervalTimeForRetries = 100; // n * 100ms

    private List<Class> retryExclusionOfException = new ArrayList<>();

    /**
     * Apply the customized retry rules to the retry companion, with a linear back off delay.
     * @param companion the Flux of Exception thrown when it fails
     * @return
     */
    public Flux<Long> canRetry(Flux<Throwable> companion) {
        return companion
                .doOnNext(exception -> log.debug("Retry - Exception happend at {}, the details as below:{}", LocalTime.now(), exception))
                .zipWith(Flux.range(0, getMaxNumberOfRetries() + 1), (exception, currentNumberOfRetry) -> {
                    log.info("Retry - {} times. Check if allow to retry again.", currentNumberOfRetry + 1);
                    boolean allowRetry = checkRetryRules(currentNumberOfRetry, exception);
                    if (allowRetry) {
                        return currentNumberOfRetry;
                    } else {
                        // Exceptions.propagate lets the lambda throw checked exceptions; the error
                        // terminates the companion and fails the retried sequence.
                        throw Exceptions.propagate(exception);
                    }
                })
                .flatMap(index -> {
                    // For example, with an interval of 100, indexes 0, 1, 2 and 3 wait 0, 100, 200
                    // and 300 ms.
                    long waitTime = index * intervalTimeForRetries;
                    log.debug("Retry - back off policy to delay {} ms", waitTime);
                    return Mono.delay(Duration.ofMillis(waitTime));
                })
                .doOnNext(s -> {
                    log.debug("Retry - onNext retried {} times at {}", s, LocalTime.now());
                });
    }

    /**
     * check the condition for retry again
     * @param currentNumberOfRetry the current times of rety
     * @param exception the exception that causes retry
     * @return
     */
    protected boolean checkRetryRules(int currentNumberOfRetry, Throwable exception) {
        boolean allowRetry = currentNumberOfRetry < maxNumberOfRetries;

        if (allowRetry) {
            // Subclasses of a listed exception are excluded too, since isAssignableFrom accepts
            // any thrown class that extends it.
            allowRetry = !retryExclusionOfException.parallelStream().anyMatch(error -> error.isAssignableFrom(exception.getClass()));
        }

        log.debug("Retry - Check if matched the retry rules, the result is {}", allowRetry);

        return allowRetry;
    }
}
