/*
 * Shows the shop hub as a two-column grid of fixed ShopItem tiles built in loadItems. Tiles whose
 * adapter view type is 0 span the whole row, and type 1 tiles share a row in pairs. Tapping a
 * tile, debounced to one tap per second, either shows ActivateDialog for items that require
 * confirmation or opens the item's trimmed URL in a custom tab with the primary toolbar color. If
 * no app can open it, an error dialog is shown instead. On resume the fragment hides the parent
 * ChildHubFragment's home header.
 */
package com.renretia.smartbuddy.ecommerce;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsIntent.Builder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.ECommerceAdapter;
import com.renretia.smartbuddy.callback.IntCallback;
import com.renretia.smartbuddy.childaccess.BaseFragment;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.user.shop.ShopItem;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.util.ArrayList;

public class CommerceFragment extends BaseFragment {

  /**
   * Kept from onCreateView so that setupRecyclerView, called from onViewCreated, can find the
   * list.
   */
  private View rootView;
  private ECommerceAdapter adapter;
  /**
   * Backing list handed to the adapter. loadItems refills this same instance, so the adapter keeps
   * seeing it.
   */
  private ArrayList<ShopItem> items;
  private long lastClickTime = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

      AnalyticsTracker.getInstance().trackPageWithFlag(PageName.e_commerce_home, null, false, getActivity());
    rootView = inflater.inflate(R.layout.fragment_ecommerce, container, false);

    return rootView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupRecyclerView();
  }

  private void setupRecyclerView() {
    // Must run before the adapter is created, because the adapter receives this list.
    loadItems();

    adapter = new ECommerceAdapter(getActivity(), items, itemClickListener);

    RecyclerView recyclerView = rootView.findViewById(R.id.rcv_e_commerce);
    GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
    recyclerView.setLayoutManager(manager);

    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override public int getSpanSize(int position) {
        // View type 0 spans the full row, type 1 takes half
        switch (adapter.getItemViewType(position)) {
          case 0:
            return 2;
          case 1:
            return 1;
          // Unknown view types take half a row, like type 1.
          default:
            return 1;
        }
      }
    });

    recyclerView.setAdapter(adapter);
  }

  private void loadItems() {
    // Clears and rebuilds the list on every call, so repeated view creation never duplicates
    // tiles. Only the first tile passes the extra true argument.
    if (items == null) items = new ArrayList<>();

    items.clear();
    items.add(new ShopItem(R.drawable.ic_eshoppe_card, "https://eshoppenow.com", 0, true));
    items.add(new ShopItem(R.drawable.ic_sb_activity,
        "https://www.dbs.com.sg/personal/marketplaces/landing/education-home?cid=sg:en:cbg:posb:na:own:eng:na:na:posbedumktplace:na:sbappeshoppe",
        1));
    items.add(new ShopItem(R.drawable.ic_posb_families, "https://go.posb.com.sg/posbhomesb", 1));
    items.add(new ShopItem(R.drawable.ic_dbs_paylah,
        "https://go.dbs.com/sg-paylahforteens3", 0));
  }

  /**
   * value is used as an index into items, so it must be an adapter position from 0 to size-1.
   */
  private IntCallback itemClickListener = new IntCallback() {
    @Override public void onSelected(int value) {
      // Taps less than 1000 ms after the last accepted one are dropped, and ignored taps do not
      // restart the window.
      if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
        return;
      }
      lastClickTime = SystemClock.elapsedRealtime();

      if (items != null && items.size() > 0) {

        ShopItem item = items.get(value);
        if (item == null) return;

        // ActivateDialog is shown without a listener and launches the shop page itself.
        if (item.requiresConfirmation()) {
          ActivateDialog dialog = new ActivateDialog();
          dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
        } else if (!TextUtils.isEmpty(item.getUrl())) {
          Builder builder = new Builder();
          try {
            // Trimmed so stray whitespace around a stored URL does not reach Uri.parse.
            String url = item.getUrl().trim();
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
          } catch (ActivityNotFoundException e) {
            MessageDialog.newInstance(R.string.error, R.string.install_proper_app)
                .show(getFragmentManager(), MessageDialog.class.getSimpleName());
          }
        }
      }
    }
  };

  /**
   * Casts the parent to ChildHubFragment, so this fragment must be hosted inside one. The parent's
   * home header is hidden each time this page resumes.
   */
  @Override public void onResume() {
    super.onResume();
    ((ChildHubFragment) getParentFragment()).setHomeHeaderVisible(false);
  }
}
