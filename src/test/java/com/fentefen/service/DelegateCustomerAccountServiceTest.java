/*
 * Covers the customer account flows end to end. REST fetches and posts publish synchronize
 * messages, and owner-info and address updates answer SUCCESS and emit on the simulate or publish
 * outputs. Messages on the subscribe input are posted to the fake backend and receipted. A failed
 * backend call requeues the message with X_RETRIES_HEADER raised by one, and once past the limit
 * the failure goes to errorChannel. The 404 and dropped-connection outcomes these tests rely on
 * come from the JobTestSupport fake.
 */
package com.fentefen.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fentefen.JobTestSupport;
import com.fentefen.channel.CustomerAccountRetryChannel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.SubscribableChannel;

public class DelegateCustomerAccountServiceTest extends JobTestSupport {

    @Autowired
    private CustomerAccountRetryChannel customerAccountRetryChannel;

    /**
     * The qualifier picks the bean named errorChannel, Spring Integration's global error channel.
     */
    @Autowired
    @Qualifier("errorChannel")
    private SubscribableChannel errorChannel;

    @Test
    public void customerFetchAnswersTheBeanAndPublishesTheCustomerAccount() throws Exception {
        webClient.get().uri("/delegate/customerAccounts/{rut}", RUT).exchange()
                 .expectStatus().isOk()
                 .expectBody().jsonPath("$.data.cliente.rut").isEqualTo(RUT);

        JsonNode account = take(customerAccountChannel.publish(), "synchronizeCustomerAccount");
        assertThat(account.path("accountNumber").asText()).isEqualTo(RUT);
        assertThat(account.at("/accountOwner/emailAddress").asText()).isEqualTo("ana.rojas@correo.cl");
        // The sample holds two service ids, 100001 and 200001; the next line requires the billing
        // ids to be the same list.
        assertThat(account.path("serviceAccountIds").toString()).isEqualTo("[\"100001\",\"200001\"]");
        assertThat(account.path("billingAccountIds")).isEqualTo(account.path("serviceAccountIds"));
    }

    @Test
    public void postedCustomerIsPublishedWhenValidAndRefusedWithResolvedMessagesWhenNot() throws Exception {
        ObjectNode customer = sample("customers");
        post("/delegate/customerAccounts", customer).expectStatus().isOk();
        assertThat(take(customerAccountChannel.publish(), "synchronizeCustomerAccount").path("id").asText()).isEqualTo(RUT);

        ((ObjectNode) customer.at("/data/cliente")).put("rut", "123").put("nombres", "").putArray("moviles");
        // Each error is keyed by its property path; the rut fault shows up under accountNumber,
        // the bean's name for it.
        post("/delegate/customerAccounts", customer).expectStatus().isBadRequest()
                .expectBody()
                .jsonPath("$.hasErrors").isEqualTo(true)
                .jsonPath("$.bindingErrors['data.cliente.nombres']").isEqualTo("This field must not be blank.")
                .jsonPath("$.bindingErrors['data.cliente.moviles']").isEqualTo("This field must not be blank.")
                .jsonPath("$.bindingErrors['data.cliente.accountNumber']")
                .isEqualTo("The rut must be digits, a hyphen and digits, such as 12345678-9.");
        assertThat(messageCollector.forChannel(customerAccountChannel.publish()).poll()).isNull();
    }

    @Test
    public void ownerInfoUpdateAnswersSuccessAndIsSentOnTheSimulateOutput() throws Exception {
        post("/delegate/customerAccounts/" + RUT + "/ownerInfo", MAPPER.createObjectNode().put("name", "Ana"))
                .expectStatus().isOk()
                .expectBody().jsonPath("$.status").isEqualTo("SUCCESS");

        // The owner-info update goes out on simulateSend with key updateOwnerInfo, not on publish.
        JsonNode sent = take(customerAccountChannel.simulateSend(), "updateOwnerInfo");
        assertThat(sent.path("customerAccountId").asText()).isEqualTo(RUT);
        assertThat(sent.at("/ownerInfo/name").asText()).isEqualTo("Ana");
    }

    @Test
    public void addressUpdateAnswersAndPublishesSuccessReceipt() throws Exception {
        post("/delegate/customerAccounts/" + RUT + "/address", MAPPER.createObjectNode().put("address1", "Av 1"))
                .expectStatus().isOk()
                .expectBody().jsonPath("$.status").isEqualTo("SUCCESS");

        // The address update's receipt goes out on publish with key updateOwnerAddress, carrying
        // the posted address back.
        JsonNode receipt = take(customerAccountChannel.publish(), "updateOwnerAddress");
        assertThat(receipt.path("status").asText()).isEqualTo("SUCCESS");
        assertThat(receipt.at("/address/address1").asText()).isEqualTo("Av 1");
    }

