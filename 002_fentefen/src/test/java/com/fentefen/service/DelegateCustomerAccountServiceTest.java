package com.fentefen.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fentefen.channel.CustomerAccountChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.test.binder.MessageCollector;
import org.springframework.http.MediaType;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.Message;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.reactive.server.WebTestClient;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class DelegateCustomerAccountServiceTest {

    @Autowired
    private WebTestClient webClient;

    @Autowired
    private MessageCollector messageCollector;

    @Autowired
    private CustomerAccountChannel customerAccountChannel;

    @Test
    public void addressUpdateAnswersAndPublishesSuccessReceipt() {
        webClient.post().uri("/delegate/customerAccounts/{rut}/address", "12345678-9")
                 .contentType(MediaType.APPLICATION_JSON)
                 .syncBody("{\"city\":\"Santiago\",\"address1\":\"Av 1\",\"country\":\"CL\"}")
                 .exchange()
                 .expectStatus().isOk()
                 .expectBody()
                 .jsonPath("$.status").isEqualTo("SUCCESS")
                 .jsonPath("$.customerAccountId").isEqualTo("12345678-9")
                 .jsonPath("$.address.address1").isEqualTo("Av 1");

        Message<?> sent = messageCollector.forChannel(customerAccountChannel.publish()).poll();
        assertThat(sent.getHeaders().get(KafkaHeaders.MESSAGE_KEY)).isEqualTo("updateOwnerAddress");
        assertThat(sent.getPayload().toString()).contains("\"status\":\"SUCCESS\"", "\"customerAccountId\":\"12345678-9\"");
    }
}
