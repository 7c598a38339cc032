/*
 * Maps layout resource ids to the data-binding classes for this module. A static table turns each
 * supported layout id into a local index from 1 to 5. getDataBinder then checks the root view's
 * tag against the one tag string expected for that layout and constructs the matching binding.
 * Unknown layouts return null, so the mapper from collectDependencies can be consulted instead.
 */
package com.zenvavan.glocomgo;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.FragmentContainerBinding;
import app.binding.FragmentLicenceDetailBinding;
import app.binding.RecyclerBinding;
import app.binding.ViewDefaultAppBarBinding;
import app.binding.ItemMeetingInfoBinding;

import com.snetconnect.mobile6.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The indices start at 1 because SparseIntArray.get returns 0 for a missing key, and 0 is read
   * below as "layout not handled here".
   */
  private static final SparseIntArray layoutIdMap = new SparseIntArray(5);

  static {
    layoutIdMap.put(R.layout.activity_licences, 1);
    layoutIdMap.put(R.layout.fragment_licence_detail, 2);
    layoutIdMap.put(R.layout.fragment_licences, 3);
    layoutIdMap.put(R.layout.view_default_app_bar, 4);
    layoutIdMap.put(R.layout.view_item_licence, 5);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Registers the base adapters mapper as a dependency, so its bindings are also available
    // alongside the ones here.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // For example, the id of fragment_licences gives 3, while any unlisted id gives 0 and falls
    // through to return null.
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view has no tag is an error, not a null result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // The tag must equal this string exactly; any other tag value throws
          // IllegalArgumentException naming the layout.
          if("layout/activity_licences_0".equals(tag)) {
            return new FragmentContainerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_licences is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/fragment_licence_detail_0".equals(tag)) {
            return new FragmentLicenceDetailBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_licence_detail is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/fragment_licences_0".equals(tag)) {
            return new RecyclerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_licences is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/view_default_app_bar_0".equals(tag)) {
            return new ViewDefaultAppBarBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_default_app_bar is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/view_item_licence_0".equals(tag)) {
            return new ItemMeetingInfoBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_item_licence is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array yields null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdMap.get(layoutId);
    // For a known layout only the first view's tag is checked. No multi-view binding is created
    // for any layout, so the method returns null after that check.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
