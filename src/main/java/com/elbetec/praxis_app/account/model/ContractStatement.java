/*
 * Holds one contract form for a patient, with its signing state and extra document links, and
 * rates whether the current doctor can sign it.
 */
package com.elbetec.praxis_app.account.model;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContractStatement {
    public String id;
    public String userId;
    public String docName = "";
    public String name = "";
    public String sectionName = "";
    public String contractId;
    public String intro = "";
    public boolean signed = false;
    public boolean needsSignature = true;
    public Date signedDate;
    public String signedPlace;
    public String signedContractUrl;
    public String formTemplate;
    public String templateUrl;

    public List<DocumentLink> extraDocs = new ArrayList<>();

    /**
     * Returns 0 when already signed. It returns 1 when unsigned and userId equals the userID of
     * the doctor on the last known account, and -1 in every other case, including when that
     * account has no doctor.
     */
    public int signableCode() {
        if (signed) return 0;
        Doctor doctor = ServiceLocator.getInstance().<AccountSource>getService(AccountSource.class).lastKnownAccount.doctor;
        if (doctor != null && doctor.userID.equals(this.userId)) {
            return 1;
        }
        else {
            return -1;
        }
    }
}
