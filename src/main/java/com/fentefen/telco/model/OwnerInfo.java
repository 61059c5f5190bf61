/*
 * Lombok data bean holding an owner's contact details and identity document strings.
 */
package com.fentefen.telco.model;

import lombok.Data;

@Data
public class OwnerInfo {

    private String phoneNumber;

    private String emailAddress;

    private String name;

    private String documentID;

    private String documentType;

}
