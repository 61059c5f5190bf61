package com.fentefen.domain;

import com.fentefen.telco.model.OwnerInfo;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.NotNull;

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

    @Max(12L)
    private String customerAccountId;

}
