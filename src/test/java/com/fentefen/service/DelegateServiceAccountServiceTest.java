/*
 * Exercises the service account REST endpoints. A GET for RUT publishes one service account per
 * direccion, carrying its internet and cable products, and then one per movil. A POST of the
 * customer sample publishes the same two, and an invalid idContrato on a movil makes the post
 * return 400 with nothing published.
 */
package com.fentefen.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fentefen.JobTestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

public class DelegateServiceAccountServiceTest extends JobTestSupport {

    @Test
    public void serviceFetchPublishesOneAccountPerDireccionAndPerMovil() throws Exception {
        webClient.get().uri("/delegate/serviceAccounts/{rut}", RUT).exchange()
                 .expectStatus().isOk()
                 .expectBody().jsonPath("$.data.cliente.rut").isEqualTo(RUT);

        JsonNode direccion = take(serviceAccountChannel.publish(), "synchronizeServiceAccount");
        assertThat(direccion.path("id").asText()).isEqualTo("100001");
        assertThat(direccion.path("billingAccountId").asText()).isEqualTo("100001");
        // An exact string match, so it also fixes the order in which Address fields are
        // serialized: city, address1, country.
        assertThat(direccion.path("serviceAddress").toString())
                .isEqualTo("{\"city\":\"Santiago\",\"address1\":\"Av Providencia 100\",\"country\":\"CL\"}");
        assertThat(direccion.path("services").toString()).isEqualTo(
                "[{\"productType\":\"Internet\",\"productId\":\"INT300\"},{\"productType\":\"Cable\",\"productId\":\"TVHD\"}]");
        JsonNode movil = take(serviceAccountChannel.publish(), "synchronizeServiceAccount");
        assertThat(movil.path("id").asText()).isEqualTo("200001");
        // The movil's account carries the same address1 as the direccion in the sample.
        assertThat(movil.at("/serviceAddress/address1").asText()).isEqualTo("Av Providencia 100");
        assertThat(movil.path("services").toString()).isEqualTo("[{\"productType\":\"Postpago\",\"productId\":\"PLAN20GB\"}]");
    }

    @Test
    public void postedServicesArePublishedWhenValidAndRefusedWhenNot() throws Exception {
        ObjectNode customer = sample("customers");
        post("/delegate/serviceAccounts", customer).expectStatus().isOk();
        // Drains both messages of the valid post before the refused one is checked.
        for (int i = 0; i < 2; i++) {
            take(serviceAccountChannel.publish(), "synchronizeServiceAccount");
        }

        ((ObjectNode) customer.at("/data/cliente/moviles/0")).put("idContrato", "12");
        post("/delegate/serviceAccounts", customer).expectStatus().isBadRequest();
        assertThat(messageCollector.forChannel(serviceAccountChannel.publish()).poll()).isNull();
    }
}
