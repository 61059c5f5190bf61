/*
 * Turns a customer debt record into per-account billing messages published on the billing account
 * channel. The record either is fetched from the backend by rut through the GET endpoint or
 * arrives as a validated body on the POST endpoint. Both routes go through
 * splitAndSendBillingAccountMessage, which calls convertBillingAccountJson to build one
 * BillingAccount per debt account and sends those that have a non-empty id. The shared WebClient
 * and the billing.service.uri property supply the fetch.
 */
package com.fentefen.service;

import com.fentefen.channel.BillingAccountChannel;
import com.fentefen.domain.BaseEntity;
import com.fentefen.domain.BillingAccountBean;
import com.fentefen.telco.model.BillingAccount;
import com.fentefen.telco.model.BillingAddress;
import com.fentefen.telco.model.Currency;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.Message;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@RestController
public class DelegateBillingAccountService 
{
    private static final Logger log = LoggerFactory.getLogger(DelegateBillingAccountService.class);
    
    /**
     * Set as the Kafka message key on every billing message, so all published messages share this
     * one key.
     */
    public static final String SYNCHRONIZE_BILLING_ACCOUNT = "synchronizeBillingAccount";

    @Autowired
    private BillingAccountChannel billingAccountChannel;

    @Autowired
    private DelegateCustomerAccountService customerAccountService;
    
    @Autowired
	private Environment environment;
	
	@Autowired
	@Qualifier("backendServiceWebClient")
	private WebClient accountServiceWebClient;
    
    
    @GetMapping(path = "/delegate/billingAccounts/{rut}")
    @ResponseBody
    public Mono<BillingAccountBean> updateBillingAccount(@PathVariable String rut)
    {
    	// The returned Mono is lazy; no request is made until something subscribes.
    	Mono<BillingAccountBean> response = getBillingAccountByService(rut);
    	// This subscription starts its own fetch, and the split-and-send runs asynchronously once
    	// the body arrives, after the Mono has already been handed back to the framework.
    	response.subscribe((value) -> splitAndSendBillingAccountMessage(value));
        return response;
    }
    
    @PostMapping(path = "/delegate/billingAccounts")
    public void updateBillingAccount(@Validated(BaseEntity.Update.class) @RequestBody BillingAccountBean pBillingAccountBean)
    {
        // Runs only after the body passes validation for the Update group; the endpoint returns no
        // body.
        splitAndSendBillingAccountMessage(pBillingAccountBean);
    }
    
    private void splitAndSendBillingAccountMessage(BillingAccountBean dataObj)
    {
    	// Filled in place by convertBillingAccountJson before any message is sent.
    	List<BillingAccount> baList = new ArrayList<>();
    	convertBillingAccountJson(dataObj, baList);
    	
    	baList.forEach((ba) -> {
    		// Accounts whose id (copied from numeroCuenta) is null or empty are skipped rather
    		// than published.
    		if(StringUtils.isNotEmpty(ba.getId()) )
            {
    			Message<BillingAccount> message = MessageBuilder.withPayload(ba)
    									.setHeader(KafkaHeaders.MESSAGE_KEY, SYNCHRONIZE_BILLING_ACCOUNT)
    									.build();
                // Each qualifying account is sent as its own message through the channel's publish
                // output.
                this.billingAccountChannel.publish()
                    .send(message);
                log.info("Sending out billing account message: {}", message);
            }
    	});
    }

    /**
     * Converts each account of the customer's debt into a billing account and adds it to baList.
     */
	public void convertBillingAccountJson(BillingAccountBean baj, List<BillingAccount> baList) 
	{
		// The chain has no null checks, so a record lacking data, cliente or deudaCliente throws
		// NullPointerException here.
		BillingAccountBean.DeudaCliente bd = baj.getData().getCliente().getDeudaCliente();
		List<BillingAccountBean.DetalleCuentas> detalleCuentas = bd.getDetalleCuentas();
		List<BillingAccountBean.DetalleDocumentos> detalleDocumentos = bd.getDetalleDocumentos();

		// The account number becomes both the id and the service account id, and the customer's
		// rut becomes the customer account id.
		detalleCuentas.forEach((dc) ->{
			BillingAccount ba = new BillingAccount();
			ba.setId(dc.getNumeroCuenta());
			ba.setServiceAccountId(dc.getNumeroCuenta());
			ba.setCustomerAccountId(bd.getRutCliente());
			
			Currency currency = new Currency();
			currency.setAmount(dc.getSaldoCuenta());
			ba.setAccountBalance(currency);
			
			BillingAddress lBillingAddress = new BillingAddress();
			// Scans every document. When several match the account number ignoring case, the last
			// one's collection address wins; with no match the address stays empty. Example:
			// documents for "A", "b", "B" with addresses x, y, z and account "B" give z.
			detalleDocumentos.forEach((dd) ->{
				// A document with a null account number throws NullPointerException here.
				if(dd.getNumeroCuenta().equalsIgnoreCase(dc.getNumeroCuenta()) )
				{
					lBillingAddress.setAddress1(dd.getDireccionCobranza());
				}
			});
			ba.setBillingAddress(lBillingAddress);
			
			// Every account gets the whole serialized data section, so each message repeats the
			// full record.
			ba.setExtraData(customerAccountService.writeValueAsString(baj.getData()));
			
			baList.add(ba);
		});
	}
	
	/**
	 * Builds a lazy GET whose URI template from billing.service.uri has its placeholder filled
	 * with rut, relative to the WebClient's base host.
	 */
	private Mono<BillingAccountBean> getBillingAccountByService(String rut) 
	{
		log.info("Calling getBillingAccountByService() entering ...");
		
		String uri = environment.getProperty("billing.service.uri");
		log.info("Billing account uri: {}", uri);
		
		Mono<BillingAccountBean> result = accountServiceWebClient.get()
				.uri(uri, rut)
				.accept(MediaType.APPLICATION_JSON)
				.retrieve()
				.bodyToMono(BillingAccountBean.class);

		// Logs the Mono object, not the body, since nothing has been fetched at this point.
		log.info("getBillingAccountByService Response is : {}", result);
		return result;
	}
}
