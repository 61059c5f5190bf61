/*
 * Lombok data bean pairing a product type string with a product id.
 */
package com.fentefen.telco.model;

import lombok.Data;

@Data
public class ProvisionedProduct {

    private String productType;

    private String productId;

}
