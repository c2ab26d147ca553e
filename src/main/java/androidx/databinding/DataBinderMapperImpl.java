/*
 * Registers this app's own layout-to-binding mapper with the merged mapper when it is constructed.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new org.rennodor.scanshop.my.DataBinderMapperImpl());
  }
}
