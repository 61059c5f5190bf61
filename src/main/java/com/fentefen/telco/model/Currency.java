/*
 * Lombok data bean wrapping one boxed Double amount, which may be null.
 */
package com.fentefen.telco.model;

import lombok.Data;

@Data
public class Currency {

    private Double amount;

}
