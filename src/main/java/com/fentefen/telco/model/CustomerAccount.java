/*
 * Lombok data bean holding ids, an owner record, two lists of id strings and an extra data string.
 */
package com.fentefen.telco.model;

import java.util.List;

import lombok.Data;

@Data
public class CustomerAccount {

    private String id;

    private String accountNumber;

    private OwnerInfo accountOwner;

    private List<String> serviceAccountIds;

    private List<String> billingAccountIds;

    private String extraData;

}
