/*
 * Plain data for a colleague entry, whose image link is the API base URL with the stored filename
 * appended directly.
 */
package com.elbetec.praxis_app.account.model;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.core.services.NetworkingService;

public class Colleague {

    public String name = "";
    public boolean hasPraxisApp = false;
    public String colId = "";
    public String colFilename = "";

    public String getImageLink() {
        return ServiceLocator.getInstance().<NetworkingService>getService(NetworkingService.class).getApiBaseUrl() + this.colFilename;
    }

}
