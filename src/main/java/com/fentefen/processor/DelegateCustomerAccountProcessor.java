/*
 * Reacts to each message on the bound input channel by fetching a map of string lists from the
 * customer account service. It waits for that result and returns it as the reply on the output
 * channel. The setter lets another service instance be supplied outside Spring wiring.
 */
package com.fentefen.processor;

import com.fentefen.service.DelegateCustomerAccountService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.cloud.stream.messaging.Source;
import org.springframework.messaging.handler.annotation.Payload;

@EnableBinding(Processor.class)
public class DelegateCustomerAccountProcessor 
{
	@Autowired
    private DelegateCustomerAccountService delegateCustomerAccountService;
	
	/**
	 * The payload only triggers the call; its text is never read.
	 */
	@StreamListener(Sink.INPUT)
    @Output(Source.OUTPUT)
    public Map<String, List<String>> getUpdatedRutList(@Payload String message) 
    {
        System.out.println("DelegateCustomerAccountProcessor start");
        // block() holds the listener thread until the Mono completes: an empty Mono yields null,
        // and an error surfaces as an exception thrown from this listener.
        return getDelegateCustomerAccountService().getUpdatedRutList().block();
    }
	
	public DelegateCustomerAccountService getDelegateCustomerAccountService() 
	{
		return delegateCustomerAccountService;
	}

	public void setDelegateCustomerAccountService(DelegateCustomerAccountService pDelegateCustomerAccountService) 
	{
		this.delegateCustomerAccountService = pDelegateCustomerAccountService;
	}

	
}
