package com.elbetec.praxis_app.account.model;

/**
 * A locally kept setting (greenDAO entity of core.database.SettingDao, table SETTING): account
 * properties (type "accountproperty") and other app settings, with the backend timestamp, a
 * deleted mark and whether it reached the backend.
 */
public class Setting {
    public Long id;
    public String key;
    public String value;
    public String timestamp;
    public String type;
    public boolean deleted;
    public boolean syncronized;

    public Setting() {
    }
}
