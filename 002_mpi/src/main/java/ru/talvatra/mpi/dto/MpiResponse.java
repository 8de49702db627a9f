/*
 * Describes one patient found by a lookup, or an error in its place. The no-argument constructor
 * starts an empty record with error false, to be filled through the setters or by Jackson from
 * JSON. The Throwable constructor instead sets error true, copies the exception's class name and
 * message, and leaves every patient field null. Jackson writes the birthday as a yyyy-MM-dd string
 * and exposes the flag as the property "error", derived from isError.
 */
package ru.talvatra.mpi.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

/**
 * Информация пациента
 */
public class MpiResponse {
    @Schema(description = "MPI")
    private String mpi;

    @Schema(description = "ЕНП")
    private String enp;

    @Schema(description = "СМО")
    private String smo;

    @Schema(description = "Фамилия")
    private String personLastName;

    @Schema(description = "Имя")
    private String personFirstName;

    @Schema(description = "Отчество")
    private String personMiddleName;

    @Schema(description = "Дата рождения (в формате yyyy-MM-dd)")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date personBirthday;

    /**
     * Boxed, so an unknown gender stays null rather than 0; the schema names 1 for male and 2 for
     * female.
     */
    @Schema(description = "Пол (1 - мужской, 2 - женский)")
    private Integer personGender;

    @Schema(description = "ОКАТО места регистрации")
    private String adressOkato;

    @Schema(description = "Адрес места регистрации")
    private String adressText;

    @Schema(description = "МО прикрепления для первичной МП")
    private String mainMoId;

    @Schema(description = "МО прикрепления по гинекологии")
    private String gnMoId;

    /**
     * Both lists hold the exact references passed to the setters and stay null until set, so
     * readers must allow for null as well as an empty list.
     */
    @Schema(description = "Контакты пациента")
    private List<PersonContact> contacts;

    @Schema(description = "Представители")
    private List<PersonRepresent> represents;

    /**
     * Primitive, so it is false unless the Throwable constructor or setError sets it.
     */
    @Schema(description = "Признак ошибки")
    private boolean error;

    @Schema(description = "Класс ошибки")
    private String errorClass;

    @Schema(description = "Сообщение об ошибке")
    private String errorMessage;

    /**
     * Takes the fully qualified class name, for example "java.lang.IllegalStateException", and the
     * message, which is null when the exception was created without one; a null argument throws
     * NullPointerException at getClass.
     */
    public MpiResponse(Throwable e) {
        error = true;
        errorClass = e.getClass().getName();
        errorMessage = e.getMessage();
    }

    public String getMpi()
    {
        return this.mpi;
    }
    public String getEnp()
    {
        return this.enp;
    }
    public String getSmo()
    {
        return this.smo;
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
    public Date getPersonBirthday()
    {
        return this.personBirthday;
    }
    public Integer getPersonGender()
    {
        return this.personGender;
    }
    public String getAdressOkato()
    {
        return this.adressOkato;
    }
    public String getAdressText()
    {
        return this.adressText;
    }
    public String getMainMoId()
    {
        return this.mainMoId;
    }
    public String getGnMoId()
    {
        return this.gnMoId;
    }
    public List<PersonContact> getContacts()
    {
        return this.contacts;
    }
    public List<PersonRepresent> getRepresents()
    {
        return this.represents;
    }
    public boolean isError()
    {
        return this.error;
    }
    public String getErrorClass()
    {
        return this.errorClass;
    }
    public String getErrorMessage()
    {
        return this.errorMessage;
    }
    public void setMpi(final String mpi)
    {
        this.mpi = mpi;
    }
    public void setEnp(final String enp)
    {
        this.enp = enp;
    }
    public void setSmo(final String smo)
    {
        this.smo = smo;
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
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setPersonBirthday(final Date personBirthday)
    {
        this.personBirthday = personBirthday;
    }
    public void setPersonGender(final Integer personGender)
    {
        this.personGender = personGender;
    }
    public void setAdressOkato(final String adressOkato)
    {
        this.adressOkato = adressOkato;
    }
    public void setAdressText(final String adressText)
    {
        this.adressText = adressText;
    }
    public void setMainMoId(final String mainMoId)
    {
        this.mainMoId = mainMoId;
    }
    public void setGnMoId(final String gnMoId)
    {
        this.gnMoId = gnMoId;
    }
    public void setContacts(final List<PersonContact> contacts)
    {
        this.contacts = contacts;
    }
    public void setRepresents(final List<PersonRepresent> represents)
    {
        this.represents = represents;
    }
    /**
     * Changes only the flag; errorClass and errorMessage keep whatever they held, so clearing the
     * flag leaves the old message in place.
     */
    public void setError(final boolean error)
    {
        this.error = error;
    }
    public void setErrorClass(final String errorClass)
    {
        this.errorClass = errorClass;
    }
    public void setErrorMessage(final String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Declaring the Throwable constructor removes the implicit default one, and Jackson needs a
     * no-argument constructor to build the object from JSON, so this one must stay.
     */
    public MpiResponse() {
    }
}
