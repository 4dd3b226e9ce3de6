/*
 * Plain holder for a mail template's id, name, short and long display strings, and language code
 * and full language name. The constructor fills every field once, and toString prints them all in
 * declaration order for logging.
 */
package com.beltavel.addleads.api_data;

public class MailTemplate
{
    public String displayStringShort;
    public String displayStringLong;
    public String name;
    public String mailTemplateId;
    public String languageCode;
    public String languageFullName;

    public MailTemplate(String displayStringShort, String displayStringLong, String name, String mailTemplateId, String languageCode, String languageFullName)
    {
        this.displayStringShort = displayStringShort;
        this.displayStringLong = displayStringLong;
        this.name = name;
        this.mailTemplateId = mailTemplateId;
        this.languageCode = languageCode;
        this.languageFullName = languageFullName;
    }

    @Override
    public String toString()
    {
        return "MailTemplate [displayStringShort=" + displayStringShort + ", displayStringLong=" + displayStringLong + ", name=" + name + ", mailTemplateId=" + mailTemplateId + ", languageCode=" + languageCode + ", languageFullName=" + languageFullName + "]";
    }
}
