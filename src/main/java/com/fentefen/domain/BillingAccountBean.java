/*
 * Maps a billing JSON response into nested beans: a wrapper with status and messages holds Data,
 * which holds Cliente, which holds DeudaCliente with its lists of account and document details.
 * @Valid on each link carries Bean Validation down the tree. Every constraint here belongs to the
 * BaseEntity.Update group, so the checks run only when that group is validated.
 */
package com.fentefen.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.validation.annotation.Validated;

/**
 * Unknown JSON fields are ignored down to DeudaCliente. DetalleCuentas and DetalleDocumentos
 * follow the ObjectMapper's own setting.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class BillingAccountBean implements Serializable {

    private String status;

    /**
     * A null data is not cascaded into, so a response without it passes validation under any
     * group.
     */
    @Valid
    private Data data;

    private String messages;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Validated
    @Getter
    @Setter
    @ToString
    public static class Data implements Serializable {

        @Valid
        private Cliente cliente;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Validated
    @Getter
    @Setter
    @ToString
    public static class Cliente implements Serializable {

        /**
         * These are primitive booleans, so absent JSON fields become false rather than null.
         */
        private boolean deuda;
        private boolean servicios;

        /**
         * If deudaCliente is null, none of its Update constraints are checked, so a null here
         * still passes.
         */
        @Valid
        private DeudaCliente deudaCliente;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Validated
    @Getter
    @Setter
    @ToString
    public static class DeudaCliente implements Serializable {

        @JsonProperty("NombreCliente")
        private String nombreCliente;

        /**
         * RutCliente must be digits, a hyphen and digits, e.g. "12345678-9"; anything else fails
         * under Update.
         */
        @JsonProperty("RutCliente")
        @NotBlank(groups = BaseEntity.Update.class)
        @Pattern(regexp = "^[0-9]+-[0-9]+$", groups = BaseEntity.Update.class)
        private String rutCliente;

        /**
         * SaldoTotal stays a String, unlike SaldoCuenta, so no numeric parsing or check is applied
         * to it.
         */
        @JsonProperty("SaldoTotal")
        private String saldoTotal;

        @NotEmpty(groups = BaseEntity.Update.class)
        private List<@Valid DetalleCuentas> detalleCuentas;

        @NotEmpty(groups = BaseEntity.Update.class)
        private List<@Valid DetalleDocumentos> detalleDocumentos;
    }

    @Validated
    @Getter
    @Setter
    @ToString
    public static class DetalleCuentas implements Serializable {

        /**
         * The pattern must match the whole value, so "00123" passes and "12-3" or "" fails.
         * NotBlank is what rejects null, which Pattern lets through.
         */
        @JsonProperty("NumeroCuenta")
        @NotBlank(groups = BaseEntity.Update.class)
        @Pattern(regexp = "[0-9]+", groups = BaseEntity.Update.class)
        private String numeroCuenta;

        /**
         * Because this is a Double and not a double, a missing SaldoCuenta stays null and then
         * fails NotNull under Update.
         */
        @JsonProperty("SaldoCuenta")
        @NotNull(groups = BaseEntity.Update.class)
        private Double saldoCuenta;

        @JsonProperty("FechaVencimiento")
        private Date fechaVencimiento;
    }

    @Getter
    @Setter
    @ToString
    public static class DetalleDocumentos implements Serializable {

        @JsonProperty("NumeroCuenta")
        @NotBlank(groups = BaseEntity.Update.class)
        @Pattern(regexp = "[0-9]+", groups = BaseEntity.Update.class)
        private String numeroCuenta;

        @JsonProperty("NumeroDocumento")
        private String numeroDocumento;

        @JsonProperty("SaldoDocumento")
        private String saldoDocumento;

        @JsonProperty("FechaVencimientoDcto")
        private Date fechaVencimientoDcto;

        @JsonProperty("FechaEmisionDcto")
        private Date fechaEmisionDcto;

        /**
         * Under Update, a value of only spaces fails, as do null and empty.
         */
        @JsonProperty("DireccionCobranza")
        @NotBlank(groups = BaseEntity.Update.class)
        private String direccionCobranza;

        @JsonProperty("TipoCorrelativo")
        private String tipoCorrelativo;

        @JsonProperty("CodTipoDocumento")
        private String codTipoDocumento;
    }
}
