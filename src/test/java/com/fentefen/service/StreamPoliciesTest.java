/*
 * Plain unit tests of the two policies, without Spring. StreamRetryPolicy allows a retry up to a
 * count of 3, while MessageRequeueHandler allows a requeue only up to 2. Both refuse an excluded
 * exception type and any subclass of it.
 */
package com.fentefen.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class StreamPoliciesTest {

    @Test
    public void retryIsAllowedBelowTheLimitOnly() {
        StreamRetryPolicy policy = new StreamRetryPolicy();
        assertThat(policy.checkRetryRules(3, new TimeoutException())).isTrue();
        // Count 4 is the first refused retry; count 3 is still allowed.
        assertThat(policy.checkRetryRules(4, new TimeoutException())).isFalse();
    }

    @Test
    public void retryIsRefusedForAnExcludedException() {
        StreamRetryPolicy policy = new StreamRetryPolicy();
        policy.setRetryExclusionOfException(Collections.singletonList(IOException.class));
        assertThat(policy.checkRetryRules(0, new IOException())).isFalse();
        // FileNotFoundException extends IOException, so exclusions match by type assignability,
        // not only the exact class.
        assertThat(policy.checkRetryRules(0, new FileNotFoundException())).isFalse();
        assertThat(policy.checkRetryRules(0, new TimeoutException())).isTrue();
    }

    @Test
    public void requeueCountsAMissingCountAsZeroAndStopsAtTheLimit() {
        MessageRequeueHandler handler = new MessageRequeueHandler();
        // A null count is taken as 0, so a message without the retry header can be requeued.
        assertThat(handler.canRequeue(null, new TimeoutException())).isTrue();
        assertThat(handler.canRequeue(2, new TimeoutException())).isTrue();
        // Count 3 is refused here, one below the retry limit; the integration test's header value
        // of 3 is not requeued because of this.
        assertThat(handler.canRequeue(3, new TimeoutException())).isFalse();
    }

    @Test
    public void requeueIsRefusedForAnExcludedException() {
        MessageRequeueHandler handler = new MessageRequeueHandler();
        handler.setRequeueExclusionOfException(Collections.singletonList(IOException.class));
        assertThat(handler.canRequeue(0, new IOException())).isFalse();
        assertThat(handler.canRequeue(0, new FileNotFoundException())).isFalse();
        assertThat(handler.canRequeue(0, new TimeoutException())).isTrue();
    }
}
