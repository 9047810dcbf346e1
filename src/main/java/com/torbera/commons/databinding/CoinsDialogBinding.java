/*
 * Binds the views of the coins_dialog layout, whose root is a ScrollView, to typed final fields:
 * five LinearLayout rows, a load-ad button, a circular progress bar, an ad image and five text
 * views. Callers either inflate the layout, which turns the resource into a view tree and passes
 * its root to bind, or call bind directly on a tree they already have. bind looks up all thirteen
 * views in a fixed order and either returns a complete binding or throws, so a binding never holds
 * a null field.
 */
package com.torbera.commons.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torbera.commons.R;

public final class CoinsDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout btn10Coins;

  @NonNull
  public final LinearLayout btn50Coins;

  @NonNull
  public final LinearLayout btn5Coins;

  @NonNull
  public final LinearLayout btnAds;

  @NonNull
  public final Button btnLoadAd;

  @NonNull
  public final LinearLayout btnUltimate;

  @NonNull
  public final ProgressBar circularProgressBar;

  @NonNull
  public final AppCompatImageView ivAds;

  @NonNull
  public final TextView tv10Coins;

  @NonNull
  public final TextView tv50Coins;

  @NonNull
  public final TextView tv5Coins;

  @NonNull
  public final TextView tvAds;

  @NonNull
  public final TextView tvUltimateCoins;

  /**
   * Private so that instances come only from bind, which has checked every argument for null.
   */
  private CoinsDialogBinding(@NonNull ScrollView rootView, @NonNull LinearLayout btn10Coins,
      @NonNull LinearLayout btn50Coins, @NonNull LinearLayout btn5Coins,
      @NonNull LinearLayout btnAds, @NonNull Button btnLoadAd, @NonNull LinearLayout btnUltimate,
      @NonNull ProgressBar circularProgressBar, @NonNull AppCompatImageView ivAds,
      @NonNull TextView tv10Coins, @NonNull TextView tv50Coins, @NonNull TextView tv5Coins,
      @NonNull TextView tvAds, @NonNull TextView tvUltimateCoins) {
    this.rootView = rootView;
    this.btn10Coins = btn10Coins;
    this.btn50Coins = btn50Coins;
    this.btn5Coins = btn5Coins;
    this.btnAds = btnAds;
    this.btnLoadAd = btnLoadAd;
    this.btnUltimate = btnUltimate;
    this.circularProgressBar = circularProgressBar;
    this.ivAds = ivAds;
    this.tv10Coins = tv10Coins;
    this.tv50Coins = tv50Coins;
    this.tv5Coins = tv5Coins;
    this.tvAds = tvAds;
    this.tvUltimateCoins = tvUltimateCoins;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static CoinsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching, so the root has no layout params from
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CoinsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that the inflater returns the inflated root itself,
    // which is what bind needs. When attachToParent is true the root is added by hand, and that
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.coins_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CoinsDialogBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path after the block,
    // skipping the constructor call.
    missingId: {
      id = R.id.btn_10_coins;
      LinearLayout btn10Coins = ViewBindings.findChildViewById(rootView, id);
      if (btn10Coins == null) {
        break missingId;
      }

      id = R.id.btn_50_coins;
      LinearLayout btn50Coins = ViewBindings.findChildViewById(rootView, id);
      if (btn50Coins == null) {
        break missingId;
      }

      id = R.id.btn_5_coins;
      LinearLayout btn5Coins = ViewBindings.findChildViewById(rootView, id);
      if (btn5Coins == null) {
        break missingId;
      }

      id = R.id.btn_ads;
      LinearLayout btnAds = ViewBindings.findChildViewById(rootView, id);
      if (btnAds == null) {
        break missingId;
      }

      id = R.id.btnLoadAd;
      Button btnLoadAd = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadAd == null) {
        break missingId;
      }

      id = R.id.btn_ultimate;
      LinearLayout btnUltimate = ViewBindings.findChildViewById(rootView, id);
      if (btnUltimate == null) {
        break missingId;
      }

      id = R.id.circularProgressBar;
      ProgressBar circularProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressBar == null) {
        break missingId;
      }

      id = R.id.iv_ads;
      AppCompatImageView ivAds = ViewBindings.findChildViewById(rootView, id);
      if (ivAds == null) {
        break missingId;
      }

      id = R.id.tv_10_coins;
      TextView tv10Coins = ViewBindings.findChildViewById(rootView, id);
      if (tv10Coins == null) {
        break missingId;
      }

      id = R.id.tv_50_coins;
      TextView tv50Coins = ViewBindings.findChildViewById(rootView, id);
      if (tv50Coins == null) {
        break missingId;
      }

      id = R.id.tv_5_coins;
      TextView tv5Coins = ViewBindings.findChildViewById(rootView, id);
      if (tv5Coins == null) {
        break missingId;
      }

      id = R.id.tv_ads;
      TextView tvAds = ViewBindings.findChildViewById(rootView, id);
      if (tvAds == null) {
        break missingId;
      }

      id = R.id.tv_ultimate_coins;
      TextView tvUltimateCoins = ViewBindings.findChildViewById(rootView, id);
      if (tvUltimateCoins == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups found a view. The cast needs the root to be a
      // ScrollView, or it throws ClassCastException.
      return new CoinsDialogBinding((ScrollView) rootView, btn10Coins, btn50Coins, btn5Coins, btnAds,
          btnLoadAd, btnUltimate, circularProgressBar, ivAds, tv10Coins, tv50Coins, tv5Coins,
          tvAds, tvUltimateCoins);
    }
    // id names the first view in lookup order that was missing. For example, if btn_ads and tv_ads
    // were both absent, the message reports btn_ads because it is checked before tv_ads.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
