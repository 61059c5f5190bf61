/*
 * Binds spring.cloud.stream.policies.request properties, used as the owner-info request timeout.
 */
package com.fentefen.service;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@ConfigurationProperties(prefix = "spring.cloud.stream.policies.request")
@Configuration
@Data
public class ExternalRequestConfig {
    private static final Logger log = LoggerFactory.getLogger(ExternalRequestConfig.class);
    /**
     * Milliseconds; defaults to 100 when unset.
     */
    private long timeout = 100L;

}
