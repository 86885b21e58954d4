/*
 * Supplies RoleCell rows for a role list, labelling each from the resource string named by name
 * and checking it when that name equals the adapter's selectedRole.
 */
package com.elbetec.praxis_app.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.ListInfo;

public class RoleListInfo extends ListInfo {

    @Override
    public View createView(ViewGroup parent) {
        RoleCell cell = new RoleCell(parent.getContext());
        return cell;
    }

    @Override
    public void setupView(View view, ViewGroup parent, BaseAdapter adapter) {
        setupView(view);
        if (view instanceof RoleCell) {
            RoleCell cell = (RoleCell) view;
            cell.setText(Res.getString(name));
            // With any other adapter the cell's check state is left as it was.
            if (adapter instanceof RolesListAdapter) {
                RolesListAdapter rAdapter = (RolesListAdapter) adapter;
                cell.setChecked(name.equals(rAdapter.selectedRole));
            }
        }
    }
}
