/*
 * Splits customer account data into one ServiceAccount per address entry and per mobile, and
 * publishes each on the service account channel keyed synchronizeServiceAccount. The GET endpoint
 * fetches the data through the customer account service; the POST endpoint takes an already
 * validated bean.
 */
package com.fentefen.service;

import com.fentefen.channel.ServiceAccountChannel;
import com.fentefen.domain.BaseEntity;
import com.fentefen.domain.CustomerAccountBean;
import com.fentefen.telco.model.Address;
import com.fentefen.telco.model.ProvisionedProduct;
import com.fentefen.telco.model.ServiceAccount;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.Message;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Slf4j
@RestController
public class DelegateServiceAccountService {

    public static final String SYNCHRONIZE_SERVICE_ACCOUNT = "synchronizeServiceAccount";

    @Autowired
    private ServiceAccountChannel serviceAccountChannel;

    /**
     * Used to fetch account data and to serialise extraData with the shared Jackson settings.
     */
    @Autowired
    private DelegateCustomerAccountService customerAccountService;

    @GetMapping(path = "/delegate/serviceAccounts/{rut}")
    @ResponseBody
    public Mono<CustomerAccountBean> updateServiceAccount(@PathVariable String rut) {

        Mono<CustomerAccountBean> response = customerAccountService.getCustomerAccountFromService(rut);
        // Subscribing starts the fetch and publishing. The framework subscribes again to write the
        // response, issuing a second GET.
        response.subscribe(value -> splitAndSendServiceAccountMessage(value));
        log.info(response.toString());

        return response;
    }

    @PostMapping(path = "/delegate/serviceAccounts")
    public void updateServiceAccount(@RequestBody @Validated(BaseEntity.Update.class) CustomerAccountBean pCustomerAccountBean)
    {
        splitAndSendServiceAccountMessage(pCustomerAccountBean);
    }

    private void splitAndSendServiceAccountMessage(CustomerAccountBean dataObj) {
        List<ServiceAccount> lServiceAccounts = new ArrayList<>();
        convertServiceAccountsJson(dataObj, lServiceAccounts);
        // Messages are sent one by one. A failure part way leaves the earlier accounts already
        // published.
        lServiceAccounts.forEach(sa -> {
            Message<ServiceAccount> message = MessageBuilder.withPayload(sa)
                                                .setHeader(KafkaHeaders.MESSAGE_KEY, SYNCHRONIZE_SERVICE_ACCOUNT).build();
            serviceAccountChannel.publish().send(message);
            log.info("Sending out service account message: {}", message);
        });
    }

    private void convertServiceAccountsJson(CustomerAccountBean caj, List<ServiceAccount> lServiceAccounts) {
        List<CustomerAccountBean.Direcciones> lDirecciones = caj.getData().getCliente().getDirecciones();
        List<CustomerAccountBean.Moviles> lMoviles = caj.getData().getCliente().getMoviles();

        lDirecciones.forEach(dc -> {
            ServiceAccount sa = new ServiceAccount();
            // A direccion without account numbers still yields a ServiceAccount, but its id and
            // billing id stay unset.
            if (dc.getNumeroCuenta().size() > 0) {
                String id = dc.getNumeroCuenta().get(0).getNumeroCuenta();
                sa.setId(id);
                sa.setBillingAccountId(id);
            }
            sa.setCustomerAccountId(caj.getData().getCliente().getAccountNumber());
            Address address = new Address();
            address.setCity(dc.getDescLocalidad());
            address.setAddress1(dc.getGlsaVivienda());
            address.setCountry(dc.getCodiLocalidad());
            sa.setServiceAddress(address);

            List<ProvisionedProduct> services = new ArrayList<>();
            sa.setServices(services);

            dc.getProductosCliente().forEach(prodClient -> {
                ProvisionedProduct pp = new ProvisionedProduct();
                pp.setProductType(prodClient.getTitulo());
                // Only the first data entry of each product is read for the product id.
                pp.setProductId(prodClient.getData().get(0)
                        .getServicio().getProducto().getCodiClasserv());
                services.add(pp);
            });

            // Every ServiceAccount carries the whole customer data, including all direcciones and
            // moviles, as its extraData.
            sa.setExtraData(customerAccountService.writeValueAsString(caj.getData()));
            lServiceAccounts.add(sa);
        });

        lMoviles.forEach(mov -> {
            ServiceAccount sa = new ServiceAccount();
            // For mobiles the contract id serves as both the service and billing account id,
            // matching the ids collected in convertCustomerAccountJson.
            sa.setId(mov.getIdContrato());
            sa.setBillingAccountId(mov.getIdContrato());
            sa.setCustomerAccountId(caj.getData().getCliente().getAccountNumber());
            Address address = new Address();
            address.setAddress1(mov.getDirContrato());
            sa.setServiceAddress(address);

            List<ProvisionedProduct> services = new ArrayList<>();
            sa.setServices(services);

            // Only the first contract's products are mapped; products of any further contracts are
            // not included.
            mov.getContratos().get(0).getListProduct().forEach(prod -> {
                ProvisionedProduct pp = new ProvisionedProduct();
                pp.setProductType(prod.getTipo());
                pp.setProductId(prod.getPlan());
                services.add(pp);
            });

            sa.setExtraData(customerAccountService.writeValueAsString(caj.getData()));
            lServiceAccounts.add(sa);
        });
    }
}
