package com.fentefen.domain;

import lombok.Data;

/**
 * Common base of the message beans: the status they carry and the validation group for updates.
 */
@Data
public class BaseEntity {

    private String status;

    public interface Update {
    }
}
