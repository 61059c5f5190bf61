/*
 * Lombok data bean whose @Data generates accessors, equals, hashCode and toString over ids, a
 * balance, an address and extra data.
 */
package com.fentefen.telco.model;

import lombok.Data;

@Data
public class BillingAccount {

    private String id;

    private String serviceAccountId;

    private String customerAccountId;

    private Currency accountBalance;

    private BillingAddress billingAddress;

    private String extraData;

}
