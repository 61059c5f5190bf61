/*
 * Mutable payload pairing an Address with a customer account id and status; Lombok generates
 * accessors, constructors and toString.
 */
package com.fentefen.domain;

import com.fentefen.telco.model.Address;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AddressMessage {

    private Address address;

    private String customerAccountId;

    private String status;

}
