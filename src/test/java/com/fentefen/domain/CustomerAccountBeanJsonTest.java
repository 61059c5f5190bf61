/*
 * Uses a plain Jackson ObjectMapper, not the application's. It checks that CustomerAccountBean
 * reads the backend's field names, with rut becoming accountNumber and the is-prefixed flags
 * keeping their names. It also checks that writing the bean back keeps those names.
 */
package com.fentefen.domain;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class CustomerAccountBeanJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void backendNamesAreReadAndWrittenAsTheBackendSpellsThem() throws Exception {
        CustomerAccountBean bean = mapper.readValue("{\"data\":{\"cliente\":{\"rut\":\"11111111-1\",\"direcciones\":"
                + "[{\"isInternet\":true,\"isCable\":true,\"contratos\":[{\"isPat\":true}]}]}}}", CustomerAccountBean.class);

        CustomerAccountBean.Direcciones direccion = bean.getData().getCliente().getDirecciones().get(0);
        assertThat(bean.getData().getCliente().getAccountNumber()).isEqualTo("11111111-1");
        assertThat(direccion.isInternet()).isTrue();
        assertThat(direccion.isCable()).isTrue();
        // telefonia is absent from the input, so this shows a missing flag reads as false.
        assertThat(direccion.isTelefonia()).isFalse();
        assertThat(direccion.getContratos().get(0).isPat()).isTrue();
        // The doesNotContain check rules out the flag also being written under the name Jackson
        // would derive from the isInternet getter.
        assertThat(mapper.writeValueAsString(direccion))
                .contains("\"isInternet\":true", "\"isCable\":true", "\"isPat\":true")
                .doesNotContain("\"internet\"");
    }
}
