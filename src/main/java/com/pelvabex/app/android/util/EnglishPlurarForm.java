/*
 * Turns a ChoiceFormat pattern into three fixed texts, chosen for the counts 0, 1 and 2, and then
 * picks one by count.
 */
package com.pelvabex.app.android.util;

import java.text.ChoiceFormat;
import java.text.MessageFormat;

/**
 * Rules:
 * 0 - empty
 * 1 - singular
 * any other - plural
 *
 */
class EnglishPlurarForm implements MiscUtil.PluralForm
{
    private String pluralTemplate;
    private String singleTemplate;
    private String noObjectsTemplate;

    public EnglishPlurarForm(String choiceTemplate)
    {
        ChoiceFormat format = new ChoiceFormat(choiceTemplate);
        noObjectsTemplate = format.format(0L);
        singleTemplate = format.format(1L);
        pluralTemplate = format.format(2L);
    }

    public String getCorrectString(int objectsCount)
    {
        // Every count other than 0 or 1, negatives included, uses the text chosen for 2 and fills
        // the count in through MessageFormat. For 5, the {0} placeholder becomes "5".
        return objectsCount == 0 ? noObjectsTemplate :
                    (objectsCount == 1 ? singleTemplate :  MessageFormat.format(pluralTemplate, objectsCount));
    }
}
