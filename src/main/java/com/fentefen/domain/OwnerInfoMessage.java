/*
 * Carries a path, an OwnerInfo and a customer account id for Bean Validation; Lombok supplies
 * accessors, both constructors and toString.
 */
package com.fentefen.domain;

import com.fentefen.telco.model.OwnerInfo;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and hashCode include the BaseEntity fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class OwnerInfoMessage extends BaseEntity {

    @NotNull(groups = BaseEntity.Update.class)
    private String path;

    @Valid
    private OwnerInfo ownerInfo;

    /**
     * Size counts characters, so a 13-character id fails and null passes; it has no group, unlike
     * path.
     */
    @Size(max = 12)
    private String customerAccountId;

}
