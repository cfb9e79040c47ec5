/*
 * Holds an org's company details as plain fields with matching getters and setters. Nothing is
 * checked or defaulted, so every field of a new CompanyParam is null.
 */
package kd.bos.org.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Company details of an org, copied into its bos_org properties.
 */
public class CompanyParam {
    /**
     * Firm name
     */
    private String name;
    /**
     * Firm type
     */
    private String type;
    /**
     * Kept as a String, so letters and leading zeros pass through unchanged.
     */
    private String uniformSocialCreditCode;
    private String taxRegNum;
    private String representative;
    /**
     * BigDecimal keeps the exact amount, without the rounding a double would bring.
     */
    private BigDecimal registeredCapital;
    /**
     * The Date is stored and returned as the same mutable instance, so a caller that changes the
     * returned Date changes this param.
     */
    private Date establishmentDate;
    /**
     * A String, so the term's form is whatever the caller supplies.
     */
    private String businessTerm;
    private String bizScope;
    private String address;
    private String phone;
    private String depositBank;
    /**
     * Kept as a String, so digits beyond the range of a long and leading zeros survive.
     */
    private String bankAccount;

    /**
     * No accessor trims, checks or copies its value; a null passes straight through.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUniformSocialCreditCode() {
        return uniformSocialCreditCode;
    }

    public void setUniformSocialCreditCode(String uniformSocialCreditCode) {
        this.uniformSocialCreditCode = uniformSocialCreditCode;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getRepresentative() {
        return representative;
    }

    public void setRepresentative(String representative) {
        this.representative = representative;
    }

    public BigDecimal getRegisteredCapital() {
        return registeredCapital;
    }

    public void setRegisteredCapital(BigDecimal registeredCapital) {
        this.registeredCapital = registeredCapital;
    }

    public Date getEstablishmentDate() {
        return establishmentDate;
    }

    public void setEstablishmentDate(Date establishmentDate) {
        this.establishmentDate = establishmentDate;
    }

    public String getBusinessTerm() {
        return businessTerm;
    }

    public void setBusinessTerm(String businessTerm) {
        this.businessTerm = businessTerm;
    }

    public String getBizScope() {
        return bizScope;
    }

    public void setBizScope(String bizScope) {
        this.bizScope = bizScope;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDepositBank() {
        return depositBank;
    }

    public void setDepositBank(String depositBank) {
        this.depositBank = depositBank;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }
}
