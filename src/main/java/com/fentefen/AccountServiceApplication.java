/*
 * Boots a Spring Boot application that leaves out the auto-configured JDBC data source, H2 console
 * and Redis setup, and binds four message channel interfaces for the stream binder. It also
 * exposes one WebClient bean rooted at a configured backend host, which other components inject
 * under the name "backendServiceWebClient".
 */
package com.fentefen;

import com.fentefen.channel.BillingAccountChannel;
import com.fentefen.channel.CustomerAccountChannel;
import com.fentefen.channel.CustomerAccountRetryChannel;
import com.fentefen.channel.ServiceAccountChannel;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.h2.H2ConsoleAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.context.annotation.Bean;
import org.springframework.web.reactive.function.client.WebClient;

@SpringBootApplication(exclude = { DataSourceAutoConfiguration.class, 
		H2ConsoleAutoConfiguration.class, RedisAutoConfiguration.class })
@EnableBinding({CustomerAccountChannel.class, BillingAccountChannel.class, ServiceAccountChannel.class, CustomerAccountRetryChannel.class})
public class AccountServiceApplication 
{
	// Injected before the bean method below runs, so WebClient.create receives the configured base
	// URL.
	@Value("${backend.service.hostname}")
	private String backendServiceHostName;
	
	public static void main(String[] args) 
	{
		SpringApplication.run(AccountServiceApplication.class, args);
	}

	// The bean name differs from the method name, so injection points must qualify by
	// "backendServiceWebClient"; relative URIs passed to this client resolve against the host
	// base.
	@Bean(value = { "backendServiceWebClient" })
	public WebClient accountServiceWebClient() 
	{
		return WebClient.create(backendServiceHostName);
	}
}
