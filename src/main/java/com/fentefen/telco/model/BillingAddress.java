/*
 * Lombok data bean holding a single address line string.
 */
package com.fentefen.telco.model;

import lombok.Data;

@Data
public class BillingAddress {

    private String address1;

}
