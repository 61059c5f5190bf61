/*
 * Lombok data bean holding id strings, a service address, a list of provisioned products and an
 * extra data string.
 */
package com.fentefen.telco.model;

import java.util.List;

import lombok.Data;

@Data
public class ServiceAccount {

    private String id;

    private String billingAccountId;

    private String customerAccountId;

    private Address serviceAddress;

    private List<ProvisionedProduct> services;

    private String extraData;

}
