/*
 * Exposes REST endpoints and stream listeners that read customer account data from a backend
 * through one WebClient, turn it into CustomerAccount messages and publish them on the customer
 * account channel, keyed by an action name. Inbound owner-info messages are posted to the account
 * service URI under a configured timeout and a retry policy. When retries run out the message goes
 * to the requeue handler; on success an owner-info receipt with status SUCCESS is published.
 * Address messages from the retry channel are posted the same way and answered with a SUCCESS or
 * FAILURE receipt. The account-numbers endpoint fetches a rut list and fans each rut out to the
 * customer, billing and service account updates.
 */
package com.fentefen.service;

import com.fentefen.channel.CustomerAccountChannel;
import com.fentefen.channel.CustomerAccountRetryChannel;
import com.fentefen.domain.AddressMessage;
import com.fentefen.domain.BaseEntity;
import com.fentefen.domain.CustomerAccountBean;
import com.fentefen.domain.OwnerInfoMessage;
import com.fentefen.telco.model.Address;
import com.fentefen.telco.model.CustomerAccount;
import com.fentefen.telco.model.OwnerInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.handler.annotation.Headers;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

@Slf4j
@RestController
public class DelegateCustomerAccountService {

    /**
     * Status values written into receipts before they are published, so consumers can tell whether
     * the backend call worked.
     */
    public static final String RECEIPT_SUCCESS = "SUCCESS";
    public static final String RECEIPT_FAILED = "FAILURE";

    /**
     * Key read from the map returned by the rut list endpoint; its value is the list of ruts to
     * synchronise.
     */
    public static final String ACCOUNT_NUMBERS = "accountNumbers";
    /**
     * These action names go into the Kafka message key of every outgoing message, so a consumer
     * can tell owner-address, owner-info and full-account updates apart on the same channel.
     */
    public static final String UPDATE_OWNER_ADDRESS = "updateOwnerAddress";
    public static final String UPDATE_OWNER_INFO = "updateOwnerInfo";
    public static final String SYNCHRONIZE_CUSTOMER_ACCOUNT = "synchronizeCustomerAccount";
    /**
     * Attribute names of the JSON body returned for validation failures, as built by
     * handleMethodArgumentNotValidException.
     */
    public static final String BINDING_ERRORS = "bindingErrors";
    public static final String HAS_ERRORS = "hasErrors";

    @Autowired
    private CustomerAccountChannel customerAccountChannel;

    @Autowired
    private DelegateBillingAccountService billingAccountService;

    @Autowired
    private DelegateServiceAccountService serviceAccountService;

    @Autowired
    private Environment environment;

    /**
     * Single client used for every backend GET and POST in this class; the URIs come from
     * Environment properties.
     */
    @Autowired
    @Qualifier("backendServiceWebClient")
    private WebClient accountServiceWebClient;

    /**
     * A builder rather than a mapper, so writeValueAsString builds a fresh ObjectMapper on each
     * call.
     */
    @Autowired
    private Jackson2ObjectMapperBuilder jackson2ObjectMapperBuilder;

    /**
     * Decides through retryWhen in updateAccount whether a failed owner-info post is attempted
     * again.
     */
    @Autowired
    @Qualifier("streamRetryPolicy")
    private StreamRetryPolicy streamRetryPolicy;

    /**
     * Receives owner-info messages whose post still failed after all retries, together with the
     * requeue and publish channels.
     */
    @Autowired
    @Qualifier("messageRequeueHandler")
    private MessageRequeueHandler messageRequeueHandler;

    /**
     * Supplies the per-attempt timeout in milliseconds for owner-info posts.
     */
    @Autowired
    @Qualifier("externalRequestConfig")
    private ExternalRequestConfig externalRequestConfig;

    /**
     * Serialises with the application's Jackson settings. On a serialization error it logs and
     * returns null, so extraData fields built from it end up null instead of the call failing.
     */
    public String writeValueAsString(Object obj) {
        try {
            return jackson2ObjectMapperBuilder.build().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            log.error("writeValueAsString() error", e);
        }
        return null;
    }

    @GetMapping(path = "/delegate/customerAccounts/{rut}")
    @ResponseBody
    public Mono<CustomerAccountBean> updateCustomerAccount(@PathVariable String rut) {
        // The WebClient Mono is cold. Subscribing here starts one fetch that feeds publishing, and
        // WebFlux subscribes again to write the returned body, which issues a separate GET.
        Mono<CustomerAccountBean> response = getCustomerAccountFromService(rut);
        response.subscribe(value -> splitAndSendCustomerAccountMessage(value));
        // This logs the Mono object, not the bean, because the fetched value is not available yet
        // at this point.
        log.info("updateCustomerAccount() finished with response {}", response);
        return response;
    }

