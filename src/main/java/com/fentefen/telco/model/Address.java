/*
 * Plain Lombok data bean holding a city, a street line and a country.
 */
package com.fentefen.telco.model;

import lombok.Data;

@Data
public class Address {

    private String city;

    private String address1;

    private String country;

}
