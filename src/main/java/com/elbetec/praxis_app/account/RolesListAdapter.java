package com.elbetec.praxis_app.account;

import com.elbetec.praxis_app.core.lists.ListAdapter;

/**
 * The list of roles to choose from; the row whose name is {@link #selectedRole} shows checked
 * (see {@link RoleListInfo}).
 */
public class RolesListAdapter extends ListAdapter {
    public String selectedRole;
}
