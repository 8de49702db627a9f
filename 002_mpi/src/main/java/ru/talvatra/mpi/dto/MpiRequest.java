/*
 * Carries the criteria of a patient search: Jackson fills the fields through the setters from
 * JSON, reading the birthday as a yyyy-MM-dd string, and the has* methods tell a caller which
 * criteria groups can be used. A group counts as present only when its strings are non-empty.
 * StringUtils.isEmpty treats null and "" as empty but a blank " " as filled. The old, temporary
 * and identity-document groups each need both series and number, while the new policy group needs
 * only one of mpi or enp.
 */
package ru.talvatra.mpi.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Параметры для поиска по параметрам:
 *     1. СНИЛС
 *     2. Данные полиса/полисов
 *     3. ДУЛ и данные пациента
 */
public class MpiRequest {

    @Schema(description = "СНИЛС")
    private String snils;

    @Schema(description = "MPI")
    private String mpi;

    @Schema(description = "Номер полиса ОМС")
    private String enp;

    @Schema(description = "Серия старого полиса ОМС")
    private String omsSerie;

    @Schema(description = "Номер старого полиса ОМС")
    private String omsNumber;

    @Schema(description = "Серия временного полиса ОМС")
    private String omsSerieTemp;

    @Schema(description = "Номер временного полиса ОМС")
    private String omsNumberTemp;

    @Schema(description = "Серия документа, удостоверяющего личность")
    private String dudlSerie;

    @Schema(description = "Номер документа, удостоверяющего личность")
    private String dudlNumber;

    @Schema(description = "Фамилия")
    private String personLastName;

    @Schema(description = "Имя")
    private String personFirstName;

    @Schema(description = "Отчество")
    private String personMiddleName;

    /**
     * The pattern names no time zone, so Jackson applies its default zone, UTC unless the mapper
     * sets another; "2001-03-15" becomes midnight of that day in that zone.
     */
    @Schema(description = "Дата рождения (в формате yyyy-MM-dd)")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date personBirthday;

    /**
     * A primitive, so a request that omits it gets 0; the schema lists 0, 1 and 2, but nothing
     * here rejects other values such as 7 or -1.
     */
    @Schema(description = "Уровень детальности информации (0, 1, 2)")
    private int detailed;

    /**
     * True for any non-empty value, including whitespace; the digits or format of the number are
     * not checked.
     */
    public boolean hasSnils() {
        return !StringUtils.isEmpty(snils);
    }

    /**
     * True if either identifier is given: mpi "123" with enp null yields true, unlike the paired
     * checks below that need both parts.
     */
    public boolean hasNewOms() {
        return !StringUtils.isEmpty(mpi) || !StringUtils.isEmpty(enp);
    }

    /**
     * Both parts are required: omsSerie "AB" with omsNumber null or "" yields false, and the same
     * rule holds for the temporary policy and the identity document.
     */
    public boolean hasOldOms() {
        return !StringUtils.isEmpty(omsSerie) && !StringUtils.isEmpty(omsNumber);
    }

    public boolean hasTempOms() {
        return !StringUtils.isEmpty(omsSerieTemp) && !StringUtils.isEmpty(omsNumberTemp);
    }

    public boolean hasDudl() {
        return !StringUtils.isEmpty(dudlSerie) && !StringUtils.isEmpty(dudlNumber);
    }

    public String getSnils()
    {
        return this.snils;
    }
    public String getMpi()
    {
        return this.mpi;
    }
    public String getEnp()
    {
        return this.enp;
    }
    public String getOmsSerie()
    {
        return this.omsSerie;
    }
    public String getOmsNumber()
    {
        return this.omsNumber;
    }
    public String getOmsSerieTemp()
    {
        return this.omsSerieTemp;
    }
    public String getOmsNumberTemp()
    {
        return this.omsNumberTemp;
    }
    public String getDudlSerie()
    {
        return this.dudlSerie;
    }
    public String getDudlNumber()
    {
        return this.dudlNumber;
    }
    public String getPersonLastName()
    {
        return this.personLastName;
    }
    public String getPersonFirstName()
    {
        return this.personFirstName;
    }
    public String getPersonMiddleName()
    {
        return this.personMiddleName;
    }
    /**
     * Returns the stored Date object itself, so a caller that changes it changes this request too.
     */
    public Date getPersonBirthday()
    {
        return this.personBirthday;
    }
    public int getDetailed()
    {
        return this.detailed;
    }
    public void setSnils(final String snils)
    {
        this.snils = snils;
    }
    public void setMpi(final String mpi)
    {
        this.mpi = mpi;
    }
    public void setEnp(final String enp)
    {
        this.enp = enp;
    }
    public void setOmsSerie(final String omsSerie)
    {
        this.omsSerie = omsSerie;
    }
    public void setOmsNumber(final String omsNumber)
    {
        this.omsNumber = omsNumber;
    }
    public void setOmsSerieTemp(final String omsSerieTemp)
    {
        this.omsSerieTemp = omsSerieTemp;
    }
    public void setOmsNumberTemp(final String omsNumberTemp)
    {
        this.omsNumberTemp = omsNumberTemp;
    }
    public void setDudlSerie(final String dudlSerie)
    {
        this.dudlSerie = dudlSerie;
    }
    public void setDudlNumber(final String dudlNumber)
    {
        this.dudlNumber = dudlNumber;
    }
    public void setPersonLastName(final String personLastName)
    {
        this.personLastName = personLastName;
    }
    public void setPersonFirstName(final String personFirstName)
    {
        this.personFirstName = personFirstName;
    }
    public void setPersonMiddleName(final String personMiddleName)
    {
        this.personMiddleName = personMiddleName;
    }
    /**
     * Repeats the field's format so that the setter Jackson calls parses the same yyyy-MM-dd text.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setPersonBirthday(final Date personBirthday)
    {
        this.personBirthday = personBirthday;
    }
    public void setDetailed(final int detailed)
    {
        this.detailed = detailed;
    }
}