    @PostMapping(path = "/delegate/customerAccounts")
    public void updateCustomerAccount(@RequestBody @Validated(BaseEntity.Update.class) CustomerAccountBean pCustomerAccountBean) {
        log.info(pCustomerAccountBean.getMessage());
        splitAndSendCustomerAccountMessage(pCustomerAccountBean);
    }

    private void splitAndSendCustomerAccountMessage(CustomerAccountBean dataObj) {
        CustomerAccount ca = new CustomerAccount();
        // Conversion also empties the bean's moviles and direcciones lists, so the caller's bean
        // is changed by this call.
        convertCustomerAccountJson(dataObj, ca);
        // Without an account number there is no key for the account, so nothing is published and
        // the method only logs.
        if (StringUtils.isEmpty(ca.getAccountNumber())) {
            log.info("The response has no rut data: {} ", dataObj.toString());
            return;
        } else {
            Message<CustomerAccount> message = MessageBuilder.withPayload(ca)
                                                  .setHeader(KafkaHeaders.MESSAGE_KEY, SYNCHRONIZE_CUSTOMER_ACCOUNT)
                                                  .build();
            customerAccountChannel.publish().send(message);
            log.info("Sending out customer account message: {}", message);
        }
    }

    /**
     * The chain below is lazy: the timeout, retries, requeue and receipt all run only because of
     * the subscribe call at the end.
     */
    @StreamListener(target = CustomerAccountChannel.INPUT)
    public void updateAccount(@Valid @Payload OwnerInfoMessage accountInfo,
                              @Headers MessageHeaders headers) {
        log.info("Update the account information which is from upstream service {}", accountInfo.toString());
        // Read on every message, so a changed property takes effect without a restart if the
        // Environment reflects it.
        String uri = environment.getProperty("account.service.uri");
        // The timeout sits upstream of retryWhen. Each resubscription therefore gets a fresh
        // window; for example, 100 ms per attempt, not 100 ms overall.
        Mono<OwnerInfoMessage> result = restfulUpdate(accountInfo, uri)
                                          .timeout(Duration.ofMillis(externalRequestConfig.getTimeout()))
                                          .flatMap(response -> {
                                                       log.info("The operation's status code is {}", response.statusCode());
                                                       HttpStatus status = response.statusCode();
                                                       // For an error status the body is read to completion
                                                       // and discarded before the error is raised. This
                                                       // releases the exchange's connection, and the error
                                                       // then reaches the retry policy like a timeout
                                                       // would.
                                                       if (status.isError()) {
                                                           return response.bodyToMono(String.class).then(Mono.<OwnerInfoMessage>error(
                                                               new WebClientResponseException("Account update failed with status " + status,
                                                                                              status.value(), status.getReasonPhrase(), null, null, null)));
                                                       }
                                                       return response.bodyToMono(OwnerInfoMessage.class);
                                                   }
                                                  )
                                          .retryWhen(streamRetryPolicy::canRetry)
                                          .doOnError(error -> {
                                              log.info("error processing");
                                              messageRequeueHandler.handle(accountInfo, headers,
                                                                           customerAccountChannel.requeue(),
                                                                           customerAccountChannel.publish(),
                                                                           error, DelegateCustomerAccountService.UPDATE_OWNER_INFO);
                                          })
                                          .doOnSuccess(s -> log.info("Operation is processed Successfully "));
        // The receipt is built from the incoming message with its status changed, not from the
        // response body in updated.
        result.subscribe(updated -> {
            log.debug("Consume the final result:");
            accountInfo.setStatus(RECEIPT_SUCCESS);
            sendReceiptMessage(accountInfo, DelegateCustomerAccountService.UPDATE_OWNER_INFO);
        });

    }

    /**
     * Messages sent to the global error channel are only logged; nothing is retried or
     * acknowledged here.
     */
    @StreamListener("errorChannel")
    public void error(Message<?> message) {
        log.info("Handling global ERROR: " + message);
    }

