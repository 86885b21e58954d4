/*
 * A ListAdapter plus the role key to mark; callers set selectedRole and then notify the list.
 */
package com.elbetec.praxis_app.account;

import com.elbetec.praxis_app.core.lists.ListAdapter;

/** The role list of ChooseRoleActivity; RoleListInfo rows show a check on the selected role. */
public class RolesListAdapter extends ListAdapter {
    public String selectedRole;
}
