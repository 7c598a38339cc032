/*
 * The constructor registers the app module's own generated mapper, so the chain is complete as
 * soon as the object exists.
 */
package androidx.databinding;

/**
 * The app's merged mapper, that DataBindingUtil asks: the app module's mapper and, through it, the mappers it
 * depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.zenvavan.glocomgo.DataBinderMapperImpl());
  }
}