    /**
     * The request body type is taken from the runtime class of input, so input must not be null,
     * since getClass would throw. exchange yields the response for any status, and the caller must
     * check it.
     */
    protected <T> Mono<ClientResponse> restfulUpdate(T input, String uri) {
        log.debug("restfulCall(): update action's url is {}", uri);
        Mono<ClientResponse> response = accountServiceWebClient.post()
                                          .uri(uri)
                                          .contentType(MediaType.APPLICATION_JSON)
                                          .accept(MediaType.APPLICATION_JSON)
                                          .body(Mono.just(input), (Class<T>) input.getClass())
                                          .exchange();
        return response;
    }

    /**
     * The params fill the URI template variables in order, for example "/accounts/{id}" with "42"
     * becomes "/accounts/42".
     */
    protected Mono<ClientResponse> restfulRetrieveCall(String uri, Object... params) {
        Mono<ClientResponse> response = accountServiceWebClient.get()
                                          .uri(uri, params)
                                          .accept(MediaType.APPLICATION_JSON)
                                          .exchange();
        return response;
    }

    /**
     * Subscribes to the error channel of the anonymous retry-input consumer; failures from
     * retryUpdateCustomer land here and are only logged.
     */
    @ServiceActivator(inputChannel = "CUSTOMER_ACCOUNT_UPDATE_RETRY_INPUT.anonymous.errors")
    public void processRetryError(Message<AddressMessage> am) {
        log.info("processRetryError, {}", am);
    }

    @StreamListener(target = CustomerAccountRetryChannel.INPUT)
    public void retryUpdateCustomer(@Payload AddressMessage am) {
        log.info("Get retry message :" + am.toString());
        // The post goes to account.service.uri with the AddressMessage as the JSON body.
        Mono<ClientResponse> resp = callUpdateCustomerAccountService(am);
        // A failed call is logged and replaced by an IllegalStateException. The subscriber below
        // has no error callback, so no receipt is sent for such failures.
        resp.doOnError(error -> {
                log.info(error.toString());
                throw new IllegalStateException();
        }).flatMap(response -> response.bodyToMono(String.class).thenReturn(response)).subscribe(response -> {
            // A 2xx status gives a SUCCESS receipt and a 4xx or 5xx gives FAILURE. Any other
            // status, such as 3xx, sends no receipt.
            if (response.statusCode().is2xxSuccessful()) {
                log.info("Post message to mock service success!");
                am.setStatus(RECEIPT_SUCCESS);
                sendReceiptMessage(am, DelegateCustomerAccountService.UPDATE_OWNER_ADDRESS);
            } else if (response.statusCode().isError()) {
                log.info("Post message to mock service has a error. The status codes is {}", response.statusCode());
                am.setStatus(RECEIPT_FAILED);
                sendReceiptMessage(am, DelegateCustomerAccountService.UPDATE_OWNER_ADDRESS);
            }
        });

    }

    /**
     * Both overloads catch every exception from building or sending, so a publish failure is only
     * logged and the caller carries on as if it had been sent.
     */
    private void sendReceiptMessage(AddressMessage pReceipt, String action) {
        try {
            Message<AddressMessage> receiptMessage = MessageBuilder.withPayload(pReceipt)
                                                     .setHeader(KafkaHeaders.MESSAGE_KEY, action)
                                                     .build();
            customerAccountChannel.publish().send(receiptMessage);
            log.info("Delegate system sent out receipt message {}", receiptMessage);

        } catch (Exception e) {
            log.error("Something goes wrong, please see details:", e);
        }
    }

    private void sendReceiptMessage(OwnerInfoMessage pReceipt, String action) {
        try {
            Message<OwnerInfoMessage> receiptMessage = MessageBuilder.withPayload(pReceipt)
                                                         .setHeader(KafkaHeaders.MESSAGE_KEY, action)
                                                         .build();
            customerAccountChannel.publish().send(receiptMessage);
            log.info("Delegate system sent out receipt message {}", receiptMessage);
        } catch (Exception e) {
            log.error("Something goes wrong, please see details:", e);
        }

    }

    /**
     * Sends the owner-info update with status already SUCCESS on the simulateSend channel instead
     * of publish. This lets the message come back through the stream input as if from upstream,
     * and the message is echoed as the response.
     */
    @PostMapping(path = "/delegate/customerAccounts/{rut}/ownerInfo")
    public OwnerInfoMessage updateCustomerAccountOwnerInfo(@PathVariable String rut, @RequestBody OwnerInfo ownerInfo) {
        OwnerInfoMessage oim = new OwnerInfoMessage();
        oim.setCustomerAccountId(rut);
        oim.setOwnerInfo(ownerInfo);
        oim.setStatus(RECEIPT_SUCCESS);

        Message<OwnerInfoMessage> message = MessageBuilder.withPayload(oim)
                                              .setHeader(KafkaHeaders.MESSAGE_KEY, UPDATE_OWNER_INFO)
                                              .build();
        customerAccountChannel.simulateSend().send(message);
        log.info("Sending out updateOwnerInfo message: {}", message);

        return oim;
    }

