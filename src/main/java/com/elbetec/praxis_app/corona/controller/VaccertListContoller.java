/*
 * An Android activity that lists the patients of the current account, followed by the account
 * owner, and opens VaccertUserController when an entry is tapped. It subscribes to the account
 * source and acts only once the account is ready. It rebuilds the adapter's items on the main
 * thread each time the account is emitted. The list sits in a flex root node, which is
 * recalculated and applied on the first layout pass and on every size change.
 */
package com.elbetec.praxis_app.corona.controller;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.PABasicHeader;
import com.elbetec.praxis_app.ui.PABasicCell;

import app.core.Res;
import app.core.ServiceLocator;
import de.elbetec.libs.layout.LayoutNode;

import com.elbetec.praxis_app.core.lists.ListInfo;
import lists.ItemAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class VaccertListContoller extends ToolbarActivity {

  ListView listView;
  private ItemAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    toolbar.setTitle(Res.getString("app_name"));

    listView = new ListView(this);
    listView.setDividerHeight(0);
    listView.setDivider(null);
    listView.setCacheColorHint(Color.TRANSPARENT);
    // An empty StateListDrawable as selector leaves tapped rows with no visible highlight.
    listView.setSelector(new StateListDrawable());

    LayoutNode listNode = new LayoutNode(listView);
    root.appendChild(listNode);
    // Flex 1 lets the list take the root's free space.
    listNode.setFlex(1);
    adapter = new ItemAdapter();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener((adapterView, view, i, l) -> {
      ListInfo item = adapter.getItem(i);
      if (item == null) {
        return;
      }

      // Headers are not CoronaPath and are ignored; the owner entry still starts the user screen,
      // passing its empty id as patientId.
      if (item instanceof CoronaPath) {
        Intent intent = new Intent(this, VaccertUserController.class);
        intent.putExtra("patientId", ((CoronaPath) item).id);
        startActivity(intent);
      }
    });

    Disposable accountDisposable = ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
        .filter(readyAccount -> readyAccount.isReady)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(account -> {
          List<ListInfo> items = new ArrayList<>();
          // The fresh list is given to the adapter before it is filled; the notifyDataSetChanged
          // call after the loop reports the additions.
          adapter.setItems(items);

          // The patients header is added only when at least one patient exists.
          if (account.patients.size() != 0) {
            items.add(new PABasicHeader(
                Res.getString("corona_patients_header"),
                Res.getString("corona_patients_header_desc")
            ));
          }

          for (Patient patient : account.patients) {
            // Each label is the full name, then " *", then the birth day; the patient ID goes in
            // as the id.
            items.add(new CoronaPath(patient.getFullName() + " *" + patient.birthDay, patient.ID));
          }

          // Both the title and the description are formatted with the localized string for the
          // account's role.
          items.add(new PABasicHeader(
              Res.formatString("corona_account_owner_header", new String[]{Res.getString(account.role)}),
              Res.formatString("corona_account_owner_header_desc", new String[]{Res.getString(account.role)})
          ));

          // the account owner entry carries no patient id
          items.add(new CoronaPath(account.getFullName(), ""));

          adapter.notifyDataSetChanged();
        });

    // Adding the subscription to the activity's disposables ties its lifetime to that collection.
    disposables.add(accountDisposable);

    attachLayoutListeners();
    addContentView(root.view, new YogaLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT)
    );
  }

  @Override
  protected void onFirstLayoutPass(int width, int height) {
    super.onFirstLayoutPass(width, height);
    // This computes the layout for the given size and then applies it to the views.
    root.calculateLayout(width, height);
    root.apply();
  }

  @Override
  protected void onLayoutChange(int width, int height) {
    super.onLayoutChange(width, height);
    root.calculateLayout(width, height);
    root.apply();
  }

  /**
   * A list entry that pairs a display name with a patient id and renders as a PABasicCell.
   */
  private static class CoronaPath extends ListInfo {

    public String name;
    public String id;

    public CoronaPath(String name, String id) {
      this.name = name;
      this.id = id;
    }

    @Override
    public View createView(ViewGroup viewGroup) {
      return new PABasicCell(viewGroup.getContext());
    }

    @Override
    public void setupView(android.view.View view) {
      // Only a PABasicCell receives the name; any other view is left unchanged.
      if (view instanceof PABasicCell) {
        ((PABasicCell) view).setText(name);
      }
    }
  }
}
