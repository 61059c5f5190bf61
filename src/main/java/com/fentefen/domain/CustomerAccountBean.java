/*
 * Maps a JSON customer-account payload onto a tree of nested beans and declares the Bean
 * Validation rules that can be checked on it. Lombok makes every field private and generates
 * accessors and toString, while Jackson fills the tree from the root: status, data and message,
 * then data.cliente, then the cliente's direcciones and moviles lists, which reach deeper lists of
 * accounts, contracts and products. Validation descends only through fields and list elements
 * marked @Valid; other lists are not entered. Checks tagged BaseEntity.Update run only when that
 * group is validated, and untagged ones belong to Default. Every class skips unknown JSON keys
 * instead of failing.
 */
package com.fentefen.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.springframework.validation.annotation.Validated;

@Getter
@Setter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerAccountBean {
	@Getter
	String status;
	@Getter
	@Valid
	Data data;
	/**
	 * Untagged, so it belongs to Default; null, "" and "   " all fail it.
	 */
	@Getter
	@NotBlank(message = "{customerAccountBean.message}")
	String message;

	/**
	 * Wrapper whose only job is to hold cliente and pass validation into it; a null cliente is not
	 * itself reported.
	 */
	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Data implements Serializable {
		@Getter
		@Valid
		Cliente cliente;
	}

	/**
	 * The Update-group checks here require celularDeContacto, emailDeContacto, nombres and
	 * accountNumber to hold text and direcciones and moviles to be non-empty.
	 */
	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Cliente implements Serializable {
		@Getter
		String apellidoMaterno;
		@Getter
		String apellidoPaterno;
		@Getter
		@NotBlank(message = "{customerAccountBean.prop.notBlank}", groups = BaseEntity.Update.class)
		String celularDeContacto;
		@Getter
		String checkAceptacionCondicionesDeUso;
		@Getter
		String checkEnvioInformacionVTR;
		@Getter
		@NotBlank(message = "{customerAccountBean.prop.notBlank}", groups = BaseEntity.Update.class)
		@Email(regexp = "^[a-z\\d]+(\\.[a-z\\d]+)*@([\\da-z](-[\\da-z])?)+(\\.{1,2}[a-z]+)+$", message = "{customerAccountBean.data.cliente.email.pattern}", groups = {BaseEntity.Update.class})
		String emailDeContacto;
		@Getter
		String estadoCivil;
		@Getter
		Date fechaAniversarioMatrimonio;
		@Getter
		Date fechaCreacionComoCliente;
		@Getter
		Date fechaDeNacimiento;
		@Getter
		Date fechaUltimaModificacionDePerfil;
		@Getter
		String fijoDeContacto;
		@Getter
		String flagTipoPersona;
		@Getter
		String genero;
		@Getter
		@NotBlank(message = "{customerAccountBean.prop.notBlank}", groups = BaseEntity.Update.class)
		String nombres;
		/**
		 * Bound to the JSON key "rut". The whole value must be digits, a hyphen, then digits:
		 * "12345678-9" passes, while "123456789" and any non-digit after the hyphen fail.
		 */
		@Getter
		@JsonProperty("rut")
		@NotBlank(message = "{customerAccountBean.data.cliente.accountNumber}", groups = BaseEntity.Update.class)
		@Pattern(regexp = "^[0-9]+-[0-9]+$", message = "{customerAccountBean.data.cliente.accountNumber.pattern}", groups = {BaseEntity.Update.class})
		String accountNumber;
		/**
		 * This check has no group, so it runs only under Default. A null or absent usuario passes.
		 */
		@Getter
		@Email(regexp = "^[a-z\\d]+(\\.[a-z\\d]+)*@([\\da-z](-[\\da-z])?)+(\\.{1,2}[a-z]+)+$", message = "{customerAccountBean.data.cliente.email.pattern}")
		String usuario;
		@Getter
		String existe;
		@Getter
		@NotEmpty(message = "{customerAccountBean.prop.notBlank}", groups = BaseEntity.Update.class)
		List<@Valid Direcciones> direcciones;
		@Getter
		@NotEmpty(message = "{customerAccountBean.prop.notBlank}", groups = BaseEntity.Update.class)
		List<@Valid Moviles> moviles;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Validated
	public static class Direcciones implements Serializable {
		@Getter
		@JsonProperty("DESC_LOCALIDAD")
		@NotBlank(groups = BaseEntity.Update.class)
		String descLocalidad;
		@Getter
		@JsonProperty("CODI_LOCALIDAD")
		@NotBlank(groups = BaseEntity.Update.class)
		String codiLocalidad;
		@Getter
		@JsonProperty("GLSA_VIVIENDA")
		@NotBlank(groups = BaseEntity.Update.class)
		String glsaVivienda;
		@Getter
		@JsonProperty("IDEN_VIVIENDA")
		String idenVivienda;

		/**
		 * The same pattern holds for productosCliente below: the list must be non-empty, and each
		 * element is descended into.
		 */
		@Getter
		@NotEmpty(message = "{customerAccountBean.prop.notBlank}", groups = BaseEntity.Update.class)
		List<@Valid NumeroCuenta> numeroCuenta;
		@Getter
		List<Contratos> contratos;
		/**
		 * Expects an array of arrays, such as [[{"CODI_CLASSERV":"X"}]]; the inner objects are not
		 * validated.
		 */
		@Getter
		List<List<Servicios>> servicios;
		@Getter
		@NotEmpty(groups = BaseEntity.Update.class)
		List<@Valid ProductosCliente> productosCliente;
		/**
		 * Being a String rather than a boolean, the field keeps its "is" prefix and Jackson's
		 * default key is already "isDeco".
		 */
		@Getter
		String isDeco;
		/**
		 * A boxed Integer, so an absent key leaves null rather than 0.
		 */
		@Getter
		Integer menuCount;

		/**
		 * As in Contratos for "isPat", the fields drop the "is" and pin the JSON key, so the
		 * accessors stay isInternet()/setInternet() while Jackson reads and writes "isInternet".
		 */
		@Getter
		String idServicioInternet;
		/**
		 * Primitive flags default to false when their key is absent.
		 */
		@Getter
		@JsonProperty("isInternet")
		boolean internet;
		@Getter
		String idServicioCable;
		@Getter
		@JsonProperty("isCable")
		boolean cable;
		@Getter
		@JsonProperty("isTelefonia")
		boolean telefonia;

		@Getter
		@JsonProperty("APPTYPE")
		String appType;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Validated
	public static class NumeroCuenta implements Serializable {
		@Getter
		@NotBlank
		@Pattern(regexp = "[0-9]+", groups = {BaseEntity.Update.class})
		String numeroCuenta;
		/**
		 * Jackson reads this as a nested object, for example {"pat":{"pat":true}}, because Pat's
		 * own field takes the default key "pat".
		 */
		@Getter
		Pat pat;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Contratos implements Serializable {
		@Getter
		String dirPostal;
		@Getter
		String idCuenta;
		@Getter
		String email;
		@Getter
		@JsonProperty("isPat")
		boolean pat;
		@Getter
		String tipoIdentificador;
		@Getter
		String tipoSuscripcion;
		/**
		 * Boxed like the other amounts, so a missing balance stays null instead of 0.0.
		 */
		@Getter
		Double saldoPendiente;
		@Getter
		Date fechaVencimiento;
		@Getter
		@JsonProperty("isVencida")
		boolean vencida;
		@Getter
		@JsonProperty("APPTYPE")
		String appType;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Pat implements Serializable {
		/**
		 * Lombok gives this boolean isPat()/setPat(), from which Jackson derives the key "pat".
		 */
		boolean pat;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Servicios implements Serializable {
		@Getter
		@JsonProperty("CODI_CLASSERV")
		String codiClasserv;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Validated
	public static class ProductosCliente implements Serializable {
		@Getter
		@NotBlank
		String titulo;
		@Getter
		@NotEmpty
		List<@Valid Datas> data;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Validated
	public static class Datas implements Serializable {
		/**
		 * Cascades into Servicio and from there into Producto, where codiClasserv must not be
		 * blank.
		 */
		@Getter
		@Valid
		Servicio servicio;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Validated
	public static class Servicio implements Serializable {
		Integer cantidad;
		@Valid
		Producto producto;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Validated
	public static class Producto implements Serializable {
		@Getter
		@JsonProperty("CODI_CLASSERV")
		@NotBlank
		String codiClasserv;
		@Getter
		@JsonProperty("NOMB_PRODUCTO")
		String nombProducto;
		@Getter
		@JsonProperty("CORR_CONCEPTO")
		String corrConcepto;
		@Getter
		@JsonProperty("IDEN_GRUPOTAR")
		String idenGrupotar;
		@Getter
		@JsonProperty("IDEN_SERVICIO")
		String idenServicio;
		@Getter
		@JsonProperty("DESC_PRODUCTONE")
		String descProductone;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Validated
	public static class Moviles implements Serializable {
		@Getter
		@NotEmpty
		String dirContrato;
		@Getter
		String dirPostal;
		/**
		 * The whole string must be at least five digits: "12345" passes and "1234" fails.
		 */
		@Getter
		@NotBlank
		@Pattern(regexp = "[0-9]{5,}", groups = {BaseEntity.Update.class})
		String idContrato;
		@Getter
		String email;
		@Getter
		String tipoIdentificador;
		@Getter
		List<ContratosMobile> contratos;
		@Getter
		String tipoSuscripcion;
		@Getter
		Pat pat;
		@Getter
		Integer menuCount;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonTypeName("contratos")
	public static class ContratosMobile implements Serializable {
		@Getter
		String idContrato;
		@Getter
		String idTitular;
		@Getter
		String tipoIdTitular;
		@Getter
		Double saldoPendiente;
		@Getter
		Date saldoPendienteDeuda;
		@Getter
		Date fechaVencimientoDeuda;
		@Getter
		Date isVencidaDeuda;
		@Getter
		@JsonProperty("isPat")
		boolean pat;
		@Getter
		String tipoIdentificador;
		/**
		 * The list must be non-empty, and each ListProduct must have a non-blank plan and tipo.
		 * These checks run only when a ContratosMobile is validated directly.
		 */
		@Getter
		@NotEmpty
		List<@Valid ListProduct> listProduct;
		@Getter
		@JsonProperty("APPTYPE")
		String appType;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Validated
	public static class ListProduct implements Serializable {
		@Getter
		String numMovil;
		@Getter
		String mercados;
		@Getter
		String tipoMovil;
		@Getter
		String estadoMovil;
		@Getter
		@NotBlank
		String plan;
		@Getter
		Double saldoPendiente;
		@Getter
		String identificador;
		@Getter
		String nombre;
		@Getter
		String descripcion;
		@Getter
		String mercado;
		@Getter
		@NotBlank
		String tipo;
		@Getter
		Double valor;
		@Getter
		String idenOpcionNet;
		@Getter
		String cuotaNavegacion;
		@Getter
		String cuotaVOZ;
		@Getter
		String cuotaSMS;
		@Getter
		String cuotaMMS;
		/**
		 * Each element keeps only its email key. Every other key is dropped on read.
		 */
		@Getter
		List<ContratosMobile1> contratos;
		@Getter
		List<EstructPlan> estructPlan;
		@Getter
		@JsonProperty("APPTYPE")
		String appType;
		@Getter
		Integer menuCount;
	}

	@Getter
	@Setter
	@ToString
	@FieldDefaults(level = AccessLevel.PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonTypeName("contratos")
	public static class ContratosMobile1 implements Serializable {
		/**
		 * The only field of this class. An element without an email key yields an object whose
		 * email is null.
		 */
		@Getter
		String email;
	}

	/**
	 * With no fields or accessors, every key of each element is discarded on read. Only the number
	 * of elements survives.
	 */
	@ToString
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonTypeName("contratos")
	public static class EstructPlan implements Serializable {
	}
}
