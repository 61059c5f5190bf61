/*
 * Sends an arbitrary text payload to the processor's input binding and expects the rut list on its
 * output. The same customer, billing and service publications as the REST rut list must follow.
 */
package com.fentefen.processor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fentefen.JobTestSupport;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.integration.support.MessageBuilder;

public class DelegateCustomerAccountProcessorTest extends JobTestSupport {

    @Autowired
    private Processor processor;

    @Test
    public void inputMessageAnswersTheRutListOnOutput() throws Exception {
        processor.input().send(MessageBuilder.withPayload("refresh").build());

        assertThat(MAPPER.readTree(next(processor.output()).getPayload().toString()).path("accountNumbers").toString())
                .isEqualTo("[\"" + RUT + "\"]");
        assertRutPublished();
    }
}
