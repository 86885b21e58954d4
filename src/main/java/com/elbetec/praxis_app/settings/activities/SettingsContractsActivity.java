/*
 * Serves both as the one-row entry offered to the services list and as the screen that row opens.
 * getListInfos supplies the entry, and onItemClick starts this activity. onCreate builds a
 * ListView inside the Yoga root and subscribes to the AccountSource subject on the main thread.
 * Every account the subject emits is passed to load, which rebuilds the adapter's rows. Taps on
 * contract rows open either NewContractActivity or ViewPdfActivity, depending on signableCode(),
 * and pass the contract id in the same extra.
 */
package com.elbetec.praxis_app.settings.activities;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.activities.ViewPdfActivity;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.settings.views.ContractCell;
import com.facebook.yoga.android.YogaLayout;

import de.elbetec.libs.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * The "contracts" row of the settings tab: the participant statements (contracts) of every person
 * of the account, one ContractCell each. A contract the own doctor offers and that is not signed
 * yet opens the contract screen; any other opens its document.
 */
public class SettingsContractsActivity extends ToolbarActivity implements ServiceListItem {

    /** One contract row. */
    public static class ListInfoContract extends ListInfo {
        /**
         * Kept on the row so the click handler can read the tapped contract back through
         * adapter.getListItem.
         */
        public final ContractStatement contract;

        public ListInfoContract(ContractStatement contract) {
            this.contract = contract;
            this.name = contract.name;
            this.type = "contract";
        }

        @Override
        public View createView(ViewGroup parent) {
            return new ContractCell(parent.getContext());
        }

        @Override
        public void setupView(View view) {
            // Only a ContractCell gets the contract; any other view handed in is left as it is.
            if (view instanceof ContractCell) {
                ((ContractCell) view).setContract(contract);
            }
        }
    }

    /**
     * Assigned in onCreate before the account subscription starts, because load writes into it on
     * every emission.
     */
    private ListAdapter adapter;

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> infos = new ArrayList<>();
        ListInfo li = new ListInfo();
        li.icon = "\ue873";
        li.name = "settings_contracts";
        li.group = "Account";
        li.classname = getClass().getName();
        infos.add(li);
        return infos;
    }

    @Override
    public boolean isAllowed() {
        // The entry is shown unconditionally.
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo info) {
        // The tapped info is ignored; there is only this one entry.
        fragment.startActivity(new Intent(fragment.getActivity(), SettingsContractsActivity.class));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {
    }

    /** Rebuilds the rows from the account: its contracts, grouped by their section. */
    private void load(Account account) {
        List<ListInfo> items = new ArrayList<>();
        // A header is added only when a contract's section differs from the previous contract's,
        // across patients too. Sections "A", "A", "B" give header A, two rows, header B, one row.
        // The same section appearing again after another gets a second header. An empty section
        // name adds no header but still becomes the section to compare against.
        String section = null;
        // A null or not-ready account leaves items empty, so only the placeholder row is shown.
        if (account != null && account.isReady) {
            for (Patient p : account.patients) {
                for (ContractStatement c : p.contracts) {
                    if (!c.sectionName.equals(section)) {
                        section = c.sectionName;
                        if (!section.isEmpty()) items.add(new HeaderListinfo(section, ""));
                    }
                    items.add(new ListInfoContract(c));
                }
            }
        }
        if (items.isEmpty()) {
            // The centered "none" header keeps the list from ever being empty.
            items.add(new HeaderListinfo("", Res.getString("settings_contracts_none")).setCentered());
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Res.getString("settings_contracts"));

        ListView listView = new ListView(this);
        // No dividers, a transparent cache colour hint and an empty StateListDrawable selector, so
        // a tap draws no highlight.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());
        LayoutNode ln = new LayoutNode(listView);
        // Flex 1 lets the list take the free space of root.
        ln.setFlex(1);
        root.appendChild(ln);

        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            // Headers and the placeholder row do nothing on a tap.
            if (!(info instanceof ListInfoContract)) return;
            ContractStatement c = ((ListInfoContract) info).contract;
            // A signableCode() of 1 opens the signing screen; any other value shows the document.
            // Both read the id from the same extra.
            Intent i = new Intent(this, c.signableCode() == 1 ? NewContractActivity.class : ViewPdfActivity.class);
            i.putExtra("praxis_app_contract_id_extra", c.id);
            startActivity(i);
        });

        // A reloaded account (for example after signing) shows its contracts at once.
        Disposable d = ServiceLocator.getInstance().<AccountSource>getService(AccountSource.class).getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::load);
        disposables.add(d);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the Yoga tree for the given size and applies the frames to the views;
        // onLayoutChange repeats this on every resize.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
