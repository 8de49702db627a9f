/*
 * Carries a person's identity, policy end date and insurer details as JSON into the barcode
 * service. The service packs some of these fields into the barcode bytes and prints all of them on
 * the PDF form. Nothing is checked here, so missing or malformed values only fail later in the
 * service.
 */
package ru.talvatra.oms_barcode.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class OmsBarcodeRequest {

    /**
     * The service parses this as a base-10 long and writes it as 8 bytes, so it must be digits
     * only and fit in a signed long; a null or non-numeric value throws there.
     */
    @Schema(description = "ЕНП")
    private String enp;

    /**
     * The service upper-cases this and packs it into the barcode, so a null last or first name
     * fails there; characters outside the service's alphabet are left out of the barcode but still
     * printed on the PDF.
     */
    @Schema(description = "Фамилия")
    private String personLastName;

    @Schema(description = "Имя")
    private String personFirstName;

    /**
     * Optional: null is treated as an empty string both in the barcode and on the PDF.
     */
    @Schema(description = "Отчество")
    private String personMiddleName;

    /**
     * The pattern makes Jackson read and write the date as a plain string such as 1985-03-07
     * rather than a timestamp; the setter carries the same annotation.
     */
    @Schema(description = "Дата рождения (в формате yyyy-MM-dd)")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date personBirthday;

    /**
     * On the PDF, 1 gives the male label and any other value the female one; in the barcode it is
     * stored as one byte, and null fails in both.
     */
    @Schema(description = "Пол (1 - мужской, 2 - женский)")
    private Integer personGender;

    /**
     * Like the insurer fields and region below, this is only printed on the PDF form and is not
     * part of the barcode bytes.
     */
    @Schema(description = "Гражданство")
    private String personCitizenship;

    /**
     * Null means no end date: the PDF prints a default text and the barcode uses the birthday plus
     * 200 years, capped by the 16-bit day count.
     */
    @Schema(description = "Дата окончания действия полиса (в формате yyyy-MM-dd)")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date omsEndDate;

    @Schema(description = "Реестровый номер страховой медицинской организации")
    private String smoReestrNumber;

    @Schema(description = "Наименование страховой медицинской организации")
    private String smoName;

    @Schema(description = "Номер телефона")
    private String smoPhone;

    @Schema(description = "Субъект РФ (регион страхования)")
    private String region;


    public String getEnp() {
        return enp;
    }

    public String getPersonLastName() {
        return personLastName;
    }

    public String getPersonFirstName() {
        return personFirstName;
    }

    public String getPersonMiddleName() {
        return personMiddleName;
    }

    public Date getPersonBirthday() {
        return personBirthday;
    }

    public Integer getPersonGender() {
        return personGender;
    }

    public String getPersonCitizenship() {
        return personCitizenship;
    }

    public Date getOmsEndDate() {
        return omsEndDate;
    }

    public String getSmoReestrNumber() {
        return smoReestrNumber;
    }

    public String getSmoName() {
        return smoName;
    }

    public String getSmoPhone() {
        return smoPhone;
    }

    public String getRegion() {
        return region;
    }


    public void setEnp(final String enp) {
        this.enp = enp;
    }

    public void setPersonLastName(final String personLastName) {
        this.personLastName = personLastName;
    }

    public void setPersonFirstName(final String personFirstName) {
        this.personFirstName = personFirstName;
    }

    public void setPersonMiddleName(final String personMiddleName) {
        this.personMiddleName = personMiddleName;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setPersonBirthday(final Date personBirthday) {
        this.personBirthday = personBirthday;
    }

    public void setPersonGender(final Integer personGender) {
        this.personGender = personGender;
    }

    public void setPersonCitizenship(final String personCitizenship) {
        this.personCitizenship = personCitizenship;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setOmsEndDate(final Date omsEndDate) {
        this.omsEndDate = omsEndDate;
    }

    public void setSmoReestrNumber(final String smoReestrNumber) {
        this.smoReestrNumber = smoReestrNumber;
    }

    public void setSmoName(final String smoName) {
        this.smoName = smoName;
    }

    public void setSmoPhone(final String smoPhone) {
        this.smoPhone = smoPhone;
    }

    public void setRegion(final String region) {
        this.region = region;
    }

}
