/*
 * Plain data holder; every id starts at -1 for "not set" and isEncrypted at false.
 */
package com.elbetec.praxis_app.studies;

import com.elbetec.praxis_app.core.lists.ListInfo;

/**
 * A study row in the services list: the form it opens and whether its content is encrypted.
 * kidId is the study's numeric kid id (hides ListInfo's String kidId); studyId is ListInfo's.
 */
public class StudyListInfo extends ListInfo {
    public long formId = -1;
    public long templateId = -1;
    public long kidId = -1;
    public boolean isEncrypted = false;
}
