/*
 * Declares the example's cart contracts as empty JUnit methods whose annotations alone describe
 * each call; MambaRunner and the rule do the work. NAME_ASCENDING makes the a_, b_, c_ prefixes
 * fix the order, so the create call runs first and its extracted cartId can feed the read and
 * update contracts.
 */
package com.iv.mamba.example;

import com.iv.mamba.contracts.framework.filters.ContractAnnotationProcessorRule;
import com.iv.mamba.contracts.framework.filters.ContractInfo;
import com.iv.mamba.contracts.framework.filters.Extract;
import com.iv.mamba.contracts.framework.filters.Feature;
import com.iv.mamba.contracts.framework.filters.Validations;
import com.iv.mamba.contracts.framework.runner.MambaRunner;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Contracts of the cart service: each method stands for one call configured in contracts.yml.
 */
@RunWith(MambaRunner.class)
@Feature(name = "cart")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CartContractTest {

    @Rule
    public ContractAnnotationProcessorRule rule = new ContractAnnotationProcessorRule();

    /**
     * The three parts join into the key cart.create.ok; the extract pair stores the value at
     * $.cartId under the name cartId.
     */
    @Test
    @ContractInfo(serviceName = "cart", apiName = "create", scenarioName = "ok")
    @Extract(extractField = {"cartId:$.cartId"})
    @Validations(rules = {"$.cart.owner eq alice"})
    public void a_createCart() {
    }

    /**
     * items[0] is the first element of the cart's items array, which must equal apple.
     */
    @Test
    @ContractInfo(contractName = "cart.read.ok")
    @Validations(rules = {"$.cart.items[0] eq apple"})
    public void b_readCart() {
    }

    /**
     * Has no extract or validations, so only the call itself is checked.
     */
    @Test
    @ContractInfo(contractName = "cart.update.ok")
    public void c_updateCart() {
    }
}
