/*
 * Exercises the billing REST endpoints. A GET for RUT answers the backend's billing document and
 * publishes one billing account per detail. A POST of the sample publishes the same two accounts,
 * and a rut changed to an invalid value gives 400 with nothing published.
 */
package com.fentefen.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fentefen.JobTestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

public class DelegateBillingAccountServiceTest extends JobTestSupport {

    @Test
    public void billingFetchPublishesOneAccountPerDetailWithItsDocumentsAddress() throws Exception {
        webClient.get().uri("/delegate/billingAccounts/{rut}", RUT).exchange()
                 .expectStatus().isOk()
                 .expectBody().jsonPath("$.data.cliente.deudaCliente.RutCliente").isEqualTo(RUT);

        // Detail order in the sample decides message order: 100001 comes out first, then 200001.
        JsonNode first = take(billingAccountChannel.publish(), "synchronizeBillingAccount");
        assertThat(first.path("id").asText()).isEqualTo("100001");
        assertThat(first.path("serviceAccountId").asText()).isEqualTo("100001");
        assertThat(first.path("customerAccountId").asText()).isEqualTo(RUT);
        // The balance reaches the message as accountBalance.amount, 15990.0 for the first detail
        // of the sample.
        assertThat(first.at("/accountBalance/amount").asDouble()).isEqualTo(15990.0);
        assertThat(first.at("/billingAddress/address1").asText()).isEqualTo("Av Providencia 100, Santiago");
        JsonNode second = take(billingAccountChannel.publish(), "synchronizeBillingAccount");
        assertThat(second.path("id").asText()).isEqualTo("200001");
        assertThat(second.at("/billingAddress/address1").asText()).isEqualTo("Casilla 12, Santiago");
    }

    @Test
    public void postedBillingIsPublishedWhenValidAndRefusedWhenNot() throws Exception {
        ObjectNode billing = sample("billing");
        post("/delegate/billingAccounts", billing).expectStatus().isOk();
        // Drains both messages of the valid post, so the later poll can only see what the refused
        // post would have published.
        for (int i = 0; i < 2; i++) {
            take(billingAccountChannel.publish(), "synchronizeBillingAccount");
        }

        ((ObjectNode) billing.at("/data/cliente/deudaCliente")).put("RutCliente", "not a rut");
        post("/delegate/billingAccounts", billing).expectStatus().isBadRequest();
        // poll() without a timeout returns at once, so this checks the channel's queue is empty
        // when the 400 arrives.
        assertThat(messageCollector.forChannel(billingAccountChannel.publish()).poll()).isNull();
    }
}
