/*
 * Maps this app's sixteen data-bound layouts to their binding classes and names its bindable
 * property ids. A layout resource id is first turned into a local index from 1 to 16. A switch
 * then checks the root view's tag against that layout's single expected tag and builds the
 * matching binding, while an unknown layout yields null. getLayoutId runs the other way, from tag
 * string to resource id, and convertBrIdToString turns a BR number back into its property name.
 * The three tables must list the same layouts and the same ids as BR, or lookups quietly return
 * null or 0.
 */
package org.rennodor.scanshop.my;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import java.lang.IllegalArgumentException;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.RuntimeException;
import java.lang.String;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.rennodor.scanshop.databinding.ActivityAboutWebviewBindingImpl;
import org.rennodor.scanshop.databinding.ActivityAddByEanBindingImpl;
import org.rennodor.scanshop.databinding.ActivityAnalyticsBindingImpl;
import org.rennodor.scanshop.databinding.ActivityDiffBindingImpl;
import org.rennodor.scanshop.databinding.ActivityFastPaymentSetupBindingImpl;
import org.rennodor.scanshop.databinding.ActivityMainBindingImpl;
import org.rennodor.scanshop.databinding.ActivityPriceCheckBindingImpl;
import org.rennodor.scanshop.databinding.ActivityShoppingTescoBindingImpl;
import org.rennodor.scanshop.databinding.ClubcardListItemBindingImpl;
import org.rennodor.scanshop.databinding.DialogNcPasswordBindingImpl;
import org.rennodor.scanshop.databinding.DialogPasswordBindingImpl;
import org.rennodor.scanshop.databinding.FragmentReceiptListBindingImpl;
import org.rennodor.scanshop.databinding.FragmentShoppingItemDetailsBindingImpl;
import org.rennodor.scanshop.databinding.FragmentShoppingListBindingImpl;
import org.rennodor.scanshop.databinding.ReceiptListItemBindingImpl;
import org.rennodor.scanshop.databinding.ShoppingListItemBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices for the switch in getDataBinder. They start at 1 because SparseIntArray.get
   * returns 0 for a missing key, so 0 must stay free to mean that the layout is not one of these.
   */
  private static final int LAYOUT_ACTIVITYABOUTWEBVIEW = 1;

  private static final int LAYOUT_ACTIVITYADDBYEAN = 2;

  private static final int LAYOUT_ACTIVITYANALYTICS = 3;

  private static final int LAYOUT_ACTIVITYDIFF = 4;

  private static final int LAYOUT_ACTIVITYFASTPAYMENTSETUP = 5;

  private static final int LAYOUT_ACTIVITYMAIN = 6;

  private static final int LAYOUT_ACTIVITYPRICECHECK = 7;

  private static final int LAYOUT_ACTIVITYSHOPPINGTESCO = 8;

  private static final int LAYOUT_CLUBCARDLISTITEM = 9;

  private static final int LAYOUT_DIALOGNCPASSWORD = 10;

  private static final int LAYOUT_DIALOGPASSWORD = 11;

  private static final int LAYOUT_FRAGMENTRECEIPTLIST = 12;

  private static final int LAYOUT_FRAGMENTSHOPPINGITEMDETAILS = 13;

  private static final int LAYOUT_FRAGMENTSHOPPINGLIST = 14;

  private static final int LAYOUT_RECEIPTLISTITEM = 15;

  private static final int LAYOUT_SHOPPINGLISTITEM = 16;

  /**
   * Resource layout id to local index; the capacity 16 equals the number of entries put below. It
   * is filled once during class initialisation, before any getDataBinder call can read it.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(16);

  static {
    // Keys are the R.layout ids and values the local indices. A layout added here also needs a
    // LAYOUT_ constant, a case in the switch and a tag entry in InnerLayoutIdLookup.
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.activity_about_webview, LAYOUT_ACTIVITYABOUTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.activity_add_by_ean, LAYOUT_ACTIVITYADDBYEAN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.activity_analytics, LAYOUT_ACTIVITYANALYTICS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.activity_diff, LAYOUT_ACTIVITYDIFF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.activity_fast_payment_setup, LAYOUT_ACTIVITYFASTPAYMENTSETUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.activity_price_check, LAYOUT_ACTIVITYPRICECHECK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.activity_shopping_tesco, LAYOUT_ACTIVITYSHOPPINGTESCO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.clubcard_list_item, LAYOUT_CLUBCARDLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.dialog_nc_password, LAYOUT_DIALOGNCPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.dialog_password, LAYOUT_DIALOGPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.fragment_receipt_list, LAYOUT_FRAGMENTRECEIPTLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.fragment_shopping_item_details, LAYOUT_FRAGMENTSHOPPINGITEMDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.fragment_shopping_list, LAYOUT_FRAGMENTSHOPPINGLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.receipt_list_item, LAYOUT_RECEIPTLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.rennodor.scanshop.my.R.layout.shopping_list_item, LAYOUT_SHOPPINGLISTITEM);
  }

  /**
   * Builds the binding for one inflated root view. Example: layoutId R.layout.activity_diff gives
   * index 4, the view's tag must equal "layout/activity_diff_0", and an ActivityDiffBindingImpl is
   * returned. A layout outside the table gives index 0, and the method returns null without
   * looking at the view. A known layout with no tag, or with a different tag, throws instead.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked as well as the id: each layout here accepts exactly one tag ending in
      // _0, and any other value is rejected.
      final Object tag = view.getTag();
      // A null tag on a recognised layout is an error, not a reason to return null, so it throws a
      // RuntimeException.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case calls equals on the constant string, so a tag that is not a String fails the
      // comparison and reaches the IllegalArgumentException, whose message includes the received
      // tag's string form.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYABOUTWEBVIEW: {
          if ("layout/activity_about_webview_0".equals(tag)) {
            return new ActivityAboutWebviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_about_webview is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYADDBYEAN: {
          if ("layout/activity_add_by_ean_0".equals(tag)) {
            return new ActivityAddByEanBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_add_by_ean is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYANALYTICS: {
          if ("layout/activity_analytics_0".equals(tag)) {
            return new ActivityAnalyticsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_analytics is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYDIFF: {
          if ("layout/activity_diff_0".equals(tag)) {
            return new ActivityDiffBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_diff is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFASTPAYMENTSETUP: {
          if ("layout/activity_fast_payment_setup_0".equals(tag)) {
            return new ActivityFastPaymentSetupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_fast_payment_setup is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPRICECHECK: {
          if ("layout/activity_price_check_0".equals(tag)) {
            return new ActivityPriceCheckBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_price_check is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSHOPPINGTESCO: {
          if ("layout/activity_shopping_tesco_0".equals(tag)) {
            return new ActivityShoppingTescoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_shopping_tesco is invalid. Received: " + tag);
        }
        case  LAYOUT_CLUBCARDLISTITEM: {
          if ("layout/clubcard_list_item_0".equals(tag)) {
            return new ClubcardListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for clubcard_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGNCPASSWORD: {
          if ("layout/dialog_nc_password_0".equals(tag)) {
            return new DialogNcPasswordBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_nc_password is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGPASSWORD: {
          if ("layout/dialog_password_0".equals(tag)) {
            return new DialogPasswordBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_password is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTRECEIPTLIST: {
          if ("layout/fragment_receipt_list_0".equals(tag)) {
            return new FragmentReceiptListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_receipt_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSHOPPINGITEMDETAILS: {
          if ("layout/fragment_shopping_item_details_0".equals(tag)) {
            return new FragmentShoppingItemDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_shopping_item_details is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSHOPPINGLIST: {
          if ("layout/fragment_shopping_list_0".equals(tag)) {
            return new FragmentShoppingListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_shopping_list is invalid. Received: " + tag);
        }
        case  LAYOUT_RECEIPTLISTITEM: {
          if ("layout/receipt_list_item_0".equals(tag)) {
            return new ReceiptListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for receipt_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_SHOPPINGLISTITEM: {
          if ("layout/shopping_list_item_0".equals(tag)) {
            return new ShoppingListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for shopping_list_item is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id is not in INTERNAL_LAYOUT_ID_LOOKUP; every index from 1 to
    // 16 has a case that either returns a binding or throws.
    return null;
  }

  /**
   * Multi-root variant: none of this module's layouts is handled here, so it returns null for
   * every layoutId and every views argument.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  /**
   * Reverse lookup from a binding tag to its layout resource id. A null tag, or one not listed in
   * InnerLayoutIdLookup, gives 0. For example, "layout/activity_main_0" yields
   * R.layout.activity_main, while "layout/activity_main_1" is not a key and yields 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The map holds boxed Integers, so a missing key comes back as null and is checked before
    // unboxing to avoid a NullPointerException.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Turns a BR property id into its name: 10 gives "itemViewModel" and 4 gives "session". An id
   * outside 0 to 14 has no entry, and SparseArray.get then returns null.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Names one dependency, the data binding library's base adapter mapper; a new single-element
   * list is built on each call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class whose table is built only when convertBrIdToString first touches it, through
   * Java's lazy class initialisation, and is then shared by all instances. Its entries must stay
   * identical to the constants in BR, so a renamed or renumbered property has to be changed in
   * both places.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(15);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "activity");
      sKeys.put(2, "text");
      sKeys.put(3, "keepOnSetting");
      sKeys.put(4, "session");
      sKeys.put(5, "dialog");
      sKeys.put(6, "priceData");
      sKeys.put(7, "receiptItems");
      sKeys.put(8, "item");
      sKeys.put(9, "storeRegion");
      sKeys.put(10, "itemViewModel");
      sKeys.put(11, "items");
      sKeys.put(12, "model");
      sKeys.put(13, "title");
      sKeys.put(14, "viewModel");
    }
  }

  /**
   * Holder for the tag-to-layout table used by getLayoutId, likewise built on first use. Each key
   * is the tag that getDataBinder expects for that layout, so the strings here and in the switch
   * must agree; after initialisation the map is only read.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(16);

    static {
      sKeys.put("layout/activity_about_webview_0", org.rennodor.scanshop.my.R.layout.activity_about_webview);
      sKeys.put("layout/activity_add_by_ean_0", org.rennodor.scanshop.my.R.layout.activity_add_by_ean);
      sKeys.put("layout/activity_analytics_0", org.rennodor.scanshop.my.R.layout.activity_analytics);
      sKeys.put("layout/activity_diff_0", org.rennodor.scanshop.my.R.layout.activity_diff);
      sKeys.put("layout/activity_fast_payment_setup_0", org.rennodor.scanshop.my.R.layout.activity_fast_payment_setup);
      sKeys.put("layout/activity_main_0", org.rennodor.scanshop.my.R.layout.activity_main);
      sKeys.put("layout/activity_price_check_0", org.rennodor.scanshop.my.R.layout.activity_price_check);
      sKeys.put("layout/activity_shopping_tesco_0", org.rennodor.scanshop.my.R.layout.activity_shopping_tesco);
      sKeys.put("layout/clubcard_list_item_0", org.rennodor.scanshop.my.R.layout.clubcard_list_item);
      sKeys.put("layout/dialog_nc_password_0", org.rennodor.scanshop.my.R.layout.dialog_nc_password);
      sKeys.put("layout/dialog_password_0", org.rennodor.scanshop.my.R.layout.dialog_password);
      sKeys.put("layout/fragment_receipt_list_0", org.rennodor.scanshop.my.R.layout.fragment_receipt_list);
      sKeys.put("layout/fragment_shopping_item_details_0", org.rennodor.scanshop.my.R.layout.fragment_shopping_item_details);
      sKeys.put("layout/fragment_shopping_list_0", org.rennodor.scanshop.my.R.layout.fragment_shopping_list);
      sKeys.put("layout/receipt_list_item_0", org.rennodor.scanshop.my.R.layout.receipt_list_item);
      sKeys.put("layout/shopping_list_item_0", org.rennodor.scanshop.my.R.layout.shopping_list_item);
    }
  }
}