    @Test
    public void rutListIsAnsweredAndEachRutIsPublished() throws Exception {
        webClient.get().uri("/delegate/accountNumbers").exchange()
                 .expectStatus().isOk()
                 .expectBody().jsonPath("$.accountNumbers[0]").isEqualTo(RUT);

        assertRutPublished();
    }

    @Test
    public void ownerInfoMessageIsPostedToTheBackendAndReceipted() throws Exception {
        customerAccountChannel.subscribe().send(ownerInfoMessage(RUT, 0));

        // Waits for the fake to record the post, because the backend call happens after send
        // returns or on another thread.
        assertThat(POSTED.poll(5, TimeUnit.SECONDS).path("customerAccountId").asText()).isEqualTo(RUT);
        assertThat(take(customerAccountChannel.publish(), "updateOwnerInfo").path("status").asText()).isEqualTo("SUCCESS");
    }

    @Test
    public void failingUpdateIsRequeuedWithOneMoreRetryUntilTheLimit() throws Exception {
        // The fake answers 404 for this unknown rut; the message is requeued with the count raised
        // from 0 to 1.
        customerAccountChannel.subscribe().send(ownerInfoMessage("22222222-2", 0));
        assertThat(next(customerAccountChannel.requeue()).getHeaders().get("X_RETRIES_HEADER")).isEqualTo(1);
        // A dropped connection is requeued the same way, with the count raised from 1 to 2.
        customerAccountChannel.subscribe().send(ownerInfoMessage(DOWN_RUT, 1));
        assertThat(next(customerAccountChannel.requeue()).getHeaders().get("X_RETRIES_HEADER")).isEqualTo(2);

        BlockingQueue<Message<?>> errors = new LinkedBlockingQueue<>();
        MessageHandler errorCollector = errors::add;
        // A temporary subscriber captures errors; it is removed in finally so later tests sharing
        // the context don't feed this queue.
        errorChannel.subscribe(errorCollector);
        try {
            // A count of 3 is past the requeue limit: the message comes out on publish, and the
            // error reaches errorChannel still keyed updateOwnerInfo.
            customerAccountChannel.subscribe().send(ownerInfoMessage(DOWN_RUT, 3));
            Message<?> failed = next(customerAccountChannel.publish());
            assertThat(MAPPER.readTree(failed.getPayload().toString()).path("status").asText()).isEqualTo("success");
            Message<?> error = errors.poll(5, TimeUnit.SECONDS);
            assertThat(error.getPayload()).isInstanceOf(Throwable.class);
            assertThat(error.getHeaders().get("kafka_messageKey")).isEqualTo("updateOwnerInfo");
        } finally {
            errorChannel.unsubscribe(errorCollector);
        }
        // Confirms the count-3 failure was not requeued as well.
        assertThat(messageCollector.forChannel(customerAccountChannel.requeue()).poll()).isNull();
    }

    @Test
    public void ownerInfoMessageWithACustomerIdLongerThanARutIsRefused() {
        // The id is 13 characters against the 10 of a rut; the refusal is thrown from send itself,
        // naming the field.
        assertThatThrownBy(() -> customerAccountChannel.subscribe().send(ownerInfoMessage("1234567890-12", 0)))
                .isInstanceOf(MessagingException.class)
                .hasMessageContaining("customerAccountId");
    }

    @Test
    public void addressRetryGivesSuccessForAKnownRutAndFailureForAnUnknownOne() throws Exception {
        // A known rut gets a SUCCESS receipt; 22222222-2, which the fake answers with 404, gets
        // FAILURE.
        customerAccountRetryChannel.subscribe().send(json(MAPPER.createObjectNode().put("customerAccountId", RUT)).build());
        assertThat(take(customerAccountChannel.publish(), "updateOwnerAddress").path("status").asText()).isEqualTo("SUCCESS");

        customerAccountRetryChannel.subscribe().send(json(MAPPER.createObjectNode().put("customerAccountId", "22222222-2")).build());
        assertThat(take(customerAccountChannel.publish(), "updateOwnerAddress").path("status").asText()).isEqualTo("FAILURE");
    }

    private Message<String> ownerInfoMessage(String customerAccountId, int retries) {
        ObjectNode body = MAPPER.createObjectNode().put("customerAccountId", customerAccountId);
        body.putObject("ownerInfo").put("name", "Ana");
        // The retry count travels as an Integer header, which is what the requeue assertions
        // compare against.
        return json(body).setHeader("X_RETRIES_HEADER", retries).build();
    }

    private static MessageBuilder<String> json(JsonNode body) {
        // The contentType header marks the string payload as JSON for message conversion.
        return MessageBuilder.withPayload(body.toString()).setHeader("contentType", "application/json");
    }
}
