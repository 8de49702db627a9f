/*
 * Holds one contact entry of a patient, as listed in MpiResponse contacts, as three free-form
 * strings that are set and read through plain accessors.
 */
package ru.talvatra.mpi.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class PersonContact {
    @Schema(description = "Тип контакта пациента")
    private String contactType;

    @Schema(description = "Контакт")
    private String contactText;

    /**
     * The activity state is a string, not a boolean, so its values are whatever the source
     * supplies.
     */
    @Schema(description = "Активность контакта")
    private String contactStatus;

    public String getContactType()
    {
        return this.contactType;
    }
    public String getContactText()
    {
        return this.contactText;
    }
    public String getContactStatus()
    {
        return this.contactStatus;
    }
    public void setContactType(final String contactType)
    {
        this.contactType = contactType;
    }
    public void setContactText(final String contactText)
    {
        this.contactText = contactText;
    }
    public void setContactStatus(final String contactStatus)
    {
        this.contactStatus = contactStatus;
    }

}