    /**
     * Builds a body like {hasErrors: true, bindingErrors: {name: "must not be blank"}}. Field
     * errors are keyed by field name and global errors by object name. ModelMap keeps one value
     * per key, so with two errors on "name" the later message replaces the earlier.
     */
    @ExceptionHandler(WebExchangeBindException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ModelMap handleMethodArgumentNotValidException(WebExchangeBindException ex) {
        BindingResult bindingResult = ex.getBindingResult();
        ModelMap map = new ModelMap();
        map.addAttribute(HAS_ERRORS, true);

        ModelMap errorMap = new ModelMap();
        for (ObjectError objectError : bindingResult.getAllErrors()) {
            if (objectError instanceof FieldError) {
                FieldError fieldError = (FieldError) objectError;
                errorMap.addAttribute(fieldError.getField(), fieldError.getDefaultMessage());
            } else {
                errorMap.addAttribute(objectError.getObjectName(), objectError.getDefaultMessage());
            }
        }
        log.debug("Controller validation error handling: {}", errorMap.toString());

        map.addAttribute(BINDING_ERRORS, errorMap);

        return map;
    }

    /**
     * The address is validated with the default group, and failures go through the
     * WebExchangeBindException handler.
     */
    @PostMapping(path = "/delegate/customerAccounts/{rut}/address")
    public AddressMessage updateCustomerAccountAddress(@PathVariable String rut, @RequestBody @Validated Address address)
    {
        AddressMessage am = new AddressMessage();
        am.setAddress(address);
        am.setCustomerAccountId(rut);
        am.setStatus(RECEIPT_SUCCESS);

        Message<AddressMessage> message = MessageBuilder.withPayload(am).setHeader(KafkaHeaders.MESSAGE_KEY, UPDATE_OWNER_ADDRESS).build();

        // Publishing goes through sendReceiptMessage, which builds its own message with the
        // UPDATE_OWNER_ADDRESS key. A send failure is therefore only logged and the endpoint still
        // returns am.
        sendReceiptMessage(am, UPDATE_OWNER_ADDRESS);
        log.info("Sending out updateOwnerAddress message: {}", message);
        return am;
    }

    /**
     * Posts to the same account.service.uri as owner-info updates. exchange returns the response
     * whatever its status, leaving status handling to retryUpdateCustomer.
     */
    private Mono<ClientResponse> callUpdateCustomerAccountService(AddressMessage am) {
        log.info("Processed message got from actor system: {}", am.toString());
        // kick off the call to customer account restful service
        String uri = environment.getProperty("account.service.uri");
        log.info(uri);
        Mono<ClientResponse> response = accountServiceWebClient.post()
                                          .uri(uri)
                                          .contentType(MediaType.APPLICATION_JSON)
                                          .accept(MediaType.APPLICATION_JSON)
                                          .body(Mono.just(am), AddressMessage.class)
                                          .exchange();
        return response;
    }

    /**
     * Same request as the AddressMessage overload, but with the body declared as OwnerInfoMessage.
     */
    private Mono<ClientResponse> callUpdateCustomerAccountService(OwnerInfoMessage am) {
        log.info("Processed message got from actor system: {}", am.toString());
        // kick off the call to customer account restful service
        String uri = environment.getProperty("account.service.uri");
        log.info(uri);
        Mono<ClientResponse> response = accountServiceWebClient.post()
                                          .uri(uri)
                                          .contentType(MediaType.APPLICATION_JSON)
                                          .accept(MediaType.APPLICATION_JSON)
                                          .body(Mono.just(am), OwnerInfoMessage.class)
                                          .exchange();
        return response;
    }

    /**
     * Maps the nested cliente data onto a CustomerAccount. The account number doubles as id and
     * owner document ID, and the document type is fixed to rut.
     */
    private void convertCustomerAccountJson(CustomerAccountBean caj, CustomerAccount ca) {
        // A bean without data or cliente throws NullPointerException here; nothing in this method
        // guards it.
        CustomerAccountBean.Cliente cajc = caj.getData().getCliente();
        ca.setId(cajc.getAccountNumber());
        ca.setAccountNumber(cajc.getAccountNumber());
        OwnerInfo lOwnerInfo = new OwnerInfo();
        lOwnerInfo.setPhoneNumber(cajc.getCelularDeContacto());
        lOwnerInfo.setEmailAddress(cajc.getEmailDeContacto());
        lOwnerInfo.setName(cajc.getNombres());
        lOwnerInfo.setDocumentID(cajc.getAccountNumber());
        lOwnerInfo.setDocumentType("rut");

        ca.setAccountOwner(lOwnerInfo);
        List<String> saIds = new ArrayList<>();
        // Takes only the first account number of each direccion and skips direcciones with none.
        // Then it appends every movil's contract id. Example: direcciones with [A, B] and [] plus
        // one movil with contract C give [A, C].
        caj.getData().getCliente().getDirecciones().forEach(dc -> {
            if (dc.getNumeroCuenta().size() > 0) {
                saIds.add(dc.getNumeroCuenta().get(0).getNumeroCuenta());
            }
        });

        caj.getData().getCliente().getMoviles().forEach(mov -> {
            saIds.add(mov.getIdContrato());
        });

        ca.setServiceAccountIds(saIds);
        // Service and billing account ids are set to the same list instance, so changing one list
        // on the CustomerAccount changes both.
        ca.setBillingAccountIds(saIds);
        // The lists are cleared after their ids are collected, so extraData holds the remaining
        // customer data without addresses and mobiles. The caller's bean is changed as well.
        caj.getData().getCliente().getMoviles().clear();
        caj.getData().getCliente().getDirecciones().clear();
        ca.setExtraData(writeValueAsString(caj.getData()));
    }

    /**
     * retrieve turns a 4xx or 5xx response into an error signal, so subscribers get an error and
     * no bean. The rut fills the first template variable of account.service.data_uri.
     */
    public Mono<CustomerAccountBean> getCustomerAccountFromService(String rut) {
        log.info("Calling getCustomerAccountFromService() entering ...");
        String uri = environment.getProperty("account.service.data_uri");
        log.info(uri);
        Mono<CustomerAccountBean> response = accountServiceWebClient.get()
                                               .uri(uri, rut)
                                               .accept(MediaType.APPLICATION_JSON)
                                               .retrieve()
                                               .bodyToMono(CustomerAccountBean.class);
        // Logs the Mono description, not the account, since no request has run yet.
        log.info("getCustomerAccountFromService Response is : {}", response);
        return response;
    }

    @GetMapping(path = "/delegate/accountNumbers")
    @ResponseBody
    public Mono<Map<String, List<String>>> getUpdatedRutList() {
        // Like the customer fetch, this Mono is cold. The subscribe below and the framework
        // writing the response each trigger their own GET of the rut list.
        Mono<Map<String, List<String>>> result = getRutListFromService();
        // An error is logged here and again inside getRutListFromService. The subscriber has no
        // error callback, so a failed fetch starts no updates.
        result.doOnError(error -> log.error("update rut list error", error))
          .subscribe(map -> {
              // The response must carry this key: a missing key gives null and forEach throws.
              List<String> rutList = map.get(ACCOUNT_NUMBERS);
              // Each rut starts three independent updates, and each one fetches its account data
              // on its own. For example, two ruts lead to six backend reads in addition to the rut
              // list itself.
              rutList.forEach(rut -> {
                  updateCustomerAccount(rut);
                  billingAccountService.updateBillingAccount(rut);
                  serviceAccountService.updateServiceAccount(rut);
              });
          });
        return result;
    }

    /**
     * Expects a JSON object mapping strings to string lists, for example {"accountNumbers": ["r1",
     * "r2"]}. Other keys are decoded but ignored by the caller.
     */
    private Mono<Map<String, List<String>>> getRutListFromService() {
        log.info("Calling getRutListFromService() entering ...");
        String uri = environment.getProperty("billing.service.ruts_uri");
        log.info("Billing account uri: {}", uri);
        Mono<Map<String, List<String>>> response = accountServiceWebClient.get()
                                       .uri(uri)
                                       .accept(MediaType.APPLICATION_JSON)
                                       .retrieve()
                                       .bodyToMono(new ParameterizedTypeReference<Map<String, List<String>>>() {})
                                       .doOnSuccess(success -> {
                                           log.info("getRutListFromService calling success!");
                                       })
                                       .doOnError(e -> {
                                           log.error("getRutListFromService get some error", e);
                                       })
                                       ;
        return response;
    }
}
