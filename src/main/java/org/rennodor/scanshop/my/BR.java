/*
 * Numeric ids of the bindable properties, fifteen distinct values from 0 to 14.
 * DataBinderMapperImpl's InnerBrLookup maps each number back to its name, so both lists must match
 * exactly.
 */
package org.rennodor.scanshop.my;

public class BR {
  public static final int _all = 0;

  public static final int activity = 1;

  public static final int dialog = 5;

  public static final int item = 8;

  public static final int itemViewModel = 10;

  public static final int items = 11;

  public static final int keepOnSetting = 3;

  public static final int model = 12;

  public static final int priceData = 6;

  public static final int receiptItems = 7;

  public static final int session = 4;

  public static final int storeRegion = 9;

  public static final int text = 2;

  public static final int title = 13;

  public static final int viewModel = 14;
}
