/*
 * Builds the primary stream message handler method factory, which converts handler arguments with
 * every registered stream converter, resolves them with the integration argument resolvers and
 * validates them with the injected validator.
 */
package com.fentefen.validattion;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.stream.converter.CompositeMessageConverterFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.integration.config.HandlerMethodArgumentResolversHolder;
import org.springframework.messaging.handler.annotation.support.DefaultMessageHandlerMethodFactory;
import org.springframework.messaging.handler.annotation.support.MessageHandlerMethodFactory;
import org.springframework.validation.Validator;

/**
 * 流的校验
 */
@Configuration
public class StreamValidationConfig {

    /**
     * Qualifier for the validator field; startup fails if no validator bean has this name.
     */
    public static final String DEFAULT_VALIDATOR_NAME = "defaultValidator";
    public static final String MESSAGE_HANDLER_METHOD_FACTORY_NAME = "streamMessageHandlerMethodFactory";

    /**
     * 由spring提供的-javax.validation 提供支持
     */
    @Autowired
    @Qualifier(DEFAULT_VALIDATOR_NAME)
    private Validator validator;

    @Bean(name = MESSAGE_HANDLER_METHOD_FACTORY_NAME)
    @Primary
    public MessageHandlerMethodFactory messageHandlerMethodFactory(
            CompositeMessageConverterFactory compositeMessageConverterFactory,
            @Qualifier("integrationArgumentResolvers") HandlerMethodArgumentResolversHolder integrationArgumentResolvers) {
        DefaultMessageHandlerMethodFactory messageHandlerMethodFactory =
                new DefaultMessageHandlerMethodFactory();
        // Combines every registered converter, so payloads of any registered content type can
        // become handler arguments.
        messageHandlerMethodFactory.setMessageConverter(compositeMessageConverterFactory.getMessageConverterForAllRegistered());
        messageHandlerMethodFactory.setCustomArgumentResolvers(
                integrationArgumentResolvers.getResolvers());
        // Payload arguments annotated for validation are checked here, and failures throw before
        // the handler runs.
        messageHandlerMethodFactory.setValidator(this.validator);
        return messageHandlerMethodFactory;
    }

}
